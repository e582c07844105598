/*
 * Runs a tile-based strategy game on a MIDP canvas. Each onPaint call enters the requested state
 * if needed (currentMode is the request, currentState the active one), paints it, and in play
 * states steps units, class-0x100 entries, attacks, the computer player and a level script, then
 * runs the old state's leave handler if the state changed. Key codes become action codes through a
 * table from resource 11. A 64x64 tileFlags grid links tiles to per-player unitData slots (4 ints
 * per entry) and unitData2 slots (8 shorts per unit). Settings persist in a 50-byte record-store
 * record.
 */
package IxdeVik;

import com.jalvirel.mad.GameApp;
import com.jalvirel.mad.ResourcePack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import java.util.Random;
import com.jalvirel.mad.ClippedDraw;

// Game canvas logic: start-up, settings storage, key mapping, painting and screen-state changes.
final class GameScreen extends GameApp implements CommandListener {
    /**
     * Kept so onTick can call exitGame once a menu script action has set exitRequested.
     */
    public IxdeVik_2 midlet2;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    /**
     * Number of tiles drawMap draws per row, and half the width of the overview cursor bracket;
     * setSize makes it (screenWidth >> 6) + 3, which is 5 on a 176-pixel-wide screen.
     */
    public int cursorSize;
    /**
     * Number of tile rows drawMap draws, (screenHeight >> 4) + 5; a 208-pixel-high screen gives 18
     * rows, each 16 pixels below the last.
     */
    public int mapViewRows;
    /**
     * Top y of the bottom info strip. paintMenu lowers bottomY to it, so the clip above holds the
     * map and caption while drawUnitInfo fills the strip below.
     */
    public int infoPanelTop;
    public int captionBarHeight;
    public int minimapBuildRow;
    public int hintStampFrame;
    public boolean needsRedraw = false;
    public boolean needsRepaint = false;
    public String[] textArgs;
    public String caption;
    public byte difficulty = 0;
    public int lineHeight;
    public int textBaselineOffset;
    public Font font;
    public int aiGatherScale = 256;
    public short resTileCache1;
    public short resTileCache3;
    public short resTileCache2;
    public int[][] unitData;
    public short[][] towerTargets;
    public short[] tileFlags;
    public int[][] playerStats;
    public int currentState;
    public int currentMode;
    public int stateFrames;
    public boolean placeStartUnits;
    public int actionTimer;
    public int gameType;
    public int levelSelection;
    public int panelTextTable;
    public int levelTextTable;
    public int[] numericValues;
    public boolean tipsEnabled = true;
    public int[] bankProgress;
    public int campaignStep;
    public int frameCounter2;
    public boolean errorFlag;
    public boolean waitForMemory;
    public byte[] techFlags;
    public int viewX;
    public int viewY;
    public int viewTargetX;
    public int viewTargetY;
    public int cursorTile;
    public int prevHoverTile;
    public int dirX;
    public int dirY;
    public int buildType;
    public String[] itemNames;
    public int panelTitleKind;
    public int panelMessageId;
    public int panelReturnState;
    public int eventTimer;
    public int panelTextHeight;
    public int maxLineWidth;
    public int scrollPos;
    public int maxScroll;
    public int mode;
    public int placeUnitType;
    public int selectionKind;
    public int targetType;
    public int expectedType;
    public int expectedKind;
    public int attackMode;
    public int animTick;
    public int seed;
    public Graphics graphics;
    public byte[] mapData;
    public byte[] barOffsets;
    public byte[] frameIndex;
    public boolean exitRequested = false;
    public byte[] settings;
    public static boolean fogOfWar;
    public int lookupSize;
    public short[] lookupTable;
    public int lookupResult;
    public int pendingAction;
    public int actionCode;
    public String versionText;
    public String pauseText = "Pause";
    public String resumeText;
    public int hintTimer;
    public String hintTop;
    public String hintBottom;
    public int menuTextTable;
    public int iconSheet;
    public boolean menuInteractive;
    public boolean gridMode;
    public int clipLeft;
    public int clipRight;
    public int clipY;
    public int bottomY;
    public boolean dirty2;
    public int entryCount;
    public int menuSourceCount;
    public int[] entryIds;
    public int cursorRow2;
    public int researchBuildingOffset;
    public byte[] costTable;
    public int orderType;
    public int eventCount;
    public int[] entries;
    public byte[] levelData;
    public int[] scriptCounters;
    public int markerX;
    public int markerY;
    public int markerSize;
    public int markerLife;
    public int cursorScreenX;
    public int cursorScreenY;
    public static int randomSeedHigh = 12;
    public static int randomSeedLow = 45;
    PlacementGenerator placementGenerator;
    public int mapResource;
    public int dataSet;
    public byte[] script;
    public int currentScene;
    public int lastHover;
    public int requestedScene;
    public int scriptOffset;
    public int elementCount;
    public int selectedIndex;
    public int scrollX;
    public int scrollY;
    public boolean allowBuild = true;
    public int aiInterval;
    public int aiTimer = 0;
    public int aiBuildOrderPos;
    public int aiPendingSpawn;
    public int attackThreshold;
    public int defenseThreshold;
    public int aiTrainTimer;
    public int aiTrainInterval;
    public int productionTimer;
    public int productionInterval;
    public Image[] imageCache;
    public int actionRepeat;
    public int lastAction;
    public int savedCamX;
    public int savedCamY;
    public int savedTileX;
    public int savedTileY;
    public int soundId;
    public boolean pendingFlag;
    public byte[] directionOffsets;
    public short[][] unitData2;
    public int soundStopCount = 0;
    int[][] palettes = {{2385412, 47872, 3438335, 2129920, 8433664, 4235264, 8404992, 15790080, 8421376, 12632192, 8421504,
            10526848, 10526975, 128, 15728640, 2121728, 15790320, 16777215},
            {7762180, 16445976, 3276704, 15393286, 49152, 4235264, 8404992, 15790080, 8421376, 16763186, 8421504,
            10526848, 10526975, 128, 15728640, 2121728, 15790320, 16777215},
            {7500354, 16118997, 3263743, 15723959, 5733719, 4235264, 8404992, 15790080, 8421376, 12632192, 8421504,
            10526848, 10526975, 128, 15728640, 2121728, 0, 16744448}};
    public int[] spriteInfo;
    public int loadedBank = -1;
    public int bank = 0;
    public int loadedSet = -1;
    public int colorSet = 1;
    public byte[] aiBuildOrder = {11, 2, 10, 1, 12, 2, -1, 11, 3, 12, 5, 6, 1, 7, 1, 5, 1, 10, 1, -1, 11, 5, 12, 5, 8, 1, 7, 1,
            10, 1, 2, 1, -1, 11, 5, 8, 1, 12, 5, 7, 1, 3, 1, 2, 1, 10, 1, 10, 1, -2};
    boolean aiDisabled;

    GameScreen(IxdeVik_2 midlet) {
        super(midlet);
        midlet2 = midlet;
        System.gc();
        versionText = new StringBuffer().append("V").append(midlet.getAppProperty("MIDlet-Version")).toString();
        ResourcePack.setMode(0);
    }

    public final void onTick() {
        if (exitRequested) {
            midlet2.exitGame();
        }
    }

    public final synchronized void onShow() {
        if (frameCounter2 < 20 ||
            !IxdeVik_2.initialized) {

            return;
        }
        minimapBuildRow = 0;
        dirty2 = true;
        resumeText = new TextTable(0x4f, bank).getString(8);
    }

    public final void onHide() {
        if (frameCounter2 < 20 ||
            !IxdeVik_2.initialized) {

            return;
        }
        MediaUtils.stopSound();
        if (!MediaUtils.soundAllowed) {
            MediaUtils.muted = true;
        }
        MediaUtils.soundAllowed = false;
        // Images are released while hidden; waitForMemory makes onPaint wait for 9000 free bytes before
        // drawing again.
        releaseImages();
        waitForMemory = true;
        actionCode = 0;
    }

    public void releaseResources() {
        if (placementGenerator != null)
            placementGenerator.release();
    }

    public final int initialize() {
        System.gc();
        MediaUtils.initSineTable();
        lookupResult = 0;
        loadTable(11);
        settings = null;
        settings = new byte[50];
        loadSettings();
        loadImages();
        playerStats = new int[2][91];
        unitData2 = new short[2][400];
        unitData = new int[2][176];
        towerTargets = new short[2][20];
        tileFlags = new short[4096];
        font = Font.getDefaultFont();
        lineHeight = 20;
        textBaselineOffset = -3;
        captionBarHeight = 20;
        script = ResourcePack.readRawData(0, 0);
        currentMode = 4;
        currentScene = 2;
        frameCounter2 = 0;
        numericValues = new int[7];
        scriptCounters = new int[4];
        // Bank indexes bankProgress, which has two entries, so values of 2 or more are reset to 0
        // below.
        bank = readValue(28, 1);
        // bytes 38..41 of the settings count the launches
        int i;
        int j;
        j = i = readValue(38, 4);
        j++;
        if (i != 0) {
            TextTable.language = readValue(31, 1);
            writeValue(38, 4, j);
            saveSettings();
        } else {
            TextTable.language = getLocaleIndex();
            writeValue(31, 1, TextTable.language);
        }
        writeValue(38, 4, j);
        // Stored on every launch, the first included, so the next one finds a non-zero count and
        // reads the language back from byte 31.
        saveSettings();
        if (bank >= 2) {
            bank = 0;
        }
        campaignStep = readValue(34, 1);
        bankProgress = new int[2];
        for (int k = 0; k < 2; k++) {
            bankProgress[k] = readValue(35 + k, 1);
        }

        if (settings[29] == 0) {
            tipsEnabled = true;
        } else {
            tipsEnabled = false;
        }
        if (settings[30] == 0) {
            MediaUtils.soundEnabled = true;
        } else {
            MediaUtils.soundEnabled = false;
        }
        actionTimer = 0;
        return -1;
    }

    private static int getLocaleIndex() {
        String lang = "";
        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            int dashIndex = locale.indexOf('-');
            if (dashIndex != -1) {
                lang = locale.substring(0, dashIndex);
                locale = locale.substring(dashIndex + 1);
                dashIndex = locale.indexOf('-');
                if (dashIndex != -1) {
                    locale.substring(0, dashIndex);
                }
            } else {
                lang = locale;
            }
        }
        if (lang.compareTo("en") == 0) {
            return 2;
        } else if (lang.compareTo("fr") == 0) {
            return 0;
        } else if (lang.compareTo("de") == 0) {
            return 1;
        } else if (lang.compareTo("it") == 0) {
            return 4;
        } else if (lang.compareTo("es") == 0) {
            return 3;
        }
        return 2;
    }

    public final void enterFullScreen() {
        canvas.setFullScreenMode(true);
        while (!canvas.isShown()) {
            // An empty spin may be compiled to read the shown state once and never again, which
            // hangs start-up; the call makes each turn read it anew.
            Thread.yield();
        }
        setSize(canvas.getWidth(), canvas.getHeight());
        canvas.start(80, 1);
    }

    private static void clearArray(Object[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            array[i] = null;
        }
    }

    private void loadMessages() {
        // The hint stamp only moves once 50 or more frames have passed since it was last set.
        if (frameCounter2 - hintStampFrame >= 50) {
            hintStampFrame = frameCounter2;
        }
        hintTimer = 20;
        hintTop = null;
        hintBottom = null;
        TextTable texttable = new TextTable(0x4f, bank);
        hintTop = texttable.getString(5);
        hintBottom = texttable.getString(4);
    }

    private void changeState(int key, boolean flag) {
        if (soundId == key) {
            return;
        }
        // Setting ready asks onPaint to play soundId on its next frame.
        MediaUtils.ready = true;
        soundId = key;
        pendingFlag = flag;
        soundStopCount = 0;
    }

    public final void onKeyPressed(int code) {
        lookupResult = 0;
        for (int i = 0; i < lookupSize ; i++) {
            if (code == lookupTable[i << 1]) {
                lookupResult = lookupTable[(i << 1) + 1];
                break;
            }
        }
        pendingAction = actionCode = lookupResult;

    }

    public final void onKeyReleased() {
        lookupResult = 0;
        pendingAction = lastAction = actionCode = 0;
    }

    private void loadTable(int i) {
        byte tableData[] = com.jalvirel.mad.ResourcePack.readRawData(i, 0);
        lookupSize = tableData.length >> 2;
        lookupTable = new short[lookupSize << 1];
        for (int j = 0; j < lookupSize << 1 ; j++) {
            lookupTable[j] = (short)(tableData[j << 1] & 0xff | tableData[(j << 1) + 1] << 8);
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
        onKeyPressed(command.getCommandType());
    }

    private void loadSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(".nfo", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(settings, 0, settings.length);
            } else {
                settings = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
            return;
        }
        catch (RecordStoreException eRecordStoreException) {
            return;
        }
    }

    private void saveSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(".nfo", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(settings, 0, settings.length);
            } else {
                recordStore.setRecord(1, settings, 0, settings.length);
            }
            recordStore.closeRecordStore();
            return;
        }
        catch (RecordStoreException eRecordStoreException) {
            return;
        }
    }

    // Reads a little-endian value of j bytes starting at settings[i].
    private int readValue(int i, int j) {
        int status = 0;

        while (--j >= 0) {

            status <<= 8;
            status |= settings[i + j] & 0xff;
        }

        return status;
    }

    private void writeValue(int i, int j, int k) {
        for (; j > 0; j--) {
            settings[i++] = (byte) (k & 0xff);
            k >>= 8;
        }

    }

    public final void onPaint(Graphics g) {
        try {
            frameCounter2++;
            if (waitForMemory) {
                if (Runtime.getRuntime().freeMemory() < 9000L) {
                    System.gc();
                    return;
                }
                waitForMemory = false;
            }
            // Resume path: clear to black, drop images, then let the current state rebuild what it
            // needs. waitForMemory makes the next frame check memory first.
            if (MediaUtils.paused) {
                MediaUtils.ready = true;
                clipLeft = 0;
                clipY = 0;
                clipRight = screenWidth;
                bottomY = screenHeight;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                MediaUtils.paused = false;
                releaseImages();

                errorFlag = false;
                waitForMemory = true;

                switch (currentState) {
                    case 0:
                    case 10:
                    {
                        break;
                    }
                    case 15:
                    break;
                    case 11: {
                        initGame();
                        animTick = 0;
                        break;
                    }

                    case 12:
                    break;
                    case 4:
                    case 9: {
                        currentMode = 4;
                        currentState = 9;
                        break;
                    }

                    case 2:
                    {
                        if (panelReturnState == 1) {
                            paintMap(g);
                        } else if (panelReturnState == 4 && panelTextTable != 78) {
                            drawPanel(g, 0, 0, screenWidth, screenHeight);
                        } else {
                            drawMap(g);
                        }
                        clipLeft = 0;
                        clipY = 0;
                        clipRight = screenWidth;
                        bottomY = screenHeight;

                        break;
                    }
                    case 1: {
                        saveCamera();
                        break;
                    }
                    default: {
                        drawMap(g);
                        paintHeader(g);
                        break;
                    }
                }

                return;
            }

            if (MediaUtils.muted) {
                minimapBuildRow = 0;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setFont(font);
                g.setColor(16777215);

                // Anchor 20 is TOP|LEFT, and textBaselineOffset shifts every text baseline by the same
                // amount.
                g.drawString(pauseText, screenWidth - measureText(pauseText) >> 1, (screenHeight - lineHeight >> 1) + textBaselineOffset, 20);
                // the second line sways sideways
                int offset = MediaUtils.sine(frameCounter2 << 5) >> 11;
                g.drawString(resumeText, offset + (screenWidth - measureText(resumeText) >> 1), (screenHeight - lineHeight >> 1) + textBaselineOffset + (lineHeight << 1), 20);

                MediaUtils.ready = false;
                MediaUtils.stopSound();

                if (actionCode != 0) {
                    MediaUtils.muted = false;
                    MediaUtils.paused = true;
                    actionCode = 0;
                }

                return;
            }

            g.setFont(font);
            g.setClip(clipLeft, clipY, clipRight - clipLeft, bottomY - clipY);
            if (updateState()) {
                renderState(g);
                g.setClip(0, 0, screenWidth, screenHeight);

                if (needsRedraw) {
                    drawSpriteClipped(g, 21, 4, screenHeight - 6, 14, 0, 7, 6, 0, 0);
                }
                if (needsRepaint) {
                    drawSpriteClipped(g, 21, screenWidth - 10, screenHeight - 6, 21, 0, 7, 6, 0, 0);
                }
                switch (currentState) {
                    default: {
                        updateCellStates();
                        tickUnits();
                        dispatchIdleUnits();
                        assignTargets();
                        advanceOrders();
                        if (!aiDisabled) {
                            runTurn();
                        }
                        updateEntities();
                        runCommandScript();
                        if (hintTimer > 0) {
                            if (hintTop != null) {
                                g.setColor(0);
                                g.drawString(hintTop, clipLeft + 2, bottomY - (lineHeight - textBaselineOffset), 20);
                                g.setColor(0xffffff);
                                g.drawString(hintTop, clipLeft + 1, bottomY - (lineHeight - textBaselineOffset + 1), 20);
                            }

                            if (hintBottom != null) {
                                g.setColor(0);
                                g.drawString(hintBottom, clipLeft + 2, bottomY - ((lineHeight << 1) - textBaselineOffset), 20);
                                g.setColor(0xffffff);
                                g.drawString(hintBottom, clipLeft + 1, bottomY - ((lineHeight << 1) - textBaselineOffset + 1), 20);
                            }


                            hintTimer--;
                            if (hintTimer == 0) {
                                hintTop = null;
                                hintBottom = null;
                            }
                        }
                        break;
                    }
                    case 2:
                    case 4:
                    case 5:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    break;
                    case 7:
                    runCommandScript();
                    break;
                }
                if (bottomY != screenHeight && currentState == 6 || currentState == 7 && entryCount != 0) {
                    int i = 0;
                    int top = infoPanelTop;
                    int y = screenWidth - 23;
                    int n = measureText(caption);
                    g.setClip(23, top, y, captionBarHeight);
                    g.setColor(0);
                    g.fillRect(23, top, y, captionBarHeight);

                    // captions wider than the bar scroll through it
                    int k1;
                    if (n > y) {
                        k1 = 23 - (actionTimer++ << 1) % (y + n);
                    } else {
                        k1 = 23 - y;
                    }

                    g.setColor(0xffffff);
                    g.drawString(caption, k1 + y, top + textBaselineOffset, 20);
                }
                exitState();
            }
            if (MediaUtils.ready) {
                if (!MediaUtils.soundEnabled) {
                    MediaUtils.ready = false;
                } else if (soundId >= 0) {
                    if (Runtime.getRuntime().freeMemory() < 2048L) {
                        if (soundStopCount == 0) {
                            MediaUtils.stopSound();
                            soundStopCount++;
                        }
                    } else if (MediaUtils.playSound(soundId)) {
                        MediaUtils.ready = false;
                        soundStopCount = 0;
                    }
                }
            }
        } catch (Exception e) {
            errorFlag = true;
            System.out.println(e.toString());
        }

        if (errorFlag) {
            releaseImages();
            errorFlag = false;
            waitForMemory = true;
        }
    }

    private boolean updateState() {
        if (currentMode == currentState) {
            return true;
        }
        boolean enterFinished = false;
        switch (currentMode) {
            case 11: {
                enterFinished = initGame();
                break;
            }
            case 4:
                enterFinished = enterState(stateFrames);
                break;

            case 9:
                enterFinished = alwaysAllowed();
                break;
            case 1:
                enterFinished = saveCamera();
                break;
            case 2:
                enterFinished = initLayout(stateFrames);
                break;
            case 8:
                enterFinished = resetScroll();
                break;
            case 7:
                enterFinished = buildEntries();
                break;
            case 5:
                enterFinished = loadLevel(stateFrames);
                break;
            case 6:
                enterFinished = beginPlay();
                break;
            case 12:
                enterFinished = initMenuScreen();
                break;
            case 10:
                enterFinished = initTextScreen();
                break;
            case 15:
                enterFinished = resetCredits();
                break;
            default:
                break;
        }
        if (enterFinished) {
            currentState = currentMode;
            stateFrames = 0;
            return true;
        }
        currentState = 0;
        stateFrames++;
        return false;
    }

    private void renderState(Graphics g) {
        if (currentState == 0) {
            return;
        }
        switch (currentState) {
            case 4: {
                drawElements(g);
                break;
            }
            case 9:
                advanceScene();
                break;
            case 12:
                drawStatsScreen(g);
                break;
            case 2:
                drawTextPanel(g);
                break;
            case 10:
                drawItemList(g);
                break;
            case 11:
                paintProgress(g);
                break;
            case 1:
                paintMap(g);
                break;
            case 7:
                paintMenu(g);
                break;
            case 5:
                handleSelect();
                break;
            case 6:
                paintGame(g);
                break;
            case 8:
                paintHeader(g);
                break;
            case 15:
                drawCredits(g);
                break;
        }
    }

    private void exitState() {
        if (currentState == currentMode) {
            return;
        }
        switch (currentState) {
            case 4: {
                resetPanel();
                break;
            }
            case 11:
                endLevel();
                break;
            case 10:
                resetScreen();
                break;
            case 2:
                resetView();
                break;
            case 12:
                showTexts();
                break;
            case 1:
                restoreCamera();
                break;
            case 7:
                releaseLists();
                break;
            case 8:
            case 5:
            case 6:
            case 9:
            default:
                break;
        }
    }

    private boolean requestState(int nextState) {
        if (currentMode != currentState && nextState == 8) {
            return false;
        }
        if (currentMode != currentState && nextState == 7) {
            return false;
        }
        if ((nextState == 7 || nextState == 8) && currentState == 1) {
            return false;
        }
        currentMode = nextState;
        return true;
    }

    private boolean enterState(int phase) {
        releaseImages();
        clipLeft = 0;
        clipRight = screenWidth;
        clipY = 0;
        bottomY = screenHeight;
        hintTimer = 0;
        loadScript();

        if (phase == 0) {
            if (lastHover >= 0 && currentScene != lastHover) {
                script[scriptOffset + 0] = (byte) lastHover;
            }

            needsRedraw = true;
            needsRepaint = true;

            switch (currentScene) {
                case 10:

                    int l = elementOffset(5);

                    script[l + 10] = 2;

                case 0:

                    changeState(13, true);

                    break;
                case 7:

                    int i1 = elementOffset(4) + 9;
                    int b0 = 0;
                    // The menu elements start at the current values. The first tips byte is 1
                    // when on, the second 0 when on, matching the settings byte.
                    if (tipsEnabled) {
                        b0 = 1;
                    }
                    script[i1 + 2] = (byte) b0;

                    int k1 = elementOffset(5) + 9;

                    b0 = 1;
                    if (MediaUtils.soundEnabled) {
                        b0 = 0;
                    }
                    script[k1 + 2] = (byte) b0;

                    k1 = elementOffset(6) + 9;
                    script[k1 + 2] = (byte) TextTable.language;

                    break;


                case 12:

                    i1 = elementOffset(4) + 9;
                    // Shows the missions won in the current bank, with the value one
                    // above it in the preceding byte.
                    script[i1 + 1] = (byte) (bankProgress[bank] + 1);
                    script[i1 + 2] = (byte) bankProgress[bank];
                    changeState(13, true);

                    break;
                case 11:

                    i1 = elementOffset(4) + 9;
                    script[i1 + 1] = (byte) (campaignStep + 1);
                    script[i1 + 2] = (byte) campaignStep;
                    changeState(13, true);

                    break;
                case 8:

                    int j1 = elementOffset(5) + 9;
                    script[j1 + 2] = (byte) lastHover;

                    break;
                case 1:

                    j1 = elementOffset(4) + 9;
                    script[j1 + 1] = 4;

                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                    needsRedraw = false;
                    needsRepaint = false;
                    break;

                default:
                    break;
                case 6:
                    needsRedraw = true;
                    needsRepaint = false;
                    break;

            }
            return false;
        }


        return true;
    }

    private void resetPanel() {
        clearArray(itemNames);
        clipLeft = 0;
        clipRight = screenWidth;
        clipY = 0;
        bottomY = screenHeight;
    }

	private static final int COLOR_RED = 0xFF0000, // 16711680 // Couleur curseur
			COLOR_BLACK = 0x000000,
			COLOR_LTBROWN = 0xB59452, // 11899986 // Fond du dialogue
			COLOR_DKBROWN = 0x6B4A00, // 7031296 // Bord du dialogue
			COLOR_LTRED = 0xDEB4AD, // 14595245 // Ombre du nom
			COLOR_WHITE = 0xFFFFFF, // 16777215 // Couleur curseur
			COLOR_GRAY = 0xFCDC7C; // 16571516

	private static final byte UNIT_DRAGON = 12;

	private static final int ACTION_TIMER_MAX = 40;

	// CONSTANTS...
	private static final int EDGE_WIDTH = 64;
	private static final int EDGE_HEIGHT = 64;
	private static final int BUILDING_SIZE = 64;
	private static final int IS_UNIT = 256;
	private static final int IS_CELL = 512;
	private static final int IS_BUILDING = 768;

    private void drawElements(Graphics g) {
        byte kind;
        int elem;
        int i;
        int sel = this.scriptOffset + 6;
        int dirX = (this.scrollX + this.script[this.scriptOffset + 4]) >> 1;
        int dirY = (this.scrollY + this.script[this.scriptOffset + 5]) >> 1;
        this.scrollX = dirX;
        this.scrollY = dirY;
        int off = this.scriptOffset + 6;
        int offX = 0;
        int offY = 0;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (i = 0; i < this.elementCount; ++i) {
            if (i == this.selectedIndex) {
                sel = off;
            }
            // only flagged elements take part; those with 0x40 are drawn, the others act as triggers
            if (((kind = this.script[off + 0]) & 0x20) != 0) {
                if ((kind & 0x40) != 0) {
                    int h;
                    int w;
                    byte pos = this.script[off + 1];
                    if ((pos & 0x7F) != 127) {
                        elem = this.elementOffset(pos & 0x7F);
                        offX = this.script[elem + 4];
                        offY = this.script[elem + 5];
                    }
                    int w2 = this.script[off + 6] & 0xFF;
                    int h2 = this.script[off + 7] & 0xFF;
                    int dir2 = this.script[off + 2];
                    int speed = this.script[off + 3] & 0xFF;
                    if ((pos & 0x80) != 0) {
                        if (dir2 == -1) {
                            offY = -(this.screenHeight >> 3);
                        } else {
                            offX += dir2;
                            offY = -4;
                        }
                    } else {
                        offX += speed * MediaUtils.sine(dir2 << 3) >> 16;
                        offY += speed * MediaUtils.cosine(dir2 << 3) >> 16;
                    }
                    int x = offX + (this.screenWidth >> 1);
                    int y = (this.screenHeight >> 1) - offY;
                    if ((kind & 4) == 0) {
                        x -= dirX;
                        y += dirY;
                    }
                    if (((kind = this.script[off + 8]) & 0x10) == 0) {
                        if ((kind & 0x20) == 0) {
                            x -= w2 >> 1;
                        } else {
                            x -= w2;
                        }
                    }
                    if ((kind & 0x40) == 0) {
                        if ((kind & 0x80) == 0) {
                            y -= h2 >> 1;
                        } else {
                            y = (this.screenHeight >> 2) - (h2 >> 1);
                        }
                    }
                    // keep the selected element inside the clip area by moving the scene origin
                    if (i == this.selectedIndex) {
                        if (x < this.clipLeft) {
                            int by = this.scriptOffset + 4;
                            this.script[by] = (byte)(this.script[by] - (this.clipLeft - x));
                        }
                        if (y < this.clipY) {
                            int by = this.scriptOffset + 5;
                            this.script[by] = (byte)(this.script[by] + (this.clipY - y));
                        }
                        if (x + w2 > this.clipRight) {
                            int by = this.scriptOffset + 4;
                            this.script[by] = (byte)(this.script[by] + (x + w2 - this.clipRight));
                        }
                        if (y + h2 > this.bottomY) {
                            int by = this.scriptOffset + 5;
                            this.script[by] = (byte)(this.script[by] - (y + h2 - this.bottomY));
                        }
                    }
                    if ((kind & 0x10) != 0) {
                        if (x < 0) {
                            offX -= x;
                            x = 0;
                        }
                        if (y < 0) {
                            offY += y;
                            y = 0;
                        }
                        if (x + w2 > this.screenWidth) {
                            offX += x - this.screenWidth;
                            x = this.screenWidth - w2;
                        }
                        if (y + h2 > this.screenHeight) {
                            offY -= y - this.screenHeight;
                            y = this.screenHeight - h2;
                        }
                    }
                    this.script[off + 4] = (byte)offX;
                    this.script[off + 5] = (byte)offY;
                    switch (this.script[off + 8] & 0xF) {
                        case 2: {
                            this.drawButton(g, x, y, off, i);
                            break;
                        }
                        case 6: {
                            this.drawPanel(g, 0, 0, this.screenWidth, this.screenHeight);
                            break;
                        }
                        case 0: {
                            this.drawLabel(g, x, y, off, i);
                            break;
                        }
                        case 7: {
                            w = this.script[off + 9] & 0xFF;
                            h = this.script[off + 9 + 1] & 0xFF;
                            int l = this.script[off + 9 + 2] & 0xFF;
                            g.setColor(w, h, l);
                            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            break;
                        }
                        case 3: {
                            this.drawSprite(g, 10 + this.script[off + 9], x, y, 0);
                            break;
                        }
                    }
                } else {
                    switch (this.script[off + 8]) {
                        case 4: {
                            if (this.animTick > this.script[off + 9]) {
                                this.runAction(off, 0);
                            }
                            break;
                        }
                        case 5: {
                            if (this.pendingAction != 38 && this.pendingAction != 22 && this.pendingAction != 6) break;
                            this.runAction(off, 0);
                            break;
                        }
                        case 10: {
                            this.clipLeft = this.screenWidth * this.script[off + 9] / 100;
                            this.clipY = this.screenHeight * this.script[off + 9 + 1] / 100;
                            this.clipRight = this.screenWidth * this.script[off + 9 + 2] / 100;
                            this.bottomY = this.screenHeight * this.script[off + 9 + 3] / 100;
                            g.setClip(this.clipLeft, this.clipY, this.clipRight - this.clipLeft, this.bottomY - this.clipY);
                        }
                    }
                }
            }
            off = this.nextElement(off);
        }
        this.updateElement(sel);
        if (this.actionCode == 22) {
            this.actionCode = 0;
        }
        this.pendingAction = 0;
        ++this.animTick;
    }

    private void updateElement(int elemOff) {
        if (this.animTick < 10) {
            return;
        }
        this.script[this.scriptOffset + 1] = (byte)this.selectedIndex;
        switch (this.pendingAction) {
            case 6: 
            case 22: 
            case 38: {
                this.lastHover = this.currentScene;
                this.runAction(elemOff, 1);
                break;
            }
            case 3: 
            case 19: {
                // move the selection to the previous selectable element
                int curIndex;
                int i = this.selectedIndex;
                while ((curIndex = --i) >= 0) {
                    int elem = this.elementOffset(curIndex);
                    if ((this.script[elem] & 0x80) == 0) continue;
                    this.selectedIndex = curIndex;
                    break;
                }
                break;
            }
            case 5: 
            case 21: {
                switch (this.script[elemOff + 8]) {
                    case 2: {
                        if (this.script[elemOff + 9 + 2] > 0) {
                            int by = elemOff + 9 + 2;
                            this.script[by] = (byte)(this.script[by] - 1 & 0xFF);
                        } else {
                            this.script[elemOff + 9 + 2] = (byte)(this.script[elemOff + 9 + 1] - 1);
                        }
                        this.runAction(elemOff, 0);
                        break;
                    }
                }
                break;
            }
            case 7: 
            case 23: {
                switch (this.script[elemOff + 8]) {
                    case 2: {
                        if (this.script[elemOff + 9 + 2] < this.script[elemOff + 9 + 1] - 1) {
                            int by = elemOff + 9 + 2;
                            this.script[by] = (byte)(this.script[by] + 1 & 0xFF);
                        } else {
                            this.script[elemOff + 9 + 2] = 0;
                        }
                        this.runAction(elemOff, 0);
                        break;
                    }
                }
                break;
            }
            case 9: 
            case 25: {
                // move the selection to the next selectable element
                int curIndex;
                int i = this.selectedIndex;
                while ((curIndex = ++i) < this.elementCount) {
                    int elem = this.elementOffset(curIndex);
                    if ((this.script[elem] & 0x80) == 0) continue;
                    this.selectedIndex = curIndex;
                    break;
                }
                break;
            }
            case 47: {
                if (this.currentScene < 2 || this.currentScene > 5) {
                    if (!this.requestState(9)) break;
                    this.runAutoActions();
                    this.lastHover = -1;
                    if (this.currentScene == 0) {
                        this.requestedScene = 0;
                        this.script[this.scriptOffset + 1] = (byte)(this.script[this.scriptOffset + 2] - 1);
                        break;
                    }
                    this.requestedScene = this.script[this.scriptOffset + 0];
                }
            }
        }
    }

    private void drawLabel(Graphics g, int x, int y, int off, int i) {
        int t = this.animTick - i;
        int color = 0;
        int shadow = 16777215;
        int idx = this.script[off + 9] & 0xFF;
        y += this.textBaselineOffset;
        if (this.script[off + 0] == 104) {
            g.setColor(GameScreen.blendColor(16777215, 16571516, t, 10));
            g.drawString(this.itemNames[idx], x + 1, y + 1, 20);
            g.setColor(GameScreen.blendColor(0xFF0000, 16571516, t, 10));
            g.drawString(this.itemNames[idx], x, y, 20);
            return;
        }
        if ((this.script[off + 0] & 0x80) != 0) {
            if (i == this.selectedIndex) {
                color = 0xFF0000;
                shadow = 16777215;
            }
        } else if ((t >>= 2) > 4) {
            t = 4;
        }
        g.setColor(GameScreen.blendColor(shadow, 16571516, t, 10));
        g.drawString(this.itemNames[idx], x + 1, y + 1, 20);
        g.setColor(GameScreen.blendColor(color, 16571516, t, 10));
        g.drawString(this.itemNames[idx], x, y, 20);
    }

    private void drawButton(Graphics g, int x, int y, int off, int i) {
        int dref = (this.script[off + 9] & 0xFF) + (this.script[off + 9 + 2] & 0xFF);
        int w = this.script[off + 6] & 0xFF;
        int t = this.animTick - i;
        int shadow = 16777215;
        int color = 16571516;
        if (i == this.selectedIndex) {
            int pulse = (MediaUtils.sine(this.animTick << 7) >> 9) + 128 << 16;
            g.setColor(GameScreen.blendColor(pulse, color, t, 10));
            g.fillRect(x, y, w, this.lineHeight + 6);
            g.setColor(GameScreen.blendColor(16777215, color, t, 10));
            g.fillRect(x + 1, y + 1, w - 2, this.lineHeight + 4);
            g.setColor(16571516);
            g.fillRect(x + 2, y + 2, w - 4, this.lineHeight + 2);
            // arrows on both sides when the button has several choices
            if (this.script[off + 9 + 1] > 1) {
                int off2 = MediaUtils.sine(this.frameCounter2 << 8) >> 14;
                if (t > 6) {
                    this.drawSpriteClipped(g, 21, x - off2 - 13, y + (this.lineHeight >> 1), 28, 0, 7, 6, 0, 0);
                    this.drawSpriteClipped(g, 21, x + w + off2 + 6, y + (this.lineHeight >> 1), 35, 0, 7, 6, 0, 0);
                }
            }
        } else if ((this.script[off + 0] & 0x80) != 0) {
            g.setColor(GameScreen.blendColor(13684944, color, t, 10));
            g.fillRect(x + 1, y + 1, w - 2, this.lineHeight + 4);
            g.setColor(GameScreen.blendColor(16571516, color, t, 10));
            g.fillRect(x + 2, y + 2, w - 4, this.lineHeight + 2);
        } else {
            color = 8421504;
        }
        int tx = x + (w - this.measureText(this.itemNames[dref]) >> 1);
        y += this.textBaselineOffset;
        g.setColor(GameScreen.blendColor(shadow, color, t, 10));
        g.drawString(this.itemNames[dref], tx + 1, y + 4, 20);
        g.setColor(GameScreen.blendColor(0, color, t, 10));
        g.drawString(this.itemNames[dref], tx, y + 3, 20);
    }

    private int elementOffset(int idx) {
        int off = this.scriptOffset + 6;
        for (int i = 0; i < idx; ++i) {
            off = this.nextElement(off);
        }
        return off;
    }

    private int skipGroup(int off) {
        int count = this.script[off + 2];
        off += 6;
        for (int i = 0; i < count; ++i) {
            off = this.nextElement(off);
        }
        return off;
    }

    private int nextElement(int off) {
        int type = this.script[off + 8];
        off = this.skipHeader(off);
        off = this.skipPayload(off);
        // buttons carry a second action
        if (type == 2) {
            off = this.skipPayload(off);
        }
        return off;
    }

    private int skipPayload(int pos) {
        switch (this.script[pos++]) {
            case 6: 
            case 7: {
                ++pos;
                break;
            }
            case 2: 
            case 3: {
                ++pos;
                break;
            }
            case 5: {
                pos += 2;
            }
        }
        return pos;
    }

    private int skipHeader(int pos) {
        pos += 8;
        switch (this.script[pos++] & 0xF) {
            case 0: {
                ++pos;
                break;
            }
            case 8: 
            case 9: {
                pos += 2;
                break;
            }
            case 3: 
            case 6: {
                pos += 2;
                break;
            }
            case 4: {
                ++pos;
                break;
            }
            case 2: 
            case 7: {
                pos += 3;
                break;
            }
            case 10: {
                pos += 4;
            }
        }
        return pos;
    }

    private void loadScript() {
        this.scriptOffset = 0;
        int g = 0;
        while (g < this.currentScene) {
            this.scriptOffset = this.skipGroup(this.scriptOffset);
            ++g;
        }
        int textCount = this.script[this.scriptOffset + 3] & 0xFF;
        this.selectedIndex = this.script[this.scriptOffset + 1];
        TextTable texts = new TextTable(this.currentScene + 63, this.bank);
        this.itemNames = new String[textCount];
        for (int i = 0; i < textCount; ++i) {
            this.itemNames[i] = texts.getString(i);
            if (this.itemNames[i] != null) continue;
            this.itemNames[i] = "bug";
        }
        this.elementCount = this.script[this.scriptOffset + 2] & 0xFF;
        int off = this.scriptOffset + 6;
        for (int i = 0; i < this.elementCount; ++i) {
            int w;
            int h;
            int sum;
            int m;
            int a;
            Image img;
            switch (this.script[off + 8] & 0xF) {
                case 2: {
                    m = 0;
                    for (a = 0; a < this.script[off + 9 + 1]; ++a) {
                        sum = this.measureText(this.itemNames[this.script[off + 9] + a]);
                        if (sum <= m) continue;
                        m = sum;
                    }
                    this.script[off + 6] = (byte)((m += 8) & 0xFF);
                    this.script[off + 7] = (byte)(this.lineHeight + 4);
                    this.script[off + 3] = (byte)(this.lineHeight + 8);
                    int nxt = this.nextElement(off);
                    this.script[nxt + 3] = (byte)(this.lineHeight + 8);
                    break;
                }
                case 0: {
                    if (this.script[off + 3] == 10) {
                        this.script[off + 3] = (byte)this.lineHeight;
                    }
                    this.script[off + 6] = (byte)(this.measureText(this.itemNames[this.script[off + 9]]) + 1);
                    this.script[off + 7] = (byte)this.lineHeight;
                    break;
                }
                case 3: 
                case 6: 
                case 8: 
                case 9: {
                    if ((img = this.getSprite(10 + this.script[off + 9], 0)) == null) break;
                    w = img.getWidth();
                    h = img.getHeight();
                    if (w <= 0) {
                        w = 60;
                    }
                    if (h <= 0) {
                        h = 60;
                    }
                    this.script[off + 6] = (byte)(w & 0xFF);
                    this.script[off + 7] = (byte)(h & 0xFF);
                }
            }
            off = this.nextElement(off);
        }
    }

    private void runAutoActions() {
        for (int i = 0; i < this.elementCount; ++i) {
            int elem = this.elementOffset(i);
            if ((this.script[elem + 0] & 0x20) == 0 || this.script[elem + 8] != 2) continue;
            this.runAction(elem, 0);
        }
    }

    private void runAction(int elem, int mode) {
        int pos = this.skipHeader(elem);
        if (this.script[elem + 8] == 2 && mode > 0) {
            pos = this.skipPayload(pos);
        }
        switch (this.script[pos++]) {
            case 4: {
                this.exitRequested = true;
                break;
            }
            case 2: {
                if (!this.requestState(9)) break;
                this.runAutoActions();
                this.requestedScene = this.script[pos];
                this.lastHover = this.currentScene;
                break;
            }
            case 7: {
                if (!this.requestState(this.script[pos])) break;
                this.runAutoActions();
                break;
            }
            case 5: {
                byte idx = this.script[pos++];
                byte value = this.script[pos];
                int off2 = this.elementOffset(idx);
                this.script[off2] = (byte)(value & 0xFF);
                break;
            }
            case 6: {
                int res = this.script[pos];
                this.clipY = 0;
                this.bottomY = this.screenHeight;
                this.handleCommand(0, 62, res);
                this.lastHover = -1;
                break;
            }
            case 13: {
                break;
            }
            case 3: {
                int arg1;
                arg1 = this.script[elem + 9 + 2];
                if (this.script[pos] == 74) {
                    return;
                }
                if (this.script[pos] == 67) {
                    this.loadSettings();
                    if (arg1 == 1) {
                        this.settings[30] = 1;
                        MediaUtils.stopSound();
                        MediaUtils.soundEnabled = false;
                    } else {
                        if (!MediaUtils.soundEnabled) {
                            MediaUtils.soundEnabled = true;
                            MediaUtils.ready = true;
                        }
                        this.settings[30] = 0;
                    }
                    this.saveSettings();
                    break;
                }
                if (this.script[pos] == 71) {
                    this.gameType = 16;
                    this.levelSelection = arg1;
                    break;
                }
                if (this.script[pos] == 73) {
                    this.gameType = 32;
                    this.levelSelection = arg1;
                    break;
                }
                if (this.script[pos] == 72) {
                    this.loadSettings();
                    this.settings[29] = 0;
                    // Tips: choice 0 turns it off and stores 1 in settings[29].
                    if (arg1 == 0) {
                        this.settings[29] = 1;
                        this.tipsEnabled = false;
                    } else {
                        this.tipsEnabled = true;
                    }
                    this.saveSettings();
                    break;
                }
                if (this.script[pos] == 65) {
                    this.gameType = 0;
                    int off = this.elementOffset(4);
                    off = this.skipHeader(off);
                    off = this.skipPayload(off);
                    this.script[off] = 2;
                    if (arg1 == 0) {
                        this.script[off + 1] = 11;
                        break;
                    }
                    if (arg1 == 1) {
                        this.script[off + 1] = 10;
                        break;
                    }
                    if (arg1 == 2) {
                        this.script[off + 1] = 12;
                        this.bank = 0;
                        break;
                    }
                    if (arg1 != 3) break;
                    this.script[off + 1] = 12;
                    this.bank = 1;
                    break;
                }
                if (this.script[pos] == 66) {
                    this.gameType = 0;
                    this.difficulty = (byte)(arg1 & 0xF);
                    break;
                }
                if (this.script[pos] == 75) {
                    TextTable.language = (byte)(arg1 & 0xF);
                    this.settings[31] = (byte)TextTable.language;
                    this.saveSettings();
                    if (this.currentMode != 10) {
                        this.requestState(9);
                    }
                    this.requestedScene = this.currentScene;
                    break;
                }
                if (this.script[pos] != 76) break;
                this.bank = arg1;
                break;
            }
            case 8: {
                this.gameType = 48;
                this.requestState(5);
                break;
            }
        }
    }

    private static boolean alwaysAllowed() {
        return true;
    }

    private void advanceScene() {
        if (this.lastHover != -1) {
            this.lastHover = this.currentScene;
        }
        if (this.requestedScene != this.currentScene) {
            this.currentScene = this.requestedScene;
            this.animTick = 0;
            this.scrollX = 0;
            this.scrollY = 0;
            if (this.currentScene == 2 || this.currentScene == 3 || this.currentScene == 4) {
                this.needsRedraw = false;
                this.needsRepaint = false;
            } else {
                this.needsRedraw = true;
                this.needsRepaint = true;
            }
        }
        this.requestState(4);
    }

    private boolean initMenuScreen() {
        this.needsRedraw = true;
        this.needsRepaint = false;
        this.clipY = 0;
        this.clipLeft = 0;
        this.bottomY = this.screenHeight;
        this.clipRight = this.screenWidth;
        this.itemNames = new String[6];
        TextTable texts = new TextTable(77, this.bank);
        for (int i = 0; i < 6; ++i) {
            this.itemNames[i] = texts.getString(i);
        }
        return true;
    }

    private void showTexts() {
        GameScreen.clearArray(this.itemNames);
    }

    private void drawStatsScreen(Graphics g) {
        this.drawPanel(g, 0, 0, this.screenWidth, this.screenHeight);
        this.drawShadowText(g, this.itemNames[5], this.screenWidth - this.measureText(this.itemNames[5]) >> 1, 9 + this.textBaselineOffset, this.animTick);
        int barW = this.clipRight - this.clipLeft - 24;
        int y = (this.screenHeight >> 1) - 35;
        y = y < 17 ? 17 : y;
        this.drawShadowText(g, this.itemNames[1], 12, y, this.animTick);
        if ((this.playerStats[0][86] + this.playerStats[1][86]) > 0) {
            int f = barW * this.playerStats[0][86] / (this.playerStats[0][86] + this.playerStats[1][86]);
            g.setColor(1065087);
            g.fillRect(12, y += this.lineHeight + 3, f, 3);
            f = barW * this.playerStats[0][2] / (this.playerStats[0][86] + this.playerStats[1][86]);
            g.setColor(2130175);
            g.fillRect(12, y, f, 3);
            f = barW * this.playerStats[1][86] / (this.playerStats[0][86] + this.playerStats[1][86]);
            g.setColor(8329232);
            g.fillRect(12, y += 3, f, 3);
            f = barW * this.playerStats[1][2] / (this.playerStats[0][86] + this.playerStats[1][86]);
            g.setColor(16724000);
            g.fillRect(12, y, f, 3);
            y += 7;
        } else {
            y += this.lineHeight + 10;
        }
        this.drawShadowText(g, this.itemNames[2], 12, y, this.animTick + 1);
        if ((this.playerStats[0][88] + this.playerStats[1][88]) > 0) {
            int f = barW * this.playerStats[0][88] / (this.playerStats[0][88] + this.playerStats[1][88]);
            g.setColor(1065087);
            g.fillRect(12, y += this.lineHeight + 3, f, 3);
            f = barW * this.playerStats[0][4] / (this.playerStats[0][88] + this.playerStats[1][88]);
            g.setColor(2130175);
            g.fillRect(12, y, f, 3);
            f = barW * this.playerStats[1][88] / (this.playerStats[0][88] + this.playerStats[1][88]);
            g.setColor(8329232);
            g.fillRect(12, y += 3, f, 3);
            f = barW * this.playerStats[1][4] / (this.playerStats[0][88] + this.playerStats[1][88]);
            g.setColor(16724000);
            g.fillRect(12, y, f, 3);
            y += 7;
        } else {
            y += this.lineHeight + 10;
        }
        this.drawShadowText(g, this.itemNames[0], 12, y, this.animTick + 1);
        if ((this.playerStats[0][90] + this.playerStats[1][90]) > 0) {
            int f = barW * this.playerStats[0][90] / (this.playerStats[0][90] + this.playerStats[1][90]);
            g.setColor(2130175);
            g.fillRect(12, y += this.lineHeight + 3, f, 3);
            f = barW * this.playerStats[1][90] / (this.playerStats[0][90] + this.playerStats[1][90]);
            g.setColor(16724000);
            g.fillRect(12, y += 3, f, 3);
        }
        if (this.actionCode == 22 || this.actionCode == 6 || this.actionCode == 38) {
            this.requestState(4);
        }
        if (this.actionCode == 22) {
            this.actionCode = 0;
        }
        this.pendingAction = 0;
        this.actionCode = 0;
        ++this.animTick;
    }

    private boolean initTextScreen() {
        this.needsRedraw = true;
        this.needsRepaint = false;
        this.clipLeft = 0;
        this.clipRight = this.screenWidth;
        this.clipY = 0;
        this.bottomY = this.screenHeight;
        TextTable texts = new TextTable(48, this.bank);
        this.itemNames = new String[160];
        int i = 0;
        do {
            this.itemNames[i] = texts.getString(i);
        } while (this.itemNames[i++] != null);
        this.animTick = 0;
        return true;
    }

    private void resetScreen() {
        GameScreen.clearArray(this.itemNames);
        this.lastHover = -1;
        this.actionCode = 0;
        this.pendingAction = 0;
    }

    private void drawItemList(Graphics g) {
        int visibleRows = screenHeight / 20;
        int row = animTick / 20 - visibleRows;
        int y = -(animTick % 20);
        int endRow = visibleRows + 1 + row;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (row > 0 && itemNames[row] == null) {
            requestState(4);
            return;
        }

        for (int i = row; i < endRow; i++) {
            if (i >= 0 && itemNames[i] != null) {
                int x = screenWidth - measureText(itemNames[i]) >> 1;
                int color;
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
        if (pendingAction == 38 || pendingAction == 22 || pendingAction == 6 || pendingAction == 47) {
            requestState(4);
            actionCode = 0;
        }
    }

    private boolean initGame() {
        needsRedraw = false;
        needsRepaint = false;

        clipLeft = 0;
        this.clipRight = screenWidth;
        clipY = 0;
        bottomY = screenHeight;
        this.placementGenerator = new PlacementGenerator();
        if (gameType == 0) {
            this.loadSettings();
            this.seed = this.readValue(32, 2);
            this.seed = this.seed == 0 ? 8224 : this.seed;
        }
        // A map resource overrides the seed with its first two bytes, low byte first: 0x34, 0x12
        // give 0x1234. If both bytes are zero, placeStartUnits is set, and endLevel then places both
        // players' starting units.
        if (mapResource != 0) {
            byte[] data = ResourcePack.readRawData(mapResource, dataSet);
            this.placeStartUnits = false;
            int n = data[0] & 0xFF;
            int n2 = data[1] & 0xFF;
            this.seed = n2 << 8 | n;
            if ((n | n2) == 0) {
                this.placeStartUnits = true;
            }
        }
        this.placementGenerator.init(9, 20, this.tileFlags, this.placeStartUnits, this.seed);
        animTick = 0;
        this.hintTop = new TextTable(79, bank).getString(0);
        return true;
    }

    private void endLevel() {
        if (this.placeStartUnits) {
            // Zeroing these tiles also drops the 0x8000 bit that loadLevel sets under fogOfWar,
            // so the start area is drawn normally.
            this.tileFlags[this.placementGenerator.tempPoints[0] + 1 + (this.placementGenerator.tempPoints[1] + 1 << 6)] = 0;
            this.tileFlags[this.placementGenerator.tempPoints[0] - 1 + (this.placementGenerator.tempPoints[1] + 1 << 6)] = 0;
            this.tileFlags[this.placementGenerator.tempPoints[0] + 1 + (this.placementGenerator.tempPoints[1] << 6)] = 0;
            this.spawnUnit(0, 9, this.placementGenerator.tempPoints[0], this.placementGenerator.tempPoints[1], 255, false);
            this.placeUnit(0, 0, this.placementGenerator.tempPoints[0] + 1, this.placementGenerator.tempPoints[1] + 1, false);
            this.placeUnit(0, 0, this.placementGenerator.tempPoints[0] - 1, this.placementGenerator.tempPoints[1] + 1, false);
            if (this.difficulty < 2) {
                this.placeUnit(0, 5, this.placementGenerator.tempPoints[0] + 1, this.placementGenerator.tempPoints[1], false);
            }
            this.dirX = this.placementGenerator.tempPoints[0];
            this.dirY = this.placementGenerator.tempPoints[1];
            this.cursorTile = this.dirX + (this.dirY << 6);
            // Under fogOfWar, player 1's start tiles keep the 0x8000 bit. drawTile then paints
            // them in colour 0, and paintMap does not redraw units on them.
            if (fogOfWar) {
                this.tileFlags[this.placementGenerator.tempPoints[2] + 1 + (this.placementGenerator.tempPoints[3] + 1 << 6)] = (short)32768;
                this.tileFlags[this.placementGenerator.tempPoints[2] - 1 + (this.placementGenerator.tempPoints[3] + 1 << 6)] = (short)32768;
            } else {
                this.tileFlags[this.placementGenerator.tempPoints[2] + 1 + (this.placementGenerator.tempPoints[3] + 1 << 6)] = 0;
                this.tileFlags[this.placementGenerator.tempPoints[2] - 1 + (this.placementGenerator.tempPoints[3] + 1 << 6)] = 0;
            }
            this.spawnUnit(1, 9, this.placementGenerator.tempPoints[2], this.placementGenerator.tempPoints[3], 255, false);
            this.placeUnit(1, 0, this.placementGenerator.tempPoints[2] + 1, this.placementGenerator.tempPoints[3] + 1, false);
            this.placeUnit(1, 0, this.placementGenerator.tempPoints[2] - 1, this.placementGenerator.tempPoints[3] + 1, false);
        }
        if (this.mapResource != 0) {
            this.loadMap(this.mapResource);
        } else {
            this.aiBuildOrder = ResourcePack.readRawData(27, 0);
        }
        this.placementGenerator.release();
        this.placementGenerator = null;
        this.hintTop = null;
    }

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
        int filled = this.placementGenerator.progress * barWidth >> 8;
        int gray = 128;
        int barHeight = 7;
        ++barY;
        for (int i = 0; i < 4; ++i) {
            g.setColor(gray << 16 | gray << 8);
            g.fillRect(9, barY, filled, barHeight);
            g.setColor(gray << 16);
            g.fillRect(9 + filled, barY, barWidth - filled, barHeight);
            barHeight -= 2;
            gray += 40;
            ++barY;
        }
        if (this.placementGenerator.step()) {
            requestState(6);
        }
    }

    /**
     * Add/xor generator over its two seeds that returns 0..255. The same starting seeds always
     * give the same sequence, and being static it is shared by all instances.
     */
    static int nextRandom() {
        randomSeedHigh += randomSeedLow;
        randomSeedHigh += (randomSeedLow & 255) >> 2;
        randomSeedLow ^= randomSeedHigh;
        randomSeedLow += (randomSeedHigh & 255) >> 1;
        return randomSeedHigh & 255;
    }

    private void setTileFlags(int type, int x, int y, int level) {
        this.tileFlags[x + (y << 6) & 0xFFF] &= 0xF000;
        if (level > 31) {
            level = 31;
        }
        this.tileFlags[x + (y << 6) & 0xFFF] |= (short)(0x300 | type & 255 | level << 2);
    }

    private boolean saveCamera() {
        this.clipLeft = 0;
        this.clipRight = screenWidth;
        this.clipY = 0;
        this.bottomY = screenHeight;
        this.savedCamX = this.viewX;
        this.savedCamY = this.viewY;
        this.savedTileX = this.dirX;
        this.savedTileY = this.dirY;
        this.minimapBuildRow = 0;
        int n = this.viewTargetX + this.centerX;
        int n2 = this.viewTargetY + this.viewTargetY + this.centerY;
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

    private void paintMap(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(this.palettes[this.colorSet][2]);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int midX = this.screenWidth >> 1;
        int midY = this.screenHeight >> 1;
        Image image;
        if ((image = this.createBlankImage(20, 240, 120, this.palettes[this.colorSet][2])) == null) {
            return;
        }
        if (this.minimapBuildRow < 64) {
            // build the map image a few rows per frame
            for (int step = 0; step < 16 && this.minimapBuildRow < 64; step++) {
                for (int col = 0; col < 64; col++) {
                    this.drawTile(this.graphics, col, this.minimapBuildRow);
                }
                ++this.minimapBuildRow;
            }
        } else {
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
        if ((this.frameCounter2 & 3) >= 2) {
            this.animTick = 4 - (this.frameCounter2 & 3);
        } else {
            this.animTick = this.frameCounter2 & 3;
        }
        int halfWidth = (this.cursorSize >> 1) + this.animTick;
        int halfHeight = (this.mapViewRows >> 2) + this.animTick;
        int cornerLength = this.cursorSize / 3 + 1;
        int left = midX - halfWidth;
        int top = midY - halfHeight;
        int right = midX + halfWidth;
        int bottom = midY + halfHeight;
        g.drawLine(right, bottom, right - cornerLength, bottom);
        g.drawLine(right, bottom, right, bottom - cornerLength);
        g.drawLine(left, top, left + cornerLength, top);
        g.drawLine(left, top, left, top + cornerLength);
        g.drawLine(right, top, right - cornerLength, top);
        g.drawLine(right, top, right, top + cornerLength);
        g.drawLine(left, bottom, left + cornerLength, bottom);
        g.drawLine(left, bottom, left, bottom - cornerLength);
        if (this.minimapBuildRow >= 10) {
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

    private void drawTile(Graphics g, int x, int y) {
        int top = 0;
        int middle = 0;
        int left = 0;
        int right = 0;
        int bottom = 0;
        short s = this.tileFlags[x + (y << 6) & 0xFFF];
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
                    // Class 512 tiles are not drawn while minimapBuildRow is below 64.
                    if (this.minimapBuildRow < 64) {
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
        if (this.clipY == 0) {
            this.dirty2 = true;
        }
        if (this.soundId == 13) {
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
        this.updateAction();
        if (this.actionCode == 22) {
            this.actionCode = 0;
        }
        this.pendingAction = 0;
        this.updateHoverTile();
        this.drawMap(g);
    }

    private boolean loadLevel(int phase) {
        this.clipLeft = 0;
        this.clipRight = screenWidth;
        this.clipY = 0;
        this.bottomY = screenHeight;
        if (phase == 0) {
            this.eventCount = 0;
            this.entries = null;
            this.entries = new int[48];
            for (int i = 0; i < 181; ++i) {
                this.imageCache[i] = null;
            }
            this.selectionKind = 0;
            this.targetType = -1;
            this.expectedType = 0;
            this.expectedKind = 0;
            this.mode = 0;
            this.resTileCache1 = -1;
            this.resTileCache2 = -1;
            this.resTileCache3 = -1;
            this.aiTrainTimer = 0;
            this.aiTimer = 0;
            clearArray(this.itemNames);
            this.scriptCounters[0] = 0;
            this.scriptCounters[1] = 0;
            this.scriptCounters[2] = 0;
            this.scriptCounters[3] = 0;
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

        this.aiGatherScale = 256;
        this.attackThreshold = 0;
        this.productionTimer = 0;
        this.aiTrainTimer = 0;
        this.attackMode = 0;
        // fogOfWar is set for every level and cleared only by gameType 48. It decides whether every
        // tile starts with 0x8000. Being static, it is shared.
        fogOfWar = true;
        // Difficulty presets apply only when gameType is 0. Other modes keep the earlier aiInterval,
        // aiTrainInterval, defenseThreshold and productionInterval. Difficulty 0 sets
        // productionInterval to the largest int.
        if (this.gameType == 0) {
            this.allowBuild = true;
            switch (this.difficulty) {
                case 0: {
                    this.playerStats[0][5] = 200;
                    this.playerStats[0][6] = 100;
                    this.playerStats[0][7] = 100;
                    this.playerStats[1][5] = 50;
                    this.playerStats[1][6] = 15;
                    this.playerStats[1][7] = 15;
                    this.aiGatherScale = 512;
                    this.aiInterval = 250;
                    this.attackThreshold = 50;
                    this.aiTrainInterval = 20;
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
                    this.aiGatherScale = 786;
                    this.aiInterval = 150;
                    this.attackThreshold = 60;
                    this.aiTrainInterval = 20;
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
                    this.aiGatherScale = 2048;
                    this.aiInterval = 100;
                    this.attackThreshold = 100;
                    this.aiTrainInterval = 1;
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
        this.aiDisabled = false;
        this.dataSet = 0;
        this.mapResource = 0;
        switch (this.gameType) {
            case 16: {
                if (this.levelSelection == 0) {
                    levelResource = 4;
                    this.levelTextTable = 58;
                    this.mapResource = 1;
                    break;
                }
                if (this.levelSelection == 1) {
                    levelResource = 5;
                    this.levelTextTable = 59;
                    this.mapResource = 2;
                    break;
                }
                if (this.levelSelection == 2) {
                    levelResource = 6;
                    this.levelTextTable = 60;
                    this.mapResource = 3;
                }
                break;
            }
            // Each bank uses its own block of 60 resource ids in data set bank + 9, the same block
            // that costTable and playerStats come from. Bank 1 with levelSelection 3 gives
            // levelResource 311 and mapResource 304.
            case 32: {
                this.allowBuild = false;
                this.dataSet = this.bank + 9;
                int bankOffset = 60 * this.bank;
                switch (this.levelSelection) {
                    case 0: {
                        levelResource = 248 + bankOffset;
                        this.levelTextTable = 420;
                        this.mapResource = 241 + bankOffset;
                        break;
                    }
                    case 1: {
                        levelResource = 249 + bankOffset;
                        this.levelTextTable = 421;
                        this.mapResource = 242 + bankOffset;
                        break;
                    }
                    case 2: {
                        levelResource = 250 + bankOffset;
                        this.levelTextTable = 422;
                        this.mapResource = 243 + bankOffset;
                        break;
                    }
                    case 3: {
                        levelResource = 251 + bankOffset;
                        this.levelTextTable = 423;
                        this.mapResource = 244 + bankOffset;
                        break;
                    }
                    case 4: {
                        levelResource = 252 + bankOffset;
                        this.levelTextTable = 424;
                        this.mapResource = 245 + bankOffset;
                        break;
                    }
                    case 5: {
                        levelResource = 253 + bankOffset;
                        this.levelTextTable = 425;
                        this.mapResource = 246 + bankOffset;
                        break;
                    }
                    case 6: {
                        levelResource = 254 + bankOffset;
                        this.levelTextTable = 426;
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
                fogOfWar = false;
                Random random = new Random();
                random.setSeed(this.frameCounter2);
                this.levelSelection = (random.nextInt() & 0xFF) % 5;
                levelResource = 32 + this.levelSelection;
                this.levelTextTable = 0;
                this.mapResource = 38 + this.levelSelection;
                break;
            }
            default: {
                // placeStartUnits makes endLevel place the starting units on the generated map.
                this.placeStartUnits = true;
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
                if ((random.nextInt() & 0xF) > 12) {
                    this.colorSet = 2;
                }
                break;
            }
        }
        for (int i = 0; i < 4096; ++i) {
            if (fogOfWar) {
                this.tileFlags[i] = (short)32768;
            } else {
                this.tileFlags[i] = 0;
            }
        }
        if (this.allowBuild) {
            this.aiBuildOrderPos = 0;
            this.scanNextEvent();
        }
        this.levelData = ResourcePack.readRawData(levelResource, this.dataSet);
        this.dirty2 = true;
        this.releaseImages();
        MediaUtils.stopSound();
        MediaUtils.ready = false;
        this.soundId = -1;
        this.soundStopCount = 0;
        return true;
    }

    /**
     * Maps 0 and 2 of gameType 16 load their map here and go straight to state 6, the state
     * paintProgress requests when generation ends. Every other case goes to state 11.
     */
    private void handleSelect() {
        if (this.gameType == 16 && (this.levelSelection == 0 || this.levelSelection == 2)) {
            this.loadMap(this.mapResource);
            requestState(6);
            return;
        }
        requestState(11);
    }

	/*		Prépare la liste des entrées du menu courant.		*/
	private boolean buildEntries() {
		clipLeft = 0;
		clipRight = screenWidth;
		if (menuInteractive) {
			if (gridMode) {
				buildType = 0;
			}
			cursorRow2 = 0;
		}
		hintTimer = 0;
		hintTop = new TextTable(79, bank).getString(6);
		entryIds = new int[menuSourceCount];
		itemNames = new String[menuSourceCount << 1];
		entryCount = 0;
		TextTable table = new TextTable(menuTextTable, bank);
		for (int index = 0; index < menuSourceCount; index++) {
			if (isUnlocked(index) || !gridMode) {
				int id = index;
				entryIds[entryCount] = index;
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
		if (entryCount == 0) {
			currentMode = 6;
			return;
		}
		bottomY = infoPanelTop;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(COLOR_BLACK); // Fond
		graphics.fillRect(0, bottomY, screenWidth, screenHeight - bottomY);
		if (menuInteractive) {
			int slot = 0;
			int left = screenWidth - 57 >> 1;
			int top;
			if ((top = clipY + (bottomY - clipY - 57 >> 1)) < clipY) {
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
					btnState = 4; // Grisé, le premier bouton n'est pas sélectionnable
					if (cursorRow2 == 0) {
						cursorRow2 = 1;
					}
				}
				int pad = 0;
				int boxWidth;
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
		drawUnitInfo(graphics, entryIds[buildType], itemNames[buildType << 1], itemNames[(buildType << 1) + 1]);
		if (!menuInteractive) {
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
		if ((slot = index & 0xff) == cursorRow2) { // Choisir deux fois la même case lance l'action
			doAction = 1;
		} else if (slot < entryCount) {
			cursorRow2 = slot;
		}
		if (isCursor != 0) {
			return;
		}
		if (cursorRow2 != buildType) {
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
				// Ids above 12 (dragon variants) map back to 12 for placeUnitType. canAfford still
				// receives the unmapped id.
				if ((unit = entryIds[buildType]) > UNIT_DRAGON) {
					unit = 12;
				}
				if (!canAfford(0, 1, entryIds[buildType])) {
					return;
				}
				mode = 1;
				placeUnitType = unit;
				markerX = viewX + cursorScreenX;
				markerY = viewY + cursorScreenY;
				markerSize = screenHeight;
				markerLife = 8;
				return;
			}
			case 2:
				if (canAfford(0, 2, entryIds[buildType])) {
					unitData[0][researchBuildingOffset + 2] |= 0x20000000;
					unitData[0][researchBuildingOffset + 2] |= 0x10000;
					unitData[0][researchBuildingOffset + 2] &= 0xFFFF00FF;
					deductResources(0, 2, entryIds[buildType]);
				}
				break;
			default:
				break;
		}
	}

	/*		Indique si l'entrée dont l'indice est passé peut être proposée.		*/
	private boolean isUnlocked(int index) {
		if (!menuInteractive) {
			return true;
		}
		switch (orderType) {
			case 0:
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
		if (value >= place * 10) { // Trop grand : affiche que des 9
			value = place * 10 - 1;
		} else if (value < 0) {
			value = 0;
		}
		while (digits > 0) {
			int digit = value / place;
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
		int costIdx = baseIdx * 3;
		int shade = 0;
		if (menuInteractive && (costTable[costIdx] > playerStats[0][5] || costTable[costIdx + 1] > playerStats[0][6] || costTable[costIdx + 2] > playerStats[0][7])) {
			shade = 4; // Ressources insuffisantes : icône grisée
		}
		int rowY = screenHeight - 11 + 2;
		drawSpriteClipped(graphics, iconId, extraX, infoPanelTop + (screenHeight - infoPanelTop - 18 >> 1), index * 18, 0, 18, 18, 0, shade);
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
		viewTargetX = (dirX - dirY << 4) - centerX;
		viewTargetY = (dirX + dirY << 3) - (centerY >> 1) + 8;
		viewX = (((viewTargetX << 1) + viewX) + 1) / 3;
		viewY = (((viewTargetY << 1) + viewY) + 1) / 3;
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
		mapViewRows = (screenHeight >> 4) + 5;
		centerX = (screenWidth >> 1) + 64 >> 1;
		centerY = screenHeight + 48 >> 1;
		// Panel height is captionBarHeight + 13, at least 18. For example, height 160 with
		// captionBarHeight 8 gives infoPanelTop 139.
		infoPanelTop = captionBarHeight + 11 + 2;
		if (infoPanelTop < 18) {
			infoPanelTop = 18;
		}
		infoPanelTop = screenHeight - infoPanelTop;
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
		while (src < raw.length - 1) { // Entiers de 16 bits, octet de poids faible en premier
			spriteInfo[dst] = raw[src++] & 0xFF;
			spriteInfo[dst] |= (raw[src++] & 0xFF) << 8;
			dst++;
		}
	}

	public final void releaseImages() {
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
			graphics = imageCache[index].getGraphics();
			graphics.setColor(color);
			graphics.fillRect(0, 0, width, height);
		}
		return imageCache[index];
	}

	/*		Charge l'image index depuis les ressources, en rechargeant la banque si elle a changé.		*/
	private Image loadSprite(int index, int width, int height) {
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
		graphics.setColor(blendColor(COLOR_WHITE, COLOR_GRAY, level, 5));
		graphics.drawString(text, x + 1, y + 1, 20);
		graphics.setColor(blendColor(COLOR_BLACK, COLOR_GRAY, level, 5));
		graphics.drawString(text, x, y, 20);
	}

	private void updateAction() {
		if (cursorTile != prevHoverTile) {
			// A new tile under the cursor resets bottomY, which beginTargeting checks before
			// opening the unit panel.
			bottomY = screenHeight;
		}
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
			dirX--;
			break;
		case 3:
		case 19:
			dirX--;
			dirY--;
			break;
		case 4:
			dirY--;
			break;
		case 5:
		case 21:
			dirX--;
			dirY++;
			break;
		case 7:
		case 23:
			dirX++;
			dirY--;
			break;
		case 8:
			dirY++;
			break;
		case 9:
		case 25:
			dirX++;
			dirY++;
			break;
		case 10:
			dirX++;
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
				menuTextTable = 52 + bank;
				menuSourceCount = 10;
				menuInteractive = true;
				gridMode = true;
			}
			return;

		case 12:
			if (requestState(7)) {
				orderType = 1;
				iconSheet = 18;
				menuTextTable = 46;
				menuSourceCount = 13;
				menuInteractive = true;
				gridMode = true;
			}
			return;

		case 47:
			if (cursorTile != -1 && ((tileFlags[cursorTile] & 0x300) == 0x100)
					&& (((tileFlags[cursorTile] & 0xC00) >> 10) == 0)) {
				int t = (tileFlags[cursorTile] & 0xff) << 2;
				if ((unitData[0][t + 2] & 0x20000000) != 0) {
					return;
				}

				// something is queued here: take one entry back out
				if ((unitData[0][t + 2] & 0xff0000) != 0) {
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
					// The type is read before removeBuilding so the refund uses the removed entry's
					// cost row.
					int type = unitData[0][(kind << 2) + 3] & 0xff;
					removeBuilding(0, kind);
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
			if (requestState(4)) {
				clipY = 0;
				clipLeft = 0;
				bottomY = screenHeight;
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
	 * @param height panel height
	 */
	private void drawPanel(Graphics g, int x, int y, int width, int height) {
		final Image textureImage;
		if ((textureImage = getSprite(14, 0)) == null) {
			return;
		}

		int cornerX = 42;
		int cornerY = 38;

		if (width < (2 * cornerX)) {
			cornerX = width >> 1;
		}
		if (height < (2 * cornerY)) {
			cornerY = height >> 1;
		}
		g.setColor(0xFCDC7C);
		g.fillRect((x + cornerX), (y + cornerY), (width - (cornerX * 2)), (height - (cornerY * 2)));

		// left corners
		ClippedDraw.drawClippedRegion(g, textureImage, 0, 0, cornerX, cornerY, 0, x, y, 0);
		ClippedDraw.drawClippedRegion(g, textureImage, 0, 0, cornerX, cornerY, 1, x, (y + height - cornerY - 1), 0);

		// top and bottom borders
		if (cornerX == 42) {
			int i = x + cornerX;
			int t = 2;
			while (i < (x + width - cornerX)) {
				ClippedDraw.drawClippedRegion(g, textureImage, 18, 0, 24, cornerY, t, i, y, 0);
				ClippedDraw.drawClippedRegion(g, textureImage, 18, 0, 24, cornerY, t | 1, i, (y + height - cornerY), 0);
				i += 24;
				t ^= 2;
			}
		}
		// left and right borders
		if (cornerY == 38) {
			int i = y + cornerY;
			int t = 1;
			while (i < (y + height - cornerY)) {
				ClippedDraw.drawClippedRegion(g, textureImage, 0, 17, cornerX, 21, t, x, i, 0);
				ClippedDraw.drawClippedRegion(g, textureImage, 0, 17, cornerX, 21, t | 2, (x + width - cornerX), i, 0);
				i += 21;
				t ^= 1;
			}
		}

		// right corners
		ClippedDraw.drawClippedRegion(g, textureImage, 0, 0, cornerX, cornerY, 2, (x + width - cornerX - 1), y, 0);
		ClippedDraw.drawClippedRegion(g, textureImage, 0, 0, cornerX, cornerY, 3, (x + width - cornerX - 1),
				(y + height - cornerY - 1), 0);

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

		if ((unitData[0][2 + slot] & 0x40000000) != 0) {
			return false;
		}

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
			if (available < 2) {
				buildType = 5;
			} else {
				buildType = 6;
			}
			orderType = 0;
			break;

		case 9:
			orderType = 2;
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
			if (playerStats[0][3] <= (playerStats[0][49] + playerStats[0][2])) {
				return true;
			}

			if (requestState(7)) {
				menuInteractive = false;
				iconSheet = 17;
				menuTextTable = 52 + bank;
				menuSourceCount = 10;
				gridMode = false;
			}

			playerStats[0][49]++;
			if (buildType < 2) {
				playerStats[0][66]++;
			} else {
				playerStats[0][66 + buildType - 1]++;
			}

			// add one to the queue count kept in bits 16..23
			unitData[0][slot + 2] = (((unitData[0][slot + 2] & 0xff0000) + (1 << 16)) & 0xff0000)
					| (unitData[0][slot + 2] & ~0xff0000);
			break;

		case 2: // research
			if ((unitData[0][slot + 2] & 0x20000000) != 0) {
				return true;
			}

			if (requestState(7)) {
				iconSheet = 19;
				menuTextTable = 47;
				menuSourceCount = 24;
				menuInteractive = true;
				gridMode = false;
				researchBuildingOffset = slot;
			}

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
		if (((dirX | dirY) & (~63)) != 0) {
			return;
		}

		if (cursorTile == -1) {
			return;
		}

		int owner = (tileFlags[cursorTile] & 0xc00) >> 10;
		int tile = tileFlags[cursorTile] & 0x300;
		int tileValue = tileFlags[cursorTile] & 0xff;

		if ((tile == 0x100) && (owner == 0) && tryStartOrder(tileValue)) {
			return;
		}

		switch (mode) {

		case 0: // nothing selected yet
			if (tile == 0x100 && (unitData[owner][2 + (tileValue << 2)] & 0x40000000) != 0) {
				return;
			}

			beginTargeting(owner, tile, tileValue);
			mode = 6;
			return;

		case 1: // placing
			if (tile == 0 && tileFlags[cursorTile] >= 0) {
				if (canAfford(0, 1, placeUnitType)) {
					spawnUnit(0, placeUnitType, dirX, dirY, 1 << 30, true);
				}
				break;
			}
			return;

		case 6: // something selected
			if (owner == 0) {
				if ((expectedKind == 0) && (tile == 0x100) && (selectionKind == 0x200)
						&& (targetType >= 2)) {
					cancelTargeting();
					beginTargeting(owner, tile, tileValue);
					return;
				}

				if (tile == 0x200) {
					if ((selectionKind == 0x200) && (expectedKind == 0)) {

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

			if ((expectedKind == 0) && (selectionKind == 0x200)) {
				// move the selected units here
				markerX = viewX + cursorScreenX;
				markerY = viewY + cursorScreenY;
				markerSize = screenHeight;
				markerLife = 8;

				updateUnitTiles(0, dirX, dirY);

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

		selectionKind = type;
		expectedKind = mS;
		actionTimer = 40;

		switch (type) {
		case 256:
			index <<= 2;
			unitData[mS][2 + index] |= 0x80000000;

			expectedType = index;
			targetType = unitData[mS][3 + index] & 0xff;

			errorFlag = true;
			if (requestState(7)) {
				orderType = 1;
				iconSheet = 18;
				menuTextTable = 46;
				menuInteractive = false;
				menuSourceCount = 13;
				buildType = targetType;
			}
			break;

		case 512:
			index <<= 3;
			unitData2[mS][index + 4] |= 0x8000;
			expectedType = index;
			targetType = unitData2[mS][3 + index] & 0xff;

			errorFlag = true;
			// The unit panel opens only when bottomY is back at screenHeight.
			if ((bottomY == screenHeight) && requestState(7)) {
				orderType = 0;
				iconSheet = 17;
				menuTextTable = 52 + bank;
				menuInteractive = false;
				menuSourceCount = 10;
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
		selectionKind = 512;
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
		// selectionKind -1 means nothing is selected, and mode is reset even then.
		if (selectionKind == -1) {
			return;
		}

		int offset = 0;
		for (int y = 0; y < playerStats[expectedKind][2]; y++) {
			unitData2[expectedKind][4 + offset] &= 0x7fff;
			offset += 8;
		}

		offset = 0;
		for (int y = 0; y < playerStats[expectedKind][4]; y++) {
			unitData[expectedKind][2 + offset] &= 0x7fffffff;
			offset += 4;
		}

		selectionKind = -1;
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
		final short gPos = (short) ((x << 8) | y);
		int offset = 0;
		for (int y2 = 0; y2 < playerStats[mS][2]; y2++) {
			if ((unitData2[mS][4 + offset] & 0x8000) != 0) {
				unitData2[mS][2 + offset] = gPos;
				unitData2[mS][1 + offset] = unitData2[mS][0 + offset];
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

		index += count;
		index *= 3;
		playerStats[player][5] -= costTable[index++];
		playerStats[player][6] -= costTable[index++];
		playerStats[player][7] -= costTable[index];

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

			final int slot = (frameCounter2 % playerStats[0][4]) << 2;
			final int t = unitData[0][0 + slot];
			final int unitY = t & 255;
			final int unitX = t >>> 8;
			final int type = unitData[0][3 + slot] & 255;

			if (((unitData[0][2 + slot] & 0x40000000) == 0)) {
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

		for (int y = 0; x >= y; y++) {
			for (int i = 0; i < (y << 1); i++) {
				tileFlags[((cx - y + i) + (cy + x << 6)) & 4095] &= 4095;
				tileFlags[((cx - y + i) + (cy + x << 6)) & 4095] |= 0x1000;

				tileFlags[((cx - y + i) + (cy - x << 6)) & 4095] &= 4095;
				tileFlags[((cx - y + i) + (cy - x << 6)) & 4095] |= 0x1000;
			}

			for (int i = 0; i < (x << 1); i++) {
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
		final int q = y << 3; // for unitData2
		int p = ((unitData2[mS][0 + q] >>> 8) + ((unitData2[mS][0 + q] & 0xff) << 6) - 65) & 4095;
		for (int h = 0; h < 3; h++) {
			for (int w = 0; w < 3; w++) {
				if ((tileFlags[p] & 0x1000) == 0) {
					tileFlags[p] = (short) ((tileFlags[p] & 0x3fff) | 0x4000);
				}
				p++;
				p &= 4095;
			}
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


	private void loadMap(int mapIndex) {
		if (fogOfWar) {
			// Under fog of war every tile starts with the sign bit set, so with pointerMode 1 the
			// cursor stays hidden on it.
			fillTiles(0, 0, EDGE_WIDTH, EDGE_HEIGHT, -32768);
		} else {
			fillTiles(0, 0, EDGE_WIDTH, EDGE_HEIGHT, 0);
		}

		byte[] mapData = ResourcePack.readRawData(mapIndex, dataSet);
		int firstByte = mapData[0] & 0xff;
		// Both seed bytes zero: endLevel places the starting units.
		if ((firstByte | mapData[1] & 0xff) == 0) {
			placeStartUnits = true;
		}
		for (int i = 0; i < 4; i++) {
			scriptCounters[i] = 0;
		}

		playerStats[0][0] = mapData[2] & 0xff;
		byte flag = mapData[3];
		if ((flag & 1) == 1) {
			allowBuild = true;
		} else {
			allowBuild = false;
		}
		if ((flag & 2) != 0) {
			aiDisabled = true;
		} else {
			aiDisabled = false;
		}
		// 32-bit values are stored little-endian
		aiInterval = (mapData[7] & 0xff) << 24 | (mapData[6] & 0xff) << 16 | (mapData[5] & 0xff) << 8 | mapData[4] & 0xff;
		aiTrainInterval = (mapData[11] & 0xff) << 24 | (mapData[10] & 0xff) << 16 | (mapData[9] & 0xff) << 8 | mapData[8] & 0xff;
		productionInterval = (mapData[15] & 0xff) << 24 | (mapData[14] & 0xff) << 16 | (mapData[13] & 0xff) << 8 | mapData[12] & 0xff;
		aiGatherScale = (mapData[19] & 0xff) << 24 | (mapData[18] & 0xff) << 16 | (mapData[17] & 0xff) << 8 | mapData[16] & 0xff;
		attackThreshold = (mapData[23] & 0xff) << 24 | (mapData[22] & 0xff) << 16 | (mapData[21] & 0xff) << 8 | mapData[20] & 0xff;
		defenseThreshold = (mapData[27] & 0xff) << 24 | (mapData[26] & 0xff) << 16 | (mapData[25] & 0xff) << 8 | mapData[24] & 0xff;
		playerStats[0][5] = mapData[28] & 0xff;
		playerStats[0][6] = mapData[29] & 0xff;
		playerStats[0][7] = mapData[30] & 0xff;
		playerStats[1][5] = mapData[31] & 0xff;
		playerStats[1][6] = mapData[32] & 0xff;
		playerStats[1][7] = mapData[33] & 0xff;

		playerStats[0][8] = playerStats[0][9] = playerStats[0][10] = playerStats[0][11] = -1; // reset table
		playerStats[1][8] = playerStats[1][9] = playerStats[1][10] = playerStats[1][11] = -1;
		dirty2 = true;
		dirX = mapData[34] & 0xff;
		dirY = mapData[35] & 0xff;
		updateHoverTile();
		bank = mapData[36] & 0xff;
		bank %= 2;

		colorSet = mapData[37] & 0xff;
		aiBuildOrder = ResourcePack.readRawData(27 + (mapData[38] & 0xff), 0);
		int n = (mapData[40] & 0xff) << 8 | mapData[39] & 0xff;
		int aux = 41; // records follow the header
		for (int i = 0; i < n; i++) {
			switch (mapData[aux++]) {
				case 1: {
					int unitType = mapData[aux++] & 0xff;
					int playerID = mapData[aux++] & 0xff;
					int x = mapData[aux++] & 0x3f;
					int y = mapData[aux++] & 0x3f;
					int direction = mapData[aux++] & 0xff;
					spawnUnit(playerID, unitType, x, y, direction, false);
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
					int tileID = mapData[aux++] | IS_BUILDING;
					int x = mapData[aux++] & 0x3f;
					int y = mapData[aux++] & 0x3f;
					if (tileID == IS_BUILDING) {
						tileFlags[x + (y << 6)] &= ~0xfff; // clear attributes
						tileFlags[x + (y << 6)] |= 0;
						break;
					}
					if (tileID == 4) {
						tileFlags[x + (y << 6)] = -3328;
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


	private void updateEntities() {
		for (int playerID = 0; playerID < 2; playerID++) {
			int index = 0; // address of unit data

			for (int unitID = 0; unitID < playerStats[playerID][4]; unitID++) {
				unitDone: {
					int attributes = unitData[playerID][index + 2]; // unit state flags

					if ((attributes & 0x40000000) != 0) {
						attributes += 8;

						int unitType = unitData[playerID][index + 3] & 0xff;

						if ((attributes & 0xffff) >= 0xff) {
							unitData[playerID][index + 2] = 0xff;

							if (playerID == 0) {
								// player's unit
								hintTimer = 20; // display message
								TextTable st = new TextTable(56, bank);
								int unitName = unitType;
								if (unitType == 12) {
									unitName += techFlags[36] + techFlags[40] + techFlags[43];
								}
								hintBottom = st.getString(unitName);
								hintTop = st.getString(16);
								if (tipsEnabled && countUnits(0, unitType, true) == 1) {
									handleCommand(0, 57, unitType);
								}
							}

							switch (unitType) {
								case 1: {
									if (playerStats[playerID][10] == -1) {
										playerStats[playerID][10] = unitData[playerID][index + 0];
										break;
									}
									if (playerStats[playerID][11] == -1) {
										playerStats[playerID][11] = unitData[playerID][index + 0];
									}
									if (playerID == 0) {
										techFlags[10 + unitType] = 0;
									}
									break;
								}

								case 2: {
									if (playerID == 0) {
										techFlags[7] = 1;
									}
									break;
								}

								case 3: {
									if (playerID == 0) {
										techFlags[9] = 1;
									}
									break;
								}

								case 5: {
									playerStats[playerID][56] += playerStats[playerID][56] >> 1;
									break;
								}

								case 7: {
									if (playerID == 0) {
										techFlags[4] = 1;
									}
									break;
								}

								case 8: {
									if (playerID == 0) {
										if (playerStats[0][0] >= 2) {
											techFlags[6] = 1;
											break;
										}
										techFlags[5] = 1;
									}
									break;
								}

								case 9: {
									playerStats[playerID][3] += 5;
									if (playerID == 0) {
										dirty2 = true;
									}
									break;
								}

								case 10: {
									if (playerID == 0) {
										techFlags[2] = 1;
									}
									break;
								}

								case 11: {
									if (playerID == 0) {
										techFlags[0] = 1;
										dirty2 = true;
									}
									playerStats[playerID][3] += 5;
									break;
								}

								case 12: {
									playerStats[playerID][55] += playerStats[playerID][45] + playerStats[playerID][46];

									// register the unit in the next free event slot
									int slot = playerStats[playerID][48] << 2;
									towerTargets[playerID][slot + 0] = (short) index;
									towerTargets[playerID][slot + 1] = 1000;
									towerTargets[playerID][slot + 3] = 0;
									playerStats[playerID][48]++;
									unitData[playerID][index + 3] &= 0x00ffffff;
									unitData[playerID][index + 3] |= slot << 24;
									break;
								}

								default:
									break;
							}

						} else {
							// unit still dying
							unitData[playerID][index + 2] += 8;
						}

					} else {
						int queued;
						if ((queued = attributes & 0xff0000) != 0) {
							if ((attributes & 0x20000000) != 0) {
								// research in progress
								if ((attributes & 0xff00) + 0x800 >= 0xff00) {
									if (playerID == 0) {

										int researched = -1;

										switch (unitData[0][index + 3] & 0xff) {

											case 0: {
												if (techFlags[26] == 0) {
													researched = 3;
													playerStats[0][50] += 5;
													break;
												}
												if (techFlags[24] == 0) {
													researched = 1;
													playerStats[0][50] += 5;
												}
												break;
											}

											case 1: {
												if (techFlags[28] == 0) {
													researched = 5;
													playerStats[0][52] += 3;
													break;
												}
												if (techFlags[32] == 0) {
													researched = 9;
													playerStats[0][51] += 3;
													break;
												}
												if (techFlags[42] == 0) {
													researched = 19;
													playerStats[0][52] += 3;
													break;
												}
												if (techFlags[41] == 0) {
													researched = 18;
													playerStats[0][51] += 3;
												}
												break;
											}

											case 4: {
												if (techFlags[37] == 0) {
													researched = 14;
													for (int j = 0; j < 13; j++) {
														playerStats[0][33 + j]++;
													}
													break;
												}
												if (techFlags[34] == 0) {
													researched = 11;
													playerStats[0][42]++;
													playerStats[0][45]++;
													break;
												}
												if (techFlags[33] == 0) {
													researched = 10;
													for (int j = 0; j < 13; j++) {
														playerStats[0][33 + j]++;
													}
													break;
												}
												if (techFlags[35] == 0) {
													researched = 12;
													playerStats[0][42]++;
													playerStats[0][45]++;
												}
												break;
											}

											case 5: {
												researched = 6;
												playerStats[0][56] += playerStats[0][56] >> 1;
												break;
											}

											case 6: {
												if (techFlags[27] == 0) {
													researched = 4;
													for (int j = 0; j < 9; j++) {
														playerStats[0][13 + j]++;
													}
													break;
												}
												if (techFlags[31] == 0) {
													researched = 8;
													for (int j = 0; j < 9; j++) {
														playerStats[0][23 + j]++;
													}
													break;
												}
												if (techFlags[30] == 0) {
													researched = 7;
													for (int j = 0; j < 9; j++) {
														playerStats[0][13 + j]++;
													}
													break;
												}
												if (techFlags[25] == 0) {
													researched = 2;
													for (int j = 0; j < 9; j++) {
														playerStats[0][23 + j]++;
													}
													break;
												}
												if (techFlags[23] == 0) {
													researched = 0;
													for (int j = 0; j < 9; j++) {
														playerStats[0][13 + j]++;
													}
													break;
												}
												if (techFlags[38] == 0) {
													researched = 15;
													techFlags[8] = 1;
													for (int j = 0; j < 9; j++) {
														playerStats[0][23 + j]++;
													}
												}
												break;
											}

											case 9: {
												// next age
												playerStats[0][0]++;
												if (playerStats[0][0] == 1) {
													techFlags[15] = 1;
													techFlags[16] = 1;
													techFlags[17] = 1;
													techFlags[18] = 1;
													techFlags[2] = 0;
													techFlags[3] = 1;
													shiftCounters(2, 3);
												} else if (playerStats[0][0] == 2) {
													techFlags[12] = 1;
													techFlags[14] = 1;
													techFlags[13] = 1;
													techFlags[6] = techFlags[5];
													techFlags[5] = 0;
													shiftCounters(5, 6);
												}

												dirty2 = true;
												handleCommand(0, 45, playerStats[0][0] - 1);
												break;
											}

											case 12: {
												if (techFlags[36] == 0) {
													researched = 13;
													playerStats[0][47] = 0;
													playerStats[0][46] = 2;
													playerStats[0][45] = 15;
													playerStats[0][12] = 25;
													playerStats[1][12] = 25;
													break;
												}
												if (techFlags[40] == 0) {
													researched = 17;
													playerStats[0][47] = 3;
													playerStats[0][46] = 3;
													playerStats[0][45] = 20;
													playerStats[0][12] = 36;
													playerStats[1][12] = 36;
													break;
												}
												if (techFlags[43] == 0) {
													researched = 20;
													playerStats[0][47] = 2;
													playerStats[0][46] = 4;
													playerStats[0][45] = 25;
													playerStats[0][12] = 36;
													playerStats[1][12] = 36;
												}
												break;
											}

											default:
												break;
										}

										if (researched >= 0) {
											techFlags[23 + researched] = 1;

											hintTimer = 20; // display message
											TextTable st = new TextTable(55, bank);
											hintBottom = st.getString(24);
											hintTop = st.getString(researched);
										}

										requestState(8);
									}
									unitData[playerID][index + 2] &= 0xff;
								} else {
									unitData[playerID][index + 2] += 0x800;
								}

							} else {
								// training in progress
								int bonus = playerStats[playerID][56];

								if ((attributes & 0xff00) + bonus < 0xff00) {
									unitData[playerID][index + 2] += bonus & 0xff00;
								} else {
									int unitName = 0;

									switch (unitData[playerID][index + 3] & 0xff) {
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
											if (playerStats[0][0] >= 2) {
												unitName = 6;
												break;
											}
											unitName = 5;
											break;
										}

										case 10: {
											if (playerStats[0][0] == 0) {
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

									if (canAfford(playerID, 0, unitName)) {
										int xx = unitData[playerID][index + 0] >>> 8;
										int yy = unitData[playerID][index + 0] & 0xff;
										int x = xx + 1;
										int y = yy + 1;
										int count = 0; // steps taken on the current ring
										int n = 1; // direction index
										int tries = 0;
										int m = 1; // ring distance
										// spiral around the building for a free tile
										do {
											if ((tileFlags[(x + (y << 6)) & 0xfff] & 0xfff) == 0
													&& ((x | y) & ~0x3f) == 0) {
												int remaining = queued - 0x10000;

												if (playerID == 0) {
													hintTimer = 20; // display message
													TextTable st = new TextTable(49 + bank, bank);
													hintBottom = st.getString(unitName);
													hintTop = st.getString(10);
												}

												if (placeUnit(playerID, unitName, x, y, true)) {
													playerStats[playerID][49]--;

													if (--unitName < 0) {
														unitName = 0;
													}

													playerStats[playerID][66 + unitName]--;

													if (remaining == 0) {
														unitData[playerID][index + 2] &= ~0xffff00;
													} else {
														unitData[playerID][index + 2] &= ~0xffff00;
														unitData[playerID][index + 2] |= remaining;
													}
												} else {
													unitData[playerID][index + 2] &= ~0xffff00;
													unitData[playerID][index + 2] &= ~0xff0000;
												}

												if (playerID == 0) {
													requestState(8);
												}
												break unitDone;
											}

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
		if (mode == 1) {
			color = 0x00ff00;
		}

		g.setColor(0x000000); // clearing the screen
		g.fillRect(0, 0, screenWidth, screenHeight);

		int linesToDraw = mapViewRows;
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
		cursorScreenX = -64;
		cursorScreenY = -64;
		// draw relief
		while (linesToDraw-- > 0) {
			int x = xFirst - rowShift;
			int ix = cursorSize;
			while (ix-- > 0) { // draw single row
				if (((xCell | yCell) & ~0x3f) == 0) {
					int position;

					if ((position = xCell + (yCell << 6)) == cursorTile) {
						cursorScreenX = x;
						cursorScreenY = y;
					}

					if ((tileFlags[position] & 0xfff) != IS_BUILDING) {
						switch (tileFlags[position] & 0xf000) {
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
						drawSpriteClipped(g, 0, x, y, (frameCounter2 >> 2) % 3 << 6, 0, 64, 32, 0, 0);
					}
				} else {
					// outside the map
					drawSpriteClipped(g, 0, x, y, (frameCounter2 >> 2) % 3 << 6, 0, 64, 32, 0, 0);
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

		// draw cursor
		if (cursorTile >= 0 && (mode != 1 || tileFlags[cursorTile] >= 0)) {
			g.setColor(color);
			g.drawLine(cursorScreenX - 32, cursorScreenY, cursorScreenX, cursorScreenY - 16);
			g.drawLine(cursorScreenX + 32, cursorScreenY, cursorScreenX, cursorScreenY - 16);
			cursorScreenX++;
			g.drawLine(cursorScreenX - 32, cursorScreenY, cursorScreenX, cursorScreenY - 16);
			g.drawLine(cursorScreenX + 32, cursorScreenY, cursorScreenX, cursorScreenY - 16);
			cursorScreenX--;
		}

		if (markerLife > 0) {
			drawSelectionRing(g);
		}

		// reset iterators
		xFirst = xFirstSaved;
		y = yFirst;
		xCell = xCell1;
		yCell = yCell1;
		rowShift = BUILDING_SIZE >> 1;
		linesToDraw = mapViewRows;
		while (linesToDraw-- > 0) {
			int x = xFirst - rowShift;
			int i = cursorSize;
			while (i-- > 0) { // start drawing units..
				if (((xCell | yCell) & ~0x3f) == 0) {
					int position = xCell + (yCell << 6);

					short n;
					int kind = (n = tileFlags[position]) & 0x300;

					if (n > 0) {
						switch (kind) {
							case IS_UNIT:
								drawUnitWithBar(g, x, y, position);
								break;
							case IS_CELL:
								drawUnitSprite(g, x, y, position);
								break;
							case IS_BUILDING:
								if ((tileFlags[position] & 3) != 0) {
									drawBuilding(g, x, y, position);
								}
								break;
							default:
								break;
						}
					} else {
						switch (kind) {
							case IS_CELL: {
								// Bits 10-11 hold the player and the low byte the unit; unitData2
								// uses 8 shorts per unit.
								int playerID = (n & 0xc00) >> 10;
								int unitID = n & 0xff;
								if ((unitData2[playerID][(unitID << 3) + 7] & 0xff) == 1) {
									clearUnitTileFlags(playerID, unitID);
									drawUnitSprite(g, x, y, position);
								}
								break;
							}
							default:
								break;
						}
					}

					// draw cursor for this iteration
					if (position == cursorTile && (mode != 1 || tileFlags[cursorTile] >= 0)) {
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

	}

    /**
     * 绘制单位动作的附加帧（精灵6/7/8中的一段）
     */
    private void drawFrame(Graphics graphics, int kind, int x, int y, int segment, int transform) {
        byte spriteId = 6;
        switch (kind) {
            case 2:
                spriteId = 7;
                break;
            case 3:
            case 4:
                spriteId = 8;
        }

        switch (segment) {
            case 0:
                this.drawSpriteClipped(graphics, spriteId, x, y, 0, 0, 20, 2, transform, 0);
                break;
            case 1:
                this.drawSpriteClipped(graphics, spriteId, x, y, 0, 2, 20, 14, transform, 0);
                break;
            case 2:
                this.drawSpriteClipped(graphics, spriteId, x, y, 0, 16, 20, 18, transform, 0);
                break;
            case 3:
                this.drawSpriteClipped(graphics, spriteId, x, y, 0, 34, 20, 4, transform, 0);
        }

    }

    /**
     * 在起点和终点之间按进度绘制一小段连线（当前进度与上一进度之间），
     * Y方向叠加三角函数偏移
     *
     * @param graphics Graphics对象
     * @param startX 起点屏幕X
     * @param startY 起点屏幕Y
     * @param endX 终点屏幕X
     * @param endY 终点屏幕Y
     * @param progress 步进进度（低4位，16级）
     * @param mode 绘制模式：0-黄线+点；1-调色板颜色线；其他-灰线+点
     */
    private void drawPathLine(Graphics graphics, int startX, int startY, int endX, int endY, int progress, int mode) {
        int step = progress & 15;

        // 计算当前位置
        int dx = (endX - startX) * 20;
        int dy = (endY - startY) * 20;
        int curX = startX + (dx * step >> 8);
        int curY = startY + (dy * step - (MediaUtils.cosine((step << 6) + 64) >> 4) >> 8);

        // 计算前一个位置（step - 1）
        --step;
        if (step < 0) {
            step = 0;
        }

        int prevX = startX + (dx * step >> 8);
        int prevY = startY + (dy * step - (MediaUtils.cosine((step << 6) + 64) >> 4) >> 8);
        if (!(curX == prevX && curY == prevY)) {
            switch (mode) {
                case 0:
                    graphics.setColor(16776960);
                    graphics.drawLine(curX, curY, prevX, prevY);
                    graphics.fillRect(curX - 1, curY - 1, 3, 3);
                    break;
                case 1:
                    graphics.setColor(this.palettes[this.colorSet][17]);
                    graphics.drawLine(curX, curY, prevX, prevY);
                    break;
                default:
                    graphics.setColor(12632256);
                    graphics.drawLine(curX, curY, prevX, prevY);
                    graphics.fillRect(curX - 1, curY - 1, 3, 3);
            }
        }
    }

    /**
     * 绘制地图上的单位精灵
     * 根据单位动作计算位置偏移，绘制附加图形、动作图标和血条
     *
     * @param graphics Graphics对象
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @param tileIndex 格子索引
     */
    private void drawUnitSprite(Graphics graphics, int x, int y, int tileIndex) {
        // 从tileFlags获取单位的标志数据
        short flags = this.tileFlags[tileIndex];
        int base = (flags & 255) << 3;  // 索引 = (flag & 0xFF) × 8
        int player = (flags & 3072) >> 10;  // 第10-11位=玩家ID
        int unitType = this.unitData2[player][base + 3] & 255;  // 单位类型ID
        int palette = player;
        int action = this.unitData2[player][base + 7] & 15;  // 当前动作
        if (player != 0 && (flags & 16384) != 0 && action != 1) {
            return;
        }

        int animKind = 0;  // 附加绘制类型：1/2/4=动作帧，3=路径线
        int offset = 0;    // 偏移幅度
        int phase = this.unitData2[player][base + 7] >>> 8 & 255;

        // 根据不同动作设置偏移类型和幅度
        switch (action) {
            case 0:
            case 3:
                offset = (this.unitData2[player][base + 6] & 65280) >> 8;
                break;
            case 1:
                if (unitType == 4 || unitType == 8) {
                    animKind = 3; // 路径线
                } else {
                    offset = -MediaUtils.absValue(MediaUtils.sine((phase & 7) << 7) >> 14);
                    animKind = 4;
                }
                break;
            case 2:
                offset = -MediaUtils.absValue(MediaUtils.sine((phase & 7) << 7) >> 14);
                animKind = 2;
                break;
            case 4:
                offset = -MediaUtils.absValue(MediaUtils.sine((phase & 7) << 7) >> 14);
                animKind = 1;
        }

        // 计算帧偏移量
        int dirIndex = ((this.unitData2[player][base + 6] & 255) << 1) + 80;
        int frame = 0;
        if (offset != 0) {
            frame = this.frameCounter2 & 1;  // 奇偶交替
        }

        int offX = offset * this.directionOffsets[dirIndex++];  // X偏移
        int offY = offset * this.directionOffsets[dirIndex];    // Y偏移
        int transform = 0;
        if ((this.unitData2[player][base + 4] & 16384) != 0) {
            transform = 2;
        }

        if ((this.unitData2[player][base + 4] & 8192) != 0) {
            frame += 2;
        }

        if ((this.unitData2[player][base + 4] & 4096) != 0) {
            palette = 3;
            this.unitData2[player][base + 4] &= 0xefff;
        }

        switch (animKind) {
            case 0:
                this.drawSprite(graphics, unitType, x + offX, y + offY, frame, transform, palette);
                break;
            case 1:
            case 2:
            case 4: {
                // 单位本身与动作帧按帧序先后绘制
                if (frame == 0) {
                    this.drawSprite(graphics, unitType, x + offX, y + offY, frame, transform, palette);
                }
                int segment = phase + 2 & 7;
                if (segment < 4) {
                    this.drawFrame(graphics, animKind, x - 12 * this.directionOffsets[dirIndex - 1] - 8, y - 12 * this.directionOffsets[dirIndex] - 8, segment, transform);
                }

                if (frame != 0) {  // 在动作帧之后绘制单位本身
                    this.drawSprite(graphics, unitType, x + offX, y + offY, frame, transform, palette);
                }
                break;
            }
            case 3: {
                if (frame == 0) {
                    this.drawSprite(graphics, unitType, x + offX, y + offY, frame, transform, palette);
                }
                int targetX = this.unitData2[player][base + 5] >>> 8;
                int targetY = this.unitData2[player][base + 5] & 255;
                int dx = targetX - (this.unitData2[player][base + 0] >>> 8);
                int dy = targetY - (this.unitData2[player][base + 0] & 255);
                int lineX = (dx - dy) * 26;
                int lineY = (dx + dy) * 12;
                if (unitType == 4) {
                    this.drawPathLine(graphics, x, y - 4, x + lineX, y + lineY, phase, 1);
                } else {
                    this.drawPathLine(graphics, x, y - 4, x + lineX, y + lineY, phase, 0);
                }

                if (frame != 0) {  // 在路径线之后绘制单位本身
                    this.drawSprite(graphics, unitType, x + offX, y + offY, frame, transform, palette);
                }
                break;
            }
        }

        // 绘制单位动作图标和血条
        short status = this.unitData2[player][base + 4];
        int barX = x + offX;
        int barY = y + offY - 5 - ((this.mapData[unitType] >> 1) + 5);
        int icon = 0;
        switch (this.unitData2[player][base + 7] & 15) {
            case 0:
                icon = -1;
                break;
            case 1:
                icon = 16;
                break;
            case 4:
                icon = 32;
        }

        if (icon >= 0) {
            this.drawSpriteClipped(graphics, 9, barX - 20, barY - 9, 0, icon, 16, 16, 0, 0);
            barX += 9;
        }

        int health = status & 255;
        int borderColor = 16777215;
        if (health < 255 || (status & 32768) != 0) {
            barX -= 9;
            int fillColor;
            if ((status & 32768) != 0) {
                graphics.setColor(0);
                graphics.fillRect(barX, barY, 18, 4);
                if (this.expectedType == -1) {
                    borderColor = 0;
                }

                graphics.setColor(borderColor);
                graphics.fillRect(barX - 1, barY - 1, 18, 4);
                if (this.targetType == -1) {
                    fillColor = 8703;
                } else {
                    fillColor = 65280;
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(barX - 1, barY - 1, 18, 4);
                fillColor = 65280;
            }

            int filled = (health >> 4) + 1;
            graphics.setColor(fillColor);
            graphics.fillRect(barX, barY, filled, 2);
            graphics.setColor(16711680);
            graphics.fillRect(barX + filled, barY, 16 - filled, 2);
        }

    }

    /**
     * 按单位类型的度量数据绘制单位精灵的一帧
     *
     * @param graphics Graphics对象
     * @param type 单位类型
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @param frame 帧索引
     * @param transform 变换标志
     * @param palette 调色板
     */
    private void drawSprite(Graphics graphics, int type, int x, int y, int frame, int transform, int palette) {
        byte height = this.mapData[type];
        int frameOffset = (type << 3) + (10 + (frame << 1));
        this.drawSpriteClipped(graphics, 22 + type, x, y, this.mapData[frameOffset++], 0, this.mapData[frameOffset], height, transform, palette);
    }

    /**
     * 绘制单位精灵、可选的目标连线以及生命/进度条
     *
     * @param graphics Graphics对象
     * @param x 屏幕X坐标
     * @param y 屏幕Y坐标
     * @param tileIndex 格子索引
     */
    private void drawUnitWithBar(Graphics graphics, int x, int y, int tileIndex) {
        short flags = this.tileFlags[tileIndex];
        int base = (flags & 255) << 2;
        int player = (flags & 3072) >> 10;
        int status = this.unitData[player][base + 2];
        int type = this.unitData[player][base + 3];
        int level = this.playerStats[player][0];
        int palette = player;
        int spriteId;
        if (type >= 12) {
            int techLevel = this.techFlags[36] + this.techFlags[40] + this.techFlags[43];
            spriteId = this.frameIndex[((type & 255) << 2) + techLevel] + 33;
        } else {
            spriteId = this.frameIndex[((type & 255) << 2) + level] + 33;
        }

        if ((status & 1073741824) != 0) {
            spriteId = 32;
            int low = status & 65535;
            if (low >= 255) {
                this.unitData[player][base + 2] = 255;
            } else {
                this.unitData[player][base + 2] = status & -256 | low;
            }
        }

        if ((status & 268435456) != 0) {
            this.unitData[player][base + 2] &= -268435457;
            palette = 3;
        }

        if ((type & -256) != 0 && spriteId != 32) {
            // 高8位为目标索引：绘制到目标的连线，按前后顺序决定遮挡
            int targetIndex = type >>> 24;
            short target = this.towerTargets[player][targetIndex + 2];
            int targetX = target >>> 8;
            int targetY = target & 255;
            int dx = targetX - (this.unitData[player][base + 0] >>> 8);
            int dy = targetY - (this.unitData[player][base + 0] & 255);
            int lineX = (dx - dy) * 26;
            int lineY = (dx + dy) * 12;
            int lineMode = this.playerStats[player][47];
            if (lineY >= -10) {
                this.drawSprite(graphics, spriteId, x, y, palette);
                this.drawPathLine(graphics, x, y - 32, x + lineX, y + lineY, this.towerTargets[player][targetIndex + 3], lineMode);
            } else {
                this.drawPathLine(graphics, x, y - 32, x + lineX, y + lineY, this.towerTargets[player][targetIndex + 3], lineMode);
                this.drawSprite(graphics, spriteId, x, y, palette);
            }
        } else {
            if ((this.tileFlags[tileIndex] & 16384) != 0) {
                palette = 2;
            }

            if (spriteId >= 38 && spriteId < 40) {
                // 动画精灵：按帧计数在四帧之间切换
                Image image = this.getSprite(spriteId, palette);
                int frameWidth = image.getWidth() >> 2;
                this.drawSpriteClipped(graphics, spriteId, x, y, ((this.frameCounter2 >> 3 ^ tileIndex) & 3) * frameWidth, 0, frameWidth, image.getHeight(), 0, palette);
            } else {
                this.drawSprite(graphics, spriteId, x, y, palette);
            }
        }

        if ((status & -65536) != 0 || (status & -2147483648) != 0) {
            int barY = y - this.barOffsets[(spriteId << 1) + 1];
            x -= 16;
            barY -= 5;
            graphics.setColor(0);
            graphics.fillRect(x, barY, 34, 4);
            graphics.setColor(14474460);
            graphics.fillRect(x - 1, barY - 1, 34, 4);
            int amount;
            if ((status & 16711680) == 0) {
                amount = (status & 255) + 1;
                graphics.setColor(65280);
            } else {
                amount = ((status & 65280) >> 8) + 1;
                if ((status & 536870912) == 0) {
                    String text = "" + (status >> 16 & 255);
                    graphics.setColor(this.palettes[this.colorSet][17]);
                    graphics.drawString(text, x - this.measureText(text) - 4, barY - (this.lineHeight >> 1), 20);
                    graphics.setColor(255);
                } else {
                    graphics.setColor(16711935);
                }
            }

            int filled = amount >> 3;
            graphics.fillRect(x, barY, filled, 2);
            if ((status & 16711680) == 0) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(8421631);
            }

            graphics.fillRect(x + filled, barY, 32 - filled, 2);
        }

    }

    /** 绘制地图上的静态物体（类型取自图块标志低2位）及其进度条 */
    private void drawBuilding(Graphics graphics, int x, int y, int tileIndex) {
        int kind = 0;
        kind += this.tileFlags[tileIndex] & 3;
        if (kind == 1) {

            if ((this.tileFlags[tileIndex] & 16384) != 0) {
                this.drawSpriteClipped(graphics, kind, x + 12, y + 16, ((this.frameCounter2 >> 1 ^ tileIndex) & 15) % 3 * 30, 0, 30, 45, 0, 2);
            } else {
                this.drawSpriteClipped(graphics, kind, x + 12, y + 16, ((this.frameCounter2 >> 1 ^ tileIndex) & 15) % 3 * 30, 0, 30, 45, 0, 0);
            }
        } else if ((this.tileFlags[tileIndex] & 16384) != 0) {
            this.drawSprite(graphics, kind, x, y, 2);
        } else {
            this.drawSprite(graphics, kind, x, y, 0);
        }

        if ((this.tileFlags[tileIndex] & 128) != 0) {
            x -= 8;
            graphics.setColor(0);
            graphics.fillRect(x, y - 4, 18, 4);
            graphics.setColor(14474460);
            graphics.fillRect(x - 1, y - 4 - 1, 18, 4);
            int filled = (this.tileFlags[tileIndex] & 124) >> 2;
            filled = (filled + 1) >> 1;
            graphics.setColor(65280);
            graphics.fillRect(x, y - 4, filled, 2);
            graphics.setColor(16711680);
            graphics.fillRect(x + filled, y - 4, 16 - filled, 2);
        }

    }

    /*
     * 放置新单位
     * 可选扣除资源，登记图块标志，初始化位置、类型、生命值，
     * 同步更新人口统计和单位计数；单位数已达50时返回false
     */
    private boolean placeUnit(int player, int unitType, int tileX, int tileY, boolean payCost) {
        int cellX = tileX & 63;
        int cellY = tileY & 63;
        int cell = cellX + (cellY << 6);
        int slot;
        if ((slot = this.playerStats[player][2]) >= 50) {
            return false;
        }
        if (payCost) {
            this.deductResources(player, 0, unitType);
        }

        this.addEntry(player, 2, unitType);

        this.tileFlags[cell] &= ~4095;
        this.tileFlags[cell] |= (short) (512 | slot | player << 10 & 3072);
        int base = slot << 3;
        short position = (short) (cellX << 8 | cellY);
        this.unitData2[player][base + 0] = position;
        this.unitData2[player][base + 2] = position;
        this.unitData2[player][base + 1] = position;
        this.unitData2[player][base + 3] = (short) unitType;
        this.unitData2[player][base + 4] = 255;
        this.unitData2[player][base + 6] = 0;
        this.unitData2[player][base + 7] = 0;
        // Bit 15 marks the unit's bar. It applies only to player 0 with expectedKind 0 and
        // expectedType -1, and with targetType -1 only to types 2 and up.
        if ((this.targetType == unitType || this.targetType == -1)
                && this.expectedKind == 0 && this.expectedType == -1
                && player == 0 && (this.targetType != -1 || unitType >= 2)) {
            this.unitData2[player][base + 4] |= 32768;
        }

        if (player == 0) {
            this.clearUnitTileFlags(0, this.playerStats[player][2]);
        }

        this.playerStats[player][55] += this.playerStats[player][23 + unitType] + this.playerStats[player][13 + unitType];
        this.playerStats[player][2]++;
        this.playerStats[player][86]++;
        if (--unitType < 0) {
            unitType = 0;
        }

        this.playerStats[player][57 + unitType]++;
        return true;
    }

    /*
     * 找到生产指定单位类型的建筑并为其登记一次生产，
     * 返回该建筑在数据表中的偏移，找不到或建筑不可用时返回-1
     */
    private int findFreeSlot(int player, int unitType) {
        int buildingType = 0;
        switch (unitType) {
            case 0:
                buildingType = 11;
                break;
            case 2:
            case 3:
                buildingType = 10;
                break;
            case 4:
                buildingType = 7;
                break;
            case 5:
            case 6:
                buildingType = 8;
                break;
            case 7:
                buildingType = 2;
                break;
            case 8:
                buildingType = 6;
                break;
            case 9:
                buildingType = 3;
                break;
            default:
                break;
        }

        int offset = 0;

        for (int index = 0; index < this.playerStats[player][4]; ++index) {
            if ((this.unitData[player][offset + 3] & 255) == buildingType) {
                if ((this.unitData[player][offset + 2] & 1073741824) != 0) {
                    return -1;
                }

                this.unitData[player][offset + 2] += 65536;
                ++this.playerStats[player][49];
                int counter = unitType - 1;
                if (counter < 0) {
                    counter = 0;
                }

                ++this.playerStats[player][66 + counter];
                return offset;
            }

            offset += 4;
        }

        return -1;
    }

    // 将所有玩家中类型为 fromType 的单位改为 toType，并转移对应计数
    private void shiftCounters(int fromType, int toType) {
        int toCounter = toType - 1;
        int fromCounter = fromType - 1;
        if (toCounter < 0) {
            toCounter = 0;
        }

        if (fromCounter < 0) {
            fromCounter = 0;
        }

        for (int player = 0; player < 2; ++player) {
            int offset = 0;
            int count = this.playerStats[player][2];

            for (int index = 0; index < count; ++index) {
                if ((this.unitData2[player][offset + 3] & 255) == fromType) {
                    this.unitData2[player][offset + 3] &= 0xff00;
                    this.unitData2[player][offset + 3] |= toType;
                }

                offset += 8;
            }

            this.playerStats[player][57 + toCounter] = this.playerStats[player][57 + fromCounter];
            this.playerStats[player][57 + fromCounter] = 0;
            this.playerStats[player][66 + toCounter] = this.playerStats[player][66 + fromCounter];
            this.playerStats[player][66 + fromCounter] = 0;
        }

    }

    // 更新单位：先递减移动计时，计时为零且未到达目标时前进一步
    private void refreshUnit(int player, int offset) {
        short timer;
        if (((timer = this.unitData2[player][offset + 6]) & 3840) != 0) {
            int step;
            switch (this.unitData2[player][offset + 3] & 255) {
                case 0:
                case 1:
                    step = 512;
                    break;
                case 2:
                    step = 768;
                    break;
                case 3:
                    step = 1024;
                    break;
                case 4:
                    step = 768;
                    break;
                case 5:
                    step = 1024;
                    break;
                case 6:
                    step = 1024;
                    break;
                case 7:
                    step = 256;
                    break;
                case 8:
                    step = 256;
                    break;
                case 9:
                    step = 1536;
                    break;
                default:
                    return;
            }

            this.unitData2[player][offset + 6] = (short) (timer - step & 3840 | timer & 255);
            if (timer < this.unitData2[player][offset + 6]) {
                this.unitData2[player][offset + 6] &= 255;
            }
        } else if (!(this.unitData2[player][offset + 0] == this.unitData2[player][offset + 2])) {
            int unitIndex = offset >> 3;
            if (player == 0) {
                if (fogOfWar) {
                    // For player 0 under fog of war, the step is wrapped between setUnitTileFlags and
                    // clearUnitTileFlags.
                    this.setUnitTileFlags(0, unitIndex);
                }

                if (this.stepUnit(0, unitIndex)) {
                    this.setDirection(0, unitIndex);
                }

                if (fogOfWar) {
                    this.clearUnitTileFlags(0, unitIndex);
                }
            } else if (this.stepUnit(player, unitIndex)) {
                this.setDirection(player, unitIndex);
            }
        }

    }

    // 移除单位，并把最后一个单位移到空出的槽位
    private void removeUnit(int player, int unitIndex) {
        if (fogOfWar) {
            this.setUnitTileFlags(0, unitIndex);
        }

        this.playerStats[player][2]--;
        int lastOffset = this.playerStats[player][2] << 3;
        int offset = unitIndex << 3;
        if (player == 0 && lastOffset == 0
                && this.playerStats[0][4] == 0) {
            this.handleCommand(0, 78, 1);
        }

        short position = this.unitData2[player][offset + 0];
        int tile = (position >>> 8 & 63) + ((position & 63) << 6);
        this.tileFlags[tile] = 16384;

        int unitType = this.unitData2[player][offset + 3] & 255;
        this.addEntry(player, 0, unitType);
        this.playerStats[player][55] -= this.playerStats[player][23 + unitType] + this.playerStats[player][13 + unitType];
        if (--unitType < 0) {
            unitType = 0;
        }

        this.playerStats[player][57 + unitType]--;
        if (offset < lastOffset) {
            short lastPosition = this.unitData2[player][lastOffset + 0];
            int lastTile = (lastPosition >>> 8 & 63) + ((lastPosition & 63) << 6);
            this.tileFlags[lastTile] &= ~255;
            this.tileFlags[lastTile] |= unitIndex;

            for (int index = 0; index < 8; ++index) {
                this.unitData2[player][offset++] = this.unitData2[player][lastOffset];
                this.unitData2[player][lastOffset++] = 0;
            }
        }

        this.playerStats[player][87]++;
        if (player == 0) {
            this.dirty2 = true;
        }

    }

  private void updateCellStates() {
    int ts = frameCounter2 & 8;
    int p = 0;
    while (p < 2) {
      int off = 0;
      int u = 0;
      while (u < playerStats[p][2]) {
        switch (unitData2[p][off + 7] & 0xf) {
          case 0:
            if (ts != 0
                && unitData2[p][off + 0] == unitData2[p][off + 2]
                && (unitData2[p][off + 4] & 0xff) < 0xff) {
              unitData2[p][off + 4]++;
            }
            refreshUnit(p, off);
            break;
          case 3:
            refreshUnit(p, off);
            break;
          case 1:
            {
              int frac = unitData2[p][off + 7] & 0x7f00;
              int i = frac + 256;
              int cx = unitData2[p][off + 5] >>> 8;
              int cell = cx + ((unitData2[p][off + 5] & 0xff) << 6);
              int owner = (tileFlags[cell] & 0xc00) >> 10;
              if (owner != p && (tileFlags[cell] & 0xfff) != 0) {
                boolean flag = false;
                int type = unitData2[p][off + 3] & 0xff;
                if (type == 4 || type == 8) {
                  if (i >= 0xf00) {
                    flag = true;
                  }
                } else if (i >= 0x800) {
                  flag = true;
                }

                if (flag) {
                  unitData2[p][off + 7] = (short) (unitData2[p][off + 7] & 0xff);
                  resolveCombat(p, off, cell, owner);
                } else {
                  unitData2[p][off + 7] = (short) (unitData2[p][off + 7] & 0xff);
                  unitData2[p][off + 7] = (short) (unitData2[p][off + 7] + ((short) (i & 0x7f00)));
                }
              } else {
                unitData2[p][off + 7] = 0;
              }
              break;
            }
          case 4:
            {
              int i = unitData2[p][off + 7] & 0x7f00;
              i += 256;
              bumpCounter(p, off);
              unitData2[p][off + 7] = (short) (unitData2[p][off + 7] & 0xff);
              unitData2[p][off + 7] = (short) (unitData2[p][off + 7] | ((short) i));
              break;
            }
          case 2:
            {
              int timer = unitData2[p][off + 7] >>> 8;
              timer--;
              if (timer == 0) {
                unitData2[p][off + 2] =
                    (short) findNearestDropSite(p, unitData2[p][off + 0], unitData2[p][off + 7]);
                unitData2[p][off + 7] = (short) (unitData2[p][off + 7] & 0xf0);
                unitData2[p][off + 7] = (short) (unitData2[p][off + 7] | 3);
                int cell = unitData2[p][off + 5] >>> 8 | (unitData2[p][off + 5] & 0xff) << 6;
                int amount = (tileFlags[cell] & 0x7c) >> 2;
                amount--;
                if (amount == 0 || (tileFlags[cell] & 0x300) != 768) {
                  if ((tileFlags[cell] & 0x300) == 768) {
                    tileFlags[cell] = (short) (tileFlags[cell] & 0xf000);
                  }

                } else {
                  tileFlags[cell] = (short) (tileFlags[cell] & 0xff83);
                  tileFlags[cell] |= (short) (amount << 2);
                  tileFlags[cell] |= (short) 128;
                  break;
                }
                for (int i = 0; i < 8; i++) {
                  int cx = unitData2[p][off + 5] >>> 8;
                  int cy = unitData2[p][off + 5] & 0xff;
                  int nx = cx + directionOffsets[i << 1];
                  int ny = cy + directionOffsets[(i << 1) + 1];
                  if (((nx | ny) & 0xffffffc0) == 0) {
                    int near = nx + (ny << 6);
                    if ((tileFlags[near] & 0x300) == 768
                        && (unitData2[p][off + 7] & 0xf0) >> 4 == (tileFlags[near] & 3)) {

                      unitData2[p][off + 5] = (short) (nx << 8 | ny);
                      i = 10;
                    }
                  }
                }
              } else {
                unitData2[p][off + 7] = (short) (unitData2[p][off + 7] & 0xff);
                unitData2[p][off + 7] = (short) (unitData2[p][off + 7] | (short) (timer << 8));
              }
              break;
            }
        }
        off += 8;
        u++;
      }
      p++;
    }
  }

  private void assignCell(int player, int unitOff, int x, int y) {
    // CIRCUMSTANCES FOR ASSIGNING A UNIT TO THE CELL IT HAS REACHED
    int tileVar = 0;
    int cell = x + (y << 6);
    switch (tileFlags[cell] & 0x300) {
      case 256:
        {
          int owner = (tileFlags[cell] & 0xc00) >> 10;
          if (owner == player) {
            if ((unitData2[player][unitOff + 3] & 0xff) < 2) {
              if ((unitData2[player][unitOff + 7] & 0xf) == 3) {
                // Bits 4..7 hold the carried kind plus one. The delivery is playerStats[50 + kind]
                // scaled by aiGatherScale / 256 for player 1. For example, with aiGatherScale 384 a base
                // of 10 gives 15, and playerStats[90] rises by 1 (384 >> 8).
                int i = ((unitData2[player][unitOff + 7] & 0xf0) >> 4) - 1;
                tileVar = 0;
                unitData2[player][unitOff + 7] = (short) tileVar;
                int scale = 256;
                if (player == 1) {
                  scale = aiGatherScale;
                }
                playerStats[player][5 + i] += playerStats[player][50 + i] * scale >> 8;
                playerStats[player][90] += scale >> 8;
                dirty2 = true;
                if (player == 0) {
                  unitData2[player][unitOff + 2] = unitData2[player][unitOff + 5];
                  unitData2[player][unitOff + 3] = (short) (unitData2[player][unitOff + 3] & 0xff);
                } else {
                  int target = unitData2[player][unitOff + 5];
                  int targetCell = (target >>> 8) + ((target & 0xff) << 6);
                  int speedClass = computeSpeedClass(player);
                  if (speedClass == (tileFlags[targetCell] & 0x303)) {
                    unitData2[player][unitOff + 2] = unitData2[player][unitOff + 5];
                    unitData2[player][unitOff + 3] = (short) (unitData2[player][unitOff + 3] & 0xff);
                  } else {
                    findTileNear(unitData2[player][unitOff + 0], speedClass);
                  }
                }
              } else {
                int slot = (tileFlags[cell] & 0xff) << 2;
                if ((unitData[player][slot + 2] & 0xff) < 0xff) {
                  tileVar = 4;
                  unitData2[player][unitOff + 7] = (short) 4;
                  unitData2[player][unitOff + 5] = (short) (x << 8 | y);
                }
              }
            }
          } else {
            tileVar = 1;
            unitData2[player][unitOff + 7] = (short) 1;
            int slot = (tileFlags[cell] & 0xff) << 2;
            unitData2[player][unitOff + 5] = (short) (x << 8 | y);
            unitData[owner][slot + 2] |= 0x80000000;
          }
          break;
        }
      case 512:
        {
          int owner = (tileFlags[cell] & 0xc00) >> 10;
          if (owner == player) {
            tileVar = 0;
            unitData2[player][unitOff + 7] = (short) 0;
          } else {
            tileVar = 1;
            unitData2[player][unitOff + 7] = (short) 1;
            int slot = (tileFlags[cell] & 0xff) << 3;
            unitData2[player][unitOff + 5] = (short) (x << 8 | y);
            x = unitData2[player][unitOff + 0] >>> 8;
            y = unitData2[player][unitOff + 0] & 0xff;
            unitData2[owner][slot + 5] = (short) (x << 8 | y);
            unitData2[owner][slot + 7] =
                (short) (unitData2[owner][slot + 7] & 0xfff0);
            unitData2[owner][slot + 7] |= 1;
            unitData2[owner][slot + 6] =
                (short)
                    (((unitData2[player][unitOff + 6] & 0xff) + 4)
                        & 7);
            updateFacing(owner, slot, x, y);
          }
          break;
        }
      case 768:
        {
          if ((tileFlags[cell] & 3) != 0
              && unitData2[player][unitOff + 3] <= 1) {

            tileVar = ((tileFlags[cell] & 3) << 4) | 0x6602;
            unitData2[player][unitOff + 7] = (short) tileVar;
            unitData2[player][unitOff + 5] = (short) (x << 8 | y);
            unitData2[player][unitOff + 3] = (short) (unitData2[player][unitOff + 3] & 0xff);
          }
        }
    }
    unitData2[player][unitOff + 7] = (short) tileVar;
  }

  private void resolveCombat(int player, int actor, int cell, int p) {
    int type = unitData2[player][actor + 3] & 0xff;
    switch (tileFlags[cell] & 0x300) {
      case 256:
        {
          int slot = (tileFlags[cell] & 0xff) << 2;
          int currDp = unitData[p][slot + 2] & 0xff;
          int tpTime = unitData[p][slot + 3] & 0xff;
          currDp -=
              (playerStats[player][13 + type] << 4)
                  / playerStats[p][33 + tpTime];
          if (currDp > 0) {
            unitData[p][slot + 2] = (unitData[p][slot + 2] & 0xffffff00);
            unitData[p][slot + 2] = unitData[p][slot + 2] | currDp | 0x80000000 | 0x10000000;
          } else {
            removeBuilding(p, tileFlags[cell] & 0xff);
            unitData2[player][actor + 7] = 0;
          }
          if (p == 0) {
            loadMessages();
          }
          break;
        }
      case 512:
        {
          int slot = (tileFlags[cell] & 0xff) << 3;
          int currDp = unitData2[p][slot + 4] & 0xff;
          int quartersCount = unitData2[p][slot + 3] & 0xff;
          currDp -=
              (playerStats[player][13 + type] << 4)
                  / playerStats[p][23 + quartersCount];
          if (currDp > 0) {
            unitData2[p][slot + 4] = (short) (unitData2[p][slot + 4] & 0xff00);
            unitData2[p][slot + 4] = (short) (unitData2[p][slot + 4] | ((short) currDp | 4096));
            unitData2[p][slot + 2] = unitData2[player][actor + 0];
          } else {
            removeUnit(p, tileFlags[cell] & 0xff);
            unitData2[player][actor + 7] = 0;
          }
          break;
        }
    }
  }

  private void bumpCounter(int player, int actor) {
    int cx = unitData2[player][actor + 5] >>> 8;
    int i = unitData2[player][actor + 5] & 0xff;
    i = cx + (i << 6);
    i = (tileFlags[i] & 0xff) << 2;
    int value = unitData[player][i + 2] & 0xff;
    if ((nextRandom() & 1) == 0) {
      value++;
    }
    if (value <= 0xff) {
      unitData[player][i + 2] = (unitData[player][i + 2] & 0xffffff00);
      unitData[player][i + 2] = (unitData[player][i + 2] | value | 0x80000000);
    } else {
      unitData2[player][actor + 7] = (short) 0;
    }
  }

  private int spawnUnit(int i, int kind, int x, int y, int flags, boolean charge) {
    int slot = playerStats[i][4];
    // CHECK FOR A SPACE
    if (slot >= 44) {
      return -1;
    }
    playerStats[i][88]++;
    addEntry(i, 3, kind);
    x &= 0x3f;
    y &= 0x3f;
    int cellIdx = x + (y << 6);
    tileFlags[cellIdx] = (short) (tileFlags[cellIdx] & 0xf000);
    tileFlags[cellIdx] = (short) (tileFlags[cellIdx]
                                      | (256 | (i << 10 & 3072) | (slot & 255)));

    // From here slot is the offset into unitData (4 ints per entry). This offset is what is
    // returned.
    slot <<= 2;
    if (i == 0 && (flags & 0x40000000) == 0) {
      markRadius(x, y, 3);
    }
    switch (kind) {
      case 1:
        if (currentState != 6) {
          if (playerStats[i][10] == -1) {
            playerStats[i][10] = x << 8 | y;
          } else {
            if (playerStats[i][11] == -1) {
              playerStats[i][11] = x << 8 | y;
            }
            if (i == 0) {
              techFlags[10 + kind] = (byte) 0;
            }
          }
        }
        break;
      case 9:
        playerStats[i][8] = x << 8 | y;
        if ((flags & 0x40000000) == 0) {
          playerStats[i][3] += 5;
        }
        break;
      case 11:
        if ((flags & 0x40000000) == 0) {
          playerStats[i][3] += 5;
        }
        break;
      case 0:
        playerStats[i][9] = x << 8 | y;
        break;
      case 12:
        if ((flags & 0x40000000) == 0) {
          int entry = playerStats[i][48] << 2;
          towerTargets[i][entry + 0] = (short) slot;
          towerTargets[i][entry + 1] = (short) 1000;
          towerTargets[i][entry + 2] = (short) ((x << 8) + y);
          towerTargets[i][entry + 3] = (short) 0;
          // The towerTargets offset is kept in bits 24 and up of kind, which goes into both field 1
          // and field 3. removeBuilding reads it back from field 3.
          kind |= entry << 24;
          playerStats[i][48]++;
        }
        break;
    }
    // X AND Y COORDS
    unitData[i][slot + 0] = (x << 8) + y;
    unitData[i][slot + 1] = kind;
    unitData[i][slot + 2] = flags;
    unitData[i][slot + 3] = kind;
    int type = kind & 0xff;
    playerStats[i][4]++;
    if (charge) {
      int extra = 0;
      if (type == 12) {
        extra = techFlags[36] + 0;
        extra = techFlags[40] + extra;
        extra = techFlags[43] + extra;
      }
      deductResources(i, 1, type + extra);
    }
    if (type != 1 && type != 11 && type != 12 && i == 0) {
      techFlags[10 + type] = (byte) 0;
    }
    return slot;
  }

  // Counts the player's entries of the given type, optionally only those without the 0x40000000 flag.
  private int countUnits(int i, int type, boolean skipFlagged) {
    int counter = 0;
    int off = 0;
    int end = playerStats[i][4];
    for (int u = 0; u < end; ++u) {
      if ((unitData[i][off + 3] & 0xff) == type) {
        if (!skipFlagged) {
          counter++;
        } else if ((unitData[i][off + 2] & 0x40000000) == 0) {
          counter++;
        }
      }
      off += 4;
    }
    return counter;
  }

  private void removeBuilding(int i, int j) {
    int last = playerStats[i][4] - 1;
    playerStats[i][89]++;
    int unitOff = j << 2;
    int connOff = last << 2;
    int pos = unitData[i][unitOff + 0];
    int cellIdx = (pos >>> 8 & 63) + ((pos & 63) << 6);
    // REMOVE UNIT FROM CELL INDEX
    if (i == 0) {
      tileFlags[cellIdx] = (short) (tileFlags[cellIdx] & 0xf000);
    } else {
      tileFlags[cellIdx] = (short) 0x8000;
    }
    int type = unitData[i][unitOff + 3] & 0xff;
    if (i == 0) {
      techFlags[10 + type] = (byte) 1;
      int amount = (unitData[i][unitOff + 3] & 0xff0000) >> 16;
      switch (type) {
        case 2:
          techFlags[7] = (byte) 0;
          playerStats[0][72] -= amount;
          break;
        case 3:
          techFlags[9] = (byte) 0;
          playerStats[0][74] -= amount;
          break;
        case 6:
          techFlags[8] = (byte) 0;
          playerStats[0][73] -= amount;
          break;
        case 7:
          techFlags[4] = (byte) 0;
          playerStats[0][69] -= amount;
          break;
        case 8:
          if (playerStats[0][0] > 1) {
            techFlags[6] = (byte) 0;
            playerStats[0][71] -= amount;
          } else {
            techFlags[5] = (byte) 0;
            playerStats[0][70] -= amount;
          }
          break;
        case 10:
          if (playerStats[0][0] == 0) {
            techFlags[2] = (byte) 0;
            playerStats[0][67] -= amount;
          } else {
            techFlags[3] = (byte) 0;
            playerStats[0][68] -= amount;
          }
          break;
        case 11:
          // The entry being removed is still counted when it is not under construction.
          if (countUnits(0, 11, true) == ((unitData[0][unitOff + 2] & 0x40000000) == 0 ? 1 : 0)) {
            techFlags[0] = (byte) 0;
            playerStats[0][66] -= amount;
          }
          break;
      }
    }
    addEntry(i, 1, type);
    switch (type) {
      case 1:
        {
          int p = unitData[i][unitOff + 0];
          if (p == playerStats[i][10]) {
            playerStats[i][10] = -1;
          } else if (p == playerStats[i][11]) {
            playerStats[i][11] = -1;
          }
          break;
        }
      case 9:
        if (i == 0) {
          handleCommand(0, 78, 1);
        } else if (gameType != 32 || this.levelSelection == 0) {
          handleCommand(0, 78, 0);
        }
        break;
      case 11:
        if ((unitData[i][unitOff + 2] & 0x40000000) == 0) {
          playerStats[i][3] -= 5;
        }
        dirty2 = true;
        break;
      case 0:
        playerStats[i][9] = -1;
        break;
      case 12:
        {
          if ((unitData[i][unitOff + 2] & 0x40000000) != 0) {
            break;
          }
          int count = playerStats[i][48];
          int entry = unitData[i][unitOff + 3] >>> 24 & 0xff;
          int lastEntry = count - 1 << 2;
          // The towerTargets table is packed the same way. The last 4-short entry moves into the
          // freed one, and its owner's field 3 is rewritten with the new offset, its position and
          // type 12. movedSlot is already a unitData offset.
          if (lastEntry != entry) {
            for (int k = 0; k < 4; k++) {
              towerTargets[i][entry + k] = towerTargets[i][lastEntry + k];
            }
            short movedSlot = towerTargets[i][lastEntry + 0];
            int movedPos = towerTargets[i][entry + 2] & 0xffff;
            unitData[i][movedSlot + 3] = entry << 24 | movedPos << 8 | 0xc;
          }
          playerStats[i][48]--;
          break;
        }
    }
    if (unitOff != connOff) {
      pos = unitData[i][connOff];
      connOff++;
      cellIdx = (pos >>> 8 & 63) + ((pos & 63) << 6);
      tileFlags[cellIdx] = (short) (tileFlags[cellIdx] & ~0xff);
      tileFlags[cellIdx] = (short) (tileFlags[cellIdx] | j);
      // move the last entry into the freed slot
      unitData[i][unitOff] = pos;
      unitOff++;
      unitData[i][unitOff] = unitData[i][connOff];
      unitData[i][connOff] = 0;
      unitOff++;
      connOff++;
      unitData[i][unitOff] = unitData[i][connOff];
      unitData[i][connOff] = 0;
      unitOff++;
      connOff++;
      unitData[i][unitOff] = unitData[i][connOff];
      unitData[i][connOff] = 0;
    } else {
      unitData[i][unitOff++] = 0;
      unitData[i][unitOff++] = 0;
      unitData[i][unitOff++] = 0;
      unitData[i][unitOff] = 0;
    }
    playerStats[i][4]--;
  }

  private boolean stepUnit(int p, int u) {
    int off = u << 3;
    short pos = unitData2[p][off + 0];
    short target = unitData2[p][off + 2];
    if (target == pos) {
      return false;
    }
    short prev = unitData2[p][off + 1];
    int y = pos & 0xff;
    int x = pos >>> 8;
    short occupant = (short) (tileFlags[x + (y << 6)] & 0xfff);
    int oldX = x;
    int oldY = y;
    int targetY = target & 0xff;
    int targetX = target >>> 8;
    int dx = targetX - x;
    int stepX = 1;
    if (dx == 0) {
      stepX = 0;
    } else if (dx < 0) {
      stepX = -1;
      dx = -dx;
    }
    int dy = targetY - y;
    int stepY = 1;
    if (dy == 0) {
      stepY = 0;
    } else if (dy < 0) {
      stepY = -1;
      dy = -dy;
    }
    int err = unitData2[p][off + 3] >> 8;
    if (dx > dy) {
      if ((err = err + dy) << 1 >= dx) {
        y += stepY;
        err -= dx;
      }
      x += stepX;
    } else {
      if ((err = err + dx) << 1 >= dy) {
        x += stepX;
        err -= dy;
      }
      y += stepY;
    }
    if ((x & 0xff) > 63) {
      oldX = x;
    }
    if ((y & 0xff) > 63) {
      oldY = y;
    }
    unitData2[p][off + 3] = (short) (unitData2[p][off + 3] & 0xff);
    unitData2[p][off + 3] |= (short) err << 8;
    int next = (x << 8) + y;
    if ((tileFlags[x + (y << 6)] & 0xfff) != 0 || next == prev) {
      unitData2[p][off + 3] = (short) (unitData2[p][off + 3] & 0xff);
      if (next == unitData2[p][off + 2]) {
        short current = unitData2[p][off + 0];
        unitData2[p][off + 1] = current;
        unitData2[p][off + 0] = (short) next;
        setDirection(p, off >> 3);
        unitData2[p][off + 6] = (short) (unitData2[p][off + 6] & 255);
        unitData2[p][off + 2] = current;
        unitData2[p][off + 0] = current;
        assignCell(p, off, x, y);
        return false;
      }
      int dirIdx = ((unitData2[p][off + 6] & 255) << 3) + 16;
      x = oldX;
      y = oldY;
      int k;
      for (k = 0; k < 7; k++) {
        byte dir = directionOffsets[dirIdx++];
        int nx = x + directionOffsets[dir];
        int ny = y + directionOffsets[dir + 1];
        if (((nx | ny) & 0xffffffc0) == 0
            && (tileFlags[nx + (ny << 6)] & 0xfff) == 0
            && (nx << 8 | ny) != prev) {
          x = nx;
          y = ny;
          unitData2[p][off + 3] = (short) (unitData2[p][off + 3] & 0xff);
          k = 10;
        }
      }
      if (k == 7) {
        unitData2[p][off + 6] = (short) (unitData2[p][off + 6] & 255);
        return false;
      }
    }
    int newX = x & 63;
    int newY = y & 63;
    tileFlags[oldX + (oldY << 6)] = (short) (tileFlags[oldX + (oldY << 6)] & 0xfffff000);
    tileFlags[newX + (newY << 6)] =
        (short) (tileFlags[newX + (newY << 6)] & 0xfffff000 | occupant);
    unitData2[p][off + 1] = unitData2[p][off + 0];
    unitData2[p][off + 0] = (short) (newX << 8 | newY);
    return true;
  }

  // FACING FROM THE LAST STEP
  private void setDirection(int p, int u) {
    int off = u << 3;
    int dx = (unitData2[p][off + 0] & 0xff00) >>> 8;
    int dy = unitData2[p][off + 0] & 0xff;

    int enc = (((unitData2[p][off + 1] & 0xff00) >>> 8) - dx) << 8 & 0xff00;
    enc = enc | ((unitData2[p][off + 1] & 0xff) - dy) & 0xff;

    int dir = 0;
    switch (enc) {
      case 1:
        dir = 2;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] | 0x2000);
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] | 0x4000);
        break;
      case 255:
        dir = 6;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] & 0xdfff);
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] & 0xbfff);
        break;
      case 256:
        dir = 0;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] | 0x2000);
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] & 0xbfff);
        break;
      case 257:
        dir = 1;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] | 0x2000);
        break;
      case 511:
        dir = 7;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] & 0xbfff);
        break;
      case 65280:
        dir = 4;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] & 0xdfff);
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] | 0x4000);
        break;
      case 65281:
        dir = 3;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] | 0x4000);
        break;
      case 65535:
        dir = 5;
        unitData2[p][off + 4] = (short) (unitData2[p][off + 4] & 0xdfff);
        break;
    }
    unitData2[p][off + 6] = (short) (dir | 0xf00);
  }

    private void updateFacing(int player, int unitIndex, int targetX, int targetY) {
        int x1 = (unitData2[player][unitIndex + 0] & 65280) >>> 8;
        int y1 = unitData2[player][unitIndex + 0] & 255;

        int x = (targetX - x1) * 181;
        int y = (targetY - y1) * 181;

        // the signs of the offset along the two diagonals pick the facing bits
        int crossProduct = x - y;
        int dotProduct = x + y;

        int direction = unitData2[player][unitIndex + 4];
        if (crossProduct > 0) {
            direction = direction | 0x4000;
        } else if (crossProduct < 0) {
            direction = direction & 0xbfff;
        }

        if (dotProduct < 0) {
            direction = direction | 0x2000;
        } else if (dotProduct > 0) {
            direction = direction & 0xdfff;
        }

        unitData2[player][unitIndex + 4] = (short) direction;
    }

    private void assignTargets() {
        for (int playerIdx = 0; playerIdx < 2; playerIdx++) {
            int totalUnits = playerStats[playerIdx][48];
            if (totalUnits == 0) {
                continue;
            }

            int tcnt = this.frameCounter2 % totalUnits;
            int posdata = tcnt << 2;
            int maxUnits = totalUnits << 2;

            // look for an order slot that has no target yet (1000)
            int validCount = totalUnits;
            while (towerTargets[playerIdx][posdata + 1] != 1000) {
                posdata += 4;
                if (posdata >= maxUnits) {
                    posdata = 0;
                }
                if (--validCount <= 0) {
                    break;
                }
            }

            if (validCount <= 0) {
                continue;
            }

            int maxRange = playerStats[playerIdx][12];
            short unitIdx = towerTargets[playerIdx][posdata + 0];
            int unitPos = unitData[playerIdx][unitIdx + 0];
            int fromX = (unitPos >>> 8) & 63;
            int fromY = unitPos & 63;

            int enemyPlayer = playerIdx ^ 1;
            int enemyTcnt = 0;
            int numEnemies = playerStats[enemyPlayer][2];
            for (int j = 0; j < numEnemies; j++) {
                short enemyPos = unitData2[enemyPlayer][enemyTcnt + 0];
                int toX = (enemyPos >>> 8) & 63;
                int toY = enemyPos & 63;

                int dx = toX - fromX;
                int dy = toY - fromY;

                int distSq = dx * dx + dy * dy;
                if (distSq <= maxRange) {
                    towerTargets[playerIdx][posdata + 3] = 0;
                    towerTargets[playerIdx][posdata + 1] = (short) enemyTcnt;
                    towerTargets[playerIdx][posdata + 2] = unitData2[enemyPlayer][enemyTcnt + 0];
                    unitData[playerIdx][unitIdx + 3] &= ~0xffff00;
                    unitData[playerIdx][unitIdx + 3] |= (towerTargets[playerIdx][posdata + 2] & 65535) << 8;
                    break;
                }

                enemyTcnt += 8;
            }
        }
    }

    private void advanceOrders() {
        for (int owner = 0; owner < 2; owner++) {
            int posdata = 0;
            int n = playerStats[owner][48];
            for (int i = 0; i < n; i++) {
                short target = towerTargets[owner][posdata + 1];
                if (target != 1000) {
                    // an order strikes its target once every 16 ticks
                    int tick = towerTargets[owner][posdata + 3] + 1;
                    towerTargets[owner][posdata + 3] = (short) (tick & 15);
                    if (tick >= 16) {
                        short targetPos = towerTargets[owner][posdata + 2];
                        int tile = ((targetPos >>> 8) & 63) + ((targetPos & 63) << 6);
                        int defender = (tileFlags[tile] & 3072) >> 10;
                        if (defender != owner && (tileFlags[tile] & 4095) != 0) {
                            if ((tileFlags[tile] & 768) == 512) {
                                int health = (unitData2[defender][target + 4] & 255)
                                        - (playerStats[owner][46] << 4)
                                                / playerStats[defender][23 + (unitData2[defender][target + 3] & 255)];
                                if (health > 0) {
                                    unitData2[defender][target + 4] &= 65280;
                                    unitData2[defender][target + 4] |= health | 4096;
                                    if (defender == 0) {
                                        if (unitData2[defender][target + 2] == unitData2[defender][target + 0]
                                                && (unitData2[defender][target + 7] & 255) != 1) {
                                            unitData2[defender][target + 2] = (short) unitData[owner][towerTargets[owner][posdata]
                                                    + 0];
                                        }
                                    } else if ((unitData2[defender][target + 7] & 255) != 1) {
                                        unitData2[defender][target + 2] = (short) unitData[owner][towerTargets[owner][posdata]
                                                + 0];
                                    }
                                } else {
                                    removeUnit(defender, tileFlags[tile] & 255);
                                    towerTargets[owner][posdata + 1] = 1000;
                                    unitData[owner][towerTargets[owner][posdata] + 3] &= ~0xffff00;
                                }
                            } else {
                                towerTargets[owner][posdata + 1] = 1000;
                                unitData[owner][towerTargets[owner][posdata] + 3] &= ~0xffff00;
                            }
                        } else {
                            towerTargets[owner][posdata + 1] = 1000;
                            unitData[owner][towerTargets[owner][posdata] + 3] &= ~0xffff00;
                        }
                    }
                }

                posdata += 4;
            }
        }
    }

    private void dispatchIdleUnits() {
        for (int player = 0; player < 2; player++) {
            boolean done = false;
            int offset = this.frameCounter2;
            int n = playerStats[player][2];
            if (n != 0) {
                int attempts = 0;
                do {
                    if (attempts >= n)
                        break;
                    attempts++;
                    int slot = offset++;
                    slot %= n;
                    slot <<= 3;
                    if ((unitData2[player][slot + 7] & 15) != 1 && (unitData2[player][slot + 6] & 0xff00) == 0
                            && (unitData2[player][slot + 3] & 255) >= 2
                            && (player != 0 || unitData2[player][slot + 0] == unitData2[player][slot + 2])) {
                        if (!tryEngageTarget(player, slot)) {
                            seekNearbyResource(player, slot);
                        }
                        done = true;
                    }
                } while (!done);
            }
        }
    }

    private boolean tryEngageTarget(int player, int unitIndex) {
        int type = unitData2[player][unitIndex + 3] & 255;
        short pos = unitData2[player][unitIndex + 0];
        int x1 = pos >>> 8;
        int y1 = pos & 255;

        // squared attack range of each unit class
        int maxRange = 0;
        switch (type) {
            case 2:
                maxRange = 9;
                break;
            case 3:
                maxRange = 9;
                break;
            case 4:
                maxRange = 16;
                break;
            case 5:
                maxRange = 16;
                break;
            case 6:
                maxRange = 9;
                break;
            case 7:
                maxRange = 9;
                break;
            case 8:
                maxRange = 16;
                break;
            case 9:
                maxRange = 16;
                break;
            default:
                break;

        }

        int enemy = player ^ 1;
        int enemyIdx = 0;
        int numEnemies = playerStats[enemy][2];
        for (int j = 0; j < numEnemies; j++) {
            pos = unitData2[enemy][enemyIdx + 0];
            int x2 = (pos >>> 8) - x1;
            int y2 = (pos & 255) - y1;
            int distSq = x2 * x2 + y2 * y2;
            if (distSq <= 1) {
                unitData2[player][unitIndex + 7] &= 0xfff0;
                unitData2[player][unitIndex + 7] |= 1;
                unitData2[player][unitIndex + 5] = unitData2[enemy][enemyIdx + 0];
                unitData2[player][unitIndex + 2] = unitData2[player][unitIndex + 0];
                updateFacing(player, unitIndex, unitData2[enemy][enemyIdx + 0] >>> 8,
                        unitData2[enemy][enemyIdx + 0] & 255);
                if ((unitData2[enemy][enemyIdx + 7] & 15) == 1) {
                    return true;
                }
                unitData2[enemy][enemyIdx + 7] &= 0xfff0;
                unitData2[enemy][enemyIdx + 7] |= 1;
                unitData2[enemy][enemyIdx + 5] = unitData2[player][unitIndex + 0];
                unitData2[enemy][enemyIdx + 2] = unitData2[enemy][enemyIdx + 0];
                updateFacing(enemy, enemyIdx, x1, y1);
                return true;
            }

            if (distSq <= maxRange) {
                switch (type) {
                    case 4:
                    case 8: {
                        unitData2[player][unitIndex + 7] &= 0xfff0;
                        unitData2[player][unitIndex + 7] |= 1;
                        unitData2[player][unitIndex + 5] = unitData2[enemy][enemyIdx + 0];
                        unitData2[player][unitIndex + 2] = unitData2[player][unitIndex + 0];
                        updateFacing(player, unitIndex, unitData2[enemy][enemyIdx + 0] >>> 8,
                                unitData2[enemy][enemyIdx + 0] & 255);
                        if ((unitData2[enemy][enemyIdx + 7] & 15) == 1) {
                            return true;
                        }
                        unitData2[enemy][enemyIdx + 2] = unitData2[player][unitIndex + 0];
                        updateFacing(enemy, enemyIdx, x1, y1);
                        return true;
                    }

                    default: {
                        unitData2[player][unitIndex + 2] = unitData2[enemy][enemyIdx + 0];
                        return true;
                    }
                }
            }

            enemyIdx += 8;
        }

        return false;
    }

    private void seekNearbyResource(int player, int unitIndex) {
        short cmd = unitData2[player][unitIndex + 0];
        int x1 = (cmd >>> 8) & 63;
        int y1 = cmd & 63;

        int type = unitData2[player][unitIndex + 3] & 255;
        int maxRange = 0;
        switch (type) {
            case 2:
                maxRange = 9;
                break;
            case 3:
                maxRange = 9;
                break;
            case 4:
                maxRange = 16;
                break;
            case 5:
                maxRange = 16;
                break;
            case 6:
                maxRange = 9;
                break;
            case 7:
                maxRange = 9;
                break;
            case 8:
                maxRange = 16;
                break;
            case 9:
                maxRange = 16;
                break;
            default:
                break;
        }

        int lastDist = Integer.MAX_VALUE;
        int nearest = -1;
        int enemy = player ^ 1;
        int idx = 0;
        int numResources = playerStats[enemy][4];
        for (int j = 0; j < numResources; j++) {
            int enemyPos = unitData[enemy][idx + 0];
            int x2 = (enemyPos >>> 8) & 63;
            int y2 = enemyPos & 63;

            int dx = x2 - x1;
            int dy = y2 - y1;

            int dist = dx * dx + dy * dy;
            if (dist > 0 && dist <= maxRange) {
                // type 12 in range is taken at once
                if ((unitData[enemy][idx + 3] & 255) == 12) {
                    nearest = idx;
                    break;
                }

                if (dist < lastDist) {
                    lastDist = dist;
                    nearest = idx;
                }
            }

            idx += 4;
        }
        if (nearest < 0) {
            return;
        }
        switch (type) {
            case 4:
            case 8: { // lock on and attack from the current tile
                unitData2[player][unitIndex + 7] &= 0xfff0;
                unitData2[player][unitIndex + 7] |= 1;
                unitData2[player][unitIndex + 5] = (short) unitData[enemy][nearest + 0];
                updateFacing(player, unitIndex, unitData[enemy][nearest + 0] >>> 8, unitData[enemy][nearest + 0] & 255);
                unitData2[player][unitIndex + 2] = unitData2[player][unitIndex + 0];
                return;
            }

            default: {
                unitData2[player][unitIndex + 2] = (short) unitData[enemy][nearest + 0];
                break;
            }
        }

    }

    private void runTurn() {
        int p0count = playerStats[0][2];
        if (p0count != 0) {
            // [54] packs the scan index (bits 24..30) and the closest squared distance so far
            int p1maxrange = playerStats[1][54];
            int deadPlayer1 = playerStats[1][55];
            int deadPlayer0 = playerStats[0][55];

            int unitIdx = (p1maxrange & 0x7f000000) >> 24;
            int distance = p1maxrange & 0x00ffffff;

            if (unitIdx >= p0count) {
                this.attackMode = 0;
                if (deadPlayer0 < deadPlayer1 + (deadPlayer1 >> 2) && deadPlayer1 >= this.attackThreshold) {
                    this.attackMode = 2;
                } else if (distance <= this.defenseThreshold) {
                    this.attackMode = 1;
                }

                playerStats[1][54] = 0x00ffffff;
            } else {
                int targetPoint = playerStats[1][8];

                if (targetPoint >= 0) {
                    int targetXTmp = (targetPoint >>> 8);
                    int targetYTmp = targetPoint & 0xff;

                    // The index is read, then advanced and stored back with the best distance, so
                    // each call examines one more player-0 unit.
                    int curXTmp = (unitData2[0][(unitIdx << 3) + 0] >>> 8);
                    int curYTmp = unitData2[0][(unitIdx << 3) + 0] & 0xff;

                    int diffX = targetXTmp - curXTmp;
                    int diffY = targetYTmp - curYTmp;

                    int dist = diffX * diffX + diffY * diffY;
                    if (dist < distance) {
                        distance = dist;
                        playerStats[1][53] = unitData2[0][(unitIdx << 3) + 0];
                    }
                    unitIdx++;

                    playerStats[1][54] = (unitIdx << 24) | (distance & 0x00ffffff);
                }
            }
        }

        if (this.allowBuild) {
            if (this.productionTimer++ >= this.productionInterval) {
                playerStats[1][5] += playerStats[1][57];
                playerStats[1][6] += playerStats[1][57];
                playerStats[1][7] += playerStats[1][57];
                this.productionTimer = 0;
            }

            if (this.aiTimer++ >= this.aiInterval) {
                scanNextEvent();

                if (tryRallyMove()) {
                    this.aiTimer = 0;
                }
            }

            if (this.aiTrainTimer++ >= this.aiTrainInterval) {
                // Draws a type 0..9 from frameCounter2; a refused order leaves aiTrainTimer past
                // aiTrainInterval and retries next call.
                if (tryBuildOrder(this.frameCounter2 % 10)) {
                    this.aiTrainTimer = 0;
                }
            }
        }

        int slot = 0;
        int p1count = playerStats[1][2];
        if (p1count == 0) {
            return;
        }
        do {
            if ((unitData2[1][slot + 3] & 0xff) < 2 && (unitData2[1][slot + 7] & 0xff) == 0
                    && (unitData2[1][slot + 2] == unitData2[1][slot + 0]
                            || unitData2[1][slot + 1] == unitData2[1][slot + 0])) {
                int speedClass = this.computeSpeedClass(1);

                unitData2[1][slot + 2] = findTileNear(unitData2[1][slot + 0], speedClass);
            }

            slot += 8;
        } while (--p1count > 0);

        if (!this.allowBuild) {
            return;
        }

        int numUnits = playerStats[1][2];
        // The last n units are the second group, which goes for the closest player-0 unit.
        int n = numUnits;

        int posdata = 0;
        int xy2 = -1;
        int xy3 = -1;
        int max = 0;

        switch (this.attackMode) {
            case 1: {
                if (playerStats[0][8] != 0xffffffff) {
                    int mask = this.frameCounter2 & 3;
                    short attackRandom = (short) (((playerStats[0][8] + (this.frameCounter2 & 1)+ ((mask - 2) << 8))));
                    xy2 = attackRandom;
                    xy3 = (short) playerStats[1][53];
                    n >>= 3;
                    max = numUnits - n;
                }
                break;
            }

            case 2: {
                if (playerStats[0][8] != 0xffffffff) {
                    int mask = this.frameCounter2 & 3;
                    short attackRandom = (short) (((playerStats[0][8] + (this.frameCounter2 & 1)+ ((mask - 2) << 8))));
                    xy2 = attackRandom;
                    n >>= 2;
                    max = numUnits - n;
                }
                break;
            }

            default:
                break;
        }

        if (this.attackMode != 0) {
            if (xy2 >= 0) {
                for (int i = 0; i < max; i++) {
                    if ((unitData2[1][posdata + 3] & 0xff) >= 2
                            && (unitData2[1][posdata + 7] & 15) != 1) {
                        unitData2[1][posdata + 2] = (short) xy2;
                    }
                    posdata += 8;
                }
            }

            if (xy3 >= 0) {
                for (int i = max; i < numUnits; i++) {
                    if ((unitData2[1][posdata + 3] & 0xff) >= 2
                            && (unitData2[1][posdata + 7] & 15) != 1) {
                        unitData2[1][posdata + 2] = (short) xy3;
                    }
                    posdata += 8;
                }
            }

            this.attackMode = 0;
        }
    }

    private boolean tryRallyMove() {
        if (this.aiPendingSpawn == -1) {
            return true;
        }

        if (!canAfford(1, 1, this.aiPendingSpawn)) {
            return false;
        }

        int rallyLoc = playerStats[1][8];
        if (rallyLoc == -1) {
            return true;
        }

        rallyLoc = findFreeTile(rallyLoc);
        int tx = rallyLoc >>> 8;
        int ty = rallyLoc & 255;

        spawnUnit(1, this.aiPendingSpawn, tx, ty, 1 << 30, false);
        return true;
    }

    private void scanNextEvent() {
        // the spawn order holds (type, count) pairs; a negative entry ends a group
        int pos;
        for (pos = this.aiBuildOrderPos; aiBuildOrder[pos] >= 0; pos += 2) {
            if (countUnits(1, aiBuildOrder[pos], false) < aiBuildOrder[pos + 1]) {
                this.aiPendingSpawn = aiBuildOrder[pos];
                return;
            }
        }
        // a -1 marker moves the next scan on to the following group
        if (aiBuildOrder[pos] == -1) {
            this.aiBuildOrderPos = pos + 1;
        }
        this.aiPendingSpawn = -1;
    }

    private int findFreeTile(int pos) {
        int result = pos;
        int ring = 0;
        int lo = -2;
        int hi = 2;
        int centerX = pos >>> 8;
        int centerY = pos & 255;
        do {
            for (int dx = lo; dx <= hi; dx += 2) {
                for (int dy = lo; dy <= hi; dy += 2) {
                    int tx = centerX + dx;
                    int ty = centerY + dy;
                    if ((tx | ty) >= 0 && tx < 64 && ty < 64) {
                        int tile = tx + (ty << 6);
                        if ((this.tileFlags[tile] & 768) == 0 && (this.tileFlags[tile] & 4095) == 0) {
                            return (tx << 8) | ty;
                        }
                    }
                }
            }
            lo--;
            hi++;
        } while (ring++ < 10);
        return result;
    }

    private short findTileNear(int pos, int kind) {
        int resourceKind = kind & 3;
        int fallback = pos;
        int steps = 0;
        int dir = 0;
        int stepInLeg = 0;
        int legs = 0;
        int legLength = 2;
        int x = pos >>> 8 & 63;
        int y = pos & 63;
        short cached = 0;
        switch (resourceKind) {
            case 1:
                cached = this.resTileCache1;
                break;
            case 2:
                cached = this.resTileCache2;
                break;
            case 3:
                cached = this.resTileCache3;
                break;
            default:
                break;
        }
        // reuse the last tile found for this kind while it is still occupied
        if (cached >= 0) {
            x = cached >>> 8 & 63;
            y = cached & 63;
            if ((this.tileFlags[x + (y << 6)] & 32767) != 0) {
                return cached;
            }
        }
        // walk outward in a square spiral
        do {
            if (((x | y) & ~63) == 0) {
                int tile = x | (y << 6);
                if ((this.tileFlags[tile] & 768) == 768 && (this.tileFlags[tile] & 3) == resourceKind) {
                    short found = (short) ((x << 8) | y);
                    switch (resourceKind) {
                        case 1:
                            this.resTileCache1 = found;
                            break;
                        case 2:
                            this.resTileCache2 = found;
                            break;
                        case 3:
                            this.resTileCache3 = found;
                            break;
                        default:
                            break;
                    }
                    return found;
                }
            }
            switch (dir) {
                case 0:
                    x++;
                    break;
                case 1:
                    y++;
                    break;
                case 2:
                    x--;
                    break;
                case 3:
                    y--;
                    break;
                default:
                    break;
            }
            if (++stepInLeg == legLength) {
                stepInLeg = 0;
                legs++;
                dir = (dir + 1) & 3;
                if (legs == 2) {
                    legs = 0;
                    legLength++;
                }
            }
        } while (steps++ < 65536);
        return (short) fallback;
    }

    private int computeSpeedClass(int player) {
        int val1 = playerStats[player][5];
        int val2 = playerStats[player][7];
        int val3 = val1 + val2 + playerStats[player][6];

        // 21845 is 65536 / 3; e.g. [5] = 10 of a total of 40 gives 655360 / 40 = 16384, below it.
        // [5] is tested before [7], and the low two bits of the result pick the kind for
        // findTileNear. With all three at 0, [5] is taken.
        if (val3 == 0 || (val1 << 16) / val3 < 21845) { // below one third
            return 0x301;
        }
        if ((val2 << 16) / val3 < 21845) { // below one third
            return 0x303;
        }
        return 0x302;
    }

    private boolean tryBuildOrder(int type) {
        int population = playerStats[1][2] + playerStats[1][49];
        if (population >= playerStats[1][3]) {
            return false;
        }
        if (population >= 50) {
            return false;
        }
        if (!canAfford(1, 0, type)) {
            return false;
        }
        int level = playerStats[0][0];
        if (level != 0 && type == 2) {
            type = 3;
        }
        if (level == 0 && type == 3) {
            type = 2;
        }
        if (level < 2 && type == 6) {
            type = 5;
        }
        if (level >= 2 && type == 5) {
            type = 6;
        }
        if (type == 8 && countUnits(1, 3, true) == 0) {
            return false;
        }
        int index = type - 1;
        if (index < 0) {
            index = 0;
        }
        if (playerStats[1][57 + index] + playerStats[1][66 + index] >= playerStats[1][75 + index]) {
            return false;
        }
        findFreeSlot(1, type);
        return true;
    }

    private int findNearestDropSite(int player, int pos, int kind) {
        int base = playerStats[player][8];
        if (base == -1) {
            return pos;
        }
        switch (kind & 0xf0) {
            case 16: {
                int site = playerStats[player][9];
                if (site > 0) {
                    int x = pos >>> 8;
                    int y = pos & 0xff;
                    int dx = (base >>> 8) - x;
                    int dy = (base & 0xff) - y;
                    int baseDist = dx * dx + dy * dy;
                    int sx = (site >>> 8) - x;
                    int sy = (site & 0xff) - y;
                    if (sx * sx + sy * sy <= baseDist) {
                        return site;
                    }
                }
                return base;
            }
            case 32:
            case 48: {
                int nearest = base;
                int x = pos >>> 8;
                int y = pos & 0xff;
                int dx = (base >>> 8) - x;
                int dy = (base & 0xff) - y;
                int bestDist = dx * dx + dy * dy;
                for (int k = 0; k < 2; k++) {
                    int site = playerStats[player][10 + k];
                    if (site > 0) {
                        int sx = (site >>> 8) - x;
                        int sy = (site & 0xff) - y;
                        int dist = sx * sx + sy * sy;
                        if (dist <= bestDist) {
                            bestDist = dist;
                            nearest = site;
                        }
                    }
                }
                return nearest;
            }
            default:
                return pos;
        }
    }

    private void drawSelectionRing(Graphics graphics) {
        int ox = markerX - viewX;
        int oy = markerY - viewY;
        int fcol = 0xFFFFFF;
        int lcol = 0x7F007F;
        int size = markerSize;

        for (int i = 0; i < 2; i++) {
            int c = fcol - lcol;
            graphics.setColor(c);

            graphics.drawLine(ox + size, oy, ox, oy + (size >> 1));
            graphics.drawLine(ox, oy + (size >> 1), ox - size, oy);
            graphics.drawLine(ox - size, oy, ox, oy - (size >> 1));
            graphics.drawLine(ox, oy - (size >> 1), ox + size, oy);

            fcol = c;
            size = ((size + 31) >> 1);
        }

        // move the ring size toward 32 and count down its lifetime
        markerSize = ((markerSize + 32) >> 1);
        markerLife--;
    }

    private void runCommandScript() {
        int currentPos = 0;
        int start;

        while (levelData[currentPos] != 127) {
            start = currentPos;

            if (levelData[currentPos] < 0) {
                currentPos = skipOperand(currentPos);
                continue;
            }

            int conditionResult = checkCondition(currentPos);

            if (conditionResult >= 0) {
                currentPos = runScript(conditionResult, start);
            } else {
                currentPos = skipToEnd(-conditionResult);
            }
        }

        for (int i = 0; i < 4; i++) {
            scriptCounters[i]++;
        }

        this.eventCount = 0;
    }

  // Evaluates one script condition; returns the position after it, negated when the condition fails.
  private int checkCondition(int pc) {
      switch (levelData[pc++]) {
          case 1:
              boolean negate = (levelData[pc++] & 0xFF) == 1;
              int unitCode = levelData[pc++] & 0xFF;
              int unitType = levelData[pc++] & 0xFF;
              int minX = levelData[pc++] & 0xFF;
              int minY = levelData[pc++] & 0xFF;
              int stateW = levelData[pc++] & 0xFF;
              int stateX = levelData[pc++] & 0xFF;
              if (negate) {
                  pc = -pc;
              }
              int unitBase = unitType << 3;
              if ((this.unitData2[unitCode][unitBase + 6] & 0xFF00) != 0) {
                  return -pc;
              }
              short tile;
              int tileX = ((tile = this.unitData2[unitCode][unitBase + 0]) >>> 8);
              int tileY = tile & 0xFF;

              if ((tileX < minX) || (tileY < minY)
                      || (tileX >= minX + stateW)
                      || (tileY >= minY + stateX)) {
                  return -pc;
              }
              return pc;
          case 2:
              int resourceId = levelData[pc++];
              negate = (levelData[pc++] & 0xFF) * 10 <= this.scriptCounters[resourceId];
              if (negate) {
                  return pc;
              }
              break;
          case 3:
              negate = levelData[pc++] == this.currentState;
              if (negate) {
                  return pc;
              }
              break;
          case 4:
              negate = (levelData[pc++] & 0xFF) == 1;
              int buildKind = levelData[pc++] & 0xFF;
              // The id byte is shifted before comparing, so a byte of 3 matches selectionKind 768.
              int buildId = (levelData[pc++] & 0xFF) << 8;
              byte buildSlot = levelData[pc++];
              byte buildType = levelData[pc++];

              if (negate) {
                  pc = -pc;
              }

              if (this.expectedKind != buildKind) {
                  return -pc;
              }
              if (this.expectedType != buildType) {
                  return -pc;
              }
              if (this.selectionKind != buildId) {
                  return -pc;
              }
              if ((buildSlot != -1) && (this.targetType != buildSlot)) {
                  return -pc;
              }

              return pc;
          case 5:
              int entryId = levelData[pc++] & 0xFF;
              int entryKey = levelData[pc++] & 0xFF;
              byte entryValue = levelData[pc++];
              int found;
              if ((found = findEntry(entryId, entryKey)) < 0) {
                  return -pc;
              }
              if (entryValue != -1 && found != entryValue) {
                  if (entryValue == 0 && found < 2) {
                      return pc;
                  }
                  return -pc;

              }

              return pc;

          case 6:
              int techCode = levelData[pc++] & 0xFF;
              int techLevel = levelData[pc++] & 0xFF;
              if (this.techFlags[techCode] == techLevel) {
                  return pc;
              }
              break;
          case 7:
              int statPlayer = levelData[pc++] & 0xFF;
              int statIndex = levelData[pc++] & 0xFF;
              int compareMode = levelData[pc++] & 0xFF;
              int compareValue = levelData[pc++] & 0xFF;
              if (compareMode == 0) {
                  if (this.playerStats[statPlayer][statIndex] == compareValue) {
                      return pc;
                  }
              } else if (compareMode == 1) {
                  if (this.playerStats[statPlayer][statIndex] > compareValue) {
                      return pc;
                  }
              } else if (compareMode == 2 && this.playerStats[statPlayer][statIndex] < compareValue) {
                  return pc;
              }
              break;
      }
      return -pc;
  }

  // Runs script actions until the end marker 126.
  private int runScript(int pc, int linkDest) {
      while (true) {
          switch (levelData[pc++]) {
              case 0:
                  int hpCode = levelData[pc++] & 0xFF;
                  int dialogSub = levelData[pc++] & 0xFF;
                  handleCommand(hpCode, this.levelTextTable, dialogSub);
                  break;
              case 1:
                  int jumpPc = levelData[pc++] & 0xFF;
                  if (levelData[jumpPc = skipOperands(jumpPc)] < 0) {
                      levelData[jumpPc] = (byte) -levelData[jumpPc];
                  }
                  break;
              case 2:
                  int unhidePc = levelData[pc++];
                  int unhideTarget = linkDest;
                  if (unhidePc >= 0) {
                      unhideTarget = skipOperands(unhidePc);
                  }
                  if (levelData[unhideTarget] > 0) {
                      levelData[unhideTarget] = (byte) -levelData[unhideTarget];
                  }
                  break;
              case 3:
                  int playerIdx = levelData[pc++];
                  this.scriptCounters[playerIdx] = 0;
                  break;
              case 4:
                  pc++;
                  handleCommand(0, 78, 0);
                  break;
              case 5:
                  pc++;
                  handleCommand(0, 78, 1);
                  break;
              case 6:
                  int spawnX = levelData[pc++] & 0xFF;
                  int spawnY = levelData[pc++] & 0xFF;
                  int spawnType = levelData[pc++] & 0xFF;
                  int spawnState = levelData[pc++] & 0xFF;
                  placeUnit(spawnX, spawnY, spawnType, spawnState, false);
                  break;
              case 7:
                  int ucode = levelData[pc++] & 0xFF;
                  int utype = levelData[pc++];
                  int uparam1 = levelData[pc++] & 0xFF;
                  int uparam2 = levelData[pc++] & 0xFF;
                  int uptr = 0;
                  if (utype == -1) {
                      for (int didx = 0; didx < this.playerStats[ucode][2]; didx++) {
                          if ((this.unitData2[ucode][uptr + 3] & 0xFF) < 2) {
                              this.unitData2[ucode][uptr + 2] = (short) ((uparam1 << 8 | uparam2) & 65535);
                          }
                          uptr += 8;
                      }
                  } else if (utype < 0) {
                      int ustatus = -utype;
                      for (int didx2 = 0; didx2 < this.playerStats[ucode][2]; didx2++) {
                          if ((this.unitData2[ucode][uptr + 3] & 0xFF) == ustatus) {
                              this.unitData2[ucode][uptr + 2] = (short) ((uparam1 << 8 | uparam2) & 65535);
                          }
                          uptr += 8;
                      }
                  } else {
                      refreshUnit(ucode, utype << 3);
                  }
                  break;
              case 8:
                  int val1 = levelData[pc++];
                  int val2 = levelData[pc++] & 0xFF;
                  byte val3 = levelData[pc++];
                  if (val2 >= 5 && val2 <= 7) {
                      this.dirty2 = true;
                  }
                  if (val1 == -1) {
                      for (int val1Idx = 0; val1Idx < 2; val1Idx++) {
                          this.playerStats[val1Idx][val2] = val3;
                      }
                  } else {
                      this.playerStats[val1][val2] = val3;
                  }
                  break;
              case 9:
                  int itemcode4 = levelData[pc++] & 0xFF;
                  int playercode2 = levelData[pc++] & 0xFF;
                  this.techFlags[itemcode4] = (byte) playercode2;
                  break;
              case 126:
                  return pc;
          }
      }
  }

  private int skipOperands(int count) {
      int itemOff = 0;
      while (count > 0) {
          itemOff = skipOperand(itemOff);
          count--;
      }
      return itemOff;
  }

  private int skipOperand(int pc) {
      int whatStat;
      if ((whatStat = this.levelData[pc++]) < 0) {
          whatStat = -whatStat;
      }
      switch (whatStat) {
          case 1:
              pc += 7;
              break;
          case 2:
              pc += 2;
              break;
          case 3:
              pc++;
              break;
          case 4:
              pc += 5;
              break;
          case 5:
              pc += 3;
              break;
          case 6:
              pc += 2;
              break;
          case 7:
              pc += 4;
              break;

      }
      return skipToEnd(pc);
  }

  private int skipToEnd(int pc) {
      while (true) {
          switch (this.levelData[pc++]) {
              case 0:
              case 9:
                  pc += 2;
                  continue;
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
                  pc++;
                  continue;
              case 6:
              case 7:
                  pc += 4;
                  continue;
              case 8:
                  pc += 3;
                  continue;
              case 126:
                  return pc;
          }
      }
  }

  private void addEntry(int player, int what, int how) {
      if (this.eventCount >= 15) {
          return;
      }
      int ptr;
      this.entries[(ptr = this.eventCount * 3)] = player;
      this.entries[(++ptr)] = what;
      this.entries[(++ptr)] = how;

      this.eventCount += 1;
  }

  private int findEntry(int player, int what) {
      for (int i = 0; i < this.eventCount; i++) {
          // entries are stored as (player, what, how) triples
          int ptr = i * 3;
          if ((player < 0) || (this.entries[ptr] == player)) {
              if (this.entries[ptr + 1] == what) {
                  return this.entries[ptr + 2];
              }

          }

      }

      return -1;
  }

  private boolean initLayout(int newState) {
      if (screenWidth <= 128) {
          clipLeft = 4;
          clipRight = (screenWidth - 4);
      } else {
          clipLeft = 8;
          clipRight = (screenWidth - 16);
      }
      if (newState == 0) {
          this.panelReturnState = this.currentState;
      }
      wrapText(panelMessageId);

      animTick = 0;
      needsRedraw = true;
      needsRepaint = true;
      return true;
  }

  // Splits a text entry into lines that fit the panel; '@' codes insert values or a marker line.
  private void wrapText(int msgNum) {
      TextTable txt;
      String text = (txt = new TextTable(this.panelTextTable, this.bank)).getString(msgNum);

      int endLen = text.length() - 1;

      this.itemNames = new String[40];
      int title = 3;
      if (this.panelTitleKind == 1) {
          title = 1;
      }

      TextTable title2;
      this.itemNames[0] = (title2 = new TextTable(79, this.bank)).getString(title);
      this.eventTimer = 1;

      int cPos = 0;
      int lineStart = 0;
      int breakCount = 0;
      // panelTextHeight accumulates the total body height in pixels.
      this.panelTextHeight = 0;
      this.maxLineWidth = 0;
    while (cPos < endLen) {
        int lastBreakPos =  cPos;
        for (; cPos < endLen; cPos++) {
            char c;

            if (((c = text.charAt(cPos)) == '@') || (c == ' ')) {
                breakCount++;
                break;
            }
        }
        if (text.charAt(cPos++) == '@') {
            int iSrc = 0;
      switch (text.charAt(cPos++)) {
          case '1':
            iSrc = -1;
            break;
          case '2':
            iSrc = -2;
            break;
          case '3':
            iSrc = -3;
            break;
          case '4':
            iSrc = -4;
            break;
          case '5':
            iSrc = -5;
            break;
          case '6':
            iSrc = -6;
            break;
          case '7':
            iSrc = -7;
            break;
          case 'A':
            iSrc = 8;
            break;
          case 'B':
            iSrc = -8;
            break;
          case 'C':
            iSrc = -9;
            break;
          case 'D':
            iSrc = -10;
            break;
          case 'E':
            iSrc = -11;
            break;
          case 'F':
            iSrc = -12;
            break;
          case 'G':
            iSrc = -13;
            break;
          case 'V':
            iSrc = -1000;
                          break;
            }

            int width2 = 0;
      // Digits 1 to 7 insert numericValues[0..6], B to G insert textArgs[0..5] and V inserts the
      // version text. Each of these takes a whole line.
      if (iSrc < 0) {
          if (iSrc == -1000) {
              this.itemNames[this.eventTimer] = this.versionText;
          } else {
              int i2;
              if ((i2 = -iSrc) > 7) {
                  this.itemNames[this.eventTimer] = ("" + this.textArgs[(i2 - 8)]);
              } else {
                  this.itemNames[this.eventTimer] = ("" + this.numericValues[(i2 - 1)]);
              }
          }
          width2 = measureText(this.itemNames[(this.eventTimer++)]);
          this.panelTextHeight += this.lineHeight + this.textBaselineOffset + 2;
      } else if (iSrc == 0) {
          this.itemNames[this.eventTimer] = text.substring(lineStart, cPos - 2);
          width2 = measureText(this.itemNames[(this.eventTimer++)]);
          this.panelTextHeight += this.lineHeight + this.textBaselineOffset + 2;
      } else {
          // positive codes leave an empty slot that is drawn as a marker
          this.itemNames[(this.eventTimer++)] = null;
          width2 = 64;
          this.panelTextHeight += 32 + this.textBaselineOffset + 2 + (this.lineHeight << 1);
      }
                    lineStart = cPos;
                    breakCount = 0;
                    if (this.maxLineWidth < width2) {
                        this.maxLineWidth = width2;
                    }
                } else if (this.font.substringWidth(text, lineStart, cPos - lineStart) >= this.clipRight - this.clipLeft) {
                    if (breakCount < 1) {
                        lineStart = cPos;
                        breakCount = 0;
                    } else {
                        this.itemNames[this.eventTimer] = text.substring(lineStart, lastBreakPos);
                        int width2 = measureText(this.itemNames[(this.eventTimer++)]);
                        this.panelTextHeight += this.lineHeight + this.textBaselineOffset + 2;

                        lineStart = lastBreakPos;
                        cPos = lastBreakPos;
                        breakCount = 0;
                        if (this.maxLineWidth < width2) {
                            this.maxLineWidth = width2;
                        }
                        if (cPos >= endLen) {
                            break;
                        }
                    }
                } else if (cPos >= endLen) {
                    this.itemNames[this.eventTimer] = text.substring(lineStart, endLen + 1);
                    int width2 = measureText(this.itemNames[(this.eventTimer++)]);
                    this.panelTextHeight += this.lineHeight + this.textBaselineOffset + 2;

                    if (this.maxLineWidth < width2) {
                        this.maxLineWidth = width2;
                    }
            break;
                }

            }
        this.scrollPos = 0;

        this.maxScroll = (this.panelTextHeight - (this.bottomY - this.clipY) + 16 + (this.lineHeight << 1));
        this.actionCode = 0;
        this.pendingAction = 0;
    }

  private void resetView() {
    this.actionCode = 0;
    this.pendingAction = 0;
      clearArray(this.itemNames);
    this.needsRedraw = true;
    this.needsRepaint = true;

    this.clipLeft = 0;
    this.clipRight = this.screenWidth;
  }

  private void drawTextPanel(Graphics g) {
      int x;
      int y;

      x = ((this.screenWidth - this.maxLineWidth >> 1) - 8);
      y = ((this.bottomY - this.clipY - this.panelTextHeight >> 1) + this.clipY) - 8;
      int width = this.maxLineWidth + 16;
      int height = this.panelTextHeight + 24;
      int otherY = y + height - 8;

      if (x < 0) {
          x = 0;
      }
      if (width > this.screenWidth) {
          width = this.screenWidth;
      }
      if (y < this.clipY) {
          y = this.clipY;
      }
      if (height > this.bottomY - this.clipY) {
          height = this.bottomY - this.clipY;
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      drawPanel(g, x, y, width, height);
      int origX = x;

      x += 2;
      y += 6;
      width -= 4;
      height -= 12;
      g.setClip(x, y, width, height);

      y += 2;
      int lineY = y - this.scrollPos;

      for (int line = 1; line < this.eventTimer; line++) {
          if (this.itemNames[line] == null) {
              // an empty line is drawn as a red diamond
              int top = lineY + this.lineHeight;
              int centerX;
              int left;
              int right = (left = (centerX = screenWidth >> 1) - 32) + 64;
              int middleY = top + 16;
              int bottom = top + 32;
              g.setColor(16711680);

              g.drawLine(left, middleY, centerX, top);
              g.drawLine(right, middleY, centerX, top);
              g.drawLine(left, middleY, centerX, bottom);
              g.drawLine(right, middleY, centerX, bottom);
              left++;
              g.drawLine(left, middleY, centerX, top);
              g.drawLine(right, middleY, centerX, top);
              g.drawLine(left, middleY, centerX, bottom);
              g.drawLine(right, middleY, centerX, bottom);

              lineY = bottom;
          } else {
              int textX = (this.screenWidth - this.measureText(this.itemNames[line])) >> 1;
              this.drawShadowText(g, this.itemNames[line], textX, lineY, this.animTick - line);

              lineY += this.lineHeight + this.textBaselineOffset + 2;
          }
      }
      g.setClip(0, 0, this.screenWidth, this.screenHeight);

      int titleWidth = this.measureText(this.itemNames[0]);

      int barX = origX - ((titleWidth + 24 - 12) >> 1);
      int barY = otherY;
      int barHeight = this.lineHeight + 12;

      if (barX < 0) {
          barX = 0;
      }

      if (barY + barHeight > this.bottomY) {
          barY = this.bottomY - barHeight;
      }

      drawPanel(g, barX, barY, titleWidth + 24 - 12, barHeight);
      barX += 6;
      barY += 6 + this.textBaselineOffset;
      int bright = (MediaUtils.sine((this.animTick << 6) + 512) >> 10) + 128;
      g.setColor(16777215);
      g.drawString(this.itemNames[0], barX + 1, barY + 1, 20);

      g.setColor((bright << 16 | bright << 8) & 0xffff00);
      g.drawString(this.itemNames[0], barX, barY, 20);

      if (this.animTick++ > 10) {
          switch (this.actionCode) {
              case 3:
              case 19:
                  this.scrollPos -= 4;
                  break;
              case 6:
              case 22:
              case 38:
              case 47:
                  this.currentMode = this.panelReturnState;
                  this.actionCode = 0;
                  this.pendingAction = 0;
                  break;
              case 9:
              case 25:
                  this.scrollPos += 4;
                  break;
          }
      }

      this.drawScrollArrows(g, this.screenWidth - 6 >> 1, barY);
  }

  private void drawScrollArrows(Graphics g, int x, int y) {
      if (this.scrollPos > this.maxScroll) {
          this.scrollPos = this.maxScroll;
      }
      if (this.scrollPos < 0) {
          this.scrollPos = 0;
      }
      // arrows blink on every other frame
      if ((this.frameCounter2 & 0x1) == 0) {
          return;
      }
      if (this.maxScroll > 0) {
          if (this.scrollPos > 0) {
              drawSpriteClipped(g, 21, x, this.clipY + 2, 0, 0, 7, 6, 0, 0);
          }
          if (this.scrollPos < this.maxScroll) {
              drawSpriteClipped(g, 21, x, this.bottomY - 8, 7, 0, 7, 6, 0, 0);
          }
      }


  }

  private void handleCommand(int command, int fromScene, int toScene) {
    // Nothing is recorded unless requestState(2) permits the switch.
    if (!requestState(2)) {
      return;
    }

    this.panelTitleKind = command;
    this.panelTextTable = fromScene;
    this.panelMessageId = toScene;

    // Scene 78 switches to state 14 + toScene at full screen and settles progress according to
    // gameType.
    if (fromScene == 78) {
        this.clipY = 0;
        this.clipLeft = 0;
        this.bottomY = this.screenHeight;
        this.clipRight = this.screenWidth;

        changeState(14 + toScene, false);
        loadSettings();

        switch (this.gameType) {
            case 0:
                writeValue(32,2, randomSeedHigh << 8 | randomSeedLow);
                this.currentState = 12;
                this.currentScene = 1;
                break;
            case 32:
                if (this.bankProgress[this.bank] < 6) {
                    // This only ever raises the stored value, to levelSelection + 1, and only when
                    // toScene is 0.
                    if ((toScene == 0) && (this.bankProgress[this.bank] < this.levelSelection + 1)) {
                        this.bankProgress[this.bank] = (this.levelSelection + 1);
                    }

                    this.currentScene = 12;
                } else {
                    this.currentScene = 1;
                }

                this.currentState = 12;
                break;
            case 16:
                // The step advances only when the finished step equals the current one, so
                // replaying an earlier step does not advance it. Past step 2 it goes to scene 1
                // with panelMessageId 2 instead.
                if ((toScene == 0) && (this.campaignStep == this.levelSelection)) {
                    if (this.campaignStep < 2) {
                        this.campaignStep += 1;

                        this.currentScene = 11;
                    } else {
                        this.panelMessageId = 2;
                        this.currentScene = 1;
                    }
                }
                this.currentState = 4;
                break;
            case 48:
                this.currentState = 4;
                this.currentScene = 0;
                break;
            default:
                break;
        }
        // Only toScene 0 writes campaignStep and both bankProgress entries, then saves.
        if (toScene == 0) {
            writeValue(34,1, this.campaignStep);
            for (int i = 0; i < 2; i++) {
                writeValue(35 + i,1,this.bankProgress[i]);
            }
            saveSettings();
        }
    }


  }




  private int measureText(String string) {
    if (string == null) {
      return 0;
    }
    return this.font.stringWidth(string);
  }

  private boolean resetCredits() {
    this.hintTop = "Also available on PC";
    this.hintBottom = "www.game-site.example";

    this.animTick = 0;
    return true;
  }



  private void drawCredits(Graphics credits) {
    int barSize;
    credits.setColor(16777215);
    credits.setClip(0, 0, this.screenWidth, this.screenHeight);
    credits.fillRect(0, 0, this.screenWidth, this.screenHeight);

    int creditsX = this.screenWidth - 176 >> 1;
    int creditsY = this.screenHeight - 208 >> 1;

    if ((this.animTick >= 5) || (this.animTick < 0)) {
      drawSprite(credits, 13, creditsX, creditsY, 0);
      if (this.animTick > 0) {
        barSize = this.animTick - 10 << 1;
      } else {
        barSize = Math.min(this.lineHeight + 8, -this.animTick << 1);
      }

      int textX = this.screenWidth - (barSize << 3) + 50;

      if (barSize > this.lineHeight + 8) {
        barSize = this.lineHeight + 8;
      }
      int barY = this.screenHeight - barSize;
      int barHeight = barSize;
      int barUpper = this.screenHeight - barSize;
      if (this.animTick == -40) {
        credits.setColor(16777152);
      } else {
        credits.setColor(16777215);
      }
      credits.fillRect(0, barY, this.screenWidth, barHeight);

      credits.setColor(0);
      credits.fillRect(0, barY, this.screenWidth, 1);

      if (this.animTick > 0) {
        credits.setColor(10526880);

        credits.drawString(this.hintTop, textX + 2, barY + 3, 20);
        credits.drawString(this.hintTop, textX + 1, barY + 5, 20);

        credits.setColor(0);
        credits.drawString(this.hintTop, textX, barY + 4, 20);
      }
      int hintWidth = this.font.stringWidth(this.hintBottom);

      int hintX = textX + hintWidth;

      if (this.animTick < 0) {
        hintX = (this.screenWidth - hintWidth >> 1) - (this.animTick + 41 >> 1);
      } else if (hintX < this.screenWidth - hintWidth >> 1) {
          this.animTick = -41;
        hintX = this.screenWidth - hintWidth >> 1;
      }

      int hintLayer1X = 2;
      int hintLayer2X = 1;

      if (this.animTick < 0) {
        hintLayer1X = -(40 + this.animTick) - 1;
        hintLayer2X = hintLayer1X << 2;
      }

      if (this.animTick > 0) {
        credits.setColor(10526880);
      } else {
        if (this.animTick == -40) {
          credits.setColor(16777215);
        } else {
          credits.setColor(12632256);
        }
      }
      credits.drawString(this.hintBottom, hintX + hintLayer1X, barY + 3, 20);
      credits.drawString(this.hintBottom, hintX + hintLayer2X, barY + 5, 20);

      if (this.animTick == -40) {
        credits.setColor(12632256);
      } else {
        credits.setColor(1048576);
      }
      credits.drawString(this.hintBottom, hintX, barY + 4, 20);

      if (this.animTick < 0) {
        if (this.animTick == -1) {
          this.currentMode = 4;
          this.currentScene = 0;
        }
        if (this.animTick > -30) {
          // fade out with random white lines above the bar
          credits.setColor(16777215);

          Random random = new Random();
          int lineCount = this.screenHeight * (30 + this.animTick) / 5;
          boolean[] glitchArray = new boolean[barUpper];
          for (int i = 0; i < lineCount; i++) {
            int row;
            if (!glitchArray[(row = Math.abs(random.nextInt() % barUpper))]) {
              credits.fillRect(0, row, this.screenWidth, 1);
              glitchArray[row] = true;
            }
          }
        }

      }

    } else {
      if (creditsY < 0) {
        creditsY = 0;
      }
      drawSprite(credits, 13, creditsX, creditsY, 0);
    }
    this.animTick += 1;
  }
}
