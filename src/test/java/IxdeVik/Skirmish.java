package IxdeVik;

import static IxdeVik.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Drives a skirmish through the real menus, and watches for the faults that onPaint swallows. */
final class Skirmish
{
	/**
	 * One game per test class, set by launch; every helper here reads this field.
	 */
	static GameScreen game;

	/** Starts the MIDlet and waits for the main menu. */
	static GameScreen launch() throws Exception
	{
		game = start();
		waitFor("the main menu", () -> state() == 4 && (Integer)get(game, "currentScene") == 0);
		return game;
	}

	/** Main menu -> game type (or from the game type scene) (skirmish) -> difficulty -> start, then waits for play. */
	static void startSkirmish(int difficulty) throws Exception
	{
		// Keys pressed before animTick passes 10 are not taken by the scene.
		waitFor("the main menu or the game type scene", () -> state() == 4
			&& (Integer)get(game, "currentScene") <= 1 && (Integer)get(game, "animTick") > 10);
		// From the main menu FIRE opens the game type scene; from that scene the press is skipped.
		if ((Integer)get(game, "currentScene") == 0)
		{
			press(FIRE);
		}
		waitFor("the game type scene", () -> state() == 4 && (Integer)get(game, "currentScene") == 1);
		frames(12);
		press(RIGHT);
		press(FIRE);
		waitFor("the difficulty scene", () -> state() == 4 && (Integer)get(game, "currentScene") == 10);
		frames(12);
		// The cursor starts on difficulty 1: difficulty 2 takes one RIGHT and difficulty 0 one
		// LEFT.
		for (int i = 1; i < difficulty; i++)
		{
			press(RIGHT);
		}
		for (int i = 1; i > difficulty; i--)
		{
			press(LEFT);
		}
		press(FIRE);
		waitFor("the loading screen", () -> state() == 11);
		// the loading title, and the progress bar: filled in yellow, the rest in red
		assertEquals(new TextTable(79, 0).getString(0), get(game, "hintTop"));
		waitFor("the progress bar", () -> {
			java.awt.image.BufferedImage s = screen();
			java.util.Set<Integer> colours = new java.util.HashSet<>();
			for (int y = 0; y < s.getHeight(); y++)
			{
				// Columns 9 and width minus 16 cross both ends of the bar; the mask drops alpha.
				colours.add(s.getRGB(9, y) & 0xFFFFFF);
				colours.add(s.getRGB(s.getWidth() - 16, y) & 0xFFFFFF);
			}
			return colours.contains(0xF8F800) && colours.contains(0xF80000);
		});
		// The generator takes one step a frame, about 280 frames: run them as fast as they come.
		waitFast(1, "the skirmish enters play", () -> state() == 6, 60000);
		assertEquals(difficulty, ((Byte)get(game, "difficulty")).intValue());
	}

	static int state()
	{
		return (Integer)get(game, "currentState");
	}

	static int[] stats(int player)
	{
		return ((int[][])get(game, "playerStats"))[player];
	}

	/** Fails if onPaint caught an exception, or a shown text is "bug" or "null", since the last call. */
	static void assertNoFault()
	{
		assertNothingCaught();
		for (String field : new String[] {"caption", "hintTop", "hintBottom"})
		{
			Object text = get(game, field);
			// "null" anywhere in a shown text, such as a null joined into a string, counts.
			assertFalse(field + " shows " + text, text != null && (text.toString().contains("null")
				|| text.toString().equals("bug")));
		}
	}

	/** Puts the cursor on a tile. The test sets the cursor, where keys would take many frames. */
	static void cursorTo(int x, int y) throws InterruptedException
	{
		game.dirX = x;
		game.dirY = y;
		// cursorTile is x + y * 64, so tile (3, 2) is 131.
		waitFor("the cursor on " + x + "," + y, () -> (Integer)get(game, "cursorTile") == x + (y << 6));
	}

	/** Tile x of a packed position x << 8 | y. */
	static int x(int pos)
	{
		// Position 0x0A05 gives x 10 and y 5.
		return pos >> 8 & 0xFF;
	}

	static int y(int pos)
	{
		return pos & 0xFF;
	}
}
