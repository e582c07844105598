package IxdeVik;

import static IxdeVik.GameHarness.*;
import static IxdeVik.Skirmish.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One skirmish on the normal difficulty, played through its jobs in order (loading a map takes
 * some 280 frames, so the jobs share one game): loading, view and menus, orders, building and
 * training, research, the AI, and victory. Generation, walks, building and training run at a frame
 * every 15 ms (waitFast).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkirmishPlayTest
{
	/**
	 * One launch for all jobs; NAME_ASCENDING runs them in name order, so a name like job10 would
	 * run before job2.
	 */
	@BeforeClass
	public static void launchGame() throws Exception
	{
		launch();
	}

	@Test
	public void job1_startShowsTheLoadingScreenAndEntersPlay() throws Exception
	{
		waitFor("the main menu", () -> state() == 4);
		startSkirmish(1);
		assertNoFault();
		// both bases and their workers; the normal difficulty adds a soldier for player 0
		assertEquals(1, stats(0)[4]);
		assertEquals(1, stats(1)[4]);
		assertEquals(3, stats(0)[2]);
		assertEquals(2, stats(1)[2]);
		assertEquals(5, stats(0)[3]);
		// the top bar (sprite 16) is drawn across the top of the view
		waitFor("the top bar", () -> (screen().getRGB((screen().getWidth() - 124 >> 1) + 60, 5) & 0xFFFFFF) == 0xC0A060);
	}

	@Test
	public void job2_cursorScrollsTheViewMinimapAndInGameMenu() throws Exception
	{
		int viewX = game.viewX, viewY = game.viewY;
		press(UP);
		press(UP);
		frames(5);
		assertTrue("the view follows the cursor", game.viewX != viewX || game.viewY != viewY);
		// key 0: the minimap, which fire leaves
		pressUntil('0', "the minimap", () -> state() == 1);
		// More than three colours on a 3-pixel grid rules out a blank screen.
		waitFor("the minimap shows the map", () -> colours(screen()) > 3);
		press(FIRE);
		waitFor("play again", () -> state() == 6);
		// back with nothing selected: the in-game menu, whose first entry resumes
		pressUntil(BACK, "the in-game menu", () -> state() == 4 && (Integer)get(game, "currentScene") == 6);
		frames(12);
		press(FIRE);
		waitFor("play again", () -> state() == 6);
		assertNoFault();
	}

	@Test
	public void job3_workersWalkGatherAndFight() throws Exception
	{
		short[] unit = ((short[][])get(game, "unitData2"))[0];
		int w = 0;
		// The first unit whose low byte of short 3 is 0 is the worker; its slot is w * 8.
		while ((unit[(w << 3) + 3] & 0xFF) != 0)
		{
			w++;
		}
		int slot = w << 3;
		// select the worker
		cursorTo(x(unit[slot]), y(unit[slot]));
		// Bit 15 of short 4 marks the unit as selected.
		pressUntil(FIRE, "the worker is selected", () -> (unit[slot + 4] & 0x8000) != 0);
		assertEquals(6, game.mode);
		// send it to a free tile two steps away
		int to = freeTileNear(x(unit[slot]), y(unit[slot]), 3);
		long t0 = System.currentTimeMillis();
		cursorTo(to % 64, to / 64);
		// The order's target is in short 2 as x << 8 | y; tile t gives x = t % 64 and y = t / 64.
		pressUntil(FIRE, "the order", () -> unit[slot + 2] == (short)((to % 64) << 8 | to / 64));
		waitFast(15, "the worker walks there", () -> unit[slot] == (short)((to % 64) << 8 | to / 64), 20000);
		// to the resource tile nearest the town centre: it gathers, then delivers there
		int res = resourceNear(x(stats(0)[8]), y(stats(0)[8]));
		// Kinds 1..3 keep their stocks at stats 5..7: food, wood and gold, as the costs below
		// show.
		int kind = game.tileFlags[res] & 3;
		int stock = stats(0)[4 + kind];
		cursorTo(x(unit[slot]), y(unit[slot]));
		pressUntil(FIRE, "the worker is selected", () -> (unit[slot + 4] & 0x8000) != 0);
		cursorTo(res % 64, res / 64);
		pressUntil(FIRE, "the order", () -> unit[slot + 2] == (short)((res % 64) << 8 | res / 64));
		// The low nibble of short 7 is 2 while gathering and 1 while fighting.
		waitFast(15, "the worker gathers", () -> (unit[slot + 7] & 0xF) == 2, 20000);
		waitFast(15, "the worker delivers", () -> stats(0)[4 + kind] > stock, 40000);
		// One delivery adds exactly 10.
		assertEquals(stock + 10, stats(0)[4 + kind]);
		assertNoFault();
		// sending a worker to an enemy, where it fights, is in SkirmishVictoryTest
	}

	@Test
	public void job4_buildACampThenTrainAtIt() throws Exception
	{
		int[] me = stats(0);
		int wood = me[6];
		// '#': the building grid at the first age holds buildings 0, 1, 10, 11, 12; cell 3 is the camp
		pressUntil('#', "the building grid", () -> state() == 7);
		assertEquals(5, get(game, "entryCount"));
		// The first press picks cell 3 and the second confirms it.
		press('3');
		press('3');
		waitFor("placing", () -> state() == 6 && game.mode == 1);
		int base = me[8];
		int to = freeTileNear(x(base), y(base), 3);
		cursorTo(to % 64, to / 64);
		// Placing pays its 30 wood at once and raises the building count to 2.
		pressUntil(FIRE, "the camp is placed", () -> me[4] == 2);
		assertEquals(wood - 30, me[6]);
		int[] building = ((int[][])get(game, "unitData"))[0];
		// Buildings take four ints; the camp is slot 1 at 4..7, type in word 3's low byte, bit 30
		// of word 2 while building.
		assertEquals(10, building[4 + 3] & 0xFF);
		assertTrue("under construction", (building[4 + 2] & 0x40000000) != 0);
		// finished: its hint, then its info panel (a text panel, closed with fire)
		waitFast(15, "the camp is finished", () -> (building[4 + 2] & 0x40000000) == 0, 20000);
		waitFor("the info panel", () -> state() == 2);
		assertEquals("Camp", game.hintBottom);
		assertEquals("is finished.", game.hintTop);
		frames(10);
		press(FIRE);
		waitFor("play again", () -> state() == 6);
		// '*': the unit grid offers the camp's unit; picking it twice queues one there, and
		// confirming on the camp queues another
		pressUntil('*', "the unit grid", () -> state() == 7);
		assertEquals(1, get(game, "entryCount"));
		press('1');
		press('1');
		waitFor("play again", () -> state() == 6);
		cursorTo(to % 64, to / 64);
		// The queue count is bits 16..23 of word 2, mirrored in stats 49.
		pressUntil(FIRE, "a second unit queued", () -> (building[4 + 2] >> 16 & 0xFF) == 2);
		waitFor("play again", () -> state() == 6);
		assertEquals(2, me[49]);
		// back on the camp takes one back out; units are paid for when they come out
		int food = me[5];
		pressUntil(BACK, "one unit taken out", () -> (building[4 + 2] >> 16 & 0xFF) == 1);
		assertEquals(1, me[49]);
		int units = me[2];
		waitFast(15, "the spearman comes out", () -> me[2] == units + 1, 20000);
		// The spearman's 40 food is taken when it comes out, not when it is queued.
		assertEquals(food - 40, me[5]);
		assertEquals(0, me[49]);
		assertNoFault();
	}

	@Test
	public void job5_theTownCentreResearchesTheSecondAge() throws Exception
	{
		int[] me = stats(0);
		int gold = me[7];
		cursorTo(x(me[8]), y(me[8]));
		pressUntil(FIRE, "the research dialog", () -> state() == 7);
		assertEquals("Research", game.hintTop);
		press(FIRE);
		waitFor("play again", () -> state() == 6);
		// The research's 20 gold is paid when it starts.
		assertEquals(gold - 20, me[7]);
		// the age panel (table 45) shows when the research is done
		waitFast(15, "the age panel", () -> state() == 2, 20000);
		assertEquals(1, me[0]);
		assertEquals(1, game.techFlags[15]);
		frames(10);
		press(FIRE);
		waitFor("play again", () -> state() == 6);
		assertNoFault();
	}

	@Test
	public void job6_theAiFollowsItsBuildOrder() throws Exception
	{
		int[] ai = stats(1);
		int[] building = ((int[][])get(game, "unitData"))[1];
		// the build order's first pair is one camp (type 10), then two houses (11)
		waitFast(15, "the AI builds", () -> ai[4] > 1, 20000);
		assertEquals(10, building[4 + 3] & 0xFF);
		// Stats 86 rises as the AI trains units.
		int made = ai[86];
		waitFast(15, "the AI builds on and trains", () -> ai[4] >= 3 && ai[86] > made, 40000);
		assertEquals(11, building[8 + 3] & 0xFF);
		assertNoFault();
	}

	@Test
	public void job7a_theAiScansEachUnitSendsBothGroupsAndPicksTiles() throws Exception
	{
		int[] ai = stats(1);
		short[][] units = game.unitData2;
		// The game is paused so the direct calls below see fields the tick does not change; resume
		// in finally keeps later jobs running when an assert fails.
		pause();
		try
		{
			// a new scan starts at player 0's unit 0
			ai[54] = 0x00FFFFFF;
			invoke("runTurn");
			assertEquals(1, ai[54] >>> 24);
			assertEquals(units[0][0], ai[53]);
			// with 50 units a paid unit is refused and costs nothing
			int count = ai[2];
			int[] stock = Arrays.copyOfRange(ai, 5, 8);
			ai[2] = 50;
			// At the 50-unit cap a paid unit is refused and the stocks at 5..7 stay put; the count
			// is restored first.
			assertEquals(false, invoke("placeUnit", 1, 2, 0, 0, true));
			ai[2] = count;
			assertArrayEquals(stock, Arrays.copyOfRange(ai, 5, 8));
			// defence with eight soldiers more: the last eighth goes for the closest unit of player 0
			for (int k = 0; k < 8; k++)
			{
				int t = freeTileNear(x(ai[8]), y(ai[8]), 2);
				invoke("placeUnit", 1, 2, t % 64, t / 64, false);
			}
			game.attackMode = 1;
			ai[54] = 0x00FFFFFF;
			invoke("runTurn");
			// The newest soldier's target, short 2, is the position the scan kept in stats 53.
			assertEquals((short)ai[53], units[1][(ai[2] - 1 << 3) + 2]);
			// the soldiers stay where they are for the jobs that follow
			for (int u = 0; u < ai[2]; u++)
			{
				// A target equal to the position keeps the unit where it is.
				units[1][(u << 3) + 2] = units[1][u << 3];
			}
			// an idle worker with all three stocks empty goes for the first kind
			ai[5] = ai[6] = ai[7] = 0;
			assertEquals(0x301, invoke("computeSpeedClass", 1));
		}
		finally
		{
			resume();
		}
		frames(10);
		assertNoFault();
	}

	@Test
	public void job7b_buildingsGiveBackWhatTheirQueueAndLossCounted() throws Exception
	{
		int[] me = stats(0);
		int[] building = ((int[][])get(game, "unitData"))[0];
		int age = me[0];
		int[] counters = Arrays.copyOfRange(me, 66, 76);
		// at the first age the camp, made a type-8 building, queues its unit on the counter that
		// taking it out lowers
		pause();
		// Made a type-8 building with the age set to 0.
		building[4 + 3] = building[4 + 3] & ~0xFF | 8;
		me[0] = 0;
		resume();
		cursorTo(x(building[4]), y(building[4]));
		pressUntil(FIRE, "a unit queued", () -> (building[4 + 2] >> 16 & 0xFF) == 1);
		waitFor("play again", () -> state() == 6);
		pressUntil(BACK, "the unit taken out", () -> (building[4 + 2] >> 16 & 0xFF) == 0);
		// Stats 66..75 are the same after a queue and a take-out.
		assertArrayEquals(counters, Arrays.copyOfRange(me, 66, 76));
		// losing the last finished house (type 11) clears its flag
		pause();
		try
		{
			me[0] = age;
			building[4 + 3] = building[4 + 3] & ~0xFF | 11;
			game.techFlags[0] = 1;
			// Player 0's building 1, now a house, is removed, and house flag 0 must drop.
			invoke("removeBuilding", 0, 1);
			assertEquals(0, game.techFlags[0]);
		}
		finally
		{
			resume();
		}
		assertNoFault();
	}

	@Test
	public void job7c_scriptActionsFindTheirRuleAndUnit() throws Exception
	{
		byte[] script = game.levelData;
		short[] unit = game.unitData2[0];
		pause();
		try
		{
			// rule 0 tests a tech flag (two operands); action 1 re-enables rule 1, disabled
			game.levelData = new byte[] {6, 0, 0, 126, -3, 6, 126, 127, 1, 1, 126, 127};
			invoke("runScript", 8, 0);
			// Rule 1's byte went from -3 to 3: the action flipped its sign.
			assertEquals(3, game.levelData[4]);
			// action 7 with unit 0 of player 0 steps that unit: its move timer drops
			game.levelData = new byte[] {7, 0, 0, 0, 0, 126};
			// Bits 8..11 of short 6 are set to 15 and the low byte kept, so any step shows as a
			// lower value.
			unit[6] = (short)(0xF00 | unit[6] & 0xFF);
			invoke("runScript", 0, 0);
			assertTrue("the timer of unit 0", (unit[6] & 0xF00) < 0xF00);
		}
		finally
		{
			// The level's script is put back even when an assert fails.
			game.levelData = script;
			resume();
		}
		assertNoFault();
	}

	@Test
	public void job9_theInGameMenuLeavesForTheMainMenu() throws Exception
	{
		pressUntil(BACK, "the in-game menu", () -> state() == 4 && (Integer)get(game, "currentScene") == 6);
		frames(12);
		// The third entry leaves for the main menu.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("the main menu", () -> state() == 4 && (Integer)get(game, "currentScene") == 0);
		assertNoFault();
	}

	private static int colours(BufferedImage s)
	{
		java.util.Set<Integer> seen = new java.util.HashSet<>();
		// Every third pixel in each direction is enough to count colours.
		for (int y = 0; y < s.getHeight(); y += 3)
		{
			for (int x = 0; x < s.getWidth(); x += 3)
			{
				seen.add(s.getRGB(x, y));
			}
		}
		return seen.size();
	}

	/** A free tile at distance d (in x) of a tile. */
	private static int freeTileNear(int x, int y, int d)
	{
		// Nearest rows first; a tile is free when the low 12 bits of its flags are 0, and indexes
		// outside the 64 x 64 map are skipped.
		for (int dy = 0; dy < 64; dy++)
		{
			for (int dx = d; dx < 64; dx++)
			{
				for (int t : new int[] {x + dx + (y + dy << 6), x - dx + (y + dy << 6), x + dx + (y - dy << 6), x - dx + (y - dy << 6)})
				{
					if (t >= 0 && t < 4096 && (game.tileFlags[t] & 0xFFF) == 0)
					{
						return t;
					}
				}
			}
		}
		throw new AssertionError("no free tile");
	}

	/** The nearest resource tile to a tile. */
	private static int resourceNear(int x, int y)
	{
		// -1 when the map has no resource tile.
		int best = -1, bestD = 1 << 30;
		for (int t = 0; t < 4096; t++)
		{
			int f = game.tileFlags[t] & 0xFFF;
			int d = (t % 64 - x) * (t % 64 - x) + (t / 64 - y) * (t / 64 - y);
			// A resource tile has 3 in bits 8..11, a kind in bits 0..1 and a non-zero value in
			// bits 2..6.
			if ((f & 0xF00) == 0x300 && (f & 3) != 0 && (f & 0x7C) != 0 && d < bestD)
			{
				best = t;
				bestD = d;
			}
		}
		return best;
	}
}
