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

// Game canvas logic: start-up, settings storage, key mapping, painting and screen-state changes.
final class GameScreen extends GameApp implements CommandListener {
    public IxdeVik_2 midlet2;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int panelX;
    public int panelY;
    public int scrollY2;
    public int viewWidth;
    public int animationStep;
    public int delay;
    public boolean needsRedraw = false;
    public boolean needsRepaint = false;
    public String[] textLines;
    public String caption;
    public byte displayMode = 0;
    public int lineHeight;
    public int frameCounter;
    public Font font;
    public int scale = 256;
    public short mapCols;
    public short mapRows;
    public short tileTotal;
    public int[][] unitData;
    public short[][] eventQueue;
    public short[] tileFlags;
    public int[][] playerStats;
    public int currentState;
    public int currentMode;
    public int stateFrames;
    public boolean scrolling;
    public int actionTimer;
    public int cursorX;
    public int cursorY;
    public int screenId;
    public int cursorFrame;
    public int[] numericValues;
    public boolean soundEnabled = true;
    public int[] colorPalette;
    public int campaignStep;
    public int frameCounter2;
    public boolean errorFlag;
    public boolean failed;
    public byte[] mapData;
    public int cameraX;
    public int cameraY;
    public int cameraStep;
    public int mapWidth;
    public int mapHeight;
    public int viewCols;
    public int viewRows;
    public int tileSize;
    public int halfTile;
    public String[] itemNames;
    public int menuIndex;
    public int menuCount;
    public int restartIndex;
    public int menuTop;
    public int menuScroll;
    public int selectedUnit;
    public int selectedBuilding;
    public int targetX;
    public int targetY;
    public int unitType;
    public int buildType;
    public int resourceType;
    public int progress;
    public int progressMax;
    public int animFrame;
    public int animTick;
    public int blinkTimer;
    public Graphics bufferGraphics;
    public byte[] spriteData;
    public byte[] frameData;
    public byte[] animData;
    public boolean exitRequested = false;
    public byte[] settings;
    public static boolean resourcesLoaded;
    public int lookupSize;
    public short[] lookupTable;
    public int lookupResult;
    public int actionCode2;
    public int actionCode;
    public String playerName;
    public String pauseText = "Pause";
    public String loadingMessage;
    public int hintTimer;
    public String hintTop;
    public String hintBottom;
    public int textX;
    public int textY;
    public boolean scrollUp;
    public boolean scrollDown;
    public int clipLeft;
    public int clipRight;
    public int clipY;
    public int bottomY;
    public boolean dirty2;
    public int entryCount;
    public int entryIndex;
    public int[] entryValues;
    public int listTop;
    public int listSize;
    public byte[] entryFlags;
    public int stockCount;
    public int stockLimit;
    public int[] resources;
    public byte[] unitCounts;
    public int[] playerCounters;
    public int turn;
    public int turnTimer;
    public int enemyCount;
    public int allyCount;
    public int score;
    public int bestScore;
    public static int maxUnits = 12;
    public static int maxTurns = 45;
    PlacementGenerator placementGenerator;
    public int popupX;
    public int popupY;
    public byte[] script;
    public int currentScene;
    public int lastHover;
    public int hoverIndex;
    public int scriptOffset;
    public int elementX;
    public int elementY;
    public int elementWidth;
    public int elementHeight;
    public boolean firstFrame = true;
    public int level;
    public int levelIndex = 0;
    public int objectiveCount;
    public int objectiveIndex;
    public int timeLimit;
    public int elapsed;
    public int winner;
    public int loser;
    public int bonus;
    public int penalty;
    public Image[] images;
    public int keyRepeat;
    public int lastInput;
    public int keyTimer;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int inputKey;
    public boolean pendingFlag;
    public byte[] saveData;
    public short[][] unitData2;
    public int keyHeld = 0;
    int[][] palettes = {{2385412, 47872, 3438335, 2129920, 8433664, 4235264, 8404992, 15790080, 8421376, 12632192, 8421504,
            10526848, 10526975, 128, 15728640, 2121728, 15790320, 16777215},
            {7762180, 16445976, 3276704, 15393286, 49152, 4235264, 8404992, 15790080, 8421376, 16763186, 8421504,
            10526848, 10526975, 128, 15728640, 2121728, 15790320, 16777215},
            {7500354, 16118997, 3263743, 15723959, 5733719, 4235264, 8404992, 15790080, 8421376, 12632192, 8421504,
            10526848, 10526975, 128, 15728640, 2121728, 0, 16744448}};
    public int[] activePalette;
    public int selectedEntry = -1;
    public int bank = 0;
    public int pressedKey = -1;
    public int direction = 1;
    public byte[] tutorialScript = {11, 2, 10, 1, 12, 2, -1, 11, 3, 12, 5, 6, 1, 7, 1, 5, 1, 10, 1, -1, 11, 5, 12, 5, 8, 1, 7, 1,
            10, 1, 2, 1, -1, 11, 5, 8, 1, 12, 5, 7, 1, 3, 1, 2, 1, 10, 1, 10, 1, -2};
    boolean hasMap;

    GameScreen(IxdeVik_2 midlet) {
        super(midlet);
        midlet2 = midlet;
        System.gc();
        playerName = new StringBuffer().append("V").append(midlet.getAppProperty("MIDlet-Version")).toString();
        ResourcePack.setMode(0);
    }

    /**
     * Exit runs from the timer tick, so a request set anywhere takes effect on the next tick.
     */
    public final void onTick() {
        if (exitRequested) {
            midlet2.exitGame();
        }
    }

    /**
     * Ignored until 20 frames have been painted and the MIDlet is initialized, so an early show
     * event changes nothing.
     */
    public final synchronized void onShow() {
        if (frameCounter2 < 20 ||
            !IxdeVik_2.initialized) {

            return;
        }
        animationStep = 0;
        dirty2 = true;
        // Text 8 of table 0x4f becomes the second line of the pause screen drawn in onPaint.
        loadingMessage = new TextTable(0x4f, bank).getString(8);
    }

    public final void onHide() {
        if (frameCounter2 < 20 ||
            !IxdeVik_2.initialized) {

            return;
        }
        // If sound was not allowed, muted is set, and onPaint then shows the pause screen instead
        // of the game.
        MediaUtils.stopSound();
        if (!MediaUtils.soundAllowed) {
            MediaUtils.muted = true;
        }
        MediaUtils.soundAllowed = false;
        // Images are released while hidden; failed makes onPaint wait for 9000 free bytes before
        // drawing again.
        releaseImages();
        failed = true;
        actionCode = 0;
    }

    public static void releaseResources() {
        PlacementGenerator.release();
    }

    public final int initialize() {
        System.gc();
        MediaUtils.initSineTable();
        lookupResult = 0;
        loadTable(11);
        settings = null;
        // Allocated before loadSettings because, on first run, this zero-filled buffer is what
        // gets stored as record 1.
        settings = new byte[50];
        loadSettings();
        loadImages();
        playerStats = new int[2][91];
        unitData2 = new short[2][400];
        unitData = new int[2][176];
        eventQueue = new short[2][20];
        tileFlags = new short[4096];
        font = Font.getDefaultFont();
        lineHeight = 20;
        frameCounter = -3;
        viewWidth = 20;
        script = ResourcePack.readRawData(0, 0);
        currentMode = 4;
        currentScene = 2;
        frameCounter2 = 0;
        numericValues = new int[7];
        playerCounters = new int[4];
        // Bank indexes colorPalette, which has two entries, so values of 2 or more are reset to 0
        // below.
        bank = readValue(28, 1);
        // bytes 38..41 of the settings count the launches
        int i;
        int j;
        j = i = readValue(38, 4);
        j++;
        // A zero count means first launch, so the language comes from the device locale and is
        // written to byte 31.
        if (i != 0) {
            TextTable.language = readValue(31, 1);
            writeValue(38, 4, j);
            saveSettings();
        } else {
            TextTable.language = getLocaleIndex();
            writeValue(31, 1, TextTable.language);
        }
        writeValue(38, 4, j);
        if (bank >= 2) {
            bank = 0;
        }
        campaignStep = readValue(34, 1);
        colorPalette = new int[2];
        for (int k = 0; k < 2; k++) {
            colorPalette[k] = readValue(35 + k, 1);
        }

        // A zero byte means the option is on for both sound flags.
        if (settings[29] == 0) {
            soundEnabled = true;
        } else {
            soundEnabled = false;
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
        // Only the part before the first '-' is compared, so "de-DE" gives 1; "en_US", an unknown
        // language or no locale all give 2.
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
        // The size is read only once the canvas is shown, so it is the full-screen size.
        canvas.setFullScreenMode(true);
        while (!canvas.isShown()) {
        }
        setSize(canvas.getWidth(), canvas.getHeight());
        canvas.startTimer(80, 1);
    }

    /**
     * Nulls the slots but keeps the array, so its contents can be collected while the reference
     * stays valid.
     */
    private static void clearArray(Object[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            array[i] = null;
        }
    }

    private void loadMessages() {
        // The delay mark only moves once 50 or more frames have passed since it was last set.
        if (frameCounter2 - delay >= 50) {
            delay = frameCounter2;
        }
        // Hints stay on screen for 20 painted frames; onPaint counts hintTimer down and clears
        // both lines at zero.
        hintTimer = 20;
        hintTop = null;
        hintBottom = null;
        TextTable texttable = new TextTable(0x4f, bank);
        hintTop = texttable.getString(5);
        hintBottom = texttable.getString(4);
    }

    private void changeState(int key, boolean flag) {
        // Repeating the current sound id is ignored, so a held request is not restarted.
        if (inputKey == key) {
            return;
        }
        // Setting ready asks onPaint to play inputKey on its next frame.
        MediaUtils.ready = true;
        inputKey = key;
        pendingFlag = flag;
        keyHeld = 0;
    }

    public final void onKeyPressed(int code) {
        lookupResult = 0;
        // Table entries are (key, action) pairs at even and odd indices; the first match wins and
        // an unmapped key yields action 0.
        for (int i = 0; i < lookupSize ; i++) {
            if (code == lookupTable[i << 1]) {
                lookupResult = lookupTable[(i << 1) + 1];
                break;
            }
        }
        actionCode2 = actionCode = lookupResult;

    }

    /**
     * Releasing any key clears every pending action, not just the one that was pressed.
     */
    public final void onKeyReleased() {
        lookupResult = 0;
        actionCode2 = lastInput = actionCode = 0;
    }

    private void loadTable(int i) {
        byte tableData[] = com.jalvirel.mad.ResourcePack.readRawData(i, 0);
        // Each 4 bytes hold two little-endian shorts, a key code and its action; trailing bytes
        // beyond a multiple of 4 are ignored.
        lookupSize = tableData.length >> 2;
        lookupTable = new short[lookupSize << 1];
        for (int j = 0; j < lookupSize << 1 ; j++) {
            // The high byte is not masked, so its sign carries into the short: bytes 0xFB, 0xFF,
            // 0x03, 0x00 map key -5 to action 3.
            lookupTable[j] = (short)(tableData[j << 1] & 0xff | tableData[(j << 1) + 1] << 8);
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
        // Command types go through the same key table, so soft commands need entries there too.
        onKeyPressed(command.getCommandType());
    }

    private void loadSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(".nfo", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(settings, 0, settings.length);
            } else {
                // The stored record replaces the buffer, so its length is whatever was saved
                // rather than 50.
                settings = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
            return;
        }
        catch (RecordStoreException eRecordStoreException) {
            // On failure the in-memory settings are kept unchanged.
            return;
        }
    }

    private void saveSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(".nfo", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(settings, 0, settings.length);
            } else {
                // Settings always live in record 1, overwritten in place.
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

    /**
     * Writes k as j little-endian bytes, the inverse of readValue: writeValue(38, 4, 258) stores
     * 2, 1, 0, 0. Bytes above j are dropped.
     */
    private void writeValue(int i, int j, int k) {
        for (; j > 0; j--) {
            settings[i++] = (byte) (k & 0xff);
            k >>= 8;
        }

    }

    public final void onPaint(Graphics g) {
        try {
            frameCounter2++;
            // After a failure or release, painting is skipped and gc runs until at least 9000
            // bytes are free.
            if (failed) {
                if (Runtime.getRuntime().freeMemory() < 9000L) {
                    System.gc();
                    return;
                }
                failed = false;
            }
            // Resume path: clear to black, drop images, then let the current state rebuild what it
            // needs. failed makes the next frame check memory first.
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
                failed = true;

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
                        if (restartIndex == 1) {
                            paintMap(g);
                        } else if (restartIndex == 4 && screenId != 78) {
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

            // Pause screen; any mapped key sets paused, so the next frame takes the resume path
            // above.
            if (MediaUtils.muted) {
                animationStep = 0;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setFont(font);
                g.setColor(16777215);

                // Anchor 20 is TOP|LEFT, and frameCounter shifts every text baseline by the same
                // amount.
                g.drawString(pauseText, screenWidth - measureText(pauseText) >> 1, (screenHeight - lineHeight >> 1) + frameCounter, 20);
                // the second line sways sideways
                int offset = MediaUtils.sine(frameCounter2 << 5) >> 11;
                g.drawString(loadingMessage, offset + (screenWidth - measureText(loadingMessage) >> 1), (screenHeight - lineHeight >> 1) + frameCounter + (lineHeight << 1), 20);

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
            // Game drawing is limited to the clip rectangle that the states maintain.
            g.setClip(clipLeft, clipY, clipRight - clipLeft, bottomY - clipY);
            // Rendering and per-frame logic run only once the state entered by updateState is
            // complete.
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
                        if (!hasMap) {
                            runTurn();
                        }
                        updateEntities();
                        runCommandScript();
                        if (hintTimer > 0) {
                            if (hintTop != null) {
                                // Each hint is drawn in black, then in white one pixel up and
                                // left, giving a drop shadow.
                                g.setColor(0);
                                g.drawString(hintTop, clipLeft + 2, bottomY - (lineHeight - frameCounter), 20);
                                g.setColor(0xffffff);
                                g.drawString(hintTop, clipLeft + 1, bottomY - (lineHeight - frameCounter + 1), 20);
                            }

                            if (hintBottom != null) {
                                g.setColor(0);
                                g.drawString(hintBottom, clipLeft + 2, bottomY - ((lineHeight << 1) - frameCounter), 20);
                                g.setColor(0xffffff);
                                g.drawString(hintBottom, clipLeft + 1, bottomY - ((lineHeight << 1) - frameCounter + 1), 20);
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
                // && binds tighter than ||: the caption bar shows in state 6 when the view is
                // shortened, or in state 7 with entries.
                if (bottomY != screenHeight && currentState == 6 || currentState == 7 && entryCount != 0) {
                    int i = 0;
                    int top = scrollY2;
                    int y = screenWidth - 23;
                    int n = measureText(caption);
                    g.setClip(23, top, y, viewWidth);
                    g.setColor(0);
                    g.fillRect(23, top, y, viewWidth);

                    // captions wider than the bar scroll through it
                    int k1;
                    if (n > y) {
                        // The caption moves 2 pixels per frame. With a 176-wide screen the bar is
                        // 153 wide, and a 200-pixel caption starts at x 176 and repeats every 176
                        // frames or so.
                        k1 = 23 - (actionTimer++ << 1) % (y + n);
                    } else {
                        // A caption that fits starts at the bar's left edge, x 23.
                        k1 = 23 - y;
                    }

                    g.setColor(0xffffff);
                    g.drawString(caption, k1 + y, top + frameCounter, 20);
                }
                // Runs cleanup for the old state in the same frame a new mode was requested.
                exitState();
            }
            if (MediaUtils.ready) {
                if (!MediaUtils.soundEnabled) {
                    MediaUtils.ready = false;
                } else if (inputKey >= 0) {
                    // With under 2048 bytes free, the current sound is stopped once and ready
                    // stays set, so playback is retried each frame.
                    if (Runtime.getRuntime().freeMemory() < 2048L) {
                        if (keyHeld == 0) {
                            MediaUtils.stopSound();
                            keyHeld++;
                        }
                    } else if (MediaUtils.playSound(inputKey)) {
                        MediaUtils.ready = false;
                        keyHeld = 0;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception drops images and enters the low-memory wait instead of ending the
            // MIDlet.
            errorFlag = true;
            System.out.println(e.toString());
        }

        if (errorFlag) {
            releaseImages();
            errorFlag = false;
            failed = true;
        }
    }

    /**
     * currentMode is the target and currentState the active one. While entering, currentState is 0
     * and stateFrames counts attempts passed to the enter method. Modes not listed below never
     * complete.
     */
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
        // renderState draws nothing in state 0, so only the enter method runs on these frames.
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
                drawTextCentered(g);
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

    /**
     * Modes 7 and 8 are refused during a pending transition and from state 1, so a refused request
     * leaves the mode unchanged.
     */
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

    /**
     * Called on every frame of the transition: phase 0 prepares the scene and returns false, and
     * the next frame returns true, so entry takes two frames.
     */
    private boolean enterState(int phase) {
        releaseImages();
        clipLeft = 0;
        clipRight = screenWidth;
        clipY = 0;
        bottomY = screenHeight;
        hintTimer = 0;
        loadScript();

        if (phase == 0) {
            // A remembered hover index replaces the first byte of the scene record when it differs
            // from the current scene.
            if (lastHover >= 0 && currentScene != lastHover) {
                script[scriptOffset + 0] = (byte) lastHover;
            }

            needsRedraw = true;
            needsRepaint = true;

            switch (currentScene) {
                case 10:

                    // Scene 10 sets this element byte and then falls through to share scene 0's
                    // sound request.
                    int l = elementOffset(5);

                    script[l + 10] = 2;

                case 0:

                    changeState(13, true);

                    break;
                case 7:

                    int i1 = elementOffset(4) + 9;
                    int b0 = 0;
                    // The menu elements start at the current values. The first sound byte is 1
                    // when on, the second 0 when on, matching the settings byte.
                    if (soundEnabled) {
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
                    // Shows the palette index chosen for the current bank, with the value one
                    // above it in the preceding byte.
                    script[i1 + 1] = (byte) (colorPalette[bank] + 1);
                    script[i1 + 2] = (byte) colorPalette[bank];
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
}
