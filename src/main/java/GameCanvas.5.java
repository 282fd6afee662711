import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener, GameCallback {
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int tickCount = 0;
    private static byte[][][] mapLayers;

    private static final void drawEnemies(Graphics graphics) {
        // Only three slots exist. Null slots and slots whose data[6] is not 1 are not drawn.
        for(int i = 0; i < 3; ++i) {
            if(effects[i] != null) {
                int[] data = effectData[i];
                if(data[6] == 1) {
                    // The 16.16 position is turned into pixels before the camera offset is added.
                    int x = cameraOffsetX + (data[0] >> 16);
                    int y = cameraOffsetY + (data[1] >> 16);
                    effects[i].draw(graphics, x, y);
                }
            }
        }

    }

    private static final void respawnEnemy(int index) {
        placeEnemyRandomly(effects[index], effectData[index]);
    }

    private static final void placeEnemyRandomly(Sprite sprite, int[] data) {
        // The start x is bulletCount + range/2 plus an offset from -range/4 to 3*range/4; with
        // range 200 that gives bulletCount + 50 up to bulletCount + 250. The & 2147483647 clears
        // the sign bit so each % yields 0..n-1. Both velocities are always negative: x speed is
        // 629088..1677568 (about 9.6 to 25.6 px per step in 16.16), and y speed is
        // 2096960..5242400 (about 32 to 80 px).
        int range = dropCount - bulletCount;
        // random start around the middle of the area, random upward velocity (16.16 fixed point)
        placeEnemy(bulletCount + range / 2 + (-range / 4 + (rng.nextInt() & 2147483647) % (3 * range / 4 - -range / 4 + 1)), maxY, -(629088 + (rng.nextInt() & 2147483647) % 1048481), -(2096960 + (rng.nextInt() & 2147483647) % 3145441), sprite, data);
        // A respawned sprite stays hidden until data[6] is set to 1 again.
        data[6] = 0;
        // Gives data[7] a value from 5000 to 15000.
        data[7] = 5000 + (rng.nextInt() & 2147483647) % 10001;
        sprite.stop();
    }

    // Fills data with position, velocity and end position, all in 16.16 fixed point
    private static final void placeEnemy(int x, int y, int velX, int velY, Sprite sprite, int[] data) {
        short[] bounds = sprite.getBounds();
        short offsetX = bounds[0];
        short offsetY = bounds[1];
        short width = bounds[2];
        short height = bounds[3];
        int startX;
        int endX;
        // Moving right, the right edge starts at x and travel ends once the left edge reaches
        // dropCount. Moving left, the left edge starts at x and travel ends once the right edge
        // reaches bulletCount. The y axis mirrors this with maxY and enemyCount.
        if(velX > 0) {
            startX = x - (width + offsetX);
            endX = dropCount - offsetX;
        } else {
            startX = x - offsetX;
            endX = bulletCount - (width + offsetX);
        }

        int startY;
        int endY;
        if(velY > 0) {
            startY = y - (height + offsetY);
            endY = maxY - offsetY;
        } else {
            startY = y - offsetY;
            endY = enemyCount - (height + offsetY);
        }

        // Shifting into 16.16 overflows for pixel values outside -32768..32767.
        data[0] = startX << 16;
        data[1] = startY << 16;
        data[2] = velX;
        data[3] = velY;
        data[4] = endX << 16;
        data[5] = endY << 16;
    }

    private static boolean flagP;

    public static void reset() {
    }

    public static void clearFlags(boolean[] flags) {
    }

    /**
     * hintTimer walks the script states 86 + hintTimer in order. elapsedMs2 counts down before
     * each step, and -1 pauses the script until other code rearms it. Returns true if any state
     * fired during this call.
     */
    private static final boolean advanceScript(long elapsed) {
        boolean flag = false;
        if(currentStage == 0) {
            if(hintTimer <= 7) {
                elapsedMs2 -= elapsed;
                if(elapsedMs2 <= 0L) {
                    elapsedMs2 = 0L;
                    changeState(86 + hintTimer, true);
                    flag = true;
                    ++hintTimer;
                    // Step 7 waits 1000 ms. Every other step in this run has elapsedMs2 at 0 and
                    // fires on the next call.
                    if(hintTimer == 7) {
                        elapsedMs2 = 1000L;
                    }
                }
            } else if(hintTimer <= 13 && elapsedMs2 != -1L) {
                elapsedMs2 -= elapsed;
                if(elapsedMs2 <= 0L) {
                    elapsedMs2 = 0L;
                    // When introSkipped, state 98 is not shown, but the counter still advances
                    // past it.
                    if(hintTimer != 12 || !introSkipped) {
                        changeState(86 + hintTimer, true);
                    }

                    flag = true;
                    ++hintTimer;
                    // Steps 9 to 12 each park the script with -1 and set cursorRow2 for whatever
                    // rearms it.
                    if(hintTimer == 9) {
                        cursorRow2 = 2;
                        elapsedMs2 = -1L;
                    } else if(hintTimer == 10) {
                        cursorRow2 = 1;
                        elapsedMs2 = -1L;
                    } else if(hintTimer == 11) {
                        cursorRow2 = 19;
                        elapsedMs2 = -1L;
                    } else if(hintTimer == 12) {
                        cursorRow2 = 25;
                        elapsedMs2 = -1L;
                    }
                }
            }
        } else if(currentStage == 1) {
            // Entering stage 1 jumps straight to step 16 with a 5 s delay. Step 17 then waits for
            // hero.blinkOn to reach 0 instead of a timer.
            if(hintTimer < 16) {
                hintTimer = 16;
                elapsedMs2 = 5000L;
            }

            if(hintTimer <= 16) {
                elapsedMs2 -= elapsed;
                if(elapsedMs2 <= 0L) {
                    elapsedMs2 = 0L;
                    changeState(86 + hintTimer, true);
                    flag = true;
                    ++hintTimer;
                }
            } else if(hintTimer <= 17 && hero.blinkOn <= 0) {
                changeState(86 + hintTimer, true);
                flag = true;
                ++hintTimer;
            }
        } else if(currentStage == 2) {
            // Also rearms whenever step 18 has run out its timer, including the -1 pause, so step
            // 18 always gets a fresh 2 s.
            if(hintTimer < 18 || hintTimer == 18 && elapsedMs2 <= 0L) {
                hintTimer = 18;
                elapsedMs2 = 2000L;
            }

            if(hintTimer <= 19 && elapsedMs2 != -1L) {
                elapsedMs2 -= elapsed;
                if(elapsedMs2 <= 0L) {
                    elapsedMs2 = 0L;
                    changeState(86 + hintTimer, true);
                    flag = true;
                    ++hintTimer;
                    if(hintTimer == 19) {
                        cursorRow2 = 18;
                        elapsedMs2 = -1L;
                    }
                }
            }
        }

        return flag;
    }

    private static short cursorPos2;
    private static boolean busy2;
    private static long elapsedTime;
    private static short[][] levelRows;
    private static short[][] collisionGrid;
    private static int frameStep;
    private static int cursorPos;
    private static short[][][] tileMap;
    private static byte currentLayer;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    private static int currentLevel = -1;
    private static int difficulty = 1;

    private static int[] heldKeys = new int[2];
    private static boolean drawPending = false;
    private static boolean isLoading = false;
    private static boolean frozen = false;
    private static short[] colorPalette;
    private static boolean drawingBackdrop;

    private static final void startFlashColor(int color) {
        fadeState = 2;
        backgroundColor2 = color;
        comboTimer = 500;
        fadeHold = false;
        fadeRepeat = false;
        fadeAlpha = 0;
    }

    private static final void startScreenFade(int color) {
        fadeState = 1;
        bulletCooldown = color;
        comboTimer = 500;
        fadeHold = false;
        fadeRepeat = false;
        fadeAlpha = 16;
    }

    // Returns true while a fade is still running
    private static final boolean updateFade(long elapsed) {
        switch(fadeState) {
        case 1:
            comboTimer = (int)((long)comboTimer - elapsed);
            if(comboTimer <= 0) {
                if(fadeHold) {
                    fadeState = 0;
                    return false;
                }

                fadeHold = true;
                comboTimer = 0;
            }

            fadeAlpha = 16 * comboTimer / 500;
            break;
        case 2:
            comboTimer = (int)((long)comboTimer - elapsed);
            if(comboTimer <= 0) {
                if(fadeHold) {
                    // A repeating flash turns into a fade-out that uses bulletCooldown, the colour
                    // last given to startScreenFade, not the flash colour.
                    if(fadeRepeat) {
                        comboTimer = 500;
                        fadeHold = false;
                        fadeState = 1;
                        return true;
                    }

                    fadeState = 0;
                    return false;
                }

                fadeHold = true;
                comboTimer = 0;
            }

            if(comboTimer == 500) {
                fadeAlpha = 0;
            } else {
                fadeAlpha = 16 * (500 - comboTimer) / 500;
            }
            break;
        default:
            return false;
        }

        return true;
    }

    private static final boolean drawFlashOverlay(Graphics graphics) {
        if(fadeState != 2) {
            return false;
        } else {
            fillFadeOverlay(graphics);
            return true;
        }
    }

    private static final boolean drawScreenFade(Graphics graphics) {
        if(fadeState != 1) {
            return false;
        } else {
            fillFadeOverlay(graphics);
            return true;
        }
    }

    // Draws horizontal stripes whose height grows with fadeAlpha
    private static final boolean fillFadeOverlay(Graphics graphics) {
        if(fadeState == 0) {
            return false;
        } else if(fadeAlpha == 0) {
            return true;
        } else {
            int color;
            int step;
            int y;
            if(fadeState == 1) {
                color = bulletCooldown;
                step = 16;
                y = 16 - fadeAlpha;
            } else {
                color = backgroundColor2;
                step = 16;
                y = 0;
            }

            graphics.setColor(color);

            for(; y < 320; y += step) {
                int height = fadeAlpha;
                // Keeps the last stripe inside the 320 px screen height.
                if(y + height > 320) {
                    height = 320 - y;
                }

                graphics.setClip(0, y, 240, height);
                graphics.fillRect(0, y, 240, height);
            }

            return true;
        }
    }

    private static boolean flagS = false;
    private static Player musicPlayer;
    public static byte[] pngEndChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static String[] imagePaths = {"/logo.png", "/w.png", "/u0.png", "/u1.png", "/u2.png", "/u3.png", "/u4.png"};
    private static char[] punctuationMarks = {'.', ',', ';', ':', '?', '!'};
    private static boolean flagT;
    private static boolean flagU;
    private static byte fadeState = 0;
    private static int comboTimer;

    private static final int getFlashColor() {
        return backgroundColor2;
    }
    private static int fadeAlpha;
    private static boolean fadeHold;
    private static int bulletCooldown;
    private static int backgroundColor2 = 16777215;
    private static boolean fadeRepeat;

    private static short[] enemyHpTable;
    /**
     * Ends with -1, which hasBlockedTile skips.
     */
    private static short[] blockedTiles = new short[]{35, 36, 47, 63, 64, 71, 88, 87, 89, 90, 92, 80, 82, 83, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 97, 98, 99, -1};
    private static long elapsedMs2;
    private static int hintTimer;
    private static int cursorRow2;
    private static byte chapter;
    public static int currentStage = 0;
    public static boolean introSkipped;
    public static AirUnit hero;
    private static Random rng = new Random();
    private static boolean isDebugMode;
    private static Image backBuffer2 = null;
    private static Image gameOverImage = null;
    private static Image iconSelected = null;
    private static Image fontImage = null;
    private static Image hudImage = null;
    private static int currentLevel2 = -1;
    private static Sprite[] effects = new Sprite[3];
    private static int[][] effectData = new int[3][8];
    private static int bulletCount;
    private static int enemyCount;
    private static int dropCount;
    private static int maxY;
    private static boolean isExiting;
    private static boolean hasScrolled;
    private static boolean gcDone = false;
    private static boolean isGameWon = false;
    private static byte fontStyle;

    /**
     * menuCursor is how many whole r.png cells fit in 180 px. The bar is that many cells plus a 1
     * px border on each side, centred on x = 120. Example: a 16 px cell gives 11 cells, a bar 178
     * wide, and a left edge at 31. On any exception gameLogoImage stays null and drawProgress is
     * used instead.
     */
    private static final void loadProgressImage() {
        try {
            gameLogoImage = Image.createImage("/r.png");
            menuCursor = 180 / gameLogoImage.getWidth();
            menuPage = 2 + menuCursor * gameLogoImage.getWidth();
            cursorCol = 2 + gameLogoImage.getHeight();
            cursorRow = 120 - (menuPage >> 1);
        } catch (Exception e) {
        }
    }
    private static Image gameLogoImage = null;
    private static int menuCursor;
    private static int menuPage;
    private static int cursorCol;
    private static int cursorRow;

    private static final void drawLoadingScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if(gameLogoImage == null) {
            drawProgress(graphics);
        } else {
            if(currentLevel >= 0) {
                graphics.setColor(16777215);
                graphics.drawRect(cursorRow, 157, menuPage - 1, cursorCol - 1);
                graphics.setColor(7897730);
                graphics.fillRect(cursorRow + 1, 158, menuPage - 2, cursorCol - 2);
                // Cells drawn scale currentLevel out of difficulty. Example: 11 cells,
                // currentLevel 2 and difficulty 4 give 5 cells.
                int filled = menuCursor * currentLevel / difficulty;
                int x = cursorRow + 1;

                for(int i = 0; i < filled; ++i) {
                    graphics.drawImage(gameLogoImage, x, 158, 20);
                    x += gameLogoImage.getWidth();
                }
            }

            drawOutlinedText(graphics, "加载中", 120 - smallFont.stringWidth("加载中"), 160 + cursorCol + 5);
        }
    }

    // Maps each of the first rows to the later row with the same first value
    private static final void buildRowRemap() {
        int count = frameStep - cursorPos;
        int searchStart = count;
        enemyHpTable = new short[count];

        for(int i = 0; i < count; ++i) {
            enemyHpTable[i] = -1;
            short key = levelRows[i][0];
            boolean found = false;

            for(int j = searchStart; !found && j < frameStep; ++j) {
                if(key == levelRows[j][0]) {
                    enemyHpTable[i] = (short)j;
                    found = true;
                }
            }
        }

    }

    private static final void clearRowRemap() {
        enemyHpTable = null;
    }

    /**
     * Needs enemyHpTable from buildRowRemap; after clearRowRemap this throws. A replacement index
     * is always at least enemyHpTable.length, so a remapped tile is never remapped again.
     */
    public static final void remapTile(int col, int row) {
        short tile = tileMap[row][col][0];
        if(tile < enemyHpTable.length) {
            if(!hasBlockedTile(collisionGrid[tile])) {
                short replacement = enemyHpTable[tile];
                if(replacement != -1) {
                    tileMap[row][col][0] = replacement;
                    markDirty();
                }
            }
        }
    }

    /**
     * Only the first value of each group of three entries is checked.
     */
    private static final boolean hasBlockedTile(short[] entries) {
        for(int i = 0; i < entries.length; i += 3) {
            // The -1 at the end of blockedTiles is a terminator and is excluded by length - 1.
            for(int j = 0; j < blockedTiles.length - 1; ++j) {
                if(blockedTiles[j] == entries[i]) {
                    return true;
                }
            }
        }

        return false;
    }

    private static final void releaseLevelImages() {
        loadTextPage(0);
        loadTextPage(1);
    }

    private static final void collectGarbage() {
        // gcDone makes this run only once.
        if(gcDone == false) {
            loadTextPage(0);
            loadTextPage(6);
            loadTextPage(3);
            System.gc();
            gcDone = true;
        }
    }

    private static Image cursorImage;
    private static Image cursorImage2;

    private static final void releaseTitleImages() {
        loadTextPage(0);
        loadTextPage(5);
        if(chapter == 3) {
            loadTextPage(2);
        }

        loadTextPage(3);
    }

    // Builds the frame around the play area from tiles of cursorImage2
    private static final void drawSkyBackdrop(Graphics g) {
        drawingBackdrop = false;
        int rightX = 192;
        int bottomY = 304;

        for(int y = 32; y < bottomY; y += 32) {
            int x = 0;
            g.setClip(x, y, 16, 32);
            g.drawImage(cursorImage2, x - 48, y - 96, 0);
            x += 16;
            g.setClip(x, y, 16, 32);
            g.drawImage(cursorImage2, x, y - 96, 0);
            x += 16;
            g.setClip(x, y, 16, 32);
            g.drawImage(cursorImage2, x, y - 96, 0);
            x += 16;
            g.setClip(x, y, 16, 32);
            g.drawImage(cursorImage2, x - 96, y - 64, 0);
            x += 16;

            // The body advances x three times itself, so each pass lays four 16 px cells.
            for(; x < rightX; x += 16) {
                g.setClip(x, y, 16, 32);
                g.drawImage(cursorImage2, x - 16, y - 96, 0);
                x += 16;
                g.setClip(x, y, 16, 32);
                g.drawImage(cursorImage2, x, y - 96, 0);
                x += 16;
                g.setClip(x, y, 16, 32);
                g.drawImage(cursorImage2, x, y - 96, 0);
                x += 16;
                g.setClip(x, y, 16, 32);
                g.drawImage(cursorImage2, x - 96, y - 64, 0);
            }

            g.setClip(rightX, y, 16, 32);
            g.drawImage(cursorImage2, rightX, y - 96, 0);
            int edgeX = 208;
            g.setClip(edgeX, y, 32, 32);
            g.drawImage(cursorImage2, edgeX - 96, y - 64, 0);
        }

        g.setClip(0, 0, 16, 32);
        g.drawImage(cursorImage2, -48, -96, 0);
        int topEndX = 144;

        for(int x = 16; x < topEndX; x += 32) {
            g.setClip(x, 0, 32, 32);
            g.drawImage(cursorImage2, x, -64, 0);
            x += 32;
            g.setClip(x, 0, 32, 32);
            g.drawImage(cursorImage2, x, 0, 0);
        }

        g.setClip(topEndX, 0, 96, 64);
        g.drawImage(cursorImage2, topEndX - 32, 0, 0);
        int bottomRowY = 304;
        g.setClip(0, bottomRowY, 32, 16);
        g.drawImage(cursorImage2, -48, bottomRowY - 128, 0);
        int bottomX = 32;
        int bottomEndX = 192;

        for(; bottomX < bottomEndX; bottomX += 32) {
            g.setClip(bottomX, bottomRowY, 32, 16);
            g.drawImage(cursorImage2, bottomX, bottomRowY - 128, 0);
        }

        int borderY = 272;
        g.setClip(bottomX, borderY, 48, 48);
        g.drawImage(cursorImage2, bottomX - 80, borderY - 96, 0);
        int cornerX = 16;
        g.setClip(cornerX, borderY, 16, 32);
        g.drawImage(cursorImage2, cornerX - 64, borderY - 96, 0);
        int stripX = 24;
        int stripEndX = 192;
        g.setClip(stripX, borderY, 32, 32);
        g.drawImage(cursorImage2, stripX, borderY - 32, 0);

        // The body advances stripX by 80 in total; with the loop's +8 that is 88 per pass.
        for(; stripX < stripEndX; stripX += 8) {
            g.setClip(stripX, borderY, 16, 32);
            g.drawImage(cursorImage2, stripX, borderY - 32, 0);
            stripX += 16;
            g.setClip(stripX, borderY, 16, 32);
            g.drawImage(cursorImage2, stripX - 16, borderY - 32, 0);
            stripX += 8;
            g.setClip(stripX, borderY, 16, 32);
            g.drawImage(cursorImage2, stripX, borderY - 32, 0);
            stripX += 16;
            g.setClip(stripX, borderY, 16, 32);
            g.drawImage(cursorImage2, stripX - 16, borderY - 32, 0);
            stripX += 8;
            g.setClip(stripX, borderY, 16, 32);
            g.drawImage(cursorImage2, stripX, borderY - 32, 0);
            stripX += 16;
            g.setClip(stripX, borderY, 16, 32);
            g.drawImage(cursorImage2, stripX, borderY - 32, 0);
            stripX += 16;
            g.setClip(stripX, borderY, 16, 32);
            g.drawImage(cursorImage2, stripX - 16, borderY - 32, 0);
        }

        g.setClip(32, borderY, 64, 32);
        g.drawImage(cursorImage2, 0, borderY - 64, 0);
        g.setClip(stripEndX, borderY, 48, 48);
        g.drawImage(cursorImage2, stripEndX - 80, borderY - 96, 0);
        int iconX = 20;
        int iconY = 300;
        g.setClip(iconX, iconY, 16, 16);
        g.drawImage(cursorImage2, iconX - 32, iconY - 96, 0);
        onToggle(false);
    }

    private static final void reloadImages() {
        try {
            ++fontStyle;
            if(currentLevel == -1) {
                startProgress(3);
            }

            // The old images are dropped and collected before new ones are allocated, so both sets
            // are never held at once. Any exception is swallowed, which can leave some of these
            // images null.
            cursorImage2 = null;
            hudImage = null;
            fontImage = null;
            iconSelected = null;
            gameOverImage = null;
            backBuffer2 = null;
            System.gc();
            advanceOne();
            releaseBuffers();
            allocateBuffers(6275);
            releaseBuffers();
            allocateBuffers(2100);
            System.gc();
            if(!isDebugMode) {
                collectGarbage();
            }

            if(isGameWon) {
                loadTextPage(0);
                loadTextPage(4);
                loadTextPage(2);
                isGameWon = false;
            }

            advanceOne();
            // cursorImage2 must be loaded before drawSkyBackdrop, which cuts every cell out of it.
            cursorImage2 = Image.createImage("/n.png");
            backBuffer2 = Image.createImage(240, 320);
            Graphics graphics = backBuffer2.getGraphics();
            drawSkyBackdrop(graphics);
            isExiting = false;
            hasScrolled = true;
            startMusic();
            advanceOne();
        } catch (Exception e) {
        }

    }

    private static final void drawLevelBackground(Graphics graphics) {
        drawingBackdrop = true;
        int fillRight = 224;
        int fillBottom = 288;

        for(int x = 32; x < fillRight; x += 32) {
            for(int y = 32; y < fillBottom; y += 32) {
                graphics.setClip(x, y, fillRight, fillBottom);
                graphics.drawImage(cursorImage2, x - 32, y - 32, 0);
            }
        }

        int topEndX = 160;
        graphics.setClip(0, 0, 64, 32);
        graphics.drawImage(cursorImage2, 0, 0, 0);

        for(int x = 64; x < topEndX; x += 32) {
            graphics.setClip(x, 0, 32, 32);
            graphics.drawImage(cursorImage2, x - 64, 0, 0);
        }

        graphics.setClip(topEndX, 0, 80, 32);
        graphics.drawImage(cursorImage2, topEndX - 96, 0, 0);
        int leftX = 0;
        int leftStartY = 32;
        int leftEndY = 200;

        for(int y = 32; y < leftEndY; y += 32) {
            graphics.setClip(leftX, y, 32, 32);
            graphics.drawImage(cursorImage2, leftX, y - 32, 0);
        }

        graphics.setClip(leftX, leftEndY, 32, 88);
        graphics.drawImage(cursorImage2, leftX, leftEndY - 84, 0);
        int rightTopY = 32;
        int rightX = 224;
        int rightEndY = 222;
        graphics.setClip(rightX, rightTopY, 16, 32);
        graphics.drawImage(cursorImage2, rightX - 160, rightTopY - 32, 0);

        for(int y = 64; y < rightEndY; y += 68) {
            graphics.setClip(rightX, y, 16, 68);
            graphics.drawImage(cursorImage2, rightX - 160, y - 64, 0);
        }

        graphics.setClip(rightX, rightEndY, 16, 66);
        graphics.drawImage(cursorImage2, rightX - 160, rightEndY - 110, 0);
        int bottomY = 276;
        int bottomSrcY = bottomY - 160;
        graphics.setClip(0, bottomY, 64, 44);
        graphics.drawImage(cursorImage2, 0, bottomSrcY, 0);

        for(int x = 64; x < topEndX; x += 32) {
            graphics.setClip(x, bottomY, 32, 44);
            graphics.drawImage(cursorImage2, x - 64, bottomSrcY, 0);
        }

        graphics.setClip(topEndX, bottomY, 80, 44);
        graphics.drawImage(cursorImage2, topEndX - 96, bottomSrcY, 0);
        int markX = 32;
        int markY = 240;
        graphics.setClip(markX, markY, 7, 21);
        graphics.drawImage(cursorImage2, markX - 131, markY - 69, 0);
        int panelX = 72;
        int panelY = 110;
        graphics.setClip(panelX, panelY, 95, 48);
        graphics.drawImage(cursorImage2, panelX - 32, panelY - 96, 0);
        int boltX = 196;
        int boltY = 223;
        graphics.setClip(boltX, boltY, 11, 9);
        graphics.drawImage(cursorImage2, boltX - 116, boltY - 149, 0);
        int railY = 277;
        int railEndX = 192;
        int upperRailY = railY - 4;

        for(int x = 18; x < railEndX; x += 32) {
            graphics.setClip(x, railY, 32, 4);
            graphics.drawImage(cursorImage2, x - 32, railY - 144, 0);
            graphics.setClip(x, upperRailY, 32, 4);
            graphics.drawImage(cursorImage2, x - 32, upperRailY - 144, 0);
        }

        int sideX = 220;
        int sideEndY = 256;

        for(int y = 20; y < sideEndY; y += 32) {
            graphics.setClip(sideX, y, 11, 32);
            graphics.drawImage(cursorImage2, sideX - 146, y - 64, 0);
        }

        int titleX = 48;
        graphics.setClip(titleX, 0, 144, 96);
        graphics.drawImage(cursorImage, titleX, 0, 0);
        int leftBoltX = 32;
        int leftBoltY = 95;
        graphics.setClip(leftBoltX, leftBoltY, 11, 9);
        graphics.drawImage(cursorImage2, leftBoltX - 116, leftBoltY - 149, 0);
        int badgeX = 33;
        int badgeY = 14;
        graphics.setClip(badgeX, badgeY, 21, 25);
        graphics.drawImage(cursorImage2, badgeX - 106, badgeY - 65, 0);
        int labelX = 155;
        int labelY = 288;
        graphics.setClip(labelX, labelY, 54, 22);
        graphics.drawImage(cursorImage2, labelX - 32, labelY - 74, 0);
        int gaugeX = 34;
        int gaugeY = 284;
        graphics.setClip(gaugeX, gaugeY, 40, 19);
        graphics.drawImage(cursorImage2, gaugeX - 112, gaugeY - 39, 0);
        int knobX = 8;
        int knobY = 288;
        graphics.setClip(knobX, knobY, 25, 25);
        graphics.drawImage(cursorImage2, knobX - 129, knobY - 103, 0);
        int iconX = 208;
        int iconY = 288;
        // Both icons are copied from backBuffer2, not from graphics, so the 24x24 area at (208,
        // 288) must already be drawn there. gameOverImage also gets a sheet overlay drawn on top.
        iconSelected = Image.createImage(24, 24);
        Graphics iconGraphics = iconSelected.getGraphics();
        iconGraphics.setClip(0, 0, 24, 24);
        iconGraphics.drawImage(backBuffer2, -iconX, -iconY, 0);
        gameOverImage = Image.createImage(24, 24);
        Graphics overlayGraphics = gameOverImage.getGraphics();
        overlayGraphics.setClip(0, 0, 24, 24);
        overlayGraphics.drawImage(backBuffer2, -iconX, -iconY, 0);
        overlayGraphics.drawImage(cursorImage2, -128, -128, 0);
        onToggle(true);
    }

}
