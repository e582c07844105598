package IxdeVik;

import static IxdeVik.GameHarness.*;
import static IxdeVik.LevelSteps.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the seven missions of a campaign bank, each started from scene 12 and won through its rule script. */
public abstract class CampaignTest
{
	/** Bank 0 is the third choice of scene 1's button, bank 1 the fourth. */
	void playBank(int bank) throws Exception
	{
		GameScreen g = start();
		// The frames run at 15 ms instead of 80.
		fastFrames(15);
		openScene(g, 0);
		pressUntil(FIRE, "scene 1", () -> i(g, "currentScene") == 1);
		// Choices count from 0, so bank 0 is choice 2 and bank 1 is choice 3.
		pressUntil(RIGHT, "the bank's choice", () -> buttonChoice(g) == 2 + bank);
		assertEquals(bank, i(g, "bank"));
		pressUntil(FIRE, "scene 12", () -> i(g, "currentScene") == 12);
		for (int mission = 0; mission < 7; mission++)
		{
			assertEquals(mission, g.bankProgress[bank]);
			// Mission m opens with message table 420 + m.
			startLevel(g, 420 + mission);
			assertEquals(bank, i(g, "bank"));
			assertEquals(9 + bank, i(g, "dataSet"));
			if (mission == 0)
			{
				// a defeat through the script's last rule first: the test empties player 0's unit
				// count (a game field) instead of losing every unit in play
				g.playerStats[0][2] = 0;
				// Entry 1 of table 78 is the defeat panel. A defeat must leave progress at 0 and
				// lead back to scene 12.
				endLevel(g, 1);
				leaveStats(g, 12);
				assertEquals(0, g.bankProgress[bank]);
				startLevel(g, 420);
			}
			winMission(g, mission);
			endLevel(g, 0);
			// After the seventh mission the game returns to scene 1, not scene 12.
			leaveStats(g, mission < 6 ? 12 : 1);
			// The stored progress stops at 6, so winning mission 6 gives min(7, 6) = 6.
			assertEquals(Math.min(mission + 1, 6), g.settings[35 + bank]);
		}
	}

	/** Even missions: hold out; odd ones: send a worker to the gold, as tutorial 2. */
	static void winMission(GameScreen g, int mission) throws Exception
	{
		if (mission % 2 == 0)
		{
			// "hold out": the test moves the rule's frame counter on instead of waiting minutes
			g.scriptCounters[0] = 10000;
			return;
		}
		press(FIRE); // the worker under the cursor,
		for (int k = 0; k < 4; k++)
		{
			press('9');
		}
		press(FIRE); // sent onto the gold 4 tiles east
	}

	/** Either end passes through the statistics screen, then the scene handleCommand picked. */
	static void leaveStats(GameScreen g, int scene) throws Exception
	{
		pressUntil(FIRE, "the statistics", () -> i(g, "currentState") == 12);
		String[] stats = (String[])get(g, "itemNames");
		for (int k : new int[] {0, 1, 2, 5})
		{
			assertNotNull(stats[k]);
		}
		pressUntil(FIRE, "the menu", () -> i(g, "currentState") == 4);
		assertEquals(scene, i(g, "currentScene"));
	}

	/** The current choice of the scene's button (element 4), as scene 1 shows it. */
	static int buttonChoice(GameScreen g)
	{
		try
		{
			java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("elementOffset", int.class);
			m.setAccessible(true);
			// Byte 11 of a button element is its current choice, as MenuChecks.shown reads it.
			return g.script[(Integer)m.invoke(g, 4) + 11];
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
