import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener, GameCallback {

    private static int tickCount = 0;

    private static int elapsedTicks = 0;

    private static byte[][] spriteFrames;

    private static byte[][][] mapLayers;

    private static byte[] chunkBuffer;

    private static int frameCounter2;

    // Bytes of a PNG IEND chunk
    public static byte[] pngEndChunk = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };

    private static boolean busy = false;

    private static Graphics activeGraphics;

    private static short cursorPos2;

    private static boolean busy2;

    private static short[][] levelLayouts;

    public static int gameStarted = 0;

    private static int markerX = 0;

    private static int markerY = 0;

    private static int currentLevel = -1;

    private static int heldCount;

    private static boolean isLoading = false;

    private static boolean frozen = false;

    private static short[][][] enemyLayouts;

    private static short comboCounter;

    private static short[] bonusList;

    private static int screenId;

    private static boolean stateFlag;

    private static boolean drawingBackdrop;

    private static byte fontSize;

    private static int lastX;

    private static int lastY;

    private static boolean fadeIn;

    private static long elapsedTime2;

    private static boolean drawDirty;

    private static int menuCursor;

    private static int cursorRow;

    private static int frameCounter;

    private static int hintTimer;

    private static int cursorRow2;

    private static byte chapter;

    public static int stageMode = 3;

    private static byte bombType;

    public static int currentStage = 0;

    private static byte difficulty2;

    public static int highScore = 0;

    private static int maxCombo = 5;

    private static int[] difficultyMultipliers = {
        1, 2, 3
    };

    private static int bonusTimer;

    private static int lastActionId = -1;

    private static int exitIndex = -1;

    private static int frameStart;

    private static long timeLeft;

    private static int blinkTimer;

    private static int menuStartIndex = 1;

    private static int levelCount = 2;

    public static int appState;

    private static boolean isDebugMode;

    private static boolean isReady = false;

    private static Image backBuffer2 = null;

    private static Image gameOverImage = null;

    private static Image iconSelected = null;

    private static Image fontImage = null;

    private static Image hudImage = null;

    private static boolean isBackPressed = false;

    private static int currentLevel2 = -1;

    private static int lastCommand = -1;

    private static byte difficulty3 = 1;

    private static byte hudScale = 1;

    private static byte fadeLevel;

    private static byte continueCount = 0;

    private static boolean isFadingOut = false;

    private static int menuCursor2 = 0;

    public static int lastScore;

    public static int bestScore;

    public static int bestScore2;

    /**
     * Each row is a leading value followed by key codes. 48-57 and 42 are the digit and '*' codes
     * as in Canvas.KEY_NUM*. -1..-4 are the FullCanvas arrow keys, -5 the centre soft key and
     * -6/-7 the left and right soft keys. Each digit is paired with the arrow in the same
     * direction, for example '4' with left.
     */
    private static int[][] buttonLayoutA = {
        {
            2, 52, -3
        }, {
            3, 54, -4
        }, {
            0, 50, -1
        }, {
            1, 56, -2
        }, {
            6, 49, -6, 53, 53, -5
        }, {
            7, 51, -7
        }
    };

    private static int[][] buttonLayoutB = {
        {
            1, 52, -3
        }, {
            2, 54, -4
        }, {
            19, 50, -1
        }, {
            15, 51
        }, {
            17, 55
        }, {
            18, 57
        }, {
            25, 56, -2
        }, {
            16, 49, 53, 53, -5
        },
        {
            21, 42, -6, -7
        }
    };

    private static int bulletCount;

    private static int dialogMode;

    public static boolean needsRedraw;

    private static boolean isExiting;

    private static boolean hasScrolled;

    private static boolean isGameWon = false;

    private static Image cursorImage;

    private static Image cursorImage2;

    private static int scrollY;

    private static int pageOffset;

    private static boolean hasSelection;

    private static int[] menuItems = new int[7];

    private static boolean autoAdvance;

    private static String playerName;

    private static byte keyRepeatDelay;

    private static byte keyRepeatCount;

    private static String[] highScoreNames;

    private static int[] highScoreValues;

    private static int lastResult = -1;

    private static final void loadMenuScreen() {
        // Any exception ends the sequence silently, so later images and the pre-rendered buffer
        // may stay null.
        try {
            if (currentLevel == -1) {
                startProgress(5);
            }
            cursorImage2 = null;
            releaseBuffers();
            allocateBuffers(6275);
            releaseBuffers();
            stepLoading();
            allocateBuffers(2100);
            hudImage = null;
            fontImage = null;
            iconSelected = null;
            gameOverImage = null;
            backBuffer2 = null;
            cursorImage = null;
            // All image references are dropped before System.gc() so their memory can be reclaimed
            // before the images and the 240x320 buffer below are created.
            System.gc();
            stepLoading();
            prepareMenuData();
            stepLoading();
            cursorImage = Image.createImage("/o.png");
            cursorImage2 = Image.createImage("/m.png");
            stepLoading();
            // Pre-render the menu background into an off-screen buffer
            backBuffer2 = Image.createImage(240, 320);
            renderMenuBackground(backBuffer2.getGraphics());
            // cursorImage2 is held only across the pre-render and dropped right after.
            cursorImage2 = null;
            stepLoading();
            isExiting = true;
            hasScrolled = false;
            finishMenuSetup();
            stepLoading();
        } catch (Exception ignored) {}
    }

    private static final void drawMenuFrame(Graphics graphics) {
        // Screen 9 frees the pre-rendered background.
        if (screenId == 9 && backBuffer2 != null) {
            backBuffer2 = null;
            System.gc();
        }
        // In debug mode the panel is drawn live instead of copying the pre-rendered buffer.
        if (isDebugMode) {
            drawBackground(graphics);
            graphics.setClip(0, 0, 240, 320);
            int panelY = 83;
            int panelHeight = 110;
            drawPanel(graphics, 0, panelY, 240, panelHeight);
            drawCircleBadge(graphics, 17, panelY + panelHeight - 10, 1);
            switch (screenId) {
                case 0:
                case 7:
                case 9:
                case 15:
                case 16:
                case 18:
                case 19:
                case 20:
                case 22:
                case 25:
                    drawingBackdrop = false;
                    break;
                default:
                    drawingBackdrop = true;
                    drawTarget(graphics, 223, panelY + panelHeight - 10, 1);
                    break;
            }
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(backBuffer2, 0, 0, 0);
            if (dialogMode == 0) {
                Image icon;
                switch (screenId) {
                    case 0:
                    case 3:
                    case 9:
                    case 15:
                    case 16:
                    case 18:
                    case 19:
                    case 20:
                    case 25:
                        icon = iconSelected;
                        drawingBackdrop = false;
                        break;
                    default:
                        icon = gameOverImage;
                        drawingBackdrop = true;
                        break;
                }
                int iconX = 208;
                int iconY = 288;
                // Clips to the 24x24 icon cell in the bottom-right corner.
                graphics.setClip(iconX, iconY, 24, 24);
                graphics.drawImage(icon, iconX, iconY, 0);
            }
        }
        drawOverlay(graphics);
    }

    private static final void drawPanel(
        Graphics graphics,
        int x,
        int y,
        int width,
        int height) {
        // drawRect covers width + 1 by height + 1 pixels, so the fill inset by one with width - 1
        // and height - 1 fills exactly the interior.
        graphics.setStrokeStyle(0);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(158, 176, 169);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
    }

    private static final void drawArrow(
        Graphics graphics,
        int cx,
        int cy,
        int direction,
        int red,
        int green,
        int blue) {
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        // An 8x8 outlined triangle centred on (cx, cy). Direction 0 points up, 1 down, 2 left, and
        // any other value right.
        switch (direction) {
            case 0:
                x1 = cx;
                y1 = cy - 4;
                x2 = cx - 4;
                y2 = cy + 4;
                x3 = cx + 4;
                y3 = cy + 4;
                break;
            case 1:
                x1 = cx;
                y1 = cy + 4;
                x2 = cx - 4;
                y2 = cy - 4;
                x3 = cx + 4;
                y3 = cy - 4;
                break;
            case 2:
                x1 = cx + 4;
                y1 = cy + 4;
                x2 = cx - 4;
                y2 = cy;
                x3 = cx + 4;
                y3 = cy - 4;
                break;
            default:
                x1 = cx - 4;
                y1 = cy + 4;
                x2 = cx + 4;
                y2 = cy;
                x3 = cx - 4;
                y3 = cy - 4;
                break;
        }
        graphics.setColor(red, green, blue);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    private static final void drawIcon(
        Graphics graphics,
        int icx,
        int icy,
        int direction,
        int red,
        int green,
        int blue) {
        int dx1 = 11;
        int dx2 = 3;
        int dx3 = 1;
        int dx4 = 0;
        int dy1 = 0;
        int dy2 = 0;
        int dy3 = 1;
        int dy4 = 2;
        int w1;
        int w2;
        int w3;
        int w4;
        int h1;
        int h2;
        int h3;
        int h4;
        // Four stacked rectangles form a stepped arrow starting at (icx, icy), 5 wide by 12 tall
        // for 0 (up) and 1 (down), and 12 wide by 5 tall for 2 (left) and 3 (right).
        switch (direction) {
            case 0:
            case 1:
                w1 = 5;
                w2 = 5;
                w3 = 3;
                w4 = 1;
                h1 = 1;
                h2 = 7;
                h3 = 2;
                h4 = 1;
                dx1 = 0;
                dx2 = 0;
                dx3 = 1;
                dx4 = 2;
                break;
            default:
                w1 = 1;
                w2 = 7;
                w3 = 2;
                w4 = 1;
                h1 = 5;
                h2 = 5;
                h3 = 3;
                h4 = 1;
                break;
        }
        switch (direction) {
            case 0:
                dy1 = 11;
                dy2 = 3;
                dy3 = 1;
                dy4 = 0;
                break;
            case 1:
                dy1 = 0;
                dy2 = 2;
                dy3 = 9;
                dy4 = 11;
                break;
            case 3:
                dx1 = 0;
                dx2 = 2;
                dx3 = 9;
                dx4 = 11;
                break;
        }
        graphics.setColor(red, green, blue);
        graphics.fillRect(icx + dx1, icy + dy1, w1, h1);
        graphics.fillRect(icx + dx2, icy + dy2, w2, h2);
        graphics.fillRect(icx + dx3, icy + dy3, w3, h3);
        graphics.fillRect(icx + dx4, icy + dy4, w4, h4);
    }

    private static final void drawListItem(
        Graphics graphics,
        int textId,
        int x,
        int y,
        int width,
        int height) {
        int lines = countLines(textId, width - 8) + 1;
        // Lines are separated by 2 pixels. Example with font height 14 and 3 lines: 42 + 6 - 2 =
        // 46.
        int textBlockH = lines * getFontHeight() + (lines << 1) - 2;
        int textY = y + (height >> 1) - (textBlockH >> 1);
        // If the centred text would start above the panel, the panel moves up to 4 pixels above
        // the text. A panel too short for the text grows to text height + 4.
        if (textY < y) {
            y = textY - 4;
        }
        if (textBlockH >= height - 4) {
            height = textBlockH + 4;
        }
        drawPanel(graphics, x, y, width, height);
        drawWrappedText(graphics, textId, x + 4, textY, width - 8,
                textBlockH, 0, 17);
    }

    private static final void drawTarget(
        Graphics graphics,
        int cx,
        int cy,
        int px) {
        // Values below 1 are raised to 1 so the shape never collapses. The clip is the 16 * px
        // square around the centre.
        if (px < 1) {
            px = 1;
        }
        graphics.setClip(cx - 8 * px, cy - 8 * px, 16 * px, 16 * px);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(cx - 2 * px, cy - 5 * px, 4 * px, 10 * px);
        graphics.fillRect(cx - 5 * px, cy - 2 * px, 10 * px, 4 * px);
        graphics.fillRect(cx - 3 * px, cy - 8 * px, 6 * px, 3 * px);
        graphics.fillRect(cx + 5 * px, cy - 3 * px, 3 * px, 6 * px);
        graphics.fillRect(cx - 3 * px, cy + 5 * px, 6 * px, 3 * px);
        graphics.fillRect(cx - 8 * px, cy - 3 * px, 3 * px, 6 * px);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(cx - px, cy - 6 * px, 2 * px, 12 * px);
        graphics.fillRect(cx - 6 * px, cy - px, 12 * px, 2 * px);
        graphics.fillRect(cx - 2 * px, cy - 7 * px, 4 * px, px);
        graphics.fillRect(cx + 6 * px, cy - 2 * px, px, 4 * px);
        graphics.fillRect(cx - 2 * px, cy + 6 * px, 4 * px, px);
        graphics.fillRect(cx - 7 * px, cy - 2 * px, px, 4 * px);
    }

    private static final void drawCircleBadge(
        Graphics graphics,
        int cx,
        int cy,
        int scale) {
        // The clip is reset to the full screen because earlier drawing, such as drawTarget, leaves
        // a narrow clip.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(28, 154, 4);
        graphics.fillArc(cx - 8 * scale, cy - 8 * scale,
                16 * scale, 16 * scale, 0, 360);
        graphics.setColor(255, 255, 255);
        graphics.fillArc(cx - 4 * scale, cy - 4 * scale,
                8 * scale, 8 * scale, 0, 360);
        graphics.setColor(28, 154, 4);
        graphics.fillArc(cx - scale, cy - scale,
                2 * scale, 2 * scale, 0, 360);
    }

    private static final void beginSession() {
        isReady = true;
        appState = 4;
        markDirty();
        setKeyBindings(buttonLayoutB);
        onToggle(false);
    }

    private static final void resetState() {
        continueCount = 0;
        bombType = 0;
        currentStage = 0;
        // Chapter and stage mode 3 select the main run. Both resetState and restoreState use this
        // mode.
        chapter = 3;
        stageMode = 3;
        difficulty2 = 0;
        highScore = 0;
        bestScore = 0;
        saveSettings();
        onToggle(false);
        isGameWon = true;
        pushMenu(21);
        startFlashColor(10070698);
    }

    private static final void restoreState() {
        loadSettings();
        // The count is clamped to 8, and the total saved at that count in bestScore2 is restored
        // with it.
        if (continueCount >= 8) {
            continueCount = 8;
            bestScore = bestScore2;
        }
        // Stage and level both resume from the saved count.
        currentStage = bombType = continueCount;
        chapter = 3;
        stageMode = 3;
        highScore = difficulty2;
        onToggle(false);
        isGameWon = true;
    }

    private static final void continueOrReset() {
        // Existing progress asks first through menu 3. With none, a new game starts directly.
        if (continueCount > 0) {
            pushMenu(3);
        } else {
            resetState();
        }
    }

    public static final void prepareNextScreen() {
        bestScore = 0;
        lastScore = 0;
        // Copies the choices made in the selection menus into the live game state. The score
        // totals start from zero.
        currentStage = bombType;
        stageMode = chapter;
        highScore = difficulty2;
        if (chapter == 2) {
            bonusTimer = 0;
            lastActionId = fadeLevel;
            // The index is fadeLevel - 3, so with three multipliers this branch needs fadeLevel to
            // be 3, 4 or 5.
            exitIndex = difficultyMultipliers[fadeLevel - 3];
        } else {
            bonusTimer = fadeLevel;
            lastActionId = -1;
        }
        appState = 3;
        backBuffer2 = null;
        System.gc();
        startFlashColor(10070698);
    }

    private static final void updateFocus(boolean state) {
        // bonusList is read one slot below comboCounter. When that slot holds 8, the position
        // steps back two and menu 8 is reopened. At position 0 it reads index 7, so bonusList
        // needs at least eight entries.
        if (comboCounter > 0 && bonusList[comboCounter - 1] == 8) {
            comboCounter -= 2;
            pushMenu(8);
        } else if (comboCounter == 0 && bonusList[7] == 8) {
            comboCounter = 6;
            pushMenu(8);
        }
        if (!state) {
            if (!isDebugMode) {
                pauseTrack();
            }
            isBackPressed = false;
        } else {
            isBackPressed = true;
            if (!isDebugMode) {
                resumeTrack();
            }
        }
    }

    /**
     * In these handlers, state is the yes/no answer of the dialog that called them.
     */
    private static final void handleConfirm(boolean state) {
        if (state) {
            releaseResources();
            appState = 10;
        } else {
            pushMenu(-1);
        }
    }

    private static final void handleSelect(boolean state) {
        if (state) {
            releaseResources();
            stopMusicAll();
            stopAllTracks();
            initText();
            System.gc();
            dialogMode = -1;
            isDebugMode = false;
            appState = 6;
            startFlashColor(10070698);
            pushMenu(0);
        } else {
            pushMenu(9);
        }
    }

    private static final void handleMenu(boolean state) {
        if (state) {
            releaseResources();
            stopMusicAll();
            stopAllTracks();
            appState = 3;
            backBuffer2 = null;
            System.gc();
            startFlashColor(10070698);
        } else {
            pushMenu(9);
        }
    }

    public static final void returnToMenu() {
        releaseResources();
        appState = 3;
        backBuffer2 = null;
        startProgress(2);
        System.gc();
        startFlashColor(10070698);
    }

    public static final void startGameplay() {
        handleDeviceUnavailable();
        setKeyBindings(buttonLayoutA);
        appState = 7;
        pushMenu(9);
    }

    private static final void setDifficulty(int idx) {
        chapter = (byte) idx;
        pushMenu(12);
    }

    private static final void setLevelIndex(int idx) {
        bombType = (byte) idx;
        pushMenu(13);
    }

    /**
     * Menu chain: setDifficulty opens 12, setLevelIndex opens 13, and here chapter 2 opens 14 and
     * chapter 0 opens 24. Chapter 1 starts at once.
     */
    private static final void setSelection(int idx) {
        difficulty2 = (byte) idx;
        switch (chapter) {
            case 2:
                pushMenu(14);
                break;
            case 0:
                pushMenu(24);
                break;
        }
        if (chapter == 1) {
            prepareNextScreen();
        }
    }

    private static final void setStage(int idx) {
        fadeLevel = (byte) idx;
        prepareNextScreen();
    }

    private static final void updateAchievements() {
        // Shown only when continueCount exceeds difficulty3. difficulty3 starts at 1 and rises by
        // one per showing after counts above 1.
        if (continueCount > difficulty3) {
            menuItems[0] = 6;
            switch (continueCount) {
                case 5:
                case 8:
                    hudScale = (byte) (
                            (hudScale >> 2) + 1 << 2 | hudScale & 3);
                    menuItems[1] = 2;
                    menuItems[2] = continueCount == 5 ? 7 : 8;
                    menuItems[3] = -1;
                    break;
                case 6:
                case 9:
                    hudScale = (byte) (
                            hudScale & 0xfffffffc | (hudScale & 3) + 1);
                    menuItems[1] = 2;
                    menuItems[2] = 9;
                    menuItems[3] = -1;
                    break;
                default:
                    menuItems[1] = -1;
                    break;
            }
            pushMenu(5);
            if (continueCount > 1) {
                difficulty3++;
            }
        } else if (continueCount == 9) {
            pushMenu(4);
        } else {
            pushMenu(23);
        }
    }

    private static final void drawScoreBoard(
        Graphics graphics,
        short[] blockIds) {
        // Precedence makes this 64 + 2 rows, where a row is font height + 2. The board height is
        // rounded down to whole rows. Example with font height 14: startY = 96 and boardHeight =
        // (320 - 96 - 54) / 16 * 16 = 160.
        int startY = 64 + (getFontHeight() + 2 << 1);
        int boardHeight = (320 - startY - 54)
                / (getFontHeight() + 2) * (getFontHeight() + 2);
        if (isDebugMode) {
            startY = 83 + (getFontHeight() + 2);
            // Example with font height 14: startY = 99 and boardHeight = (10 - 3) * 16 = 112.
            boardHeight =
                    (160 / (getFontHeight() + 2) - 3)
                            * (getFontHeight() + 2);
        }
        if (screenId == 6) {
            drawOutlinedText(graphics, new StringBuffer()
                    .append("V").append(playerName).toString(), 22, 64);
        }
        int drawX = 208;
        if (screenId == 21) {
            // Screen 21 moves up two rows and gains one row net. Example with font height 14:
            // startY = 64 and boardHeight = 160 - 16 + 32 = 176.
            startY -= getFontHeight() + 2 << 1;
            boardHeight =
                    (320 - (64 + (getFontHeight() + 2 << 1)) - 54)
                            / (getFontHeight() + 2)
                            * (getFontHeight() + 2)
                            - (getFontHeight() + 2)
                            + (getFontHeight() + 2 << 1);
            hasSelection = drawTextBlocksWithMode(
                    graphics, menuItems, 18,
                    startY - 20, drawX, boardHeight + 40, scrollY, 20, 1);
            if (hasSelection) {
                autoAdvance = true;
            }
            // Screen 21 scrolls itself one pixel per redraw while fadeIn is set, until the end of
            // the text is reached and autoAdvance latches.
            if (!autoAdvance && fadeIn) {
                needsRedraw = true;
                scrollY++;
            }
        } else if (screenId == 5) {
            hasSelection = drawTextBlocks(
                    graphics, menuItems, 18,
                    startY - 20, drawX, boardHeight + 40, scrollY, 20);
        } else if (screenId == 7) {
            hasSelection = drawTextBlocks(
                    graphics, soundScript, 18,
                    startY - 20, drawX, boardHeight + 40, scrollY, 17);
        } else if (screenId == 23) {
            drawText(graphics, String.valueOf(lastScore), 18,
                    startY, 20);
        } else {
            hasSelection = drawWrappedText(
                    graphics, menuItems[0], 18,
                    startY - 20, drawX, boardHeight + 40, scrollY, 3);
        }
        if (screenId != 23) {
            graphics.setClip(0, 0, 240, 320);
            int arrowX = 229;
            int arrowY = startY;
            int arrowEnd = startY + boardHeight;
            arrowEnd += 7;
            // The up arrow shows only when scrolled. On screen 21 it shows only once
            // auto-scrolling has finished.
            if ((screenId != 21
                    || screenId == 21 && autoAdvance) && scrollY != 0) {
                drawIcon(graphics, arrowX - 4, arrowY - 4, 0,
                        250, 250, 250);
            }
            // hasSelection acts as "end of text is visible": the down arrow is drawn only while it
            // is false.
            if (screenId == 21 && autoAdvance && !hasSelection
                    || screenId != 21 && !hasSelection) {
                drawIcon(graphics, arrowX - 4, arrowEnd - 4, 1,
                        250, 250, 250);
            }
        }
    }

    private static final void initTextScreen(short[] blockIds) {
        if (screenId == 6) {
            playerName = MID.instance.getAppProperty("MIDlet-Version");
        }
        if (screenId == 6) {
            autoAdvance = false;
        }
        if (!isDebugMode && dialogMode != 1) {
            appState = 6;
            dialogMode = 1;
        }
        pageOffset = blockIds[2];
        scrollY = 0;
        switch (screenId) {
            case 5:
                break;
            case 21:
                // Text ids depend on continueCount. Example: a count of 2 gives 72, 73 and 15. All
                // seven slots of menuItems are filled.
                menuItems[0] = 68 + continueCount * 2;
                menuItems[1] = 1;
                menuItems[2] = 69 + continueCount * 2;
                menuItems[3] = 2;
                menuItems[4] = 22;
                menuItems[5] = 1;
                menuItems[6] = 13 + continueCount;
                prepareStageIntro();
                break;
            case 22:
                menuItems[0] = 13 + continueCount;
                break;
            case 23:
                // The stage score is added to the running total. In stageMode 3 the total is
                // saved, and at a count of 8 it is also copied into bestScore2, which restoreState
                // reads back.
                lastScore = computeStageScore();
                bestScore += lastScore;
                if (stageMode == 3) {
                    if (continueCount == 8) {
                        bestScore2 = bestScore;
                    }
                    saveSettings();
                }
                break;
            default:
                menuItems[0] = blockIds[2];
                break;
        }
        // Screen 21 is not redrawn here. Its redraws come from the auto-scroll in drawScoreBoard.
        needsRedraw = screenId != 21;
    }

    private static final void scrollHighlight(
        short[] blockIds,
        int event,
        int scrollDelta) {
        // Input is ignored on screen 21 until its auto-scroll has reached the end.
        if (screenId == 21 && !autoAdvance) {
            return;
        }
        // Scrolls by whole rows: down only while more text remains, up only while scrollY is above
        // 0.
        if (scrollDelta > 0 && !hasSelection
                || scrollDelta < 0 && scrollY > 0) {
            scrollY += scrollDelta * (getFontHeight() + 2);
            needsRedraw = true;
        }
        if (lastY > lastX) {
            needsRedraw = true;
        }
    }

    private static final void processScreenAction(short[] blockIds) {
        switch (screenId) {
            case 5:
                if (stageMode != 3) {
                    loadScores();
                }
                if (continueCount == 9) {
                    pushMenu(4);
                } else {
                    pushMenu(23);
                }
                break;
            case 6:
                pushMenu(0);
                startFlashColor(14925948);
                break;
            case 7:
                pushMenu(-1);
                // screenId is read after pushMenu(-1), so this tests the screen current after that
                // call.
                if (screenId == 0) {
                    startFlashColor(14925948);
                }
                break;
            case 21:
                appState = 3;
                currentStage = bombType = continueCount;
                chapter = 3;
                stageMode = 3;
                difficulty2 = 0;
                highScore = 0;
                cursorImage2 = null;
                hudImage = null;
                fontImage = null;
                iconSelected = null;
                gameOverImage = null;
                backBuffer2 = null;
                System.gc();
                startFlashColor(14925948);
                startProgress(2);
                releaseBuffers();
                allocateBuffers(6275);
                releaseBuffers();
                allocateBuffers(2100);
                break;
            case 23:
                // Stage mode 3 below count 9 continues the run. Mode 1, or mode 3 at count 9, goes
                // to ranking. Any other mode goes to screen 25.
                if (stageMode == 3 && continueCount < 9) {
                    pushMenu(21);
                } else if (stageMode == 1
                        || stageMode == 3 && continueCount == 9) {
                    loadScores();
                    lastResult =
                            rankOf(bestScore, timeLeft);
                    if (lastResult != -1) {
                        pushMenu(17);
                    } else {
                        isFadingOut = true;
                        pushMenu(1);
                    }
                } else {
                    isFadingOut = false;
                    pushMenu(25);
                }
                break;
            case 4:
                loadScores();
                pushMenu(23);
                break;
            case 22:
                pushMenu(-1);
                break;
        }
    }

    private static final void drawHighScores(
        Graphics graphics,
        short[] blockIds) {
        int scores = 0;
        int rowY = scrollY;
        while (scores < highScoreValues.length
                && highScoreValues[scores] > 0) {
            if (rowY < 64 + (getFontHeight() + 2 << 1)) {
                rowY += getFontHeight() + 2;
            } else if (rowY < 280) {
                drawText(graphics,
                        new StringBuffer()
                                .append(String.valueOf(scores + 1))
                                .append(" : ")
                                .append(highScoreNames[scores])
                                .toString(), 20, rowY, 20);
                rowY += getFontHeight() + 2;
                drawText(graphics, String.valueOf(
                        highScoreValues[scores]), 180, rowY, 24);
                rowY +=
                        getFontHeight() + 2;
            } else {
                break;
            }
            scores++;
        }
        // Records how many entries were passed before drawing stopped. When it equals the total in
        // keyRepeatCount, the last entry is on screen and scrolling down stops.
        keyRepeatDelay = (byte) scores;
        int arrowX = 238;
        int arrowUpY = 64 + (getFontHeight() + 2 << 1) + 12;
        int arrowDownY = 280 + 12;
        if (backBuffer2 == null) {
            arrowUpY++;
        }
        graphics.setClip(0, 0, 240, 320);
        if (scrollY < 64 + (getFontHeight() + 2 << 1)) {
            drawIcon(graphics, arrowX - 4, arrowUpY - 4, 0, 250, 250, 250);
        }
        if (keyRepeatDelay != keyRepeatCount) {
            drawIcon(graphics, arrowX - 4, arrowDownY - 4, 1, 250, 250, 250);
        }
    }

    private static final void scrollHighScores(
        short[] blockIds,
        int event,
        int scrollDelta) {
        if (scrollDelta != 0) {
            if (scrollDelta == 1
                    && keyRepeatDelay == keyRepeatCount
                    || scrollDelta == -1
                    && scrollY == 64 + (getFontHeight() + 2 << 1)) {
                return;
            }
            // Subtracting moves the list up when scrolling down.
            scrollY -= scrollDelta * (getFontHeight() + 2);
            needsRedraw = true;
        }
    }

    private static final void initHighScores(short[] blockIds) {
        if (dialogMode != 1) {
            appState = 6;
            dialogMode = 1;
        }
        loadScores();
        // scrollY starts at the top limit of the list area, 64 + 2 rows. scrollHighScores refuses
        // to scroll above this value.
        scrollY = 64 + (getFontHeight() + 2 << 1);
        pageOffset *= 12;
        int entries = 0;
        while (entries < highScoreValues.length
                && highScoreValues[entries] > 0) {
            entries++;
        }
        keyRepeatCount = (byte) entries;
        needsRedraw = true;
    }

    private static final void exitScreen(short[] blockIds) {
        clearScores();
        if (isFadingOut) {
            // isFadingOut is set only when the result did not rank. The stage score that
            // initTextScreen added to bestScore is taken back before moving to screen 25.
            bestScore -= lastScore;
            pushMenu(25);
            isFadingOut = false;
        } else {
            pushMenu(0);
            startFlashColor(14925948);
        }
    }

    private static final void drawBackdrop(
        Graphics graphics,
        short[] blockIds) {
        int panelX = 70;
        int panelY = 158;
    }

}
