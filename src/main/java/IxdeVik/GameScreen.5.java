package IxdeVik;

import com.jalvirel.mad.ClippedDraw;
import com.jalvirel.mad.GameApp;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameApp implements CommandListener {

	public int screenWidth;
	public int screenHeight;
	public int subState;
	public int itemIndex;
	public String[] messages;
	public int textIndex;
	public short shortFlags;
	public int[][] unitData;
	public short[][] auxData;
	public short[] tileFlags;
	public int[][] playerStats;
	public int actionTimer;
	public int frameCounter2;
	public boolean errorFlag;
	public byte[] techFlags;
	public int offsetX;
	public int offsetY;
	public int depth;
	public int auxCounter;
	public int cursorTile;
	public int lastCursorTile;
	public int cursorX;
	public int cursorY;
	public int buildType;
	public int mode;
	public int pathTile;
	public int buildQueue;
	public int targetType;
	public int expectedType;
	public int expectedKind;
	public byte[] byteTable;
	public int pendingAction;
	public int actionCode;
	public int spriteFrame;
	public int iconSheet;
	public boolean isMoving;
	public boolean gridMode;
	public int imageIndex;
	public int clipRight;
	public int lineHeight;
	public int panelTop;
	public boolean dirty2;
	public int animDelay;
	public int attackerIndex;
	public byte[] costTable;
	public int orderType;
	public int markerX;
	public int markerY;
	public int markerStart;
	public int markerFrames;
	public int cameraX;
	public int cameraY;
	public int currentScene;
	public int lastHover;
	public int actionRepeat;
	public int lastAction;
	public short[][] unitData2;
	public int bank = 0;

	private void updateAction() {
		if (cursorTile != lastCursorTile) {
			// A new tile under the cursor resets panelTop, which beginTargeting checks before
			// opening the unit panel.
			panelTop = screenHeight;
		}
		// Movement reads action, which a held key can turn into actionCode. The order switch reads
		// pendingAction, so holding a key repeats moves only.
		int action = pendingAction;
		if (actionCode == 0) {
			return;
		}

		// a key held for five frames repeats its action
		if (actionCode == lastAction) {
			actionRepeat++;
			if (actionRepeat >= 5) {
				action = actionCode;
			}
		} else {
			actionRepeat = 0;
			lastAction = actionCode;
		}

		// move cursor
		switch (action) {
		case 2:
			cursorX--;
			break;
		case 3:
		case 19:
			cursorX--;
			cursorY--;
			break;
		case 4:
			cursorY--;
			break;
		case 5:
		case 21:
			cursorX--;
			cursorY++;
			break;
		case 7:
		case 23:
			cursorX++;
			cursorY--;
			break;
		case 8:
			cursorY++;
			break;
		case 9:
		case 25:
			cursorX++;
			cursorY++;
			break;
		case 10:
			cursorX++;
			break;
		default:
			break;
		}

		switch (pendingAction) {
		case 1:
			errorFlag = true;
			requestState(1);
			return;

		case 6:
		case 22:
		case 38:
			handleOrderInput();
			return;

		case 11:
			if (requestState(7)) {
				orderType = 0;
				iconSheet = 17;
				spriteFrame = 52 + bank;
				animDelay = 10;
				isMoving = true;
				gridMode = true;
			}
			return;

		case 12:
			if (requestState(7)) {
				orderType = 1;
				iconSheet = 18;
				spriteFrame = 46;
				animDelay = 13;
				isMoving = true;
				gridMode = true;
			}
			return;

		case 47:
			if (cursorTile != -1 && ((tileFlags[cursorTile] & 0x300) == 0x100)
					&& (((tileFlags[cursorTile] & 0xC00) >> 10) == 0)) {
				// Buildings take four ints each in unitData, so building 5 starts at 20.
				int t = (tileFlags[cursorTile] & 0xff) << 2;
				if ((unitData[0][t + 2] & 0x20000000) != 0) {
					return;
				}

				// something is queued here: take one entry back out
				if ((unitData[0][t + 2] & 0xff0000) != 0) {
					// The count in bits 16..23 drops by one. Bit 29 is cleared, and once the count
					// reaches zero bits 8..15 are cleared too.
					unitData[0][t + 2] -= (1 << 16);
					unitData[0][t + 2] &= ~(1 << 29);
					if ((unitData[0][t + 2] & 0xff0000) == 0) {
						unitData[0][t + 2] &= 0xffff00ff;
					}

					int age = playerStats[0][0];
					int w = 1;
					int type;
					if ((type = (unitData[0][t + 3] & 0xff)) == 10) {
						if (age == 0) {
							w = 2;
						} else {
							w = 3;
						}
					} else if (type == 7) {
						w = 4;
					} else if (type == 8) {
						if (age >= 2) {
							w = 6;
						} else {
							w = 5;
						}
					} else if (type == 6) {
						w = 8;
					} else if (type == 2) {
						w = 7;
					} else if (type == 3) {
						w = 9;
					}
					// w is the build type this building trains, so these decrements undo the
					// counters raised when the order was queued. Types 0 and 1 share counter 66.
					playerStats[0][49]--;

					if (w < 2) {
						playerStats[0][66]--;
						return;
					}
					playerStats[0][66 + w - 1]--;
					return;
				}

				// flagged entry: remove it and refund its cost
				if ((unitData[0][t + 2] & 0x40000000) != 0) {
					int kind = tileFlags[cursorTile] & 0xff;
					// The type is read before removeUnit2 so the refund uses the removed entry's
					// cost row.
					int type = unitData[0][(kind << 2) + 3] & 0xff;
					removeUnit2(0, kind);
					refundResources(0, 1, type);
					return;
				}
			}

			if (mode == 1) {
				cancelTargeting();
				return;
			}
			if (targetType != -1) {
				if ((targetType == 256) && (expectedKind == 0)
						&& ((unitData[0][expectedType + 2] & 0xff0000) != 0)) {
					unitData[0][expectedType + 2] -= (1 << 16);
					return;
				}
				cancelTargeting();
				return;
			}
			if (mode != 0) {
				cancelTargeting();
				return;
			}
			// With nothing selected the key opens state 4 at scene 6.
			if (requestState(4)) {
				lineHeight = 0;
				imageIndex = 0;
				panelTop = screenHeight;
				clipRight = screenWidth;
				currentScene = 6;
				lastHover = currentScene;
			}
			return;

		default:
			break;
		}
	}

	/**
	 * Draws a framed panel with textured corners and borders.
	 *
	 * @param g      target graphics
	 * @param x      left of the panel
	 * @param y      top of the panel
	 * @param width  panel width
	 * @param heigth panel height
	 */
	private void drawPanel(Graphics g, int x, int y, int width, int heigth) {
		final Image textureImage;
		if ((textureImage = getSprite(14, 0)) == null) {
			return;
		}

		int cornerX = 42;
		int cornerY = 38;

		// A panel under 84 by 76 pixels gets halved corners, and then no border tiles are drawn in
		// that direction.
		if (width < (2 * cornerX)) {
			cornerX = width >> 1;
		}
		if (heigth < (2 * cornerY)) {
			cornerY = heigth >> 1;
		}
		g.setColor(0xFCDC7C);
		g.fillRect((x + cornerX), (y + cornerY), (width - (cornerX * 2)), (heigth - (cornerY * 2)));

		// left corners
		ClippedDraw.drawClippedRegion(g, textureImage, 0, 0, cornerX, cornerY, 0, x, y, 0);
		ClippedDraw.drawClippedRegion(g, textureImage, 0, 0, cornerX, cornerY, 1, x, (y + heigth - cornerY - 1), 0);

		// top and bottom borders
		if (cornerX == 42) {
			int i = x + cornerX;
			int t = 2;
			// Border tiles step 24 pixels and may run past the inner edge. The right corners,
			// drawn last, cover the overshoot.
			while (i < (x + width - cornerX)) {
				ClippedDraw.drawClippedRegion(g, textureImage, 18, 0, 24, cornerY, t, i, y, 0);
				ClippedDraw.drawClippedRegion(g, textureImage, 18, 0, 24, cornerY, t | 1, i, (y + heigth - cornerY), 0);
				i += 24;
				// t alternates 2 and 0 along the top row, and the bottom row passes t | 1.
				t ^= 2;
			}
		}
		// left and right borders
		if (cornerY == 38) {
			int i = y + cornerY;
			int t = 1;
			while (i < (y + heigth - cornerY)) {
				// Side tiles step 21 pixels; t alternates 1 and 0 on the left, and the right side
				// passes t | 2.
				ClippedDraw.drawClippedRegion(g, textureImage, 0, 17, cornerX, 21, t, x, i, 0);
				ClippedDraw.drawClippedRegion(g, textureImage, 0, 17, cornerX, 21, t | 2, (x + width - cornerX), i, 0);
				i += 21;
				t ^= 1;
			}
		}

		// right corners
		ClippedDraw.drawClippedRegion(g, textureImage, 0, 0, cornerX, cornerY, 2, (x + width - cornerX - 1), y, 0);
		ClippedDraw.drawClippedRegion(g, textureImage, 0, 0, cornerX, cornerY, 3, (x + width - cornerX - 1),
				(y + heigth - cornerY - 1), 0);

	}

	/**
	 * Tries to start an order at one of player 0's buildings, depending on its
	 * type, the player's age and the tech already researched.
	 *
	 * @param slot building index in unitData[0]
	 * @return true if the click was taken by the building
	 */
	private boolean tryStartOrder(int slot) {
		slot <<= 2; // for unitData[]

		// Buildings with bit 30 set take no orders.
		if ((unitData[0][2 + slot] & 0x40000000) != 0) {
			return false;
		}

		// Declining here lets the click fall through to mode handling.
		if ((unitData[0][2 + slot] & 0xff) != 0xff && (targetType < 2) && (expectedKind == 0)) {
			return false;
		}

		orderType = -1;

		int available = playerStats[0][0];

		switch (unitData[0][slot + 3] & 0xff) {
		case 0:
			if ((techFlags[26] == 0) && (available >= 1)) {
				buildType = 3;
			} else if ((techFlags[24] == 0) && (available >= 2)) {
				buildType = 1;
			} else {
				return false;
			}
			orderType = 2;
			break;

		case 1:
			if ((techFlags[28] == 0) && (available >= 1)) {
				buildType = 5;
			} else if ((techFlags[32] == 0) && (available >= 1)) {
				buildType = 9;
			} else if ((techFlags[42] == 0) && (available >= 2)) {
				buildType = 19;
			} else if ((techFlags[41] == 0) && (available >= 2)) {
				buildType = 18;
			} else {
				return false;
			}
			orderType = 2;
			break;

		case 2:
			buildType = 7;
			orderType = 0;
			break;

		case 3:
			if ((playerStats[0][74] + playerStats[0][65]) > 0) {
				return false;
			}

			buildType = 9;
			orderType = 0;
			break;

		case 4:
			if ((techFlags[37] == 0) && (available >= 2)) {
				buildType = 14;
			} else if ((techFlags[34] == 0) && (available >= 2)) {
				buildType = 11;
			} else if ((techFlags[33] == 0) && (available >= 3)) {
				buildType = 10;
			} else if ((techFlags[35] == 0) && (available >= 3)) {
				buildType = 12;
			} else {
				return false;
			}
			orderType = 2;
			break;

		case 5:
			if (techFlags[29] != 0) {
				return false;
			}

			buildType = 6;
			orderType = 2;
			break;

		case 6:
			if ((techFlags[27] == 0) && (available >= 1)) {
				buildType = 4;
			} else if ((techFlags[31] == 0) && (available >= 1)) {
				buildType = 8;
			} else if ((techFlags[30] == 0) && (available >= 2)) {
				buildType = 7;
			} else if ((techFlags[25] == 0) && (available >= 2)) {
				buildType = 2;
			} else if ((techFlags[23] == 0) && (available >= 3)) {
				buildType = 0;
			} else if ((techFlags[38] == 0) && (available >= 3)) {
				buildType = 15;
			} else if (available >= 3) {
				// all research done: train a unit instead
				buildType = 8;
				orderType = 0;
				break;
			} else {
				return false;
			}
			orderType = 2;
			break;

		case 7:
			buildType = 4;
			orderType = 0;
			break;

		case 8:
			if (available == 1) {
				buildType = 5;
			} else {
				buildType = 6;
			}
			orderType = 0;
			break;

		case 9:
			orderType = 2;
			// One build type per value of available, so 1 gives 22.
			buildType = 21 + available;

			// advancing an age needs certain units or buildings
			if (available == 0) {
				if (countUnits(0, 10, true) < 1) {
					return false;
				}
			} else if (available == 1) {
				if ((countUnits(0, 5, true) + countUnits(0, 6, true)) < 2) {
					return false;
				}
			} else if (available == 2) {
				if (countUnits(0, 3, true) < 1) {
					return false;
				}
			} else {
				// From 3 on there is no further step.
				return false;
			}
			break;

		case 10:
			if (available == 0) {
				buildType = 2;
			} else {
				buildType = 3;
			}
			orderType = 0;
			break;

		case 11:
			buildType = 0;
			orderType = 0;
			break;

		case 12:
			if (techFlags[43] == 1) {
				return false;
			}
			orderType = 2;
			if ((techFlags[43] == 0) && (techFlags[40] != 0) && (available >= 3)) {
				buildType = 20;
			} else if ((techFlags[40] == 0) && (techFlags[36] != 0)
					&& (available >= 2)) {
				buildType = 17;
			} else if ((techFlags[36] == 0) && (available >= 1)) {
				buildType = 13;
			} else {
				return false;
			}
			break;

		default:
			return false;
		}

		switch (orderType) {
		case 0: // train a unit
			// At or over the cap in playerStats[0][3] the click is still reported as taken, so
			// nothing else handles it.
			if (playerStats[0][3] <= (playerStats[0][49] + playerStats[0][2])) {
				return true;
			}

			if (requestState(7)) {
				isMoving = false;
				iconSheet = 17;
				spriteFrame = 52 + bank;
				animDelay = 10;
				gridMode = false;
			}

			playerStats[0][49]++;
			if (buildType < 2) {
				playerStats[0][66]++;
			} else {
				// Build types 0 and 1 share counter 66, and type 4 raises counter 69.
				playerStats[0][66 + buildType - 1]++;
			}

			// add one to the queue count kept in bits 16..23
			unitData[0][slot + 2] = (((unitData[0][slot + 2] & 0xff0000) + (1 << 16)) & 0xff0000)
					| (unitData[0][slot + 2] & ~0xff0000);
			break;

		case 2: // research
			// With bit 29 set the click is consumed and nothing new is started.
			if ((unitData[0][slot + 2] & 0x20000000) != 0) {
				return true;
			}

			if (requestState(7)) {
				iconSheet = 19;
				spriteFrame = 47;
				animDelay = 24;
				isMoving = true;
				gridMode = false;
				// slot is already multiplied by four here.
				attackerIndex = slot;
			}

			// Marks the building selected and empties its queue count.
			unitData[0][slot + 2] |= 0x80000000;
			unitData[0][slot + 2] &= ~0xff0000;
			break;

		default:
			return false;
		}

		return true;
	}

	/**
	 * Handles the action key on the tile under the cursor: selects, orders or
	 * places, depending on the current mode.
	 */
	private void handleOrderInput() {
		// One test rejects a negative or 64-plus coordinate, since either sets a bit outside
		// 0..63.
		if (((cursorX | cursorY) & (~63)) != 0) {
			return;
		}

		if (cursorTile == -1) {
			return;
		}

		// tileFlags packs owner in bits 10..11, kind in bits 8..9 and index in the low byte.
		int owner = (tileFlags[cursorTile] & 0xc00) >> 10;
		int tile = tileFlags[cursorTile] & 0x300;
		int tileValue = tileFlags[cursorTile] & 0xff;

		// The player's own building takes the click first, and mode handling runs only if it
		// declines.
		if ((tile == 0x100) && (owner == 0) && tryStartOrder(tileValue)) {
			return;
		}

		switch (mode) {

		case 0: // nothing selected yet
			// In mode 0 a building with bit 30 set cannot be selected.
			if (tile == 0x100 && (unitData[owner][2 + (tileValue << 2)] & 0x40000000) != 0) {
				return;
			}

			beginTargeting(owner, tile, tileValue);
			mode = 6;
			return;

		case 1: // placing
			// Placing needs an empty tile with bit 15 clear. The mode ends whether or not the unit
			// could be afforded.
			if (tile == 0 && tileFlags[cursorTile] >= 0) {
				if (canAfford(0, 1, pathTile)) {
					spawnUnit(0, pathTile, cursorX, cursorY, 1 << 30, true);
				}
				break;
			}
			return;

		case 6: // something selected
			if (owner == 0) {
				if ((expectedKind == 0) && (tile == 0x100) && (buildQueue == 0x200)
						&& (targetType >= 2)) {
					cancelTargeting();
					beginTargeting(owner, tile, tileValue);
					return;
				}

				if (tile == 0x200) {
					if ((buildQueue == 0x200) && (expectedKind == 0)) {

						int type = unitData2[0][3 + (tileValue << 3)] & 0xff;

						if ((targetType != -1) && (targetType == type)) {

							if (expectedType == -1) {
								markTargets(0, -1);
								return;
							}

							// clicking the selected unit again selects all of its type
							if (expectedType == (tileValue << 3)) {
								markTargets(0, type);
								return;
							}

						}

					}

					cancelTargeting();
					beginTargeting(owner, tile, tileValue);
					return;

				}
			}

			if ((expectedKind == 0) && (buildQueue == 0x200)) {
				// move the selected units here
				markerX = offsetX + cameraX;
				markerY = offsetY + cameraY;
				markerStart = screenHeight;
				markerFrames = 8;

				updateUnitTiles(0, cursorX, cursorY);

				// Units of type below 2 sent to a kind-0x300 tile with bits 12..15 clear drop the
				// selection, while other moves keep it.
				if (targetType < 2 && tile == 768 && (tileFlags[cursorTile] & 0xf000) == 0) {
					break;
				}
				return;
			}

			cancelTargeting();
			beginTargeting(owner, tile, tileValue);
			return;

		default:
			return;
		}

		cancelTargeting();
		mode = 0;
	}

	/**
	 * Selects a building, a unit or a tile.
	 *
	 * @param mS    owner index
	 * @param type  0x100 building, 0x200 unit, 0x300 tile
	 * @param index index of the building, unit or tile
	 */
	private void beginTargeting(int mS, int type, int index) {

		buildQueue = type;
		expectedKind = mS;
		actionTimer = 40;

		switch (type) {
		case 256:
			// The building index is scaled by four, and the unit index below by eight, to match
			// their arrays.
			index <<= 2;
			unitData[mS][2 + index] |= 0x80000000;

			expectedType = index;
			targetType = unitData[mS][3 + index] & 0xff;

			errorFlag = true;
			if (requestState(7)) {
				orderType = 1;
				iconSheet = 18;
				spriteFrame = 46;
				isMoving = false;
				animDelay = 13;
				buildType = targetType;
			}
			break;

		case 512:
			index <<= 3;
			unitData2[mS][index + 4] |= 0x8000;
			expectedType = index;
			targetType = unitData2[mS][3 + index] & 0xff;

			errorFlag = true;
			// The unit panel opens only when panelTop is back at screenHeight.
			if ((panelTop == screenHeight) && requestState(7)) {
				orderType = 0;
				iconSheet = 17;
				spriteFrame = 52 + bank;
				isMoving = false;
				animDelay = 10;
				buildType = targetType;
			}
			break;

		case 768:
			tileFlags[index] |= 0x80;
			break;

		default:
			return;
		}

		mode = 6;
	}

	/**
	 * Selects a group of units: -1 all with type 2 or more, below 2 the idle
	 * ones with type below 2, else all of the given type.
	 *
	 * @param mS      owner index
	 * @param invUnit unit type or -1
	 */
	private void markTargets(int mS, int invUnit) {
		buildQueue = 512;
		targetType = invUnit;
		expectedType = -1;
		expectedKind = mS;
		mode = 6;

		int offset = 0;
		final int unitCount = playerStats[expectedKind][2];

		if (invUnit == -1) {
			for (int n = 0; n < unitCount; n++) {
				if ((unitData2[expectedKind][3 + offset] & 0xff) >= 2) {
					unitData2[expectedKind][4 + offset] |= 0x8000;
				}
				offset += 8;
			}
		} else if (invUnit < 2) {
			for (int n = 0; n < unitCount; n++) {
				if (((unitData2[expectedKind][3 + offset] & 0xff) < 2)
						&& ((unitData2[expectedKind][7 + offset] & 0xf) == 0)) {
					unitData2[expectedKind][4 + offset] |= 0x8000;
				}
				offset += 8;
			}
		} else {
			for (int n = 0; n < unitCount; n++) {
				if ((unitData2[expectedKind][3 + offset] & 0xff) == targetType) {
					unitData2[expectedKind][4 + offset] |= 0x8000;
				}
				offset += 8;
			}
		}
	}

	/**
	 * Clears the current selection and returns to mode 0.
	 */
	private void cancelTargeting() {
		mode = 0;
		// buildQueue -1 means nothing is selected, and mode is reset even then.
		if (buildQueue == -1) {
			return;
		}

		int offset = 0;
		// Only the selecting player's units and buildings are cleared.
		for (int y = 0; y < playerStats[expectedKind][2]; y++) {
			unitData2[expectedKind][4 + offset] &= 0x7fff;
			offset += 8;
		}

		offset = 0;
		for (int y = 0; y < playerStats[expectedKind][4]; y++) {
			unitData[expectedKind][2 + offset] &= 0x7fffffff;
			offset += 4;
		}

		buildQueue = -1;
		targetType = -1;
	}

	/**
	 * Sends every selected unit of a player to a tile.
	 *
	 * @param mS owner index
	 * @param x  target tile x
	 * @param y  target tile y
	 */
	private void updateUnitTiles(int mS, int x, int y) {
		// Same packing as word 0 of a unit, with x in the high byte and y in the low one.
		// handleOrderInput only passes coordinates below 64, so the short holds them.
		final short gPos = (short) ((x << 8) | y);
		int offset = 0;
		for (int y2 = 0; y2 < playerStats[mS][2]; y2++) {
			if ((unitData2[mS][4 + offset] & 0x8000) != 0) {
				unitData2[mS][2 + offset] = gPos;
				unitData2[mS][1 + offset] = unitData2[mS][0 + offset];
				// With word 7 cleared the unit passes the idle test in markTargets.
				unitData2[mS][7 + offset] = 0;

				unitData2[mS][3 + offset] &= 255;
			}
			offset += 8;
		}
	}

	private void deductResources(int player, int source, int index) {
		int count = 0;
		switch (source) {
		case 0:
			count = 0;
			break;
		case 1:
			count = 10;
			break;
		case 2:
			count = 26;
			break;
		}

		// Cost rows are three signed bytes, so no cost exceeds 127. Source 1 starts at row 10 and
		// source 2 at row 26, so source 1 with index 3 reads bytes 39..41. Any other source reads
		// from row 0.
		index += count;
		index *= 3;
		playerStats[player][5] -= costTable[index++];
		playerStats[player][6] -= costTable[index++];
		playerStats[player][7] -= costTable[index];

		// Costs are taken even when the player is short, and stocks are clamped at zero.
		if (playerStats[player][5] < 0) {
			playerStats[player][5] = 0;
		}
		if (playerStats[player][6] < 0) {
			playerStats[player][6] = 0;
		}
		if (playerStats[player][7] < 0) {
			playerStats[player][7] = 0;
		}

		dirty2 = true;
	}

	private void refundResources(int player, int source, int index) {
		int count = 0;
		switch (source) {
		case 0:
			count = 0;
			break;
		case 1:
			count = 10;
			break;
		case 2:
			count = 26;
			break;
		}

		index += count;
		index *= 3;
		// No upper bound is applied on refund.
		playerStats[player][5] += costTable[index++];
		playerStats[player][6] += costTable[index++];
		playerStats[player][7] += costTable[index];

		dirty2 = true;
	}

	/**
	 * @param player
	 * @param source
	 * @param index
	 * @return true if the player has enough of all three resources
	 */
	private boolean canAfford(int player, int source, int index) {
		int count = 0;
		switch (source) {
		case 0:
			count = 0;
			break;
		case 1:
			count = 10;
			break;
		case 2:
			count = 26;
			break;
		}

		index += count;
		index *= 3;
		if (playerStats[player][5] < costTable[index++]) {
			return false;
		}
		if (playerStats[player][6] < costTable[index++]) {
			return false;
		}
		if (playerStats[player][7] < costTable[index]) {
			return false;
		}

		return true;
	}

	/**
	 * Updates the sight flags around player 0's units and one of its buildings
	 * per frame.
	 */
	private void tickUnits() {
		for (int y2 = 0; y2 < playerStats[0][2]; y2++) {
			clearUnitTileFlags(0, y2);
		}

		if (playerStats[0][4] > 0) {

			// One building per frame, in turn. With five buildings, frame 12 updates building 2.
			final int slot = (frameCounter2 % playerStats[0][4]) << 2;
			final int t = unitData[0][0 + slot];
			final int unitY = t & 255;
			// Position word holds x above bit 8 and y in the low byte.
			final int unitX = t >>> 8;
			final int type = unitData[0][3 + slot] & 255;

			if (((unitData[0][2 + slot] & 0x40000000) == 0)) {
				// Type 12 marks a radius of six tiles, all others three.
				if (type == 12) {
					markRadius(unitX, unitY, 6);
				} else {
					markRadius(unitX, unitY, 3);
				}
			}
		}
	}

	/**
	 * Marks the tiles within a circle as explored.
	 *
	 * @param cx centre x
	 * @param cy centre y
	 * @param r  radius
	 */
	private void markRadius(int cx, int cy, int r) {
		int x = r;
		int d = 3 - (r << 1);

		// Midpoint circle. Each step fills the rows at cy ± x with 2y tiles and the rows at cy ± y
		// with 2x tiles, and d decides when x shrinks. For r = 3, d starts at -3.
		for (int y = 0; x >= y; y++) {
			for (int i = 0; i < (y << 1); i++) {
				// Shift binds looser than plus, so this is (cy + x) << 6. Masking with 4095 wraps
				// off-map spans back into the 64x64 grid, so it never throws.
				tileFlags[((cx - y + i) + (cy + x << 6)) & 4095] &= 4095;
				tileFlags[((cx - y + i) + (cy + x << 6)) & 4095] |= 0x1000;

				tileFlags[((cx - y + i) + (cy - x << 6)) & 4095] &= 4095;
				tileFlags[((cx - y + i) + (cy - x << 6)) & 4095] |= 0x1000;
			}

			for (int i = 0; i < (x << 1); i++) {
				// This pass keeps bit 12 and clears bits 13..15, while the first pass clears all
				// four before setting 0x1000.
				tileFlags[((cx - x + i) + (cy + y << 6)) & 4095] &= 8191;
				tileFlags[((cx - x + i) + (cy + y << 6)) & 4095] |= 0x1000;

				tileFlags[((cx - x + i) + (cy - y << 6)) & 4095] &= 8191;
				tileFlags[((cx - x + i) + (cy - y << 6)) & 4095] |= 0x1000;
			}

			if (d < 0) {
				d += (y << 1) + 3;
			} else {
				d += (y - x << 1) + 10;
				x--;
			}
		}
	}

	/**
	 * Sets flag bits on a rectangle of tiles.
	 *
	 * @param x left tile
	 * @param y top tile
	 * @param w width in tiles
	 * @param h height in tiles
	 * @param i bits to set
	 */
	private void fillTiles(int x, int y, int w, int h, int i) {
		final short v = (short) i;
		// h counts down, so rows are filled bottom to top.
		while (h-- > 0) {
			for (int m = w, n = x, q = (h + y) << 6; m > 0; m--, n++) {
				tileFlags[(n + q) & 4095] |= v;
			}
		}
	}

	/**
	 * Marks a rectangle of tiles as explored and clears their upper flags.
	 *
	 * @param x left tile
	 * @param y top tile
	 * @param w width in tiles
	 * @param h height in tiles
	 */
	private void clearTiles(int x, int y, int w, int h) {
		while (h-- > 0) {
			for (int m = w, n = x, q = (h + y) << 6; m > 0; m--, n++) {
				// Clears bits 12..15, then sets 0x1000.
				tileFlags[(n + q) & 4095] &= 4095;
				tileFlags[(n + q) & 4095] |= 0x1000;
			}
		}
	}

	/**
	 * Sets the 0x4000 flag on the unexplored tiles of the 3x3 block around a
	 * unit.
	 *
	 * @param mS owner index
	 * @param y  unit index
	 */
	private void setUnitTileFlags(int mS, int y) {
		// Units take eight shorts each in unitData2.
		final int q = y << 3; // for unitData2
		// Starts one row up and one column left of the unit, at x + y*64 - 65.
		int p = ((unitData2[mS][0 + q] >>> 8) + ((unitData2[mS][0 + q] & 0xff) << 6) - 65) & 4095;
		for (int h = 0; h < 3; h++) {
			for (int w = 0; w < 3; w++) {
				// Only tiles without bit 0x1000 get 0x4000, and bits 14 and 15 are replaced.
				if ((tileFlags[p] & 0x1000) == 0) {
					tileFlags[p] = (short) ((tileFlags[p] & 0x3fff) | 0x4000);
				}
				p++;
				p &= 4095;
			}
			// Three steps plus 61 make 64, which lands on the next row's left column.
			p += 61;
			p &= 4095;
		}
	}

	/**
	 * Clears the two top flag bits of the 3x3 block of tiles around a unit.
	 *
	 * @param mS owner index
	 * @param y  unit index
	 */
	private void clearUnitTileFlags(int mS, int y) {
		final int q = y << 3; // for unitData2
		final int m = (unitData2[mS][0 + q] >>> 8) + ((unitData2[mS][0 + q] & 0xff) << 6);

		// 16383 clears bits 14 and 15 of the same 3x3 block that setUnitTileFlags covers.
		tileFlags[(m - 65) & 4095] &= 16383;
		tileFlags[(m - 64) & 4095] &= 16383;
		tileFlags[(m - 63) & 4095] &= 16383;

		tileFlags[(m - 1) & 4095] &= 16383;
		tileFlags[m & 4095] &= 16383;
		tileFlags[(m + 1) & 4095] &= 16383;

		tileFlags[(m + 63) & 4095] &= 16383;
		tileFlags[(m + 64) & 4095] &= 16383;
		tileFlags[(m + 65) & 4095] &= 16383;

	}

}
