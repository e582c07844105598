package IxdeVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvirel.mad.ResourcePack;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rule tables and texts as built into the packs, against the traps the code sets for them. */
public class RuleTablesTest
{
	static
	{
		// Set once for the class, so it holds whichever test runs first.
		ResourcePack.setMode(0);
	}

	/** Stats (255 / 315) and costs (256 / 316) of both banks, and the rule tables of pack 0. */
	@Test
	public void ruleTablesKeepTheCodesLimits()
	{
		for (int bank = 0; bank < 2; bank++)
		{
			// Bank 0 reads id 255 from pack 9 and bank 1 reads id 315 from pack 10: ids step by 60
			// and packs by 1.
			byte[] stats = ResourcePack.readRawData(255 + 60 * bank, 9 + bank);
			assertEquals(91, stats.length);
			// counters that must start at 0, divisors that must not be 0
			for (int i : new int[] {2, 4, 48, 49, 55, 86, 87, 88, 89, 90})
			{
				assertEquals("stats[" + i + "]", 0, stats[i]);
			}
			for (int i = 57; i < 75; i++)
			{
				assertEquals("stats[" + i + "]", 0, stats[i]);
			}
			for (int i = 13; i < 47; i++)
			{
				assertTrue("stats[" + i + "]", stats[i] > 0);
			}
			for (int i : new int[] {50, 51, 52, 56, 75})
			{
				assertTrue("stats[" + i + "]", stats[i] > 0);
			}
			byte[] costs = ResourcePack.readRawData(256 + 60 * bank, 9 + bank);
			assertEquals(150, costs.length);
			for (int i = 0; i < 150; i++)
			{
				assertTrue("cost " + i, costs[i] >= 0 && costs[i] <= 99);
			}
			// what the AI buys (rows 0..25) costs no gold, so its total never falls to 0
			for (int row = 0; row < 26; row++)
			{
				// Costs are three bytes a row with gold last, so row 25's gold is byte 77.
				assertEquals("gold of row " + row, 0, costs[row * 3 + 2]);
			}
		}
		byte[] tech = ResourcePack.readRawData(8, 0);
		assertEquals(47, tech.length);
		// the 3x3 building grid shows at most 9 buildings: the first age offers 0, 1, 9..12
		int offered = 0;
		// Entries 10..22 must sum to 6, the six buildings 0, 1 and 9..12.
		for (int t = 10; t < 23; t++)
		{
			offered += tech[t];
		}
		assertEquals(6, offered);
		byte[] directions = ResourcePack.readRawData(7, 0);
		assertEquals(96, directions.length);
		for (int f = 0; f < 8; f++)
		{
			for (int k = 0; k < 7; k++)
			{
				// Eight bytes per facing from byte 16; the first seven must be even steps 0..14,
				// never twice the facing, so facing 3 never holds 6.
				int step = directions[16 + 8 * f + k];
				assertTrue(step >= 0 && step <= 14 && step % 2 == 0 && step != 2 * f);
			}
		}
		// the build order: pairs, -1 closing a group, ending on another negative, at most 5 towers
		byte[] order = ResourcePack.readRawData(27, 0);
		int i = 0;
		// -1 is skipped alone, a non-negative byte starts a pair, and any other negative ends the
		// walk.
		while (order[i] >= 0 || order[i] == -1)
		{
			if (order[i] == -1)
			{
				i++;
				continue;
			}
			// Type 12 is the tower, and a tower pair may ask for at most 5.
			assertTrue(order[i] <= 12 && (order[i] != 12 || order[i + 1] <= 5));
			i += 2;
		}
		// The closing negative must be the last byte, so no pairs trail after it.
		assertEquals(order.length - 1, i);
		assertEquals(0x7F, ResourcePack.readRawData(10, 0)[0]);
	}

	/** Every table of this slice, in all five languages: same length, and texts the panels can show. */
	@Test
	public void textTablesHaveEveryEntryInFiveLanguages()
	{
		int[][] tables = {{45, 3}, {46, 32}, {47, 48}, {49, 11}, {50, 11}, {52, 20}, {53, 20}, {55, 25},
			{56, 17}, {57, 13}, {61, 24}, {77, 6}, {78, 3}};
		for (int[] table : tables)
		{
			for (int language = 0; language < 5; language++)
			{
				List<String> texts = texts(table[0], language);
				assertEquals("table " + table[0] + " language " + language, table[1], texts.size());
				for (String text : texts)
				{
					// A text may not be empty, end on "@" or hold "@" followed by B to G.
					assertFalse(table[0] + ": " + text, text.isEmpty() || text.endsWith("@") || text.matches(".*@[B-G].*"));
				}
			}
		}
	}

	private static List<String> texts(int table, int language)
	{
		// Language l is stored in pack 1 + l, so packs 1..5.
		byte[] data = ResourcePack.readRawData(table, 1 + language);
		assertNotNull(data);
		List<String> texts = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data)))
		{
			// Each entry is a modified UTF-8 string with a two-byte length; a cut-short entry
			// throws and fails the test.
			while (in.available() > 0)
			{
				texts.add(in.readUTF());
			}
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		return texts;
	}
}
