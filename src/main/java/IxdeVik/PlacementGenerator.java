package IxdeVik;

/** Generates a map placement step by step.
 *
 * Each call to step() does a small part of the work, so the
 * generation can be spread over several frames.
 *
 */
public final class PlacementGenerator
{
	/** Algorithm variable. */
	int size;
	/** State. */
	int state;
	/** Algorithm variable. */
	int[] points;
	/** Algorithm variable. */
	int[] tempPoints;
	/** Our 64x64 map grid. */
	short[] grid;
	
	/** Current cursor x. */
	int cursorX;
	/** Current cursor y. */
	int cursorY;
	/** Initial x. */
	int startX;
	/** Initial y. */
	int startY;
	/** Fill index into the points array. */
	int count;
	
	/** Counter. */
	int sweepX;
	/** Counter. */
	int sweepY;
	/** Algorithm variable. */
	int pointCount;
	/** Algorithm variable. */
	int negCount;
	/** Algorithm variable. */
	int posWeight;
	/** Algorithm variable. */
	int negWeight;
	/** Algorithm variable. */
	int threshold;
	/** Algorithm variable. */
	int mode;
	
	/** Algorithm variable. */
	boolean overwrite;
	
	/** Ticks taken to generate placement. */
	public int tick = 0;
	/** Progress of generation. */
	public int progress = 0;
	/** Divisor used to turn ticks into progress. */
	public int tickDivisor = 270;
	
	/** Class constructor. */
	public PlacementGenerator()
	{
		state = 0;
	}
	
	/** Initiates the placement generator.
	 * @param clusterCount Number of cluster points.
	 * @param mapSize Not used.
	 * @param map The map grid array.
	 * @param flag Not used.
	 * @param seed Random seed for the generation.
	 */
	public final void init(int clusterCount, int mapSize, short[] map, boolean flag, int seed)
	{
		GameScreen.randomSeedLow = seed & 255;
		GameScreen.randomSeedHigh = (seed >> 8) & 255;

		grid = map;
		size = clusterCount;
		
		points = new int[clusterCount << 2];
		tempPoints = new int[4];

		// reset every cell of the grid
		for(int i = 0; i < 64 * 64; i++)
		{
			grid[i] = 768;
		}
		
		// initial cursor position
		cursorX = GameScreen.nextRandom() & 0x3f;
		cursorY = GameScreen.nextRandom() & 0x3f;
		
		// The random cursor above is overwritten here, but both nextRandom calls still advance the
		// seed, so removing them would change every later placement for the same seed.
		cursorX = 32;
		cursorY = 32;
		
		
		startX = cursorX;
		startY = cursorY;
		
		// fill index of the points array
		count = 0;
				
		// initial state
		state = 0;
	}

	/** Releases the placement generator by releasing its references.
	 *
	 */
	public final void release()
	{
		points = null;
		tempPoints = null;
	}
	
	/** Continues the generation of the map.
	 * @return Boolean indicating whether the terrain has been generated or not. 
	 */
	public final boolean step()
	{
		tick ++;
		// Progress is scaled to 256 at tick == tickDivisor, for example 135 ticks give (135 << 8)
		// / 270 = 128.
		progress = (tick << 8) / tickDivisor;
		
		boolean result = false;
		
		// Any exception inside a phase makes this call return false without advancing state, so
		// the same phase is retried on the next step.
		try
		{
			switch(state)
			{
			case 0:
				placeFirstPoints();
				break;
			case 1:
				sweep();
				break;
			case 2:
				placeSecondPoints();
				state ++;
				break;
			case 3:
				startPhaseOne();
				break;
			case 4:
				sweep();
				break;
			case 5:
				startPhaseTwo();
				break;
			case 6:
				sweep();
				break;
			case 7:
				startPhaseThree();
				break;
			case 8:
				sweep();
				break;
			default:
				result = true;
				
				// flag every cell that holds something
				if (GameScreen.fogOfWar)
				{
					// Bit 15 marks a cell as occupied and the low 12 bits hold the cell value, so
					// cells still at the reset value 768 stay unflagged.
					for(int i = 0; i < 4096; i++)
					{
						if ((grid[i] & 4095) != 768)
						{
							grid[i] |= 32768;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}
	
	/** Place the first cluster of points. */
	private void placeFirstPoints()
	{	
		// Angles use 2048 units per turn, so a random byte shifted by 3 spans the full circle.
		int angle = GameScreen.nextRandom() << 3;
		int x = 0;
		int y = 0;
		int i = 0;
		for (; i < 9; i++)
		{
			x = cursorX + ((8 * MediaUtils.sine(angle)) >> 16);
			y = cursorY + ((8 * MediaUtils.cosine(angle)) >> 16);
			// The mask test is true only when x and y both lie in 0..63, since any negative value
			// or any value of 64 or more loses bits under & 0x3f.
			if ((x & 0x3f) == x && (y & 0x3f) == y)
			{
				break;
			}
			angle += 256;		 // 45 degrees
		}
		// i reaches 9 only when all eight directions left the grid.
		if (i > 8)
		{
			cursorX = startX;	//back to start
			cursorY = startY;
		}
		else
		{
			cursorX = x;
			cursorY = y;
		}
		points[count++] = cursorX;
		points[count++] = cursorY;

		// Each point takes two ints, so one point is added per step until size points are stored.
		if (count < (size << 1))
		{
			return; //continue
		}

		// set up for upcoming algorithm
		sweepX = 0;
		sweepY = 0;
		pointCount = size;
		negCount = 0;
		posWeight = 65536;
		negWeight = 0;
		threshold = 512;
		mode = 0;
		overwrite = true;
		
		state ++;
	}

	/** Places the second set of points. */
	private void placeSecondPoints()
	{
		// save the random seed so it can be restored afterwards
		int seed2 = GameScreen.randomSeedLow;
		int seed3 = GameScreen.randomSeedHigh;
		
		GameScreen.nextRandom();
		int i = 0;
		
		// choose a free centroid
		while (true)
		{
			int x = GameScreen.nextRandom() & 0x3f; // random x
			int y = GameScreen.nextRandom() & 0x3f; // random y
			// The x and y bound checks can never be true after the mask; only the grid test can
			// reject a cell, and this loop does not end while no cell equals 0.
			if (x >= 64 || y >= 64 || grid[x + (y << 6)] != 0)
			{
				continue;
			}
			
			// store the centroid
			tempPoints[0] = x;
			tempPoints[1] = y;
			
			// choose a free point 20 to 34 cells away from the centroid; after 64 misses the
			// centroid may lie where no such point is free, so another one is chosen
			for (int tries = 0; tries < 64; tries++)
			{
				int angle = GameScreen.nextRandom() << 3;
				int modRand = GameScreen.nextRandom();
				int radius = 15;
				modRand %= radius;
				// The fixed point sine is scaled by 65536, and modRand is 0..14 when nextRandom is
				// non-negative, so the radius is 20..34 cells.
				x = tempPoints[0] + ((MediaUtils.sine(angle) * (radius + 5 + modRand)) >> 16);
				y = tempPoints[1] + ((MediaUtils.cosine(angle) * (radius + 5 + modRand)) >> 16);
				if (x >= 0 && y >= 0 && x < 64 && y < 64
					&& grid[(x + (y << 6)) & 4095] == 0)
				{
					tempPoints[2] = x;
					tempPoints[3] = y;
					
					// The seed is restored so these extra random draws leave the later phases
					// unchanged.
					GameScreen.randomSeedLow = seed2;
					GameScreen.randomSeedHigh = seed3;
					return;
				}
			}
		}
	}
	
	/** Peforms a sweep on the terrain data. */
	private void sweep()
	{
		// Each call scans 64 cells, so one full 64x64 pass takes about 64 steps; state advances
		// when sweepY passes the last row.
		for (int c = 0; c < 64; c++)     // sweep 64 cells per call
		{
			// sweepX is incremented before the cell is used, so a pass begins at cell (1,0) and
			// cell (0,0) is never scanned.
			sweepX++;
			if (sweepX == 64)           //next row
			{
				sweepX = 0;
				if (++sweepY >= 64)     //function finished
				{
					state ++;
					return;
				}
			}
		
			int tally = 0;
			int j = 0;
			for (int i = 0; i < pointCount; i++)
			{
				int dx = (sweepX - points[j++]);
				int dy = (sweepY - points[j++]);
				int dist = dx * dx + dy * dy;
				// A distance of 0 is handled separately to avoid dividing by zero; the point then
				// adds its full weight.
				if (dist == 0)
				{
					tally += posWeight;
				}
				else
				{
					tally += posWeight / dist;
				}
			}
			j = 0;
			// The negative points are the centroid and ring point in tempPoints, so negCount must
			// not exceed 2.
			for (int i = 0; i < negCount; i++)
			{
				int dx = (sweepX - tempPoints[j++]);
				int dy = (sweepY - tempPoints[j++]);
				int dist = dx * dx + dy * dy;
				if (dist == 0)
				{
					tally -= negWeight;
				}
				else
				{
					tally -= negWeight / dist;
				}
			}

			// get the offset based on sweep
			// and compare to the threshold
			if (tally >= threshold)
			{
				int o = (sweepX + (sweepY << 6)) & 0xFFF;
				if (mode == 0)		//clear
				{
					// Mode 0 keeps only the four flag bits and sets the value to 0, which is the
					// free value that later phases test for.
					grid[o] &= 61440;
				}
				else if (overwrite || ((grid[o] & 4095) == 0))	//either overwrite or is clear
				{
					if ((grid[o] & 4095) != 768)
					{
						if (mode == 768)
						{
							grid[o] = 768;
						}
						else
						{
							grid[o] &= 61440;	//keep only the flag bits
							// For example, a tally of 5000 gives density 19; the cap at 31 keeps
							// it inside the five bits at bits 2..6.
							int density = tally >> 8;
							if (density > 31)
							{
								density = 31;
							}
							grid[o] |= (768 | (mode & 255) | (density << 2));
						}	
					}
				}
			}
		}
	}
	
	/** Chooses new points for the map generation.
	 * @param count Number of new points to generate.
	 */
	private void choosePoints(int count)
	{
		for (int i = 0; i < count;)
		{
			while (true)
			{
				int x = GameScreen.nextRandom() & 0x3f; 	// random x
				int y = GameScreen.nextRandom() & 0x3f; 	// random y

				// Like placeSecondPoints, this loop runs until it finds a cell equal to 0 and does
				// not end if there is none.
				if (grid[(x + (y << 6)) & 0xFFF] == 0)
				{
					points[(i << 1)] = x;
					points[(i << 1) + 1] = y;
					break;
				}
			}
			i++;
		}
	}
	
	/** Starts the first phase of the terrain generation.*/
	private void startPhaseOne()
	{
		sweepX = 0;
		sweepY = 0;
		pointCount = size;
		negCount = 2;
		posWeight = 65536;
		negWeight = 196608;
		threshold = 4096;
		mode = 1;
		overwrite = false;
		state ++;
		
		choosePoints(pointCount);
	}
	
	/** Starts the second phase of the terrain generation. */
	private void startPhaseTwo()
	{
		sweepX = 0;
		sweepY = 0;
		// The points array has room for size points, so the later phases use only half of them.
		pointCount = (size >> 1);
		negCount = 2;
		posWeight = 65536;
		negWeight = 262144;
		threshold = 8192;
		mode = 2;
		overwrite = false;
		state ++;
		
		choosePoints(pointCount);
	}
	
	/** Starts the third phase of the terrain generation. */
	private void startPhaseThree()
	{
		sweepX = 0;
		sweepY = 0;
		pointCount = (size >> 1);
		negCount = 2;
		posWeight = 65536;
		negWeight = 262144;
		threshold = 8192;
		mode = 3;
		overwrite = false;
		state ++;
		
		choosePoints(pointCount);
	}

}
