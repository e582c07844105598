/*
 * Reads table 79 in two languages chosen through the static TextTable.language, and checks that an
 * index past the table's last entry gives null.
 */
package IxdeVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvirel.mad.ResourcePack;

import org.junit.Test;

public class TextTableTest
{
	@Test
	public void readsTheCurrentLanguageUntilTheTableEnds()
	{
		ResourcePack.setMode(0);
		TextTable.language = 2;
		TextTable english = new TextTable(79, 0);
		assertEquals("Loading", english.getString(0));
		assertNull(english.getString(9));
		TextTable.language = 0;
		assertEquals("Chargement", new TextTable(79, 1).getString(0));
	}
}
