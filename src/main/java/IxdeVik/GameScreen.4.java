package IxdeVik;

import com.jalvirel.mad.ClippedDraw;
import com.jalvirel.mad.GameApp;
import com.jalvirel.mad.ResourcePack;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Build menu, top bar, info panel and sprite cache of the game screen.
 */
final class GameScreen extends GameApp implements CommandListener {

	public int screenWidth;
	public int screenHeight;
	public int centerX;
	public int centerY;
	public int cursorSize;
	public int scrollX2;
	public int scrollY2; // Haut du panneau d'info en bas de l'écran
	public int viewWidth;
	public int animationStep;
	public int lastInput;

	public String[] messages;

	public String caption;

	public byte difficulty = 0;

	public int lineHeight;
	public Font font;
	public short imageIndex;
	public int[][] unitData;
	public short[][] eventQueue;
	public short[] tileFlags;
	public int[][] playerStats;
	public int currentMode;
	public int actionTimer;
	public int musicTrack;
	public int campaignStep;
	public int frameCounter2; // Fait clignoter le curseur

	public boolean errorFlag;

	public byte[] techFlags;

	public int viewX;
	public int viewY;
	public int dirtyFlag;
	public int cursorRow;
	public int cursorTile; // Indice de la case pointée, -1 si aucune
	public int prevHoverTile;

	public int dirX;
	public int dirY;

	public int buildType; // Entrée sélectionnée
	public String[] itemNames; // Nom et description de chaque entrée
	public int mode;
	public int pathTile;

	public Graphics graphics;

	public byte[] mapData, barOffsets, frameIndex;

	public boolean dirty = false;

	public static boolean debugMode;

	public int pendingAction; // Touche en attente de traitement par le menu
	public int actionCode;

	public int hintTimer;

	public String hintTop; // Texte du dialogue d'info
	public int spriteFrame;
	public int iconSheet;

	public boolean isMoving;
	public boolean gridMode; // Affiche les entrées en grille de 3x3 (sinon dialogue d'une seule entrée)

	public int clipLeft;
	public int clipRight;
	public int clipY; // Bas de la barre du haut
	public int bottomY;
	public boolean dirty2;

	public int entryCount;
	public int animDelay;
	public int[] entryIds;
	public int cursorRow2; // Position du curseur dans le menu

	public int attackerIndex;

	public byte[] costTable; // Trois coûts par entrée
	public int orderType;

	public int cameraX;
	public int cameraY;
	public int effectBaseY;
	public int effectLife;

	public int offsetX;
	public int offsetY;

	public Image[] imageCache;
	public int[] spriteInfo;
	public int loadedBank = -1;
	public int bank = 0;
	public int loadedSet = -1;
	public int colorSet = 1;

	private static final int COLOR_RED = 0xFF0000, // 16711680 // Couleur curseur
			COLOR_BLACK = 0x000000,
			COLOR_LTBROWN = 0xB59452, // 11899986 // Fond du dialogue
			COLOR_DKBROWN = 0x6B4A00, // 7031296 // Bord du dialogue
			COLOR_LTRED = 0xDEB4AD, // 14595245 // Ombre du nom
			COLOR_WHITE = 0xFFFFFF, // 16777215 // Couleur curseur
			COLOR_GRAY = 0xFCDC7C; // 16571516

	private static final byte UNIT_DRAGON = 12;

	private static final int ACTION_TIMER_MAX = 40;

	/*		Prépare la liste des entrées du menu courant.		*/
	private boolean buildEntries() {
		clipLeft = 0;
		clipRight = screenWidth;
		if (isMoving) {
			if (gridMode) {
				buildType = 0;
			}
			cursorRow2 = 0;
		}
		hintTimer = 0;
		hintTop = new TextTable(79, bank).getString(6);
		entryIds = new int[animDelay];
		// Two strings per entry: name at 2*slot, description at 2*slot+1.
		itemNames = new String[animDelay << 1];
		entryCount = 0;
		TextTable table = new TextTable(spriteFrame, bank);
		for (int index = 0; index < animDelay; index++) {
			if (isUnlocked(index) || !gridMode) {
				int id = index;
				// Entries are packed: entryIds maps each packed slot back to its source index. In
				// grid mode only unlocked entries are kept; in dialog mode all of them are.
				entryIds[entryCount] = index;
				// For the dragon, the text id is shifted by three tech flags, but entryIds only by
				// flag 36. Icons and costs therefore follow a different offset than the names.
				if (orderType == 1 && id == UNIT_DRAGON) {
					id += techFlags[36] + techFlags[40] + techFlags[43];
					entryIds[entryCount] += techFlags[36];
				}
				itemNames[entryCount << 1] = table.getString(id << 1);
				itemNames[(entryCount << 1) + 1] = table.getString((id << 1) + 1);
				entryCount++;
			}
		}
		return true;
	}


	private void releaseLists() {
		entryIds = null;
		hintTop = null;
		clearArray(itemNames);
	}

	/*		Dessine le menu (grille ou dialogue) et les informations de l'entrée sélectionnée.		*/
	private void paintMenu(Graphics graphics) {
		// Returning here when the list is empty is required: line 317 indexes entryIds[buildType]
		// and would throw on an empty list.
		if (entryCount == 0) {
			currentMode = 6;
			return;
		}
		bottomY = scrollY2;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(COLOR_BLACK); // Fond
		graphics.fillRect(0, bottomY, screenWidth, screenHeight - bottomY);
		if (isMoving) {
			int slot = 0;
			int left = screenWidth - 57 >> 1;
			int top;
			// Centres the 57-px grid (3 cells of 19 px) between the top bar and the panel, never
			// above the bar.
			if ((top = bottomY - clipY - 57 >> 1) < clipY) {
				top = clipY;
			}
			if (gridMode) { // Grille de 3x3
				graphics.setColor(4227136);
				graphics.fillRect(left - 1, top - 1, 58, 58);
				updateSelection();
				pendingAction = 0; // Action traitée
				actionCode = 0;
				for (int row = 0; row < 3; row++) {
					for (int col = 0; col < 3; col++) {
						int cellX = col * 19 + left;
						int cellY = row * 19 + top;
						if (slot == cursorRow2) { // Contour du curseur
							// The cursor colour alternates on each frameCounter2 tick.
							if ((frameCounter2 & 1) == 0) {
								graphics.setColor(COLOR_WHITE);
							} else {
								graphics.setColor(COLOR_RED);
							}
							graphics.fillRect(cellX - 1, cellY - 1, 20, 20);
						}
						if (slot < entryCount) {
							int state;
							if (orderType == 0) {
								// Same test as activateSelected case 0. Keep the two in sync, or a
								// cell could look enabled but do nothing.
								if (playerStats[0][3] <= playerStats[0][49] + playerStats[0][2]) {
									state = 4; // Grisé
								} else if (canAfford(0, 0, entryIds[slot])) {
									state = 0; // Normal
								} else {
									state = 4; // Grisé
								}
							} else if (canAfford(0, orderType, entryIds[slot])) {
								state = 0; // Normal
							} else {
								state = 4; // Grisé
							}
							drawSpriteClipped(graphics, iconSheet, cellX, cellY, entryIds[slot] * 18, 0, 18, 18, 0, state); // Icône de l'entrée
							graphics.setColor(COLOR_BLACK);
							graphics.fillRect(cellX + 18 - 5, cellY + 18 - 7, 4, 6); // Numéro de la case
							drawNumber(graphics, slot + 1, cellX + 18 - 4, cellY + 18 - 8, 1);
						} else {
							graphics.fillRect(cellX, cellY, 18, 18);
						}
						slot++;
					}
				}
			} else { // Dialogue de l'entrée sélectionnée
				int extra = 0;
				boolean canBuild = canAfford(0, 2, buildType);
				switch (pendingAction) {
					case 5:
					case 21:
						if (cursorRow2 > 0) {
							cursorRow2--;
						}
						break;
					case 6:
					case 22:
					case 38:
						// Confirming on the third button runs command 61 and keeps the menu open.
						// The first button builds only if affordable. Any other row just closes
						// the menu.
						if (cursorRow2 == 2) {
							handleCommand(0, 61, buildType);
							break;
						}
						if (canBuild && cursorRow2 == 0) {
							activateSelected();
						}
						currentMode = 6;
						break;
					case 7:
					case 23:
						if (cursorRow2 < 2) {
							cursorRow2++;
						}
						break;
					case 47:
						cursorRow2 = 1;
						currentMode = 6;
						break;
					default:
						break;
				}
				pendingAction = 0; // Action traitée
				actionCode = 0;
				int btnState;
				if (canBuild) {
					btnState = 0; // Normal
				} else {
					// Row 0 is skipped while the entry is unaffordable, so the cursor rests on row
					// 1 or 2.
					btnState = 4; // Grisé, le premier bouton n'est pas sélectionnable
					if (cursorRow2 == 0) {
						cursorRow2 = 1;
					}
				}
				int pad = 0;
				int boxWidth;
				// Text width, at least 33, plus 34 for the icon and margins. For example, 50 px of
				// text gives an 84-px box.
				if ((boxWidth = measureText(hintTop)) < 33) {
					boxWidth = 33;
				}
				boxWidth += 34;
				int boxHeight;
				if ((boxHeight = 7 + lineHeight + 11) < 26) {
					boxHeight = 26;
				}
				int boxX = screenWidth - boxWidth >> 1;
				int boxY = ((bottomY - clipY >> 1) + clipY) - (boxHeight >> 1);
				graphics.setColor(COLOR_BLACK); // Ombre
				graphics.fillRect(boxX + 1, boxY + 1, boxWidth, boxHeight);
				graphics.setColor(COLOR_DKBROWN); // Bord
				graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
				graphics.setColor(COLOR_LTBROWN); // Fond
				graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
				graphics.setColor(COLOR_LTRED);
				graphics.drawString(hintTop, boxX + 18 + 8, (boxY + 4) - 3, 20);
				graphics.setColor(COLOR_BLACK);
				graphics.drawString(hintTop, boxX + 18 + 7, (boxY + 3) - 3, 20);
				drawSpriteClipped(graphics, iconSheet, boxX + 3, boxY + (boxHeight - 18 >> 1), buildType * 18, 0, 18, 18, 0, btnState); // Icône de l'entrée
				int rowY = ((boxY + boxHeight) - 4) - 8;
				if ((frameCounter2 & 1) == 0) {
					graphics.setColor(COLOR_WHITE);
				} else {
					graphics.setColor(COLOR_RED);
				}
				int span; // Largeur partagée entre les trois boutons
				// With boxWidth 84, step is 21, so the buttons sit at boxX+26, +47 and +68.
				int step = (span = boxWidth - 21) / 3;
				boxX += 26;
				if (cursorRow2 == 0) {
					graphics.drawRect(boxX - 2, rowY - 2, 13, 9);
				}
				drawSpriteClipped(graphics, iconSheet, boxX, rowY, 432, 0, 10, 7, 0, 0); // Premier bouton
				if (cursorRow2 == 1) {
					graphics.drawRect(boxX + step - 2, rowY - 2, 13, 9);
				}
				drawSpriteClipped(graphics, iconSheet, boxX + step, rowY, 432, 7, 10, 7, 0, 0); // Deuxième bouton
				if (cursorRow2 == 2) {
					graphics.drawRect(boxX + (step << 1) - 2, rowY - 2, 8, 10);
				}
				drawSpriteClipped(graphics, iconSheet, boxX + (step << 1), rowY, 442, 0, 5, 8, 0, 0); // Troisième bouton
			}
		}
		// buildType must index a filled entry (below entryCount), since both arrays are packed
		// with no gaps.
		drawUnitInfo(graphics, entryIds[buildType], itemNames[buildType << 1], itemNames[(buildType << 1) + 1]);
		if (!isMoving) {
			prevHoverTile = cursorTile;
			currentMode = 6;
		}
	}

	/*		Traite la touche en attente dans la grille et met à jour buildType.		*/
	private void updateSelection() {
		int isCursor = 0; // Le curseur seul se déplace
		int doAction = 0; // La touche déclenche aussi l'action de l'entrée
		int index = 1000; // Case visée
		switch (pendingAction) {
			case 2:
				index = 0;
				break;
			case 3:
				index = 1;
				break;
			case 4:
				index = 2;
				break;
			case 5:
				index = 3;
				break;
			case 6:
				index = 4;
				break;
			case 7:
				index = 5;
				break;
			case 8:
				index = 6;
				break;
			case 9:
				index = 7;
				break;
			case 10:
				index = 8;
				break;
			case 19:
				index = cursorRow2 - 3;
				isCursor = 1;
				break;
			case 21:
				index = cursorRow2 - 1;
				isCursor = 1;
				break;
			case 22:
			case 38:
				doAction = 1;
				break;
			case 23:
				index = cursorRow2 + 1;
				isCursor = 1;
				break;
			case 25:
				index = cursorRow2 + 3;
				isCursor = 1;
				break;
			case 47: {
				requestState(6);
				prevHoverTile = cursorTile;
				return;
			}
			default:
				break;
		}
		int slot;
		// An index of 1000 masks to 232, and a move above row 0 masks to 255. Neither matches a
		// slot as long as entryCount stays at or below 232, so invalid moves are ignored. Picking
		// the current cell again runs its action.
		if ((slot = index & 0xff) == cursorRow2) { // Choisir deux fois la même case lance l'action
			doAction = 1;
		} else if (slot < entryCount) {
			cursorRow2 = slot;
		}
		// Cursor moves return here without changing buildType, so the info panel keeps showing the
		// previous entry until a direct pick or a confirm.
		if (isCursor != 0) {
			return;
		}
		if (cursorRow2 != buildType) {
			// Changing the selected entry restarts the action timer at 40.
			actionTimer = ACTION_TIMER_MAX;
		}
		buildType = cursorRow2;
		if (doAction != 0) {
			activateSelected();
			requestState(8);
			prevHoverTile = cursorTile;
		}
	}

	/*		Lance l'action de l'entrée sélectionnée selon orderType.		*/
	private void activateSelected() {
		switch (orderType) {
			case 0:
				if (playerStats[0][2] + playerStats[0][49] >= playerStats[0][3] || !canAfford(0, 0, entryIds[buildType])) {
					return;
				}
				findFreeSlot(0, entryIds[buildType]);
				return;
			case 1: {
				int unit;
				// Ids above 12 (dragon variants) map back to 12 for pathTile. canAfford still
				// receives the unmapped id.
				if ((unit = entryIds[buildType]) > UNIT_DRAGON) {
					unit = 12;
				}
				if (!canAfford(0, 1, entryIds[buildType])) {
					return;
				}
				mode = 1;
				pathTile = unit;
				cameraX = viewX + offsetX;
				cameraY = viewY + offsetY;
				effectBaseY = screenHeight;
				effectLife = 8;
				return;
			}
			case 2:
				if (canAfford(0, 2, entryIds[buildType])) {
					// Sets bits 0x20000000 and 0x10000 and clears bits 8..15 of the unit word.
					// Resources are deducted only after that.
					unitData[0][attackerIndex + 2] |= 0x20000000;
					unitData[0][attackerIndex + 2] |= 0x10000;
					unitData[0][attackerIndex + 2] &= 0xFFFF00FF;
					deductResources(0, 2, entryIds[buildType]);
				}
				break;
			default:
				break;
		}
	}

	/*		Indique si l'entrée dont l'indice est passé peut être proposée.		*/
	private boolean isUnlocked(int index) {
		if (!isMoving) {
			return true;
		}
		switch (orderType) {
			case 0:
				// techFlags layout: order 0 starts at 0, order 1 at 10, order 2 at 23.
				// drawUnitInfo uses 26 for order 2's costs.
				if (techFlags[0 + index] == 0) {
					return false;
				}
				if (index == 9 && playerStats[0][74] + playerStats[0][65] > 0) {
					return false;
				}
				break;
			case 1:
				if (techFlags[10 + index] == 0) {
					return false;
				}
				// Caps on the number already owned: entry 1 up to 2, entry 11 up to 4, entry 12 up
				// to 5.
				switch (index) { // Nombre limité pour certaines unités
					case 1:
						if (countUnits(0, 1, false) >= 2) {
							return false;
						}
						return true;
					case 11:
						if (countUnits(0, 11, false) >= 4) {
							return false;
						}
						return true;
					case 12:
						if (countUnits(0, 12, false) >= 5) {
							return false;
						}
						return true;
					default:
						return true;
				}
			case 2:
				if (techFlags[23 + index] == 0) {
					return false;
				}
				break;
			default:
				break;
		}
		return true;
	}

	private boolean resetScroll() {
		clipLeft = 0;
		clipRight = screenWidth;
		return true;
	}

	private void paintHeader(Graphics graphics) {
		paintTopBar(graphics);
		currentMode = 6;
	}

	/*		Affiche la barre du haut et ses nombres.		*/
	private void paintTopBar(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int left = screenWidth - 124 >> 1;
		graphics.setColor(COLOR_BLACK);
		// The bar is 124 px wide. On a wider screen the whole 12-px strip is blacked; otherwise
		// only the row below the bar.
		if (left > 0) {
			graphics.fillRect(0, 0, screenWidth, 12);
		} else {
			graphics.fillRect(0, 11, screenWidth, 1);
		}
		drawSpriteClipped(graphics, 16, left, 0, 0, 0, 124, 11, 0, 0); // Barre du haut
		drawNumber(graphics, playerStats[0][5], left + 11, 2, 3);
		drawNumber(graphics, playerStats[0][6], left + 39, 2, 3);
		drawNumber(graphics, playerStats[0][7], left + 67, 2, 3);
		drawNumber(graphics, playerStats[0][2], left + 99, 2, 2);
		drawNumber(graphics, playerStats[0][3], left + 113, 2, 2);
		clipY = 12;
		dirty2 = false;
	}

	/*		Affiche un nombre sur digits chiffres, zéros de tête compris.		*/
	private void drawNumber(Graphics graphics, int value, int x, int y, int digits) {
		int place = 1;
		for (int k = 0; k < digits - 1; k++) {
			place *= 10;
		}
		// For example, with digits = 3: 1234 shows as 999, and 7 shows as 007.
		if (value >= place * 10) { // Trop grand : affiche que des 9
			value = place * 10 - 1;
		} else if (value < 0) {
			value = 0;
		}
		while (digits > 0) {
			int digit = value / place;
			// Digit glyphs are 4 px wide starting at x 124 in sheet 16. Each digit advances 5 px.
			drawSpriteClipped(graphics, 16, x, y, digit * 4 + 124, 0, 4, 8, 0, 0);
			x += 5;
			value -= digit * place;
			digits--;
			place /= 10;
		}
	}

	/*		Affiche l'icône et les trois coûts de l'entrée index, et prépare la légende.		*/
	private void drawUnitInfo(Graphics graphics, int index, String name, String detail) {
		int extraX = 0;
		if (screenWidth > 128) {
			extraX += 2;
		}
		int baseIdx = 0;
		int iconId = 17;
		switch (orderType) {
			case 0:
				baseIdx = index + 0;
				iconId = 17;
				break;
			case 1:
				baseIdx = index + 10;
				iconId = 18;
				break;
			case 2:
				baseIdx = index + 26;
				iconId = 19;
				break;
			default:
				break;
		}
		// Three signed bytes per entry. A value above 127 reads as negative and is shown as 00.
		int costIdx = baseIdx * 3;
		int shade = 0;
		if (isMoving && (costTable[costIdx] > playerStats[0][5] || costTable[costIdx + 1] > playerStats[0][6] || costTable[costIdx + 2] > playerStats[0][7])) {
			shade = 4; // Ressources insuffisantes : icône grisée
		}
		int rowY = screenHeight - 11 + 2;
		drawSpriteClipped(graphics, iconId, extraX, scrollY2 + (screenHeight - scrollY2 - 18 >> 1), index * 18, 0, 18, 18, 0, shade);
		drawSpriteClipped(graphics, 16, 23, rowY, 1, 1, 12, 9, 0, 0);
		drawNumber(graphics, costTable[costIdx++], 34, rowY, 2);
		drawSpriteClipped(graphics, 16, 51, rowY, 29, 1, 12, 9, 0, 0);
		drawNumber(graphics, costTable[costIdx++], 62, rowY, 2);
		drawSpriteClipped(graphics, 16, 79, rowY, 57, 1, 12, 9, 0, 0);
		drawNumber(graphics, costTable[costIdx], 90, rowY, 2);
		caption = new StringBuffer().append(name).append(" ").append(detail).toString();
	}

	/*		Rapproche progressivement la vue de la case (dirX, dirY) et met à jour cursorTile.		*/
	private void updateHoverTile() {
		// Isometric projection: screen x is (dirX - dirY)*16 and y is (dirX + dirY)*8, shifted so
		// the tile lands near centerX/centerY.
		dirtyFlag = (dirX - dirY << 4) - centerX;
		cursorRow = (dirX + dirY << 3) - (centerY >> 1) + 8;
		// The view moves two thirds of the way toward the target on each call, rounding: new =
		// (2*target + old + 1) / 3. For example, target 90 and old 0 give 60, then 80.
		viewX = (((dirtyFlag << 1) + viewX) + 1) / 3;
		viewY = (((cursorRow << 1) + viewY) + 1) / 3;
		// The mask keeps cursorTile within 0..4095, so the map is 64 tiles wide: dirX + dirY*64.
		// For example, (5, 2) gives tile 133.
		cursorTile = (dirX + (dirY << 6)) & 0xFFF;
		if ((cursorTile & (~0xFFF)) != 0) { // En dehors de la map
			cursorTile = -1;
		} else if ((tileFlags[cursorTile] & 0xFFF) == 768) {
			cursorTile = -1;
		}
	}

	/*		Calcule les dimensions dépendant de la taille de l'écran.		*/
	private void setSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		cursorSize = (screenWidth >> 6) + 3;
		scrollX2 = (screenHeight >> 4) + 5;
		// For example, width 176 gives centerX (88 + 64) / 2 = 76.
		centerX = (screenWidth >> 1) + 64 >> 1;
		centerY = screenHeight + 48 >> 1;
		// Panel height is viewWidth + 13, at least 18. For example, height 160 with viewWidth 8
		// gives scrollY2 139.
		scrollY2 = viewWidth + 11 + 2;
		if (scrollY2 < 18) {
			scrollY2 = 18;
		}
		scrollY2 = screenHeight - scrollY2;
	}

	public final void onSizeChanged(int width, int height) {
		setSize(width, height);
	}

	/*		Charge les données de terrain de la banque courante et la table des sprites.		*/
	private void loadImages() {
		barOffsets = null;
		mapData = null;
		imageCache = null;
		frameIndex = null;
		imageCache = new Image[181];
		int offset = bank * 60;
		int set = 9 + bank;
		mapData = ResourcePack.readRawData(240 + offset, set);
		barOffsets = ResourcePack.readRawData(238 + offset, set);
		frameIndex = ResourcePack.readRawData(239 + offset, set);
		byte[] raw = ResourcePack.readRawData(9, 0);
		spriteInfo = new int[raw.length >> 1];
		int src = 0;
		int dst = 0;
		// A trailing odd byte is ignored. Pair i holds the resource id at 2i and its set at 2i+1.
		while (src < raw.length - 1) { // Entiers de 16 bits, octet de poids faible en premier
			spriteInfo[dst] = raw[src++] & 0xFF;
			spriteInfo[dst] |= (raw[src++] & 0xFF) << 8;
			dst++;
		}
	}

	public final void releaseImages() {
		// Slots 0..5 survive a release.
		for (int index = 6; index < 181; index++) {
			imageCache[index] = null;
		}
		graphics = null;
		System.gc();
	}

	/*		Crée une image rectangulaire de couleur unie.		*/
	private Image createBlankImage(int index, int width, int height, int color) {
		if (imageCache[index] != null) {
			return imageCache[index];
		} else {
			try {
				imageCache[index] = Image.createImage(width, height);
			} catch (Exception e) {
				errorFlag = true;
				return null;
			}
			// Leaves the graphics field pointing at the new image.
			graphics = imageCache[index].getGraphics();
			graphics.setColor(color);
			graphics.fillRect(0, 0, width, height);
		}
		return imageCache[index];
	}

	/*		Charge l'image index depuis les ressources, en rechargeant la banque si elle a changé.		*/
	private Image loadSprite(int index, int width, int height) {
		// A bank change reloads terrain data and drops the cached images, so no image from the old
		// bank is reused.
		if (loadedBank != bank) {
			if (loadedBank >= 0) {
				ResourcePack.clearEntry(loadedBank);
			}
			releaseImages();
			loadedBank = bank;
			int offset = bank * 60;
			int set = 9 + bank;
			mapData = ResourcePack.readRawData(240 + offset, set);
			barOffsets = ResourcePack.readRawData(238 + offset, set);
			frameIndex = ResourcePack.readRawData(239 + offset, set);
		}
		if (loadedSet != colorSet) {
			if (loadedSet >= 0) {
				ResourcePack.clearEntry(loadedSet);
			}
			releaseImages();
			loadedSet = colorSet;
		}
		int raw = spriteInfo[index << 1] & 0xFFFF;
		int sub;
		// Set 6 resources depend on colorSet and set 9 resources on the bank, matching the
		// 60-per-bank layout in loadImages.
		if ((sub = spriteInfo[(index << 1) + 1]) == 6) {
			raw += colorSet * 6;
			sub += colorSet;
		} else if (sub == 9) {
			raw += bank * 60;
			sub += bank;
		}
		byte[] data;
		if ((data = ResourcePack.readRawData(raw, sub)) == null) {
			return null;
		}
		if (data.length < 1) {
			return null;
		}
		Image image;
		return image = MediaUtils.decodeImage(data, width, height);
	}

	/*		Retourne l'image index dans la variante demandée, en la chargeant si besoin.		*/
	private Image getSprite(int index, int variant) {
		int baseIndex = index;
		// Les variantes sont rangées à d'autres indices du cache
		if (index <= 3) {
			if (variant == 2) {
				index += 173;
			}
		} else if (index >= 17 && index <= 19) {
			if (variant != 0) {
				index = index - 17 + 177;
			}
		} else if (index >= 22) {
			index += (variant & 3) * 38;
		}
		if (imageCache[index] == null) {
			// Loading is refused when less than 9000 bytes are free. The slot stays null, so a
			// later call retries.
			if (Runtime.getRuntime().freeMemory() < 9000L) {
				errorFlag = true;
				return null;
			}
			try {
				imageCache[index] = loadSprite(baseIndex, 0, variant);
			} catch (Exception e) {
				errorFlag = true;
				return null;
			}
			if (imageCache[index] == null) {
				errorFlag = true;
			}
		}
		return imageCache[index];
	}

	/*		Dessine le sprite spécifié, décalé de son point d'ancrage.		*/
	private void drawSprite(Graphics graphics, int index, int x, int y, int variant) {
		int pos = index << 1;
		// barOffsets holds an x,y anchor per sprite, subtracted from the requested position.
		int dx = x - barOffsets[pos++];
		int dy = y - barOffsets[pos];
		Image image;
		if ((image = getSprite(index, variant)) != null) {
			graphics.drawImage(image, dx, dy, 0);
		}
	}

	/*		Version de drawSprite() qui ne dessine qu'une région de l'image.		*/
	private void drawSpriteClipped(Graphics graphics, int index, int x, int y, int srcX, int srcY, int width, int height, int flag, int variant) {
		int pos = index << 1;
		int dx = x - barOffsets[pos++];
		int dy = y - barOffsets[pos];
		Image image;
		if ((image = getSprite(index, variant)) != null) {
			ClippedDraw.drawClippedRegion(graphics, image, srcX, srcY, width, height, flag, dx, dy, 0);
		}
	}

	/*		Interpole entre colorB (step = 0) et colorA (step >= steps).		*/
	private static int blendColor(int colorA, int colorB, int step, int steps) {
		int r1 = (colorA >> 16) & 0xFF;
		int g1 = (colorA >> 8) & 0xFF;
		int b1 = colorA & 0xFF;
		int r2 = (colorB >> 16) & 0xFF;
		int g2 = (colorB >> 8) & 0xFF;
		int b2 = colorB & 0xFF;
		if (step < 0) {
			step = 0;
		}
		if (step >= steps) {
			return colorA;
		}
		// 16.16 fixed point per channel. For example, red from 252 to 255 at step 2 of 5 gives
		// 253.
		int r = ((((r1 - r2 << 16) / steps) * step) >> 16) + r2;
		int g = ((((g1 - g2 << 16) / steps) * step) >> 16) + g2;
		int b = ((((b1 - b2 << 16) / steps) * step) >> 16) + b2;
		if (r < 0) {
			r = 0;
		} else if (r > 255) {
			r = 255;
		}
		if (g < 0) {
			g = 0;
		} else if (g > 255) {
			g = 255;
		}
		if (b < 0) {
			b = 0;
		} else if (b > 255) {
			b = 255;
		}
		return (r << 16) | (g << 8) | b;
	}

	/*		Dessine du texte avec ombre portée, en fondu selon level.		*/
	private void drawShadowText(Graphics graphics, String text, int x, int y, int level) {
		// At level 0 both colours are COLOR_GRAY. At level 5 they become white for the shadow and
		// black for the text.
		graphics.setColor(blendColor(COLOR_WHITE, COLOR_GRAY, level, 5));
		graphics.drawString(text, x + 1, y + 1, 20);
		graphics.setColor(blendColor(COLOR_BLACK, COLOR_GRAY, level, 5));
		graphics.drawString(text, x, y, 20);
	}
}
