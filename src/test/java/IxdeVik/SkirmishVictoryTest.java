package IxdeVik;

import static IxdeVik.GameHarness.*;
import static IxdeVik.Skirmish.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Victory on the easy difficulty: player 0's worker walks to the enemy town centre and fights it;
 * then the victory panel, the statistics and the menu. The statistics and the menu are shared
 * with SkirmishDefeatTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkirmishVictoryTest
{
	@BeforeClass
	public static void launchGame() throws Exception
	{
		launch();
	}

	@Test
	public void victoryWhenTheEnemyTownCentreFalls() throws Exception
	{
		// Difficulty 0 is easy.
		startSkirmish(0);
		int[] enemy = ((int[][])get(game, "unitData"))[1];
		// The enemy town centre is left with 4 health points, where a worker would need some 60
		// blows.
		enemy[2] = enemy[2] & ~0xFF | 4;
		short[] unit = ((short[][])get(game, "unitData2"))[0];
		cursorTo(x(unit[0]), y(unit[0]));
		pressUntil(FIRE, "the worker is selected", () -> (unit[4] & 0x8000) != 0);
		int base = stats(1)[8];
		cursorTo(x(base), y(base));
		// base is already packed as x << 8 | y, so it compares straight to the target short.
		pressUntil(FIRE, "the order", () -> unit[2] == (short)base);
		// it walks there and fights: the victory panel (table 78 entry 0)
		waitFast(15, "the worker fights", () -> (unit[7] & 0xF) == 1, 50000);
		waitFor("the victory panel", () -> state() == 2);
		assertEquals(78, get(game, "panelTextTable"));
		assertEquals(0, get(game, "panelMessageId"));
		assertNoFault();
		statisticsThenMenu();
		// the next skirmish's seed is kept in settings 32-33
		RecordStore rms = RecordStore.openRecordStore(".nfo", false);
		byte[] settings = rms.getRecord(1);
		rms.closeRecordStore();
		// Byte 32 is the seed's low byte and 33 its high, so 0x34 and 0x12 give 0x1234.
		assertEquals((GameScreen.randomSeedHigh << 8 | GameScreen.randomSeedLow) & 0xFFFF,
			(settings[33] & 0xFF) << 8 | settings[32] & 0xFF);
	}

	/** From the end panel: fire shows the statistics with their bars, and fire again the menu. */
	static void statisticsThenMenu() throws Exception
	{
		frames(10);
		press(FIRE);
		// State 12 is the statistics screen.
		waitFor("the statistics", () -> state() == 12);
		// the bars start at x 12: player 0's in blue (0x2080FF alive, or 0x10407F made), player
		// 1's in red (0xFF3020, or 0x7F1810)
		waitFor("the statistics show their bars", () -> {
			BufferedImage s = screen();
			java.util.Set<Integer> bars = new java.util.HashSet<>();
			for (int y = 0; y < s.getHeight(); y++)
			{
				// Column 12 crosses every bar.
				bars.add(s.getRGB(12, y) & 0xFFFFFF);
			}
			return (bars.contains(0x2080FF) || bars.contains(0x10407F)) && (bars.contains(0xFF3020) || bars.contains(0x7F1810));
		});
		press(FIRE);
		// Back to the game type scene, scene 1, not the main menu.
		waitFor("the game type scene", () -> state() == 4 && (Integer)get(game, "currentScene") == 1);
		assertNoFault();
	}
}
