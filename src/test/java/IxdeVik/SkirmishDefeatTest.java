package IxdeVik;

import static IxdeVik.GameHarness.*;
import static IxdeVik.Skirmish.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Defeat on the hard difficulty: the AI attacks player 0's town centre and takes it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkirmishDefeatTest
{
	@BeforeClass
	public static void launchGame() throws Exception
	{
		launch();
	}

	@Test
	public void defeatWhenTheAiTakesTheTownCentre() throws Exception
	{
		// Difficulty 2 is hard.
		startSkirmish(2);
		int[] mine = ((int[][])get(game, "unitData"))[0];
		int[] ai = stats(1);
		short[] soldiers = ((short[][])get(game, "unitData2"))[1];
		// The AI is given the resources its workers would gather in a minute or two; its build
		// order begins with a camp, where it then trains soldiers.
		ai[5] = ai[6] = ai[7] = 99;
		// Units take eight shorts; this waits until the low byte of short 3 of the AI's newest
		// unit reaches 2.
		waitFast(15, "the AI trains a soldier", () -> (soldiers[(ai[2] - 1) << 3 | 3] & 0xFF) >= 2, 40000);
		// It attacks once its strength reaches the hard threshold (some ten soldiers, a few
		// minutes of play): the test raises its strength there, and leaves player 0's town centre
		// 4 health points, which the soldiers would take minutes to wear down.
		ai[55] += (Integer)get(game, "attackThreshold");
		// Health is the low byte of word 2; the other bits are kept.
		mine[2] = mine[2] & ~0xFF | 4;
		int home = stats(0)[8];
		// Within two tiles of player 0's town centre in both x and y.
		waitFast(15, "the AI sends its soldiers", () -> Math.abs(x(soldiers[(ai[2] - 1) << 3 | 2]) - x(home)) <= 2
			&& Math.abs(y(soldiers[(ai[2] - 1) << 3 | 2]) - y(home)) <= 2, 30000);
		waitFast(15, "the AI takes the town centre", () -> state() == 2, 60000);
		// Panel 2 shows table 78 entry 1, where victory shows entry 0.
		assertEquals(78, get(game, "panelTextTable"));
		assertEquals(1, get(game, "panelMessageId"));
		assertNoFault();
		SkirmishVictoryTest.statisticsThenMenu();
	}
}
