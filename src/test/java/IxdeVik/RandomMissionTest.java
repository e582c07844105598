package IxdeVik;

import static IxdeVik.GameHarness.*;
import static IxdeVik.LevelSteps.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: the random mission, from its entry in scene 1 to its end, without fog. */
public class RandomMissionTest
{
	@Test
	public void theRandomMissionLoadsOneOfFiveLevelsWithoutFogAndEnds() throws Exception
	{
		GameScreen g = start();
		fastFrames(15);
		openScene(g, 0);
		pressUntil(FIRE, "scene 1", () -> i(g, "currentScene") == 1);
		// Keys pressed before animTick passes 12 are not yet taken by scene 1.
		waitFor("scene 1 takes keys", () -> i(g, "animTick") > 12);
		press(DOWN); // from the game-type button to "random mission"
		startLevel(g, 0);
		int level = i(g, "levelSelection");
		assertTrue(level >= 0 && level < 5);
		assertEquals(48, i(g, "gameType"));
		// Random levels 0..4 load map resources 38..42.
		assertEquals(38 + level, i(g, "mapResource"));
		assertFalse((Boolean)get(g, "fogOfWar"));
		// A fogged tile would have the sign bit of its short set.
		for (short tile : g.tileFlags)
		{
			assertTrue("a fogged tile", tile >= 0);
		}
		// every random level is "hold out": the test moves the rule's frame counter on
		g.scriptCounters[0] = 10000;
		endLevel(g, 0);
		// the random mission has no statistics screen: back to the main menu
		pressUntil(FIRE, "the menu", () -> i(g, "currentState") == 4);
		assertEquals(0, i(g, "currentScene"));
	}
}
