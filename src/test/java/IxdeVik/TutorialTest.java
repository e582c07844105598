package IxdeVik;

import static IxdeVik.GameHarness.*;
import static IxdeVik.LevelSteps.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the three tutorial levels, each started from scene 11 and won by doing what its message asks. */
public class TutorialTest
{
	@Test
	public void eachTutorialLevelIsWonByItsObjectiveAndUnlocksTheNext() throws Exception
	{
		GameScreen g = start();
		fastFrames(15);
		openScene(g, 0);
		pressUntil(FIRE, "scene 1", () -> i(g, "currentScene") == 1);
		// FIRE opens scene 1, then scene 11, the tutorial scene.
		pressUntil(FIRE, "scene 11", () -> i(g, "currentScene") == 11);
		for (int level = 0; level < 3; level++)
		{
			// scene 11's button offers the levels up to the unlocked one and stands on it
			assertEquals(level, i(g, "campaignStep"));
			// Tutorial levels 0..2 are numbered 58..60 for startLevel.
			startLevel(g, 58 + level);
			if (level == 0)
			{
				press(FIRE); // "select your worker": the cursor starts on it
			}
			else if (level == 1)
			{
				press(FIRE); // select the worker under the cursor,
				for (int k = 0; k < 4; k++)
				{
					press('9'); // move the cursor 4 tiles east onto the gold,
				}
				press(FIRE); // and send it there
			}
			else
			{
				press('#'); // the building menu,
				press(FIRE); // its first entry,
				assertEquals(1, i(g, "mode"));
				press(FIRE); // placed on the free tile under the cursor
			}
			// the last level shows table 78's "tutorial complete" text and leaves for scene 1
			endLevel(g, level < 2 ? 0 : 2);
			pressUntil(FIRE, "the menu", () -> i(g, "currentState") == 4);
			assertEquals(level < 2 ? 11 : 1, i(g, "currentScene"));
			// settings[34] is the unlocked step, capped at 2: 1, then 2, then still 2.
			assertEquals(Math.min(level + 1, 2), g.settings[34]);
		}
		// replaying a level no longer unlocks anything
		openScene(g, 1);
		pressUntil(FIRE, "scene 11", () -> i(g, "currentScene") == 11);
		// the button stands on level 3; cycling it runs option 71, which picks the level
		pressUntil(LEFT, "level 1 chosen", () -> i(g, "levelSelection") == 0);
		startLevel(g, 58);
		press(FIRE);
		endLevel(g, 0);
		pressUntil(FIRE, "the menu", () -> i(g, "currentState") == 4);
		// Replaying level 1 leaves campaignStep at 2.
		assertEquals(2, i(g, "campaignStep"));
	}
}
