package IxdeVik;

import com.jalvirel.mad.ResourcePack;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/** A table of strings in the current language.
 * The tables of language L are the entries of resource pack 1 + L, the entry id being the table id;
 * an entry holds its strings as UTF records one after another. Both banks share their texts.
 */
public final class TextTable
{
	/** Current language: 0 fr, 1 de, 2 en, 3 es, 4 it. Kept in settings[31]. */
	static int language;
	
	/** The strings of this table. */
	private Vector strings = new Vector();
	
	/** Loads string table id in the current language.
	 * @param id Table id.
	 * @param bank Data bank the table is asked for.
	 */
	public TextTable(int id, int bank)
	{
		// Language L reads pack 1 + L. bank plays no part in the lookup.
		byte[] data = ResourcePack.readRawData(id, 1 + language);
		if (data == null)
		{
			// A missing entry leaves the table empty: every getString gives null.
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try
		{
			// available() is the count of unread bytes left in the array. A record cut short ends
			// the loop, and the strings read so far are kept.
			while (in.available() > 0)
			{
				strings.addElement(in.readUTF());
			}
		}
		catch (Exception e)
		{
			System.out.println("TextTable " + id + ": " + e);
		}
	}
	
	/** Retrieves a string of the table.
	 * @param i Index of the string.
	 * @return The string, or null at or past the table's end.
	 */
	public String getString(int i)
	{
		// A negative index is not caught here: elementAt throws.
		return i < strings.size() ? (String)strings.elementAt(i) : null;
	}
}
