package IxdeVik;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

/** Checks shared by the menu tests: the screen's text lines and colours, and the scene texts. */
final class MenuChecks
{
	/** How many lines of text lie between y0 and y1: runs of rows holding a pixel that is not bg. */
	static int textLines(BufferedImage s, int y0, int y1, int bg)
	{
		int lines = 0;
		boolean inLine = false;
		for (int y = y0; y < y1; y++)
		{
			boolean ink = false;
			for (int x = 0; x < s.getWidth() && !ink; x++)
			{
				// The alpha byte is masked off before comparing.
				ink = (s.getRGB(x, y) & 0xFFFFFF) != bg;
			}
			// A line is counted where a run of inked rows starts. A blank row inside a glyph would
			// count the line twice.
			if (ink && !inLine)
			{
				lines++;
			}
			inLine = ink;
		}
		return lines;
	}

	/** How many pixels of the screen have exactly this colour. */
	static int pixels(BufferedImage s, int rgb)
	{
		int n = 0;
		for (int y = 0; y < s.getHeight(); y++)
		{
			for (int x = 0; x < s.getWidth(); x++)
			{
				if ((s.getRGB(x, y) & 0xFFFFFF) == rgb)
				{
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Waits until scene is shown and takes input, then checks that every text is the table's. The
	 * frames up to there (what came before, the change of scene, its first frames) run at 15 ms.
	 */
	static void assertScene(GameScreen game, int scene) throws Exception
	{
		GameHarness.waitFast(15, "scene " + scene, () -> game.currentScene == scene && game.currentState == 4
			&& game.currentMode == 4 && game.animTick > 12, 20000);
		TextTable table = new TextTable(63 + scene, 0);
		// A copy, because frames keep running during the comparison.
		String[] names = game.itemNames.clone();
		for (int i = 0; i < names.length; i++)
		{
			// Past the table's end getString gives null, so the scene's unused names must be null
			// too.
			assertEquals("scene " + scene + " text " + i, table.getString(i), names[i]);
		}
		GameHarness.assertNothingCaught();
	}

	/** The text an element of the current scene shows: a label's text or a button's current choice. */
	static String shown(GameScreen game, int element) throws Exception
	{
		java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("elementOffset", int.class);
		m.setAccessible(true);
		int off = (Integer)m.invoke(game, element);
		// Type 2 marks a button: its text is its first choice's index plus its current choice. Any
		// other element shows the one index at byte 9.
		int index = game.script[off + 8] == 2 ? game.script[off + 9] + game.script[off + 11] : game.script[off + 9];
		return game.itemNames[index];
	}
}
