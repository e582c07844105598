package IxdeVik;

import com.jalvirel.mad.GameApp;
import com.jalvirel.mad.ResourcePack;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends GameApp implements CommandListener {

	// CONSTANTS...
	private static final int EDGE_WIDTH = 64;
	private static final int EDGE_HEIGHT = 64;
	private static final int BUILDING_SIZE = 64;
	private static final int IS_UNIT = 256;
	private static final int IS_CELL = 512;
	private static final int IS_BUILDING = 768;

	public int screenWidth;
	public int screenHeight;
	public int cursorSize; // tiles drawn per row
	public int scrollX2; // tile rows drawn
	public int scrollY2;
	public int viewWidth;
	public int viewHeight;
	public String[] messages;
	public int frameCounter;
	public int scaleFactor = 256;
	public int[][] unitFlags;
	public short[][] evTable;
	public short[] map;
	public int[][] id;
	public boolean isSaving;
	public int score;
	public boolean notificationsEnabled = true;
	public int frameCounter2;
	public byte[] status;
	public int viewX;
	public int viewY;
	public int cursorTile;
	public int currentPosition;
	public int currentBar;
	public int pointerMode;
	public static boolean debugMode;
	public String statusText;
	public int messageTimer;
	public String l2;
	public String l1;
	public boolean setDirtyBorder;
	public int[] counters;
	public int selectionTimer;
	public int cursorScreenX;
	public int cursorScreenY;
	public int dataSet;
	public boolean forests = true;
	public int angle;
	public int foodHigh;
	public int foodMid;
	public int outTime;
	public int offsetY;
	public byte[] directionOffsets;
	public short[][] unitStates;
	public int currentWindow = 0;
	public int frameType = 1;
	boolean isDesert;


	private void loadMap(int mapIndex) {
		if (debugMode) {
			// In debug mode every tile starts with the sign bit set, so with pointerMode 1 the
			// cursor stays hidden on it.
			fillTiles(0, 0, EDGE_WIDTH, EDGE_HEIGHT, -32768);
		} else {
			fillTiles(0, 0, EDGE_WIDTH, EDGE_HEIGHT, 0);
		}

		byte[] mapData = ResourcePack.readRawData(mapIndex, dataSet);
		int firstByte = mapData[0] & 0xff;
		// isSaving is only ever set here, never cleared.
		if ((firstByte | mapData[1] & 0xff) == 0) {
			isSaving = true;
		}
		for (int i = 0; i < 4; i++) {
			counters[i] = 0;
		}

		id[0][0] = mapData[2] & 0xff;
		byte flag = mapData[3];
		if ((flag & 1) == 1) {
			forests = true;
		} else {
			forests = false;
		}
		if ((flag & 2) != 0) {
			isDesert = true;
		} else {
			isDesert = false;
		}
		// 32-bit values are stored little-endian
		angle = (mapData[7] & 0xff) << 24 | (mapData[6] & 0xff) << 16 | (mapData[5] & 0xff) << 8 | mapData[4] & 0xff;
		// For example, bytes 0x10, 0x00, 0x00, 0x00 give 16.
		outTime = (mapData[11] & 0xff) << 24 | (mapData[10] & 0xff) << 16 | (mapData[9] & 0xff) << 8 | mapData[8] & 0xff;
		offsetY = (mapData[15] & 0xff) << 24 | (mapData[14] & 0xff) << 16 | (mapData[13] & 0xff) << 8 | mapData[12] & 0xff;
		scaleFactor = (mapData[19] & 0xff) << 24 | (mapData[18] & 0xff) << 16 | (mapData[17] & 0xff) << 8 | mapData[16] & 0xff;
		foodHigh = (mapData[23] & 0xff) << 24 | (mapData[22] & 0xff) << 16 | (mapData[21] & 0xff) << 8 | mapData[20] & 0xff;
		foodMid = (mapData[27] & 0xff) << 24 | (mapData[26] & 0xff) << 16 | (mapData[25] & 0xff) << 8 | mapData[24] & 0xff;
		id[0][5] = mapData[28] & 0xff;
		id[0][6] = mapData[29] & 0xff;
		id[0][7] = mapData[30] & 0xff;
		id[1][5] = mapData[31] & 0xff;
		id[1][6] = mapData[32] & 0xff;
		id[1][7] = mapData[33] & 0xff;

		// Slots 10 and 11 are filled later by updateEntities only while they hold -1.
		id[0][8] = id[0][9] = id[0][10] = id[0][11] = -1; // reset table
		id[1][8] = id[1][9] = id[1][10] = id[1][11] = -1;
		setDirtyBorder = true;
		currentPosition = mapData[34] & 0xff;
		currentBar = mapData[35] & 0xff;
		closeMenu();
		currentWindow = mapData[36] & 0xff;
		// Keeps the value at 0 or 1, as it is used to pick a text table.
		currentWindow %= 2;

		frameType = mapData[37] & 0xff;
		scriptData = ResourcePack.readRawData(27 + (mapData[38] & 0xff), 0);
		// 16-bit little-endian count: bytes 0x05, 0x01 give 261 records.
		int n = (mapData[40] & 0xff) << 8 | mapData[39] & 0xff;
		int aux = 41; // records follow the header
		for (int i = 0; i < n; i++) {
			// Type 1 records carry 5 bytes, type 2 carry 4 and type 3 carry 3. Any other tag
			// consumes only the tag byte.
			switch (mapData[aux++]) {
				case 1: {
					int unitType = mapData[aux++] & 0xff;
					int playerID = mapData[aux++] & 0xff;
					// Masking to 0..63 keeps x + (y << 6) inside the 4096-entry map.
					int x = mapData[aux++] & 0x3f;
					int y = mapData[aux++] & 0x3f;
					int direction = mapData[aux++] & 0xff;
					placeUnit(playerID, unitType, x, y, direction, false);
					break;
				}
				case 2: {
					int unitType = mapData[aux++] & 0xff;
					int playerID = mapData[aux++] & 0xff;
					int x = mapData[aux++] & 0x3f;
					int y = mapData[aux++] & 0x3f;
					placeUnit(playerID, unitType, x, y, false);
					break;
				}
				case 3: {
					// The signed byte is OR'd with 768, so tileID equals IS_BUILDING only for a
					// byte of 0.
					int tileID = mapData[aux++] | IS_BUILDING;
					int x = mapData[aux++] & 0x3f;
					int y = mapData[aux++] & 0x3f;
					if (tileID == IS_BUILDING) {
						// Keeps the top 4 terrain bits that drawMap reads and clears kind and
						// attributes.
						map[x + (y << 6)] &= ~0xfff; // clear attributes
						map[x + (y << 6)] |= 0;
						break;
					}
					if (tileID == 4) {
						map[x + (y << 6)] = -3328;
						break;
					}
					setTileFlags(tileID, x, y, 31);
					break;
				}
				default:
					break;
			}
		}

		// set map edges
		fillTiles(EDGE_WIDTH, 0, 0, EDGE_HEIGHT, IS_BUILDING);
		fillTiles(0, EDGE_HEIGHT, EDGE_WIDTH, 0, IS_BUILDING);
		clearTiles(EDGE_WIDTH, 0, 0, EDGE_HEIGHT);
		clearTiles(0, EDGE_HEIGHT, EDGE_WIDTH, 0);
	}


	/**
	 * Records are 4 ints per unit, id[p][4] records per player. Word 0 is the position, word 2 the
	 * state flags, and word 3 holds the type in its low byte.
	 */
	private void updateEntities() {
		for (int playerID = 0; playerID < 2; playerID++) {
			int index = 0; // address of unit data

			for (int unitID = 0; unitID < id[playerID][4]; unitID++) {
				unitDone: {
					int attributes = unitFlags[playerID][index + 2]; // unit state flags

					if ((attributes & 0x40000000) != 0) {
						// The test below uses the value after this step, while the stored word
						// only grows in the else branch. Starting from 0 in steps of 8, completion
						// comes on the 32nd tick (0xF8 + 8 = 0x100).
						attributes += 8;

						int unitType = unitFlags[playerID][index + 3] & 0xff;

						if ((attributes & 0xffff) >= 0xff) {
							// Writing 0xff clears bit 30, so the completion effects below run only
							// once per record.
							unitFlags[playerID][index + 2] = 0xff;

							if (playerID == 0) {
								// player's unit
								messageTimer = 20; // display message
								TextTable st = new TextTable(56, currentWindow);
								int unitName = unitType;
								if (unitType == 12) {
									// Research 13, 17 and 20 set status[36], [40] and [43], so the
									// name index grows by one per completed upgrade.
									unitName += status[36] + status[40] + status[43];
								}
								l1 = st.get(unitName);
								l2 = st.get(16);
								if (notificationsEnabled && countUnits(0, unitType, true) == 1) {
									handleCommand(0, 57, unitType);
								}
							}

							switch (unitType) {
								case 1: {
									// Slot 10 is filled first, then 11. status[11] is cleared only
									// when slot 10 was already taken.
									if (id[playerID][10] == -1) {
										id[playerID][10] = unitFlags[playerID][index + 0];
										break;
									}
									if (id[playerID][11] == -1) {
										id[playerID][11] = unitFlags[playerID][index + 0];
									}
									if (playerID == 0) {
										status[10 + unitType] = 0;
									}
									break;
								}

								case 2: {
									if (playerID == 0) {
										status[7] = 1;
									}
									break;
								}

								case 3: {
									if (playerID == 0) {
										status[9] = 1;
									}
									break;
								}

								case 5: {
									// id[][56] is the training bonus read at line 507; adding half
									// turns 256 into 384.
									id[playerID][56] += id[playerID][56] >> 1;
									break;
								}

								case 7: {
									if (playerID == 0) {
										status[4] = 1;
									}
									break;
								}

								case 8: {
									if (playerID == 0) {
										if (id[0][0] >= 2) {
											status[6] = 1;
											break;
										}
										status[5] = 1;
									}
									break;
								}

								case 9: {
									id[playerID][3] += 5;
									if (playerID == 0) {
										setDirtyBorder = true;
									}
									break;
								}

								case 10: {
									if (playerID == 0) {
										status[2] = 1;
									}
									break;
								}

								case 11: {
									if (playerID == 0) {
										status[0] = 1;
										setDirtyBorder = true;
									}
									id[playerID][3] += 5;
									break;
								}

								case 12: {
									id[playerID][55] += id[playerID][45] + id[playerID][46];

									// register the unit in the next free event slot
									int slot = id[playerID][48] << 2;
									// Each event slot is 4 shorts, and the slot offset is kept in
									// the top byte of word 3. Only offsets below 256 (id[][48]
									// below 64) fit.
									evTable[playerID][slot + 0] = (short) index;
									evTable[playerID][slot + 1] = 1000;
									evTable[playerID][slot + 3] = 0;
									id[playerID][48]++;
									unitFlags[playerID][index + 3] &= 0x00ffffff;
									unitFlags[playerID][index + 3] |= slot << 24;
									break;
								}

								default:
									break;
							}

						} else {
							// unit still dying
							unitFlags[playerID][index + 2] += 8;
						}

					} else {
						int queued;
						if ((queued = attributes & 0xff0000) != 0) {
							if ((attributes & 0x20000000) != 0) {
								// research in progress
								if ((attributes & 0xff00) + 0x800 >= 0xff00) {
									if (playerID == 0) {

										int researched = -1;

										// Each building type picks the first upgrade whose status
										// flag is still 0. Line 490 sets status[23 + researched],
										// so the next completion picks the next one. When all are
										// done, researched stays -1 and no message is shown.
										switch (unitFlags[0][index + 3] & 0xff) {

											case 0: {
												if (status[26] == 0) {
													researched = 3;
													id[0][50] += 5;
													break;
												}
												if (status[24] == 0) {
													researched = 1;
													id[0][50] += 5;
												}
												break;
											}

											case 1: {
												if (status[28] == 0) {
													researched = 5;
													id[0][52] += 3;
													break;
												}
												if (status[32] == 0) {
													researched = 9;
													id[0][51] += 3;
													break;
												}
												if (status[42] == 0) {
													researched = 19;
													id[0][52] += 3;
													break;
												}
												if (status[41] == 0) {
													researched = 18;
													id[0][51] += 3;
												}
												break;
											}

											case 4: {
												if (status[37] == 0) {
													researched = 14;
													for (int j = 0; j < 13; j++) {
														id[0][33 + j]++;
													}
													break;
												}
												if (status[34] == 0) {
													researched = 11;
													id[0][42]++;
													id[0][45]++;
													break;
												}
												if (status[33] == 0) {
													researched = 10;
													for (int j = 0; j < 13; j++) {
														id[0][33 + j]++;
													}
													break;
												}
												if (status[35] == 0) {
													researched = 12;
													id[0][42]++;
													id[0][45]++;
												}
												break;
											}

											case 5: {
												researched = 6;
												id[0][56] += id[0][56] >> 1;
												break;
											}

											case 6: {
												if (status[27] == 0) {
													researched = 4;
													for (int j = 0; j < 9; j++) {
														id[0][13 + j]++;
													}
													break;
												}
												if (status[31] == 0) {
													researched = 8;
													for (int j = 0; j < 9; j++) {
														id[0][23 + j]++;
													}
													break;
												}
												if (status[30] == 0) {
													researched = 7;
													for (int j = 0; j < 9; j++) {
														id[0][13 + j]++;
													}
													break;
												}
												if (status[25] == 0) {
													researched = 2;
													for (int j = 0; j < 9; j++) {
														id[0][23 + j]++;
													}
													break;
												}
												if (status[23] == 0) {
													researched = 0;
													for (int j = 0; j < 9; j++) {
														id[0][13 + j]++;
													}
													break;
												}
												if (status[38] == 0) {
													researched = 15;
													status[8] = 1;
													for (int j = 0; j < 9; j++) {
														id[0][23 + j]++;
													}
												}
												break;
											}

											case 9: {
												// next age
												id[0][0]++;
												if (id[0][0] == 1) {
													status[15] = 1;
													status[16] = 1;
													status[17] = 1;
													status[18] = 1;
													status[2] = 0;
													status[3] = 1;
													shiftCounters(2, 3);
												} else if (id[0][0] == 2) {
													status[12] = 1;
													status[14] = 1;
													status[13] = 1;
													// Carries the age-2 flag over from status[5],
													// matching the age test in completion case 8.
													status[6] = status[5];
													status[5] = 0;
													shiftCounters(5, 6);
												}

												setDirtyBorder = true;
												handleCommand(0, 45, id[0][0] - 1);
												break;
											}

											case 12: {
												if (status[36] == 0) {
													researched = 13;
													id[0][47] = 0;
													id[0][46] = 2;
													id[0][45] = 15;
													id[0][12] = 25;
													id[1][12] = 25;
													break;
												}
												if (status[40] == 0) {
													researched = 17;
													id[0][47] = 3;
													id[0][46] = 3;
													id[0][45] = 20;
													id[0][12] = 36;
													id[1][12] = 36;
													break;
												}
												if (status[43] == 0) {
													researched = 20;
													id[0][47] = 2;
													id[0][46] = 4;
													id[0][45] = 25;
													id[0][12] = 36;
													id[1][12] = 36;
												}
												break;
											}

											default:
												break;
										}

										if (researched >= 0) {
											status[23 + researched] = 1;

											messageTimer = 20; // display message
											TextTable st = new TextTable(55, currentWindow);
											l1 = st.get(24);
											l2 = st.get(researched);
										}

										requestState(8);
									}
									// Keeps only the low byte, clearing progress, queue and the
									// research bit.
									unitFlags[playerID][index + 2] &= 0xff;
								} else {
									unitFlags[playerID][index + 2] += 0x800;
								}

							} else {
								// training in progress
								int bonus = id[playerID][56];

								// Training advances by the bonus with its low byte dropped, so a
								// bonus of 0x180 steps 0x100 per tick. The full bonus is still
								// used for the completion test.
								if ((attributes & 0xff00) + bonus < 0xff00) {
									unitFlags[playerID][index + 2] += bonus & 0xff00;
								} else {
									int unitName = 0;

									switch (unitFlags[playerID][index + 3] & 0xff) {
										case 2: {
											unitName = 7;
											break;
										}

										case 3: {
											unitName = 9;
											break;
										}

										case 6: {
											unitName = 8;
											break;
										}

										case 7: {
											unitName = 4;
											break;
										}

										case 8: {
											if (id[0][0] >= 2) {
												unitName = 6;
												break;
											}
											unitName = 5;
											break;
										}

										case 10: {
											if (id[0][0] == 0) {
												unitName = 2;
												break;
											}
											unitName = 3;
											break;
										}

										case 11: {
											unitName = 1;
											if ((frameCounter2 & 1) != 0) {
												unitName = 0;
											}
											break;
										}

										default:
											break;
									}

									// When canAfford fails, nothing changes, so progress stays
									// full and the same check repeats next tick.
									if (canAfford(playerID, 0, unitName)) {
										// Word 0 packs the position as x << 8 | y; the search
										// starts at the diagonal neighbour.
										int xx = unitFlags[playerID][index + 0] >>> 8;
										int yy = unitFlags[playerID][index + 0] & 0xff;
										int x = xx + 1;
										int y = yy + 1;
										int count = 0; // steps taken on the current ring
										int n = 1; // direction index
										int tries = 0;
										int m = 1; // ring distance
										// spiral around the building for a free tile
										do {
											// The index is masked to 12 bits so the array read
											// cannot go out of range for stray coordinates. The
											// second test then rejects any x or y outside 0..63,
											// and a low-12-bit value of 0 marks a free tile.
											if ((map[(x + (y << 6)) & 0xfff] & 0xfff) == 0
													&& ((x | y) & ~0x3f) == 0) {
												// The queue count lives in bits 16-23, one unit per
												// 0x10000; remaining is written back so the rest of
												// the queue keeps training.
												int remaining = queued - 0x10000;

												if (playerID == 0) {
													messageTimer = 20; // display message
													TextTable st = new TextTable(49 + currentWindow, TextTable.tableSet);
													l1 = st.get(unitName);
													l2 = st.get(10);
												}

												if (placeUnit(playerID, unitName, x, y, true)) {
													id[playerID][49]--;

													// Unit names 0 and 1 share counter 66.
													if (--unitName < 0) {
														unitName = 0;
													}

													id[playerID][66 + unitName]--;

													if (remaining == 0) {
														unitFlags[playerID][index + 2] &= ~0xffff00;
													} else {
														unitFlags[playerID][index + 2] &= ~0xffff00;
														unitFlags[playerID][index + 2] |= remaining;
													}
												} else {
													unitFlags[playerID][index + 2] &= ~0xffff00;
													unitFlags[playerID][index + 2] &= ~0xff0000;
												}

												if (playerID == 0) {
													requestState(8);
												}
												// Skips to the index += 4 below so the 4-int record
												// stride stays aligned.
												break unitDone;
											}

											// Every ninth failed check moves the search to the
											// next ring (m grows). n cycles 1..6 then 0, so dir
											// picks pairs 2..12 then 0 of directionOffsets as (dx,
											// dy), scaled by the ring distance.
											if (++count > 8) {
												m++;
												count = 0;
												n = 1;
											}
											int dir = (n << 1 & 0x0f) + 0;
											x = xx + directionOffsets[dir] * m;
											y = yy + directionOffsets[dir + 1] * m;
											n = (n + 1) % 7;
										} while (tries++ < 64);

										// If all 65 checks fail, this returns from the whole
										// update, so later records and the other player are not
										// processed this tick.
										return;
									}
								}
							}
						}
					}
				}

				index += 4;
			}
		}

	} // updateEntities()


	// draw ground tiles, then buildings and units, and the cursor
	private void drawMap(Graphics g) {
		// select color for cursor
		int color = 0xff0000;
		if (pointerMode == 1) {
			color = 0x00ff00;
		}

		g.setColor(0x000000); // clearing the screen
		g.fillRect(0, 0, screenWidth, screenHeight);

		int linesToDraw = scrollX2;
		// Rotates the view into map axes. The low 5 bits are the offset within a 32-unit cell, and
		// >> 5 gives the cell. Example: viewX = 40, viewY = 20 gives centerX = 80, centerY = 0,
		// xCell = 2, shiftX = -16, shiftY = 8.
		int centerX = viewX + (viewY << 1); // map center x
		int centerY = (viewY << 1) - viewX; // map center y
		int shiftX = -(centerX & 0x1f) + (centerY & 0x1f);
		int shiftY = (centerX & 0x1f) + (centerY & 0x1f) >> 1;
		int xFirst = shiftX - 32;
		int y = -5 - shiftY;
		int xCell = centerX >> 5;
		int yCell = centerY >> 5;
		int rowShift = BUILDING_SIZE;
		int xFirstSaved = xFirst; // memorize start position
		int yFirst = y;
		int xCell1 = xCell;
		int yCell1 = yCell;
		// Parked off screen so an out-of-view cursor tile draws nothing visible.
		cursorScreenX = -64;
		cursorScreenY = -64;
		// draw relief
		while (linesToDraw-- > 0) {
			int x = xFirst - rowShift;
			int ix = cursorSize;
			while (ix-- > 0) { // draw single row
				// Any bit above the low six, including a negative value, means the cell is off the
				// map.
				if (((xCell | yCell) & ~0x3f) == 0) {
					int position;

					if ((position = xCell + (yCell << 6)) == cursorTile) {
						cursorScreenX = x;
						cursorScreenY = y;
					}

					if ((map[position] & 0xfff) != IS_BUILDING) {
						// Only terrain 0, 4096 and 16384 get a sprite; other tiles stay black.
						switch (map[position] & 0xf000) {
							case 0:
							case 4096:
								drawSprite(g, 4, x, y, 0);
								break;
							case 16384:
								drawSprite(g, 5, x, y, 0);
								break;
							default:
								break;
						}
					} else {
						// Changes frame every 4 ticks across three 64-pixel columns; frameCounter2
						// = 9 gives source x 128.
						drawSpriteClipped(g, 0, x, y, (frameCounter2 >> 2) % 3 << 6, 0, 64, 32, 0, 0);
					}
				} else {
					// outside the map
					drawSpriteClipped(g, 0, x, y, (frameCounter2 >> 2) % 3 << 6, 0, 64, 32, 0, 0);
				}

				// One step right on screen is one cell along x and one back along y.
				x += BUILDING_SIZE;
				xCell++;
				yCell--;
			}

			// reset iterators
			if (rowShift == 0) {
				// rowShift runs 64, 0, 32, 0, 32. A non-zero row moves the next row one cell along
				// x, a zero row one cell along y, each row 16 pixels lower.
				rowShift ^= 0x20;
				xCell -= cursorSize;
				yCell += cursorSize + 1;
			} else {
				rowShift = 0;
				xCell -= cursorSize - 1;
				yCell += cursorSize;
			}
			y += 0x10;
		}

		// draw cursor
		if (cursorTile >= 0 && (pointerMode != 1 || map[cursorTile] >= 0)) {
			// The upper half of the cursor is drawn before objects, the lower half in the second
			// pass. Each line is drawn twice, one pixel apart.
			g.setColor(color);
			g.drawLine(cursorScreenX - 32, cursorScreenY, cursorScreenX, cursorScreenY - 16);
			g.drawLine(cursorScreenX + 32, cursorScreenY, cursorScreenX, cursorScreenY - 16);
			cursorScreenX++;
			g.drawLine(cursorScreenX - 32, cursorScreenY, cursorScreenX, cursorScreenY - 16);
			g.drawLine(cursorScreenX + 32, cursorScreenY, cursorScreenX, cursorScreenY - 16);
			cursorScreenX--;
		}

		if (selectionTimer > 0) {
			drawSelectionRing(g);
		}

		// reset iterators
		xFirst = xFirstSaved;
		y = yFirst;
		xCell = xCell1;
		yCell = yCell1;
		rowShift = BUILDING_SIZE >> 1;
		linesToDraw = scrollX2;
		while (linesToDraw-- > 0) {
			int x = xFirst - rowShift;
			int i = cursorSize;
			while (i-- > 0) { // start drawing units..
				if (((xCell | yCell) & ~0x3f) == 0) {
					int position = xCell + (yCell << 6);

					short n;
					// Bits 8-9 give the kind; only positive values are drawn as units, cells or
					// buildings.
					int kind = (n = map[position]) & 0x300;

					if (n > 0) {
						switch (kind) {
							case IS_UNIT:
								drawUnitTile(g, x, y, position);
								break;
							case IS_CELL:
								drawCell(g, x, y, position);
								break;
							case IS_BUILDING:
								// Map-edge tiles are exactly 768 with low bits 0, so they are
								// skipped here.
								if ((map[position] & 3) != 0) {
									drawBuilding(g, x, y, position);
								}
								break;
							default:
								break;
						}
					} else {
						switch (kind) {
							case IS_CELL: {
								// Bits 10-11 hold the player and the low byte the unit; unitStates
								// uses 8 shorts per unit.
								int playerID = (n & 0xc00) >> 10;
								int unitID = n & 0xff;
								if ((unitStates[playerID][(unitID << 3) + 7] & 0xff) == 1) {
									clearUnitTileFlags(playerID, unitID);
									drawCell(g, x, y, position);
								}
								break;
							}
							default:
								break;
						}
					}

					// draw cursor for this iteration
					if (position == cursorTile && (pointerMode != 1 || map[cursorTile] >= 0)) {
						g.setColor(color);
						g.drawLine(cursorScreenX - 32, cursorScreenY, cursorScreenX, cursorScreenY + 16);
						g.drawLine(cursorScreenX + 32, cursorScreenY, cursorScreenX, cursorScreenY + 16);
						cursorScreenX++;
						g.drawLine(cursorScreenX - 32, cursorScreenY, cursorScreenX, cursorScreenY + 16);
						g.drawLine(cursorScreenX + 32, cursorScreenY, cursorScreenX, cursorScreenY + 16);
						cursorScreenX--;
					}
				}

				x += BUILDING_SIZE;
				xCell++;
				yCell--;
			}

			// reset iterators
			if (rowShift == 0) {
				rowShift ^= 0x20;
				xCell -= cursorSize;
				yCell += cursorSize + 1;
			} else {
				rowShift = 0;
				xCell -= cursorSize - 1;
				yCell += cursorSize;
			}
			y += 0x10;
		}

	} // drawMap()
}
