package IxdeVik;

import com.jalvirel.mad.ResourcePack;

import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen
extends com.jalvirel.mad.GameApp
implements CommandListener {
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int cursorSize;
    public int scrollX2;
    public int scrollY2;
    public int viewWidth;
    public int animationStep;
    public boolean needsRedraw = false;
    public boolean needsRepaint = false;
    public String[] messages;
    public byte difficulty = 0;
    public int lineHeight;
    public int itemListLine;
    public int tileScale = 256;
    public short imageIndex;
    public short frameCount;
    public short hoverType;
    public int[][] unitData;
    // 64x64 tile grid, indexed by x + (y << 6)
    public short[] tileFlags;
    public int[][] playerStats;
    public int currentMode;
    public boolean isPaused;
    public int mode2;
    public int actionCode2;
    public int screenId;
    public int musicTrack;
    public int[] colorPalette;
    public int frameCounter2;
    public boolean errorFlag;
    public boolean dirty;
    public byte[] techFlags;
    public int viewX;
    public int viewY;
    public int dirtyFlag;
    public int cursorRow;
    public int cursorTile;
    public int dirX;
    public int dirY;
    public String[] itemNames;
    public int clipX;
    public int mode;
    public int buildQueue;
    public int pendingType;
    public int expectedType;
    public int expectedKind;
    public int attackMode;
    public int animTick;
    public int seed;
    public Graphics graphics;
    public boolean dirty3 = false;
    public static boolean debugMode;
    public int pendingAction;
    public int actionCode;
    public String pauseLabel = "Pause";
    public String loadingMessage;
    public int hintTimer;
    public String hintTop;
    public int clipLeft;
    public int clipRight;
    public int clipY;
    public int bottomY;
    public boolean dirty2;
    public byte[] costTable;
    public int entryCount2;
    public int[] entries;
    public byte[] levelData;
    public int[] playerCounters;
    public static int seedA = 12;
    public static int seedB = 45;
    PlacementGenerator display;
    public int mapResource;
    public int dataSet;
    public int lastHover;
    public boolean allowBuild = true;
    public int aiInterval;
    public int aiTimer = 0;
    public int eventIndex;
    public int attackThreshold;
    public int defenseThreshold;
    public int buildIndex;
    public int buildInterval;
    public int productionTimer;
    public int productionInterval;
    public Image[] imageCache;
    public int actionRepeat;
    public int lastAction;
    public int savedCamX;
    public int savedCamY;
    public int savedTileX;
    public int savedTileY;
    public int inputKey;
    public byte[] directionOffsets;
    public short[][] unitData2;
    public int keyHeld = 0;
    public int bank = 0;
    public int colorSet = 1;
    boolean hasMap;

    /**
     * Scrolling text list, 20 pixels per row, moved one pixel per call by animTick. row starts
     * negative, so the first entries rise in from below the screen.
     */
    private void drawItemList(Graphics g) {
        int visibleRows = screenHeight / 20;
        int row = animTick / 20 - visibleRows;
        int y = -(animTick % 20);
        // One row beyond the visible count covers the partly shown row at the top while y is
        // negative.
        int endRow = visibleRows + 1 + row;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // A null entry after row 0 marks the end of the list, and reaching it leaves the list.
        if (row > 0 && itemNames[row] == null) {
            requestState(4);
            return;
        }

        for (int i = row; i < endRow; i++) {
            if (i >= 0 && itemNames[i] != null) {
                // Subtraction binds before the shift, so this centres the text: width 240 and text
                // 100 give x 70.
                int x = screenWidth - measureText(itemNames[i]) >> 1;
                int color;
                // The shadow goes first, one pixel lower, then the white text over it; anchor 20
                // is TOP | LEFT. Either pass is skipped when blendColor yields 0 or less.
                if ((color = blendColor(6316128, 0, screenHeight - y - 20, screenHeight >> 2)) > 0) {
                    g.setColor(color);
                    g.drawString(itemNames[i], x, y + 1, 20);
                }
                if ((color = blendColor(16777215, 0, screenHeight - y - 20, screenHeight >> 2)) > 0) {
                    g.setColor(color);
                    g.drawString(itemNames[i], x, y, 20);
                }
            }
            y += 20;
        }
        ++animTick;
        // These action codes end the list early.
        if (pendingAction == 38 || pendingAction == 22 || pendingAction == 6 || pendingAction == 47) {
            requestState(4);
            actionCode = 0;
        }
    }

    /**
     * Creates a fresh PlacementGenerator for the loading screen. A zero seed read from settings is
     * swapped for a fixed nonzero one.
     */
    private boolean initGame() {
        needsRedraw = false;
        needsRepaint = false;

        clipLeft = 0;
        this.clipRight = screenWidth;
        clipY = 0;
        bottomY = screenHeight;
        this.display = new PlacementGenerator();
        if (mode2 == 0) {
            this.loadSettings();
            this.seed = this.readValue(32, 2);
            this.seed = this.seed == 0 ? 8224 : this.seed;
        }
        // A map resource overrides the seed with its first two bytes, low byte first: 0x34, 0x12
        // give 0x1234. If both bytes are zero, isPaused is set, and endLevel then places both
        // players' starting units.
        if (mapResource != 0) {
            byte[] data = ResourcePack.readRawData(mapResource, dataSet);
            this.isPaused = false;
            int n = data[0] & 0xFF;
            int n2 = data[1] & 0xFF;
            this.seed = n2 << 8 | n;
            if ((n | n2) == 0) {
                this.isPaused = true;
            }
        }
        this.display.init(9, 20, this.tileFlags, this.isPaused, this.seed);
        animTick = 0;
        this.hintTop = new TextTable(79, bank).lookup(0);
        return true;
    }

    /**
     * Runs after generation. tempPoints[0..1] is player 0's start tile and [2..3] is player 1's.
     * Precedence makes (y + 1 << 6) mean (y + 1) * 64, one row down.
     */
    private void endLevel() {
        if (this.isPaused) {
            // Zeroing these tiles also drops the 0x8000 bit that loadLevel sets under debugMode,
            // so the start area is drawn normally.
            this.tileFlags[this.display.tempPoints[0] + 1 + (this.display.tempPoints[1] + 1 << 6)] = 0;
            this.tileFlags[this.display.tempPoints[0] - 1 + (this.display.tempPoints[1] + 1 << 6)] = 0;
            this.tileFlags[this.display.tempPoints[0] + 1 + (this.display.tempPoints[1] << 6)] = 0;
            this.spawnUnit(0, 9, this.display.tempPoints[0], this.display.tempPoints[1], 255, false);
            this.placeUnit(0, 0, this.display.tempPoints[0] + 1, this.display.tempPoints[1] + 1, false);
            this.placeUnit(0, 0, this.display.tempPoints[0] - 1, this.display.tempPoints[1] + 1, false);
            if (this.difficulty < 2) {
                this.placeUnit(0, 5, this.display.tempPoints[0] + 1, this.display.tempPoints[1], false);
            }
            this.dirX = this.display.tempPoints[0];
            this.dirY = this.display.tempPoints[1];
            this.cursorTile = this.dirX + (this.dirY << 6);
            // Under debugMode, player 1's start tiles keep the 0x8000 bit. drawTile then paints
            // them in colour 0, and paintMap does not redraw units on them.
            if (debugMode) {
                this.tileFlags[this.display.tempPoints[2] + 1 + (this.display.tempPoints[3] + 1 << 6)] = (short)32768;
                this.tileFlags[this.display.tempPoints[2] - 1 + (this.display.tempPoints[3] + 1 << 6)] = (short)32768;
            } else {
                this.tileFlags[this.display.tempPoints[2] + 1 + (this.display.tempPoints[3] + 1 << 6)] = 0;
                this.tileFlags[this.display.tempPoints[2] - 1 + (this.display.tempPoints[3] + 1 << 6)] = 0;
            }
            this.spawnUnit(1, 9, this.display.tempPoints[2], this.display.tempPoints[3], 255, false);
            this.placeUnit(1, 0, this.display.tempPoints[2] + 1, this.display.tempPoints[3] + 1, false);
            this.placeUnit(1, 0, this.display.tempPoints[2] - 1, this.display.tempPoints[3] + 1, false);
        }
        if (this.mapResource != 0) {
            this.loadMap(this.mapResource);
        } else {
            this.rawData = ResourcePack.readRawData(27, 0);
        }
        // The generator and the hint text are dropped here. paintProgress reads both, so it must
        // not run after this.
        this.display.release();
        this.display = null;
        this.hintTop = null;
    }

    /**
     * Loading screen. progress is taken as a fraction of 256: with barWidth 217 and progress 128
     * the filled part is 108 pixels.
     */
    private void paintProgress(Graphics g) {
        int textY = (this.screenHeight >> 1) - 10;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawPanel(g, 0, 0, this.screenWidth, this.screenHeight);
        g.setColor(7039826);
        g.drawString(this.hintTop, 14, textY + 1, 20);
        g.setColor(16777215);
        g.drawString(this.hintTop, 13, textY, 20);
        int barY = textY + (this.lineHeight + 3);
        g.setColor(7039826);
        g.fillRect(11, barY + 2, this.screenWidth - 21, 10);
        g.setColor(0);
        g.fillRect(10, barY + 1, this.screenWidth - 21, 10);
        g.setColor(16777215);
        g.fillRect(8, barY, this.screenWidth - 21, 9);
        int barWidth = this.screenWidth - 23;
        int filled = this.display.progress * barWidth >> 8;
        int gray = 128;
        int barHeight = 7;
        ++barY;
        // Four fills shade the bar, each 2 pixels shorter, one pixel lower and 40 brighter (128 up
        // to 248). The filled part is red plus green; the rest is red only.
        for (int i = 0; i < 4; ++i) {
            g.setColor(gray << 16 | gray << 8);
            g.fillRect(9, barY, filled, barHeight);
            g.setColor(gray << 16);
            g.fillRect(9 + filled, barY, barWidth - filled, barHeight);
            barHeight -= 2;
            gray += 40;
            ++barY;
        }
        // Each paint advances the generator by one step. When step() returns true the game moves
        // to state 6.
        if (this.display.step()) {
            requestState(6);
        }
    }

    /**
     * Add/xor generator over seedA and seedB that returns 0..255. The same starting seeds always
     * give the same sequence, and being static it is shared by all instances.
     */
    static int nextRandom() {
        seedA += seedB;
        seedA += (seedB & 255) >> 2;
        seedB ^= seedA;
        seedB += (seedA & 255) >> 1;
        return seedA & 255;
    }

    /**
     * Sets a tile to class 0x300, the class drawTile splits by its low two bits. The index is
     * masked to 0..4095, so out-of-range or negative coordinates wrap into the grid instead of
     * throwing. The top four bits, 0x8000 among them, survive; the owner bits 10-11 and everything
     * below are cleared.
     */
    private void setTileFlags(int type, int x, int y, int level) {
        this.tileFlags[x + (y << 6) & 0xFFF] &= 0xF000;
        // The cap keeps level << 2 within bits 2..6. Example: type 2 and level 5 give 0x300 | 2 |
        // 20 = 0x316.
        if (level > 31) {
            level = 31;
        }
        this.tileFlags[x + (y << 6) & 0xFFF] |= (short)(0x300 | type & 255 | level << 2);
    }

    /**
     * Stores the camera for restoreCamera. It then turns the screen centre into a tile (n3, n4),
     * 32 pixels per step, and puts viewX/viewY on that tile in drawTile's minimap projection.
     * Example: n 64 and n2 128 give tile (6, 2), viewX 8 and viewY 8.
     */
    private boolean saveCamera() {
        this.clipLeft = 0;
        this.clipRight = screenWidth;
        this.clipY = 0;
        this.bottomY = screenHeight;
        this.savedCamX = this.viewX;
        this.savedCamY = this.viewY;
        this.savedTileX = this.dirX;
        this.savedTileY = this.dirY;
        this.animationStep = 0;
        int n = this.dirtyFlag + this.centerX;
        int n2 = this.cursorRow + this.cursorRow + this.centerY;
        int n3 = n + n2 >> 5;
        int n4 = n2 - n >> 5;
        this.viewX = (n3 - n4) * 2;
        this.viewY = n3 + n4;
        this.hintTimer = 0;
        this.actionCode = 0;
        return true;
    }

    private void restoreCamera() {
        this.viewX = this.savedCamX;
        this.viewY = this.savedCamY;
        this.dirX = this.savedTileX;
        this.dirY = this.savedTileY;
        this.pendingAction = 0;
        this.actionCode = 0;
    }

    /**
     * Minimap. The 240 by 120 map image is placed so that minimap pixel (120 + viewX, viewY) sits
     * at the screen centre, under the cursor brackets.
     */
    private void paintMap(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(this.palettes[this.colorSet][2]);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int midX = this.screenWidth >> 1;
        int midY = this.screenHeight >> 1;
        Image image;
        // Nothing is drawn when no image is returned.
        if ((image = this.createBlankImage(20, 240, 120, this.palettes[this.colorSet][2])) == null) {
            return;
        }
        if (this.animationStep < 64) {
            // build the map image a few rows per frame
            for (int step = 0; step < 16 && this.animationStep < 64; step++) {
                for (int col = 0; col < 64; col++) {
                    this.drawTile(this.graphics, col, this.animationStep);
                }
                ++this.animationStep;
            }
        } else {
            // Once the map is built, only tiles that can change are redrawn: both tiles of an idle
            // unit that is moving, plus one unit per frame in turn. Tiles with 0x8000 set are
            // skipped. The modulo runs only inside the loop, so a player with no units never
            // divides by zero.
            for (int player = 0; player < 2; player++) {
                int offset = 0;
                int unitCount = this.playerStats[player][2];
                int unit = 0;
                while (unit < unitCount) {
                    short from;
                    int fromX = (from = this.unitData2[player][offset + 0]) >>> 8;
                    int fromY = from & 255;
                    short to;
                    int toX = (to = this.unitData2[player][offset + 1]) >>> 8;
                    int toY = to & 255;
                    int state = this.unitData2[player][offset + 6] & 240;
                    if (((toX != fromX || toY != fromY) && state == 0 || unit == this.frameCounter2 % unitCount)
                            && (this.tileFlags[fromX + (fromY << 6)] & 0x8000) == 0) {
                        this.drawTile(this.graphics, toX, toY);
                        this.drawTile(this.graphics, fromX, fromY);
                    }
                    unit++;
                    offset += 8;
                }
                int index;
                // Entry 4 counts records in unitData, and one record is redrawn per frame. % binds
                // before <<, so a count of 4 at frame 7 gives (7 % 3) << 2 = 4, the second record.
                // A count of 1 uses record 0.
                if ((index = this.playerStats[player][4]) != 0) {
                    if (index > 1) {
                        index = this.frameCounter2 % (index - 1) << 2;
                    }
                    int packed;
                    int tileX = (packed = this.unitData[player][index + 0]) >>> 8;
                    this.drawTile(this.graphics, tileX, packed & 255);
                }
            }
        }
        int imageX = midX - this.viewX - 120;
        int imageY = midY - this.viewY;
        g.setClip(this.clipLeft, this.clipY, this.clipRight - this.clipLeft, this.bottomY - this.clipY);
        g.drawImage(image, imageX, imageY, 20);
        g.setColor(this.palettes[this.colorSet][17]);
        // frameCounter2 & 3 runs 0,1,2,3, which gives the brackets a pulse of 0,1,2,1 pixels. This
        // overwrites animTick, which drawItemList uses as its scroll position.
        if ((this.frameCounter2 & 3) >= 2) {
            this.animTick = 4 - (this.frameCounter2 & 3);
        } else {
            this.animTick = this.frameCounter2 & 3;
        }
        int halfWidth = (this.cursorSize >> 1) + this.animTick;
        int halfHeight = (this.scrollX2 >> 2) + this.animTick;
        int cornerLength = this.cursorSize / 3 + 1;
        int left = midX - halfWidth;
        int top = midY - halfHeight;
        int right = midX + halfWidth;
        int bottom = midY + halfHeight;
        // Two lines per corner, each cornerLength long.
        g.drawLine(right, bottom, right - cornerLength, bottom);
        g.drawLine(right, bottom, right, bottom - cornerLength);
        g.drawLine(left, top, left + cornerLength, top);
        g.drawLine(left, top, left, top + cornerLength);
        g.drawLine(right, top, right - cornerLength, top);
        g.drawLine(right, top, right, top + cornerLength);
        g.drawLine(left, bottom, left + cornerLength, bottom);
        g.drawLine(left, bottom, left, bottom - cornerLength);
        // Key input. A code held for five frames in a row switches from the single-press
        // pendingAction to the held actionCode, so scrolling repeats while a key stays down.
        if (this.animationStep >= 10) {
            int direction = this.pendingAction;
            if (this.actionCode == 0) {
                return;
            }
            if (this.actionCode == this.lastAction) {
                ++this.actionRepeat;
                if (this.actionRepeat >= 5) {
                    direction = this.actionCode;
                }
            } else {
                this.actionRepeat = 0;
                this.lastAction = this.actionCode;
            }
            // high nibble scrolls horizontally, low nibble vertically
            switch (direction) {
                // These codes save the current camera and fall through to 47. Code 47 enters mode
                // 8 without saving, so it keeps whatever camera was stored before.
                case 1:
                case 6:
                case 22:
                case 38:
                    this.savedCamX = this.viewX;
                    this.savedCamY = this.viewY;
                    this.savedTileX = this.dirX;
                    this.savedTileY = this.dirY;
                case 47:
                    this.clipY = 0;
                    this.bottomY = this.screenHeight;
                    this.errorFlag = true;
                    this.currentMode = 8;
                    this.updateHoverTile();
                    break;
                case 2:
                    direction = 255;
                    break;
                case 3:
                case 19:
                    direction = 15;
                    break;
                case 4:
                    direction = 31;
                    break;
                case 5:
                case 21:
                    direction = 240;
                    break;
                case 7:
                case 23:
                    direction = 16;
                    break;
                case 8:
                    direction = 241;
                    break;
                case 9:
                case 25:
                    direction = 1;
                    break;
                case 10:
                    direction = 17;
                    break;
                default:
                    direction = 0;
                    break;
            }
            // Each step moves one tile and the matching minimap pixels: (x - 1, y + 1) is 4 pixels
            // left and (x - 1, y - 1) is 2 pixels up. viewX stays within -119..119 and viewY
            // within 0..119.
            if ((direction & 240) == 240) {
                if (this.viewX > -119) {
                    this.viewX -= 4;
                    --this.dirX;
                    ++this.dirY;
                }
            } else if ((direction & 240) == 16 && this.viewX < 119) {
                this.viewX += 4;
                ++this.dirX;
                --this.dirY;
            }
            if ((direction & 15) == 15) {
                if (this.viewY > 0) {
                    this.viewY -= 2;
                    --this.dirX;
                    --this.dirY;
                }
            } else if ((direction & 15) == 1 && this.viewY < 119) {
                this.viewY += 2;
                ++this.dirX;
                ++this.dirY;
            }
        }
    }

    /**
     * Paints one tile as a five-pixel plus shape at its minimap position: x 10, y 5 give px 130,
     * py 15. Bits 8-9 choose the terrain class and bits 10-11 the owner. The 0x8000 bit makes s
     * negative.
     */
    private void drawTile(Graphics g, int x, int y) {
        int top = 0;
        int middle = 0;
        int left = 0;
        int right = 0;
        int bottom = 0;
        short s = this.tileFlags[x + (y << 6) & 0xFFF];
        // Clip to the bounds of the map image.
        g.setClip(0, 0, 240, 120);
        int doubleX = x + x;
        int doubleY = y + y;
        int px = doubleX - doubleY + 120;
        int py = doubleY + doubleX >> 1;
        int owner = (s & 3072) >> 10;
        int[] palette = this.palettes[this.colorSet];
        if (s >= 0) {
            switch (s & 768) {
                case 0: {
                    if ((s & 16384) != 0) {
                        middle = top = palette[0];
                        left = top;
                        right = top;
                        bottom = top;
                        break;
                    }
                    middle = top = palette[1];
                    left = top;
                    right = top;
                    bottom = top;
                    break;
                }
                case 256: {
                    if (owner == 0) {
                        middle = top = palette[13];
                        left = top;
                        right = top;
                        bottom = top;
                        g.setColor(top);
                        g.fillRect(px + 1, py, 1, 1);
                        g.setColor(top);
                        g.fillRect(px - 1, py, 1, 1);
                        break;
                    }
                    middle = top = palette[14];
                    left = top;
                    right = top;
                    bottom = top;
                    break;
                }
                case 512: {
                    // Class 512 tiles are not drawn while animationStep is below 64.
                    if (this.animationStep < 64) {
                        return;
                    }
                    left = right = palette[15];
                    bottom = right;
                    if (owner == 0) {
                        top = palette[16];
                        middle = palette[13];
                        break;
                    }
                    top = palette[16];
                    middle = palette[14];
                    break;
                }
                case 768: {
                    int kind;
                    if ((kind = s & 3) == 0) {
                        middle = top = palette[2];
                        left = top;
                        right = top;
                        bottom = top;
                        break;
                    }
                    if (kind == 1) {
                        g.setColor(palette[3]);
                        g.fillRect(px, py - 2, 1, 1);
                        g.setColor(palette[4]);
                        g.fillRect(px, py - 1, 1, 1);
                        g.setColor(palette[3]);
                        g.fillRect(px + 1, py, 1, 1);
                        g.setColor(palette[3]);
                        g.fillRect(px - 1, py, 1, 1);
                        top = palette[4];
                        middle = palette[5];
                        left = palette[3];
                        right = palette[6];
                        bottom = palette[6];
                        break;
                    }
                    if (kind == 2) {
                        top = palette[7];
                        middle = palette[8];
                        left = palette[9];
                        right = palette[7];
                        bottom = palette[8];
                        break;
                    }
                    if (kind == 3) {
                        top = palette[10];
                        left = middle = palette[11];
                        right = top;
                        bottom = palette[12];
                    }
                    break;
                }
                // s & 768 can only be 0, 256, 512 or 768, so this branch is never taken.
                default: {
                    break;
                }
            }
        } else if ((s & 4095) == 768) {
            middle = top = palette[2];
            left = top;
            right = top;
            bottom = top;
        }
        g.setColor(top);
        g.fillRect(px, py, 1, 1);
        g.setColor(middle);
        g.fillRect(px, py + 1, 1, 1);
        g.setColor(left);
        g.fillRect(px - 1, py + 1, 1, 1);
        g.setColor(right);
        g.fillRect(px + 1, py + 1, 1, 1);
        g.setColor(bottom);
        g.fillRect(px, py + 2, 1, 1);
    }

    private boolean beginPlay() {
        this.clipLeft = 0;
        this.clipRight = screenWidth;
        this.lastHover = -1;
        // A zero clipY makes paintGame request state 8 on its next paint.
        if (this.clipY == 0) {
            this.dirty2 = true;
        }
        if (this.inputKey == 13) {
            MediaUtils.stopSound();
            MediaUtils.ready = false;
        }
        this.needsRedraw = true;
        this.needsRepaint = true;
        return true;
    }

    private void paintGame(Graphics g) {
        if (this.dirty2) {
            requestState(8);
        }
        // updateAction runs before pendingAction is cleared, so each press is seen by one paint
        // only. Code 22 is consumed here as well.
        this.updateAction();
        if (this.actionCode == 22) {
            this.actionCode = 0;
        }
        this.pendingAction = 0;
        this.updateHoverTile();
        this.drawMap(g);
    }

    /**
     * Phase 0 only resets state and returns false. Any other phase loads data for the current bank
     * and mode and returns true.
     */
    private boolean loadLevel(int phase) {
        this.clipLeft = 0;
        this.clipRight = screenWidth;
        this.clipY = 0;
        this.bottomY = screenHeight;
        if (phase == 0) {
            this.entryCount2 = 0;
            this.entries = null;
            this.entries = new int[48];
            // Assumes imageCache holds at least 181 entries.
            for (int i = 0; i < 181; ++i) {
                this.imageCache[i] = null;
            }
            this.buildQueue = 0;
            this.pendingType = -1;
            this.expectedType = 0;
            this.expectedKind = 0;
            this.mode = 0;
            this.imageIndex = -1;
            this.hoverType = -1;
            this.frameCount = -1;
            this.buildIndex = 0;
            this.aiTimer = 0;
            clearArray(this.itemNames);
            this.playerCounters[0] = 0;
            this.playerCounters[1] = 0;
            this.playerCounters[2] = 0;
            this.playerCounters[3] = 0;
            this.costTable = null;
            this.techFlags = null;
            this.levelData = null;
            this.directionOffsets = null;
            return false;
        }
        this.costTable = ResourcePack.readRawData(256 + this.bank * 60, this.bank + 9);
        this.techFlags = ResourcePack.readRawData(8, 0);
        this.directionOffsets = ResourcePack.readRawData(7, 0);
        this.attackMode = 0;
        for (int player = 0; player < 2; ++player) {
            // Each player gets the same 91 bytes, sign-extended, so values above 127 become
            // negative. Entry 56 is then scaled by 256.
            byte[] stats = ResourcePack.readRawData(255 + this.bank * 60, this.bank + 9);
            for (int i = 0; i < 91; ++i) {
                this.playerStats[player][i] = stats[i];
            }
            this.playerStats[player][56] <<= 8;
            this.playerStats[player][54] = 0xFFFFFF;
            this.playerStats[player][12] = 16;
        }
        this.playerStats[0][8] = -1;
        this.playerStats[0][9] = -1;
        this.playerStats[0][10] = -1;
        this.playerStats[0][11] = -1;
        this.playerStats[1][8] = -1;
        this.playerStats[1][9] = -1;
        this.playerStats[1][10] = -1;
        this.playerStats[1][11] = -1;

        this.tileScale = 256;
        this.attackThreshold = 0;
        this.productionTimer = 0;
        this.buildIndex = 0;
        this.attackMode = 0;
        // debugMode is set for every level and cleared only by mode2 48. It decides whether every
        // tile starts with 0x8000. Being static, it is shared.
        debugMode = true;
        // Difficulty presets apply only when mode2 is 0. Other modes keep the earlier aiInterval,
        // buildInterval, defenseThreshold and productionInterval. Difficulty 0 sets
        // productionInterval to the largest int.
        if (this.mode2 == 0) {
            this.allowBuild = true;
            switch (this.difficulty) {
                case 0: {
                    this.playerStats[0][5] = 200;
                    this.playerStats[0][6] = 100;
                    this.playerStats[0][7] = 100;
                    this.playerStats[1][5] = 50;
                    this.playerStats[1][6] = 15;
                    this.playerStats[1][7] = 15;
                    this.tileScale = 512;
                    this.aiInterval = 250;
                    this.attackThreshold = 50;
                    this.buildInterval = 20;
                    this.defenseThreshold = 49;
                    this.productionInterval = 0x7FFFFFFF;
                    break;
                }
                case 1: {
                    this.playerStats[0][5] = 200;
                    this.playerStats[0][6] = 100;
                    this.playerStats[0][7] = 100;
                    this.playerStats[1][5] = 50;
                    this.playerStats[1][6] = 50;
                    this.playerStats[1][7] = 50;
                    this.tileScale = 786;
                    this.aiInterval = 150;
                    this.attackThreshold = 60;
                    this.buildInterval = 20;
                    this.defenseThreshold = 36;
                    this.productionInterval = 2500;
                    break;
                }
                case 2: {
                    this.playerStats[0][5] = 200;
                    this.playerStats[0][6] = 100;
                    this.playerStats[0][7] = 100;
                    this.playerStats[1][5] = 20;
                    this.playerStats[1][6] = 20;
                    this.playerStats[1][7] = 20;
                    this.tileScale = 2048;
                    this.aiInterval = 100;
                    this.attackThreshold = 100;
                    this.buildInterval = 1;
                    this.defenseThreshold = 25;
                    this.productionInterval = 1000;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        int levelResource = 10;
        this.hasMap = false;
        this.dataSet = 0;
        this.mapResource = 0;
        // A level without a matching case keeps levelResource 10 and mapResource 0, so no map is
        // loaded.
        switch (this.mode2) {
            case 16: {
                if (this.actionCode2 == 0) {
                    levelResource = 4;
                    this.musicTrack = 58;
                    this.mapResource = 1;
                    break;
                }
                if (this.actionCode2 == 1) {
                    levelResource = 5;
                    this.musicTrack = 59;
                    this.mapResource = 2;
                    break;
                }
                if (this.actionCode2 == 2) {
                    levelResource = 6;
                    this.musicTrack = 60;
                    this.mapResource = 3;
                }
                break;
            }
            // Each bank uses its own block of 60 resource ids in data set bank + 9, the same block
            // that costTable and playerStats come from. Bank 1 with actionCode2 3 gives
            // levelResource 311 and mapResource 304.
            case 32: {
                this.allowBuild = false;
                this.dataSet = this.bank + 9;
                int bankOffset = 60 * this.bank;
                switch (this.actionCode2) {
                    case 0: {
                        levelResource = 248 + bankOffset;
                        this.musicTrack = 420;
                        this.mapResource = 241 + bankOffset;
                        break;
                    }
                    case 1: {
                        levelResource = 249 + bankOffset;
                        this.musicTrack = 421;
                        this.mapResource = 242 + bankOffset;
                        break;
                    }
                    case 2: {
                        levelResource = 250 + bankOffset;
                        this.musicTrack = 422;
                        this.mapResource = 243 + bankOffset;
                        break;
                    }
                    case 3: {
                        levelResource = 251 + bankOffset;
                        this.musicTrack = 423;
                        this.mapResource = 244 + bankOffset;
                        break;
                    }
                    case 4: {
                        levelResource = 252 + bankOffset;
                        this.musicTrack = 424;
                        this.mapResource = 245 + bankOffset;
                        break;
                    }
                    case 5: {
                        levelResource = 253 + bankOffset;
                        this.musicTrack = 425;
                        this.mapResource = 246 + bankOffset;
                        break;
                    }
                    case 6: {
                        levelResource = 254 + bankOffset;
                        this.musicTrack = 426;
                        this.mapResource = 247 + bankOffset;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 48: {
                debugMode = false;
                Random random = new Random();
                random.setSeed(this.frameCounter2);
                // Masking to 0..255 before % keeps the pick non-negative, in 0..4.
                this.actionCode2 = (random.nextInt() & 0xFF) % 5;
                levelResource = 32 + this.actionCode2;
                this.musicTrack = 0;
                this.mapResource = 38 + this.actionCode2;
                break;
            }
            default: {
                // isPaused makes endLevel place the starting units on the generated map.
                this.isPaused = true;
                switch (this.bank) {
                    case 0: {
                        this.colorSet = 1;
                        break;
                    }
                    case 1:
                    case 2: {
                        this.colorSet = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                Random random = new Random();
                // Low four bits above 12 (13, 14 or 15) select colorSet 2, three times in sixteen.
                if ((random.nextInt() & 0xF) > 12) {
                    this.colorSet = 2;
                }
                break;
            }
        }
        for (int i = 0; i < 4096; ++i) {
            if (debugMode) {
                this.tileFlags[i] = (short)32768;
            } else {
                this.tileFlags[i] = 0;
            }
        }
        if (this.allowBuild) {
            this.eventIndex = 0;
            this.scanNextEvent();
        }
        this.levelData = ResourcePack.readRawData(levelResource, this.dataSet);
        this.dirty2 = true;
        this.releaseImages();
        MediaUtils.stopSound();
        MediaUtils.ready = false;
        this.inputKey = -1;
        this.keyHeld = 0;
        return true;
    }

    /**
     * Maps 0 and 2 of mode2 16 load their map here and go straight to state 6, the state
     * paintProgress requests when generation ends. Every other case goes to state 11.
     */
    private void handleSelect() {
        if (this.mode2 == 16 && (this.actionCode2 == 0 || this.actionCode2 == 2)) {
            this.loadMap(this.mapResource);
            requestState(6);
            return;
        }
        requestState(11);
    }
}
