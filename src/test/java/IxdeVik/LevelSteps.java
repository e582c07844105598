package IxdeVik;

import static IxdeVik.GameHarness.*;
import static org.junit.Assert.*;

/** Steps shared by the level tests: start a level, close its message, check the end panel. */
final class LevelSteps
{
	static int i(Object o, String field)
	{
		// A field that is not an int fails with ClassCastException.
		return (Integer)get(o, field);
	}

	static void openScene(GameScreen g, int scene) throws Exception
	{
		waitFor("scene " + scene, () -> i(g, "currentState") == 4 && i(g, "currentScene") == scene);
	}

	/** Confirms the menu entry that starts the level, waits for its message (table) and closes it. */
	static void startLevel(GameScreen g, int table) throws Exception
	{
		// Leaving state 4 shows the press was taken.
		pressUntil(FIRE, "the level starts", () -> i(g, "currentState") != 4);
		// the level is generated first, one step a frame, some 270 frames: run them as fast as they come
		waitFast(1, "the level's message", () -> i(g, "currentState") == 2 && i(g, "animTick") > 12, 20000);
		assertEquals(table, i(g, "panelTextTable"));
		checkPanel(g);
		pressUntil(FIRE, "the level is played", () -> i(g, "currentState") == 6);
	}

	/** Waits for the end-of-level panel: table 78 entry (0 victory, 1 defeat, 2 tutorial complete). */
	static void endLevel(GameScreen g, int entry) throws Exception
	{
		// animTick > 12 waits past the panel's first frames, as the other waits do.
		waitFor("the level ends", () -> i(g, "currentState") == 2 && i(g, "panelTextTable") == 78 && i(g, "animTick") > 12);
		assertEquals(entry, i(g, "panelMessageId"));
		checkPanel(g);
	}

	/** The text panel shows a title and a body, no line "bug" or "null", and onPaint caught nothing. */
	static void checkPanel(GameScreen g)
	{
		String[] lines = (String[])get(g, "itemNames");
		// eventTimer holds the panel's line count: a title and at least one body line.
		int n = i(g, "eventTimer");
		assertTrue(n > 1);
		for (int k = 0; k < n; k++)
		{
			assertNotNull(lines[k]);
			assertFalse(lines[k], lines[k].isEmpty() || lines[k].contains("null") || lines[k].contains("bug"));
		}
		assertNothingCaught();
	}
}
