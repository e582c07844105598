package IxdeVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The skirmish map generator and the sine table that places its points. */
public class MapGeneratorTest
{
	@BeforeClass
	public static void loadSineTable()
	{
		MediaUtils.initSineTable();
	}

	/** 2048 units a turn: both functions follow the circle in all four quarters. */
	@Test
	public void sineAndCosineFollowTheCircle()
	{
		// Steps of 32 give 64 angles over the whole 2048-unit turn.
		for (int a = 0; a < 2048; a += 32)
		{
			// 0.01 of the 65536 scale allows about 655 units of error.
			assertEquals("sine " + a, Math.sin(a * Math.PI / 1024), MediaUtils.sine(a) / 65536.0, 0.01);
			assertEquals("cosine " + a, Math.cos(a * Math.PI / 1024), MediaUtils.cosine(a) / 65536.0, 0.01);
		}
	}

	/**
	 * The second points are a free centroid and a free cell 20 to 34 cells from it. Where the
	 * centroid falls in a free patch too small for that, another centroid is taken.
	 */
	@Test
	public void theSecondPointsEndWhenACentroidHasNoFreeRing() throws Exception
	{
		// 64 by 64 cells: x is cell & 63 and y is cell >> 6.
		short[] grid = new short[4096];
		for (int seed = 1; seed <= 64; seed++)
		{
			PlacementGenerator generator = new PlacementGenerator();
			generator.init(9, 20, grid, false, seed);
			for (int cell = 0; cell < 4096; cell++)
			{
				int x = cell & 63, y = cell >> 6;
				// Free cells (0) form an 8 by 8 patch and a 24 by 24 field. Everything else is
				// 768. No free cell in the patch has a free cell 20 cells from it.
				boolean patch = x < 8 && y < 8, field = x >= 40 && y >= 40;
				grid[cell] = (short)(patch || field ? 0 : 768);
			}
			generator.state = 2;
			// step runs on a daemon thread, so an endless search fails after 5 s instead of
			// hanging the build.
			Thread step = new Thread(generator::step);
			step.setDaemon(true);
			step.start();
			step.join(5000);
			assertFalse("seed " + seed + " still looks for a point", step.isAlive());
			// State 3 follows the second points.
			assertEquals(3, generator.state);
		}
	}
}
