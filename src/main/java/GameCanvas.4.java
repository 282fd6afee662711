import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener, GameCallback {

    private static boolean initDone = false;
    private static byte[][] spriteFrames;
    private static byte[][][] mapLayers;
    private static byte[] dataBytes;
    private static int pendingValue;

    // PNG end chunk marker
    public static byte[] pngEndChunk = {0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte)0xAE, 'B', '`', (byte)0x82};

    public static short paletteSkipKey = -1;
    private static boolean busy = false;
    private static short clipWidth;
    private static short clipHeight;
    private static short cursorPos2;
    private static boolean busy2;
    private static int cameraY;
    private static long elapsedTime;
    private static int levelIndex;
    private static short[][] levelLayouts;
    private static short[][] levelRows;
    private static short[][] collisionGrid;
    private static int frameStep;
    private static short[][][] tileMap;
    private static byte mapRows;
    private static byte currentLayer;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int targetX = 0;
    public static int gameStarted = 0;

    // Screen dimensions
    private static int screenWidth = 240;
    private static int screenHeight = 320;

    private static int markerX = 0;
    private static int mapViewWidth = 240;
    private static int mapViewHeight = 320;

    private static byte currentTrack = (byte)0xFF; // -1
    private static boolean flagK;
    private static int currentLevel = -1;
    private static int difficulty = 1;

    // Key bindings
    public static int[][] keyBindings;

    private static int[] heldKeys = new int[2];
    private static int heldCount;

    private static boolean drawPending = false;
    private static short[][][] enemyLayouts;
    private static short[] colorPalette;
    private static int screenId;
    private static int loadStep;
    private static boolean flagP;
    private static boolean drawingBackdrop;
    private static int cycleStart = -1;
    private static int keyB = -1;
    private static Player musicPlayer;
    private static boolean isMusicPlaying;
    private static int keyC = -1;
    private static int lastY;
    private static boolean fadeIn;
    private static boolean fadeOut;

    private static boolean[][] canLink = new boolean[6][6];
    private static boolean[][] canChain = new boolean[6][6];

    // Indexed by stage number
    private static byte[] itemTable = {0, 0, 0, 0, 2, 0, 0, 1, 1};

    // Countdown of the transition state
    private static long elapsedTime2;

    private static int deathCount = 0;
    public static short currentLevel3 = -1;

    private static boolean drawDirty;
    private static boolean exitRequested;
    private static int comboTimer;
    private static int fadeAlpha;
    private static int bulletCooldown;
    private static int backgroundColor2 = 16777215;
    private static int menuPage;
    private static int cursorCol;
    private static int cursorRow;

    public static short[][][] levelData;

    private static int frameCounter;
    private static boolean isCheatEnabled;
    private static boolean autoScroll;
    private static long elapsedMs2;
    private static int hintTimer;
    private static int cursorRow2;

    public static int stageMode = 3;
    // Current stage number (0-based)
    public static int currentStage = 0;
    public static int highScore = 0;

    private static int maxCombo = 5;
    private static int bonusTimer;
    private static int exitIndex = -1;

    public static boolean introSkipped;

    private static long timeLeft;
    private static long timeLimit;

    public static int bonusA = 0;
    public static int bonusB = 0;
    public static int bonusC = 0;
    public static boolean isHighScoreNew;
    public static boolean isRecordSaved;

    private static int blinkTimer;
    private static boolean blinkOn;
    public static boolean cheatMode;

    private static long lastInputTime;
    private static long lastFrameTime;

    private static int menuStartIndex = 1;
    private static int menuEndIndex = 2;
    private static int minSpeed = 1;
    private static int levelCount = 2;

    public static AirUnit hero;

    public static int cursorX;
    public static int cursorY;
    private static Actor[] actorPool = new Actor[5];
    public static Actor entityList;
    public static Actor bossActor;
    public static Actor activeList;
    public static Actor bodyList;
    public static Actor enemyActor;
    public static Actor itemActor;

    public static int appState;

    private static boolean isDebugMode;
    private static boolean hidden = false;
    private static boolean isReady = false;
    private static Image backBuffer2 = null;
    private static Image gameOverImage = null;
    private static Image titleImage = null;
    private static Image fontImage = null;
    private static Image hudImage = null;
    private static byte continueCount = 0;

    private static boolean isFadingOut = false;

    private static int menuCursor2 = 0;

    private static boolean introPlaying = true;

    public static int edgeMargin = 20;
    public static int lastScore;
    public static int bestScore;
    private static boolean isBonusActive = false;
    private static int bonusMultiplier = 0;
    private static boolean dimScreen = false;
    private static int confirmIndex = -1;

    private static int[][] buttonLayoutA = new int[][]{{2, 52, -3}, {3, 54, -4}, {0, 50, -1}, {1, 56, -2}, {6, 49, -6, 53, 53, -5}, {7, 51, -7}};
    private static int[][] buttonLayoutB = new int[][]{{1, 52, -3}, {2, 54, -4}, {19, 50, -1}, {15, 51}, {17, 55}, {18, 57}, {25, 56, -2}, {16, 49, 53, 53, -5}, {21, 42, -6, -7}};
    private static int enemyCount;

    private static int dialogMode;

    private static boolean gcDone = false;
    private static boolean isGameWon = false;

    public static boolean needsRedraw;
    private static Image cursorImage;
    private static Image cursorImage2;
    private static int pageOffset;
    private static boolean autoAdvance;
    private static int lastResult = -1;
    private static boolean isConfigLoaded = false;

    /**
     * MIDP constants: proportional face, plain style, small size.
     */
    public static final Font smallFont = Font.getFont(64, 0, 8);

    private static final void updateState(long v) {
        // On return from a hide, the time spent away is dropped (v = 0) so timers do not jump.
        // During startup the restore waits until appState leaves 1.
        if (isReady) {
            if (appState != 1) {
                restoreAfterHide();
                isReady = false;
                v = 0;
            }
            if (appState == 7) {
                needsRedraw = true;
            }
        }

        switch (appState) {
            // Startup loading
            case 1:
                drawPending = true;
                isDebugMode = false;
                // The numbered prints trace how far startup got, in order 0 to 14.
                System.out.println("0");
                loadSettings();
                System.out.println("1");
                allocateBuffers(0x1883);
                System.out.println("2");
                releaseBuffers();
                System.out.println("3");
                System.gc();
                allocateBuffers(2100);
                System.out.println("4");
                initText();
                System.out.println("5");
                setTextMode(menuCursor2);
                System.out.println("6");
                loadProgressImage();
                System.out.println("7");
                loadImages();
                System.out.println("8");
                resetTimer();
                System.out.println("9");
                setViewport(0, 0, 240, 320);
                System.out.println("10");
                AirUnit.targetList = new Actor(40);
                enemyActor = new Actor(10);
                bossActor = new Actor(40);
                activeList = new Actor(10);
                bodyList = new Actor(50);
                itemActor = new Actor(25);
                for (int i2 = 0; i2 < 5; ++i2) {
                    actorPool[i2] = new Actor(40);
                }

                drawingBackdrop = true;
                flagP = true;
                introPlaying = true;

                loadRoutes("/i");
                System.out.println("11");
                pushMenu(15);
                System.out.println("12");
                System.gc();

                setKeyBindings(buttonLayoutA);
                System.out.println("13");
                onIdle();
                System.out.println("14");
                appState = 2;
                isConfigLoaded = true;
                break;
            // Splash screen
            case 2:
                drawPending = true;
                if (updateSplash(v)) {
                    appState = 6;
                    startFlashColor(0x99aaaa);
                }
                break;
            // Level loading
            case 3:
                // Loading runs in a single tick, once updateFade returns false.
                if (!updateFade(v)) {
                    releaseTitleImages();
                    stopMusic();

                    hudImage = null;
                    fontImage = null;
                    titleImage = null;
                    gameOverImage = null;
                    backBuffer2 = null;
                    cursorImage = null;
                    cursorImage2 = null;

                    System.gc();
                    onToggle(false);
                    markProgress(1);
                    initText();
                    gcDone = false;
                    System.gc();
                    releaseEffects();
                    markProgress(2);
                    drawPending = true;
                    isDebugMode = true;
                    markProgress(3);

                    switch (stageMode) {
                        case 0:
                        case 2:
                            timeLimit = 0;
                            isHighScoreNew = false;
                            isRecordSaved = false;
                            break;
                        case 1:
                            bonusTimer = 3;
                            timeLimit = 0;
                            isHighScoreNew = false;
                            isRecordSaved = false;
                            break;
                        default:
                            break;
                    }

                    // maxCombo is passed to loadLevel below: 0 for stageMode 3, 5 for the others.
                    if (stageMode != 3) {
                        maxCombo = 5;
                    } else {
                        maxCombo = 0;
                    }

                    introSkipped = false;
                    drawDirty = false;
                    exitRequested = false;
                    bonusC = 0;
                    bonusA = 0;
                    bonusB = 0;
                    cheatMode = false;
                    lastInputTime = 0;
                    lastFrameTime = 0;
                    hero = null;
                    currentTrack = (byte)0xFF;
                    AirUnit.maxChaseRange = -1;
                    autoScroll = false;
                    hintTimer = 0;
                    deathCount = 0;
                    cursorRow2 = -1;

                    startProgress(9);
                    // Map data is read from the "/d" resource
                    try {
                        // The leading slash makes "/d" an absolute resource path. The stream is
                        // closed and dropped before gc so its buffers can be collected.
                        DataInputStream stream = new DataInputStream(Class.forName("MID").getResourceAsStream("/d"));
                        levelData = GameObject.readMapData(stream);
                        stream.close();
                        stream = null;
                        System.gc();
                    } catch (Exception e) {
                    }
                    advanceOne();
                    markProgress(5);

                    // Each row starts with its length; the data follows after two header values
                    GameObject.mapData = new short[levelData.length][][];
                    for (int i = 0; i < levelData.length; i++) {
                        GameObject.mapData[i] = new short[levelData[i].length][];
                        for (int i2 = 0; i2 < levelData[i].length; i2++) {
                            short s2 = levelData[i][i2][0];
                            GameObject.mapData[i][i2] = new short[s2];
                            // Each row needs at least its stated length plus two entries, or
                            // arraycopy throws.
                            System.arraycopy(levelData[i][i2], 2, GameObject.mapData[i][i2], 0, s2);
                        }
                    }
                    markProgress(6);

                    createAirUnit(1, 32, 160);
                    markProgress(6);

                    Enemy.spawn(257).reset(true);
                    // Escort mode is on for stage 7 and for every stageMode other than 3.
                    if (currentStage == 7 || stageMode != 3) {
                        AirUnit.escortMode = true;
                    }

                    advanceOne();
                    markProgress(6);

                    if (stageMode == 3) {
                        // currentStage must be 0 to 8 here, the range of itemTable. Only stages 4,
                        // 7 and 8 get non-zero values.
                        highScore = itemTable[currentStage];
                    }
                    // highScore picks currentTrack: 1 gives 2, 2 gives 4, anything else 3. The
                    // same value makes loadLevelAssets skip initEffects for 1 and 2.
                    switch (highScore) {
                        case 1:
                            currentTrack = 2;
                            break;
                        case 2:
                            currentTrack = 4;
                            break;
                        default:
                            currentTrack = 3;
                            break;
                    }

                    loadLevel(currentStage, maxCombo, 9);
                    markProgress(7);

                    // Map size in pixels at 32 per cell, e.g. 20 cells give 640. clampCamera and
                    // the border rectangle use these bounds.
                    cursorX = currentLayer * 32;
                    cursorY = mapRows * 32;

                    loadLevelAssets();
                    markProgress(8);

                    buildRowRemap();

                    if (stageMode == 3) {
                        autoScroll = true;
                        elapsedMs2 = 0;
                    }

                    releaseBuffers();
                    allocateBuffers(6275);
                    releaseBuffers();
                    allocateBuffers(2100);
                    onUnused();

                    // hero is cleared above and dereferenced from here on, so it must be set by
                    // this point.
                    hero.renderState = 7;
                    // Starts at a third of maxFuel, rounded down by integer division, e.g. 300
                    // gives 99.
                    hero.fuel = hero.maxFuel * 33 / 100;
                    hero.isActive = false;
                    hero.isLanding = true;
                    hero.savedAction = hero.savedFlag;
                    hero.isCharging = true;
                    hero.savedFlag = false;
                    hero.isPaused = true;
                    timeLeft = timeLimit;

                    switch (stageMode) {
                        case 0:
                        case 1:
                        case 2:
                            spawnRandomUnits();
                            break;
                        default:
                            break;
                    }

                    advanceOne();

                    // levelData and mapData are needed only while loading. They are dropped here
                    // so the level's objects can use that memory.
                    levelData = (short[][][])(short[][][])null;
                    reset();
                    GameObject.mapData = (short[][][])(short[][][])null;
                    markProgress(9);
                    entityList = GameObject.getObjectPool();
                    setKeyBindings(buttonLayoutB);

                    centerCamera(hero.posX, hero.posY);

                    int count = entityList.count();
                    if (stageMode == 3) {
                        if (AirUnit.gameMode == 2) {
                            AirUnit.targetList.clear();
                            entityList.rewind();
                            for (int i2 = 1; i2 <= count; i2++) {
                                GameObject obj = entityList.next();
                                if (obj.isLocked && obj.fireMode == hero.fireMode
                                    && (currentLevel3 == -1 || obj.counterIndex == currentLevel3)) {
                                    AirUnit.targetList.add(obj);
                                }
                            }
                            entityList.rewind();
                            for (int i2 = 1; i2 <= count; i2++) {
                                GameObject obj = entityList.next();
                                if (obj.isElite && obj.fireMode != hero.fireMode && ((AirUnit)obj).dangerCount != 0
                                    && !((AirUnit)obj).isRetreating && obj.renderState != 11) {
                                    ((AirUnit)obj).seekNearestTarget();
                                }
                            }
                        }
                        if (AirUnit.gameMode == 1) {
                            GameObject allyRef = AirUnit.findAirUnit(1);
                            for (GameObject obj = entityList.first(); obj != null; obj = entityList.next()) {
                                if (obj.isElite && obj.fireMode == allyRef.fireMode && ((AirUnit)obj).dangerCount != 0) {
                                    ((AirUnit)obj).followTarget(allyRef);
                                }
                            }
                        }
                    }

                    advanceOne();

                    // Sort every object into the pool of its layer
                    entityList.rewind();
                    for (int i2 = 1; i2 <= count; i2++) {
                        GameObject obj = entityList.next();
                        // angleIndex selects one of the five actorPool entries and must be 0 to 4.
                        actorPool[obj.angleIndex].add(obj);
                    }
                    markProgress(10);

                    canLink[1][2] = true;
                    canLink[2][2] = true;

                    canChain[1][1] = true;
                    canChain[1][2] = true;
                    canChain[2][3] = true;

                    advanceOne();
                    appState = 5;
                }
                isConfigLoaded = true;
                break;
            // Level start
            case 5:
                // Case 5 falls through into case 4 on purpose. v is set to 0 so the first running
                // frame advances no time.
                appState = 4;
                startScreenFade(dialogMode != 0 ? 10070698 : 10070698);
                v = 0;
                dimScreen = true;
            // Running game
            case 4:
                {
                    if (isBonusActive) {
                        resumeFromHide();
                        isBonusActive = false;
                    }
                    boolean fading = updateFade(v);
                    if (fading) {
                        v = 0;
                    }
                    drawPending = fading;

                    // Count down while a time limit runs, else count up
                    if (isRecordSaved) {
                        // Clamped at zero so a long frame cannot push it negative.
                        timeLeft -= v;
                        if (timeLeft <= 0) {
                            timeLeft = 0;
                        }
                    } else {
                        timeLeft += v;
                    }
                    updateCounters(v);

                    // Blinking while aiming
                    if (hero.isAiming && hero.isTargetLocked) {
                        // Toggles every 75 units of v, e.g. 30 per frame flips on every third
                        // frame (30, 60, 90).
                        blinkTimer = (int)(blinkTimer + v);
                        if (blinkTimer >= 75) {
                            blinkTimer = 0;
                            blinkOn = !blinkOn;
                        }
                    } else {
                        blinkTimer = 0;
                        blinkOn = false;
                    }

                    Actor list = entityList;
                    list.count();
                    handleInput(v);
                    AirUnit.balanceTargets();
                    list.update(v);

                    int count = list.count();
                    // These lists are rebuilt from scratch every frame.
                    bodyList.clear();
                    bossActor.clear();
                    activeList.clear();
                    enemyActor.clear();
                    itemActor.clear();

                    list.rewind();
                    for (int i2 = 1; i2 <= count; i2++) {
                        GameObject obj = list.next();
                        if (obj.hitTest()) {
                            bodyList.add(obj);
                            if (obj.isElite) {
                                activeList.add(obj);
                            } else {
                                bossActor.add(obj);
                            }
                        } else if (obj.isElite && obj.renderState != 9 && obj.renderState != 11
                            && obj.renderState != 10 && obj.renderState != 8) {
                            enemyActor.add(obj);
                        }
                        if (obj.isLocked && obj.fireMode != hero.fireMode && ((Enemy)obj).isArmed) {
                            itemActor.add(obj);
                        }
                    }

                    // Pools are emptied and refilled only from bodyList, so objects failing
                    // hitTest are not drawn this frame.
                    for (int i3 = 0; i3 < 5; i3++) {
                        actorPool[i3].clear();
                    }

                    int visible = bodyList.count();
                    bodyList.rewind();
                    for (int i3 = 1; i3 <= visible; i3++) {
                        GameObject obj = bodyList.next();
                        actorPool[obj.angleIndex].add(obj);
                    }

                    linkNodes(activeList, bodyList);
                    AirUnit.updateFlights(v);
                    Enemy.updateEnemies(v);

                    if (hero.renderState != 8) {
                        clampCamera();
                    }

                    updateTimer(v);
                    applyPendingScroll();

                    // Back is checked first, so if both hold on one frame the level is lost.
                    if (isBackPressed() && appState != 8) {
                        onLevelLost();
                    } else if (isSelectPressed() && appState != 8) {
                        // In stageMode 3 this path runs once per level, because introSkipped
                        // blocks repeats.
                        if (stageMode != 3) {
                            onLevelWon();
                        } else if (!introSkipped) {
                            if (isRecordSaved) {
                                isHighScoreNew = false;
                            }
                            goToState(107);
                            introSkipped = true;
                        }
                    }

                    // Hints in the first stages while the hero is below half health
                    if (currentStage != 0 && currentStage != 1 && currentStage != 2 || deathCount > 1
                        || hero.health > hero.maxHealth / 2 || stageMode != 3) {
                        if (autoScroll && !fading) {
                            advanceScript(v);
                        }
                    } else {
                        changeState(100 + deathCount, true);
                        deathCount++;
                    }
                    break;
                }
            case 6:
                drawPending = true;
                if (updateFade(v)) {
                    break;
                }
                if (screenId != 9) {
                    setKeyBindings(buttonLayoutA);
                    if (dialogMode == 1) {
                        buildDialogPage();
                        if (screenId == 21) {
                            // + binds tighter than <<, so this is two lines of height h + 2. With
                            // h = 12 the count is ((174 / 14) * 14 - 14) / 14 = 11, so the page
                            // starts 11 lines before the end, floored at 0.
                            pageOffset = countLines(pageOffset, 144)
                                    - ((320 - (64 + (getFontHeight() + 2 << 1)) - 54) / (getFontHeight() + 2)
                                    * (getFontHeight() + 2) - (getFontHeight() + 2)) / (getFontHeight() + 2);
                            if (pageOffset < 0) {
                                pageOffset = 0;
                            }
                        }
                        startScreenFade(14925948);
                    } else {
                        loadSettings2();
                        startScreenFade(10070698);
                    }
                }
                isConfigLoaded = true;
                appState = 7;
                break;
            case 7:
                {
                    boolean fading = updateFade(v);
                    if (fading) {
                        v = 0;
                        needsRedraw = true;
                    }
                    drawPending = fading;
                    if (screenId == 21 && !autoAdvance) {
                        needsRedraw = advanceTyping(v);
                    }
                    tickIdle(v);
                    break;
                }
            // Transition between states
            case 8:
                drawPending = false;
                elapsedTime2 -= v;
                // The transition ends only after the countdown runs out and heldCount is above
                // zero.
                if (heldCount > 0 && elapsedTime2 <= 0) {
                    elapsedTime2 = 0;
                    clearHeld();
                    appState = 4;
                    if (autoScroll) {
                        advanceScript(0);
                    }
                    // drawDirty comes from onLevelWon and exitRequested from onLevelLost. Both are
                    // cleared at level load.
                    if (drawDirty) {
                        drawDirty = false;
                        handleDefeat();
                    }
                    if (!exitRequested) {
                        break;
                    }
                    appState = 6;
                    releaseResources();
                    startFlashColor(10070698);
                    releaseTitleImages();
                    stopMusic();
                    initText();
                    System.gc();
                    releaseLevelImages();
                    // Only stageModes 1 and 3 go on to scoring. The others return straight to menu
                    // 25.
                    if (stageMode != 3 && stageMode != 1) {
                        isDebugMode = false;
                        appState = 6;
                        dialogMode = 0;
                        pushMenu(25);
                        startFlashColor(10070698);
                        break;
                    }
                    finishStage();
                    lastScore = computeScore();
                    // bestScore accumulates across stages. A rank of -1 shows menu 1, any other
                    // value menu 17.
                    bestScore += lastScore;
                    lastResult = rankOf(bestScore, timeLeft);
                    isFadingOut = true;
                    dialogMode = -1;
                    if (lastResult != -1) {
                        pushMenu(17);
                    } else {
                        pushMenu(1);
                    }
                    isDebugMode = false;
                    startFlashColor(14925948);
                }
                break;
            // Exit
            case 10:
                initText();
                drawPending = true;
                releaseBuffers();
                releaseBackBuffer();
                System.gc();
                MID.midletInstance.exitApp();
                break;
            case 14:
                break;
            default:
                // appState starts at 0, which lands here, so the first tick begins startup. Any
                // unknown state restarts it too.
                appState = 1;
                break;
        }
    }

    private static final void onPause() {
    }

    private static final void pauseGame() {
        if (hidden) {
            isReady = true;
        }
        needsRedraw = true;

        clearHeld();
    }

    private static final void abortToMenu() {
        // Ignored during startup. In states 3, 4 and 5, isBonusActive makes the running state call
        // resumeFromHide on its next tick.
        if (appState == 1) {
            return;
        }
        clearHeld();
        onHide();
        if (appState == 3 || appState == 5 || appState == 4) {
            isBonusActive = true;
        }
    }

    /**
     * PlayerListener callback from the media player, forwarded unchanged.
     */
    public void playerUpdate(Player player, String name, Object value) {
        onPlayerEvent(player, name, value);
    }

    private static final void handleDefeat() {
        releaseResources();
        releaseTitleImages();
        stopMusic();
        initText();
        System.gc();
        releaseLevelImages();
        isGameWon = true;
        dialogMode = -1;
        isDebugMode = false;
        if (stageMode == 3) {
            continueCount = (byte)(continueCount + 1);
            // continueCount is a byte capped at 9.
            if (continueCount > 9) {
                continueCount = 9;
            }
            playTitleMusic();
            playGameMusic();
        } else {
            isFadingOut = true;
            pushMenu(23);
        }
    }

    public static final void onLevelWon() {
        // Turns a countdown into elapsed time, e.g. limit 60000 with 15000 left gives 45000.
        // Clearing isRecordSaved first stops case 4 from counting down again.
        if (isRecordSaved) {
            isRecordSaved = false;
            timeLeft = timeLimit - timeLeft;
        }
        drawDirty = true;
        onLevelWonHelper();
        goToState(110);
    }

    public static final void onLevelLost() {
        if (isRecordSaved) {
            isRecordSaved = false;
            timeLeft = timeLimit - timeLeft;
        }
        exitRequested = true;
        onLevelLostHelper();
        goToState(111);
    }

    private static final boolean isSelectPressed() {
        boolean reached;
        if (stageMode == 3) {
            reached = checkStageUnlocked();
        } else {
            reached = checkModeReady();
        }
        return reached;
    }

    private static final boolean isBackPressed() {
        boolean reached;
        if (stageMode == 3) {
            reached = checkStageReady();
        } else {
            reached = hasBasicItem();
        }
        return reached;
    }

    private static final void releaseResources() {
        // forceRelease is raised only for the teardown calls between here and its reset.
        Sprite.forceRelease = true;
        clearLevelState();
        initLevelData();
        GameObject.objectPool.reset(true);
        Enemy.clearAll();
        AirUnit.resetAll();
        GameObject.resetCounters();
        clearRowRemap();
        Sprite.forceRelease = false;
        System.gc();
    }

    private static final void goToState(int state_id) {
        changeState(state_id, false);
    }

    /**
     * Every change passes through transition state 8. frameCounter holds the id drawn by
     * renderLevel, and showHud decides whether the HUD is drawn under it.
     */
    private static final void changeState(int state_id, boolean showHud) {
        clearHeld();
        stopLoops();
        isCheatEnabled = showHud;
        frameCounter = state_id;
        appState = 8;
        // Transition lasts 700 ms
        elapsedTime2 = (long)(1000 - 300);
    }

    private static final void initLevelData() {
        resetLevelStateFromData();
    }

    private static final void loadLevelAssets() {
        int i2;
        // Enemy slots are recreated on every load, while AirUnit sprites are created once and kept
        // for later levels.
        for (i2 = 0; i2 < 3; i2++) {
            Enemy.spriteSlots[i2] = Sprite.create(16);
        }

        for (i2 = 0; i2 < 3; i2++) {
            if (AirUnit.spritesA[i2] == null) {
                AirUnit.spritesA[i2] = Sprite.create(5);
            }
            if (AirUnit.spritesB[i2] == null) {
                AirUnit.spritesB[i2] = Sprite.create(7);
            }
        }

        if (highScore != 1 && highScore != 2) {
            initEffects();
        }
    }

    public static final void markProgress(int i) {
    }

    private static final void renderLevel(Graphics g) {
        paintFrame(g);
        g.setClip(0, 0, 240, 320);

        int worldX = targetX + edgeMargin + cameraOffsetX;
        int worldY = gameStarted + edgeMargin + cameraOffsetY;

        // Map border
        g.setStrokeStyle(0);
        g.setColor(255, 125, 0);
        // The border is inset by edgeMargin on every side, e.g. 20 pixels gives a width of cursorX
        // - 40.
        g.drawRect(worldX, worldY, cursorX - 2 * edgeMargin, cursorY - 2 * edgeMargin);

        renderLayers(g, 0, 4);

        if (appState == 8) {
            if (frameCounter != -1) {
                if (isCheatEnabled) {
                    drawHud(g);
                }
                drawListItem(g, frameCounter, 0, 55, 240, 55);
            }
        } else {
            drawRadar(g);
            drawHud(g);
        }
    }

    private static final void renderLayers(Graphics g, int fromLayer, int toLayer) {
        int i;
        // Lower layers are drawn first and end up underneath. Layer 2 has bodies drawn before its
        // pool and sprites after.
        for (i = fromLayer; i <= toLayer; i++) {
            if (i == 2) {
                AirUnit.drawBodies(g);
            }

            actorPool[i].render(g);

            if (i == 2) {
                Enemy.drawSprites(g);
            } else if (i == 1) {
                drawEnemies(g);
            }
        }
    }

    private static final void renderScreen(Graphics g) {
        g.setFont(smallFont);
        switch (appState) {
            // Loading screens
            case 1:
            case 3:
            case 6:
            case 9:
                if (!drawFlashOverlay(g)) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(getFlashColor());
                    g.fillRect(0, 0, 240, 320);
                    drawLoadingScreen(g);
                    drawScreenFade(g);
                }
                break;
            // Splash screen
            case 2:
                if (!drawFlashOverlay(g)) {
                    drawSplash(g);
                    drawScreenFade(g);
                }
                break;
            // Game and state transition
            case 4:
            case 8:
                if (!drawFlashOverlay(g)) {
                    renderLevel(g);
                    drawScreenFade(g);
                }
                break;
            // Menus
            case 7:
                if (!drawFlashOverlay(g)) {
                    drawAll(g);
                    // Cleared after drawing, so a menu repaints only when something sets
                    // needsRedraw again.
                    needsRedraw = false;
                    refreshMenu();
                    drawScreenFade(g);
                }
                break;
            default:
                break;
        }
    }

    private static final void centerCamera(int worldX, int worldY) {
        // Offsets are negated world positions: a world point plus the offset gives its screen
        // position, so the given point lands at 120, 160.
        cameraOffsetX = -(worldX - screenWidth / 2);
        cameraOffsetY = -(worldY - screenHeight / 2);
        // Runs the same clamp and scroll steps as a frame, with zero elapsed time, so the first
        // frame starts at the settled position.
        clampCamera();
        updateTimer(0);
        applyPendingScroll();
    }

    // Follows the hero while keeping the view inside the map
    private static final void clampCamera() {
        // With the default fields this is 1 * 240 / 2 = 120 and 1 * 320 / 2 = 160, so the hero is
        // held at the centre of the 240 x 320 view.
        int unitWidth = menuStartIndex * 240 / menuEndIndex;
        int unitHeight = minSpeed * 320 / levelCount;
        // dx and dy are how far the hero's centre sits from that point, in world pixels. addDrag
        // gets the step that is left after clamping.
        int dx = hero.centerX - (-cameraOffsetX + unitWidth);
        int dy = hero.centerY - (-cameraOffsetY + unitHeight);

        // -cameraOffsetX is the left edge of the view in world pixels. This test keeps that edge
        // from passing cursorX - 240, e.g. 400 on a 640-pixel map.
        if (-(cameraOffsetX - dx) > cursorX - 240) {
            dx = cursorX - 240 + cameraOffsetX;
        }
        // This runs after the right-edge test, so on a map narrower than 240 the view pins to left
        // edge 0.
        if (cameraOffsetX - dx > 0) {
            dx = cameraOffsetX;
        }
        if (-(cameraOffsetY - dy) > cursorY - 320) {
            dy = cursorY - 320 + cameraOffsetY;
        }
        if (cameraOffsetY - dy > 0) {
            dy = cameraOffsetY;
        }

        addDrag(dx, dy);
    }

    public static final int cos(int deg) {
        // sin normalizes any angle, so 90 - deg may be negative or past 360 here.
        return sin(90 - deg);
    }

    // Table holds one value per two degrees of the first quadrant
    public static final int sin(int deg) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30 and needs the extra 360 to
        // become 330.
        deg = deg % 360;
        if (deg < 0) {
            deg += 360;
        }

        int result = 0;
        if (deg < 90) {
            // (90 - deg) / 2 reaches 45 when the shifted angle is 0, e.g. for 90 or 270, so the
            // table must hold at least 46 entries. Odd angles share a slot: 37 reads index 18, the
            // same as 36.
            result = easingTable[deg / 2];
        } else if (deg < 180) {
            deg -= 90;
            result = -easingTable[(90 - deg) / 2];
        } else if (deg < 270) {
            deg -= 180;
            result = -easingTable[deg / 2];
        } else {
            deg -= 270;
            result = easingTable[(90 - deg) / 2];
        }
        return result;
    }

    // Angle in degrees of the vector (x, y), in steps of two degrees
    public static final int atan2Deg(int x, int y) {
        // The zero vector has no direction and is reported as 0.
        if (x == 0 && y == 0) {
            return 0;
        }
        // Below the x axis the angle is mirrored, so a vector at a degrees becomes 360 - a.
        if (y < 0) {
            return 360 - atan2Deg(x, -y);
        }
        // Left of the y axis the angle becomes 180 - a. With both signs negative the two rules
        // nest.
        if (x < 0) {
            return 180 - atan2Deg(-x, y);
        }

        int i = 0;
        // 1000 * x * x is computed in int before it widens to long, so it stays exact only while x
        // is at most 1465. The ratio is the squared cosine scaled by 1000, e.g. x=3, y=4 gives
        // 9000/25 = 360.
        long tanValue = (1000 * x * x / (x * x + y * y));
        // The first index whose squared table value, scaled the same way, is at or below the ratio
        // wins. If none is, the result stays 0.
        for (int idx = 0; idx < easingTable.length; idx++) {
            if (tanValue >= easingTable[idx] * easingTable[idx] / 1000) {
                i = idx * 2;
                break;
            }
        }
        return i;
    }
}
