import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener, GameCallback {
    private static boolean initDone = false;
    private static byte[][] spriteFrames;
    private static byte[] chunkBuffer;
    // PNG signature followed by an IHDR chunk template
    public static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    // IEND chunk
    public static byte[] pngEndChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static boolean busy = false;
    private static Graphics activeGraphics;
    private static short stateCode;
    private static boolean ready;
    public static int gameStarted = 0;
    private static int screenWidth = 240;
    private static int mapViewWidth = 240;
    private static int mapViewHeight = 320;
    private static boolean flagK;
    private static int currentLevel = -1;
    private static boolean drawPending = false;
    private static boolean isLoading = false;
    private static boolean frozen = false;
    private static short[][][] enemyLayouts;
    private static short[][] bulletData;
    private static int screenId;
    private static boolean flagP;
    private static boolean drawingBackdrop;
    private static Player musicPlayer;
    private static boolean isMusicPlaying;
    private static Image[] imageFrames = null;
    private static Image logoImage = null;
    private static String[] labels;
    private static boolean fadeIn;
    private static boolean[][] canLink = new boolean[6][6];
    private static byte chapter;
    private static byte bombType;
    private static int lastActionId = -1;
    private static int exitIndex = -1;
    private static int frameStart;
    private static int iconHeight;
    private static long timeLeft;
    public static int bonusA = 0;
    public static int bonusB = 0;
    public static int bonusC = 0;
    private static int blinkTimer;
    private static int menuStartIndex = 1;
    private static int menuEndIndex = 2;
    private static int minSpeed = 1;
    private static int levelCount = 2;
    public static GameCanvas instance;
    private static Display display;
    public static int appState;
    private static boolean isDebugMode;
    private static boolean isSfxEnabled = true;
    private static boolean drawEnabled = true;
    private static long lastFrameTime2;
    private static boolean hidden = false;
    private static Image fontImage = null;
    private static Image hudImage = null;
    private static boolean isBackPressed = false;
    private static boolean isSfxPlaying = false;
    private static boolean isTouchEnabled = false;
    private static boolean isKeyHeld = false;
    private static boolean altLoopStarted = false;
    private static int currentLevel2 = -1;
    private static int lastCommand = -1;
    private static boolean musicLoaded = false;
    private static boolean resumePending;
    private static byte difficulty3 = 1;
    private static byte hudScale = 1;
    private static byte fadeLevel;
    private static byte continueCount = 0;
    private static boolean firstRun;
    private static int menuCursor2 = 0;
    private static boolean introPlaying = true;
    public static int bestScore;
    public static int bestScore2;
    private static int bonusMultiplier = 0;
    private static int confirmIndex = -1;
    private static int bulletCount;
    private static int enemyCount;
    private static int dropCount;
    private static int dialogMode;
    public static boolean needsRedraw;
    private static int menuSelectX = 0;
    private static int menuSelectY = 0;
    private static int bufferedBytes;
    private static byte[] cursorCells;
    private static byte optionA;
    private static byte optionB;
    private static byte musicVolume;
    private static byte optionD;
    private static int menuCount;
    private static byte lastRecordIndex = 0;
    private static String[] highScoreNames;
    private static int[] highScoreValues;
    private static int lastResult = -1;
    private static boolean isSpriteLoaded = false;
    private static boolean audioActive = false;
    private static boolean isDataLoaded = false;
    public static final Font smallFont;
    public static final int fontHeight;

    static {
        // Arguments are the MIDP constants FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL;
        // fontHeight is cached once from this font for all layout maths.
        smallFont = Font.getFont(64, 0, 8);
        fontHeight = smallFont.getHeight();
    }

    /**
     * Formats in fixed GMT+8 as year-month-day hour:minute, with no zero padding, so timestamp 0
     * gives "1970-1-1 8:0". Returns "" if no calendar is available or formatting throws.
     */
    public static String formatTimestamp(long timestamp) {
        String result = "";
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        if (cal == null) {
            return "";
        }
        cal.setTime(new Date(timestamp));
        try {
            // Calendar fields 1, 2, 5, 11 and 12 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY and
            // MINUTE; MONTH counts from zero, hence the +1.
            return result + cal.get(1) + '-' + (cal.get(2) + 1) + '-' + cal.get(5) + ' ' + cal.get(11) + ':' + cal.get(12);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Switches to dialog mode 1 and sets appState 6 only on the transition, then clears the three
     * cells and selects cell 0.
     */
    private static final void resetCursor(short[] buf) {
        if (dialogMode != 1) {
            appState = 6;
            dialogMode = 1;
        }
        cursorCells = new byte[3];
        bufferedBytes = 0;
        needsRedraw = true;
    }

    /**
     * dir moves the selected cell through 0..2 with wraparound; type 1 steps its value down, any
     * other non-zero type steps it up, and 0 leaves it as is.
     */
    private static final void cycleOption(short[] buf, int dir, int type) {
        if (dir != 0) {
            bufferedBytes += dir;
            if (bufferedBytes == 3) {
                bufferedBytes = 0;
            } else if (bufferedBytes < 0) {
                // Stepping left from cell 0 lands on cell 2, the last of the three.
                bufferedBytes = 3;
                --bufferedBytes;
            }
        }
        byte value = cursorCells[bufferedBytes];
        if (type != 0) {
            if (type == 1) {
                // Down from musicVolume jumps to optionB and down from optionA jumps to optionD;
                // the upward branch makes the reverse jumps, so both directions visit the same
                // values.
                if (value == musicVolume) {
                    value = optionB;
                } else if (value == optionA) {
                    value = optionD;
                } else {
                    --value;
                }
            } else if (value == optionD) {
                value = optionA;
            } else if (value == optionB) {
                value = musicVolume;
            } else {
                ++value;
            }
        }
        cursorCells[bufferedBytes] = value;
        needsRedraw = true;
    }

    private static final void commitScore(short[] buf) {
        // The entry is inserted before saving so the stored record includes it; lastResult must be
        // a rank from 0 to 9.
        insertScore(lastResult, formatTimestamp(System.currentTimeMillis()), bestScore);
        saveScores();
        pushMenu(1);
    }

    private static final void onIdle2() {
    }

    private static final void drawTitle(Graphics g, short[] buf) {
        int centerX = 240 >> 1;
        int startY = 100;
        // In debug mode screens 7 and 22 show no title.
        if (isDebugMode) {
            if (screenId == 7 || screenId == 22) {
                return;
            }
            startY = 110;
        } else if (dialogMode == 1) {
            startY = 64;
        } else {
            // Centres the text on y 103 whatever the font height.
            startY = 103 - GameCanvas.getFontHeight() / 2;
        }
        int textWidth = GameCanvas.smallFont.stringWidth(labels[menuSelectX]);
        GameCanvas.drawWrappedText(g, menuSelectX, centerX - (textWidth >> 1), startY, 132, 120, 0, 17);
    }

    private static final void setMenuIndex(short[] buf) {
        menuSelectX = (int) buf[2];
    }

    /**
     * The arrows hug the label when it is narrower than 196 px (240 minus two 22 px margins),
     * otherwise they sit 6 px in from the screen edges. A 100 px label on the 240 px screen puts
     * the arrows at x 54 and x 176.
     */
    private static final void drawMenu(Graphics g, short[] buf) {
        int centerX = 240 >> 1;
        int startY;
        int textWidth = GameCanvas.smallFont.stringWidth(labels[menuSelectY]);
        int arrowLeft = 0;
        int arrowRight = 0;
        if (textWidth < 240 - 2 * 22) {
            arrowLeft = centerX - (textWidth >> 1) - 10 - 6;
            arrowRight = centerX + (textWidth >> 1) + 6;
        } else {
            arrowLeft = 0 + 6;
            arrowRight = 240 - 6 - 6;
        }
        if (!isDebugMode && dialogMode != 0) {
            startY = 110;
        } else {
            startY = 158;
        }
        // Centres the 5 px high arrow icon on the text line.
        GameCanvas.drawArrows(g, arrowLeft, arrowRight, startY + (GameCanvas.fontHeight - 5 >> 1));
        int selectY = startY;
        GameCanvas.drawWrappedText(g, menuSelectY, centerX - (textWidth >> 1), selectY, 132, 320 - selectY, 0, 3);
    }

    /**
     * Each arrow gets its own 50x50 clip starting 10 px above and left of it; the clip is left
     * narrowed afterwards, so later drawing must set its own.
     */
    private static final void drawArrows(Graphics g, int leftX, int rightX, int midY) {
        g.setClip(leftX - 10, midY - 10, 50, 50);
        GameCanvas.drawIcon(g, leftX - 4, midY + 2 - 2, 2, 250, 250, 250);
        g.setClip(rightX - 10, midY - 10, 50, 50);
        GameCanvas.drawIcon(g, rightX + 6 - 4, midY + 2 - 2, 3, 250, 250, 250);
    }

    /**
     * Menu buffer layout: buf[1] holds the selected entry and entry i occupies three shorts
     * starting at 2 + 3*i, the first being its label index. A buffer of length 11 holds three
     * entries.
     */
    private static final void loadItem(short[] buf) {
        if (!isDebugMode && dialogMode != 0 && screenId != 25) {
            appState = 6;
            dialogMode = 0;
        }
        // each menu entry takes three shorts after a two-short header
        menuCount = buf.length;
        menuCount -= 2;
        menuCount /= 3;
        // On screen 2 a saved continue preselects entry 1.
        if (screenId == 2 && continueCount > 0) {
            buf[1] = 1;
        }
        int index = buf[1] * 3;
        index += 2;
        try {
            menuSelectY = buf[index];
        } catch (Exception e) {
            // Falls back to label 65 when the selected entry lies outside the buffer.
            menuSelectY = 65;
        }
        needsRedraw = true;
    }

    /**
     * Moves the selection by delta and wraps it at the per-screen limit. Screen 2 offers one entry
     * without continues and two with them, screen 8 stays on entry 0, screen 9 skips entry 1
     * unless chapter is 3, and screens 12 to 14 take their limits from saved settings.
     */
    private static final void moveSelection(short[] buf, int delta, int extra) {
        onMove(delta, extra);
        if (delta == 0) {
            return;
        }
        short index = (short) (buf[1] + delta);
        short maxIndex = (short) menuCount;
        switch (screenId) {
            case 2:
                maxIndex = (short) ((continueCount <= 0) ? 1 : 2);
                break;
            case 8:
                index = 0;
                break;
            case 9:
                if (chapter != 3 && index == 1) {
                    if (delta == 1) {
                        ++index;
                    } else {
                        --index;
                    }
                }
                break;
            case 12:
                maxIndex = (short) difficulty3;
                break;
            case 13:
                // hudScale 6 gives a limit of 2 here (6 >> 2 plus 1) and 2 on screen 14 (6 & 3).
                maxIndex = (short) ((hudScale >> 2) + 1);
                break;
            case 14:
                maxIndex = (short) (hudScale & 0x3);
                break;
        }
        // A limit of zero is raised to one so wrapping below zero never yields index -1.
        if (maxIndex == 0) {
            ++maxIndex;
        }
        if (index < 0) {
            index = (short) (maxIndex - 1);
        } else if (index >= maxIndex) {
            index = 0;
        }
        buf[1] = index;
        index *= 3;
        index += 2;
        try {
            menuSelectY = buf[index];
        } catch (Exception e) {
            menuSelectY = 65;
        }
        needsRedraw = true;
    }

    /**
     * The third short of the selected entry (offset 2 + 3*i + 2) is a command id; when
     * non-negative it is run, otherwise the second short gives the menu to open.
     */
    private static synchronized void activateItem(short[] buf) {
        int index = buf[1] * 3;
        index += 2;
        index += 2;
        try {
            if (buf[index] >= 0) {
                handleCommand(buf[index]);
                if (screenId == 2) {
                    pushMenu(21);
                    GameCanvas.startFlashColor(14925948);
                } else if (screenId == 15 && introPlaying) {
                    introPlaying = false;
                    pushMenu(0);
                }
                return;
            }
            --index;
            if (appState == 7 && bulletData[1].length == 20 && menuSelectY == 112 && !MID.isRunning) {
                (new DebugLog(MID.instance, GameCanvas.instance, MID.partnerId, MID.serviceCode, MID.channelCode, MID.orderId, MID.stageCount, MID.warningTitle, MID.descriptionText, MID.supportPhone)).start(GameCanvas.instance);
                return;
            }
            pushMenu(buf[index]);
            // Outside debug mode, opening menu 1, 6 or 7 also starts a colour flash.
            if (!isDebugMode && (buf[index] == 1 || buf[index] == 6 || buf[index] == 7)) {
                GameCanvas.startFlashColor(10070698);
            }
        } catch (Exception e) {
            int index2 = 19;
            --index2;
            pushMenu(buf[index2]);
            if (!isDebugMode && (buf[index2] == 1 || buf[index2] == 6 || buf[index2] == 7)) {
                GameCanvas.startFlashColor(10070698);
            }
        }
    }

    /**
     * The shown number is fadeLevel plus lastRecordIndex. The arrows sit 32 px left and 24 px
     * right of the centred text, so a 10 px wide number puts them at x 83 and x 149.
     */
    private static final void drawVolume(Graphics g, short[] buf) {
        int leftX = ((240 - GameCanvas.smallFont.stringWidth(new StringBuffer().append("").append(fadeLevel + lastRecordIndex).toString())) / 2 - 16 - 16);
        int rightX = ((240 + GameCanvas.smallFont.stringWidth(new StringBuffer().append("").append(fadeLevel + lastRecordIndex).toString())) / 2 + 16 + 8);
        int middleY = 158;
        GameCanvas.drawOutlinedText(g, new StringBuffer().append("").append(fadeLevel + lastRecordIndex).toString(), 240 >> 1, 155);
        // Only fontImage is checked, but hudImage is drawn in the same branch; each image is shown
        // through a 12x6 clip.
        if (fontImage != null) {
            g.setClip(leftX, middleY, 12, 6);
            g.drawImage(fontImage, leftX, middleY, 0);
            g.setClip(rightX, middleY, 12, 6);
            g.drawImage(hudImage, rightX, middleY, 0);
        } else {
            drawArrows(g, leftX, rightX, middleY);
        }
    }

    private static final void resetVolume(short[] buf) {
        fadeLevel = 1;
        needsRedraw = true;
    }

    /**
     * Keeps fadeLevel in 1..9 with wraparound: 9 plus 1 becomes 1 and 1 minus 1 becomes 9. Only
     * steps of one hit the wrap values.
     */
    private static final void adjustVolume(short[] buf, int delta, int extra) {
        if (delta == 0) {
            return;
        }
        fadeLevel += delta;
        if (fadeLevel == 10) {
            fadeLevel = 1;
        } else if (fadeLevel == 0) {
            fadeLevel = 9;
        }
        needsRedraw = true;
    }

    private static final void enterGame(short[] buf) {
        GameCanvas.prepareNextScreen();
    }

    /**
     * One bonusA and two bonusB with 45000 ms of timeLeft score 2000 + 3000 - 450 = 4550; partial
     * seconds are truncated, and bomb types 4 and 7 carry no time penalty. The result never drops
     * below zero.
     */
    private static final int computeScore() {
        int score;
        if (bombType != 4 && bombType != 7) {
            // elapsed time costs 10 points per second
            score = bonusA * 2000 + bonusB * 1500 + bonusC * 1000 - (int) (timeLeft / 1000L) * 10;
        } else {
            score = bonusA * 2000 + bonusB * 1500 + bonusC * 1000;
        }
        if (score < 0) {
            score = 0;
        }
        return score;
    }

    /**
     * Reads the table only once until clearScores resets the flag. Record 3 holds ten (int score,
     * UTF name) pairs in descending score order, the same order saveScores writes.
     */
    private static final void loadScores() {
        if (!isSpriteLoaded) {
            try {
                highScoreValues = new int[10];
                highScoreNames = new String[10];
                ByteArrayInputStream record = GameCanvas.loadRecord(3);
                // With no stored record the table is seeded with descending defaults and written
                // out straight away.
                if (record == null) {
                    highScoreValues[0] = 75000;
                    highScoreNames[0] = "07-01-01 10:10";
                    highScoreValues[1] = 40000;
                    highScoreNames[1] = "07-02-01 12:10";
                    highScoreValues[2] = 10000;
                    highScoreNames[2] = "07-03-01 13:10";
                    for (int i = 3; i < 10; ++i) {
                        highScoreValues[i] = 0;
                        highScoreNames[i] = "07-04-01 10:10";
                    }
                    saveScores();
                    GameCanvas.loadRecord(3).close();
                    record = null;
                    System.gc();
                } else {
                    DataInputStream dis = new DataInputStream(record);
                    for (int i = 0; i < 10; ++i) {
                        highScoreValues[i] = dis.readInt();
                        highScoreNames[i] = dis.readUTF();
                    }
                    dis.close();
                    record.close();
                    dis = null;
                    record = null;
                    System.gc();
                }
            } catch (Exception e) {
            }
            // Set even when reading fails, so a partly filled table is not read again.
            isSpriteLoaded = true;
        }
    }

    /**
     * Returns the first slot whose score is not above the given one, so a tie ranks above the
     * existing entry. Non-positive scores and scores below all ten give -1.
     */
    private static final int rankOf(int score, long time) {
        if (score <= 0) {
            return -1;
        }
        for (int i = 0; i < 10; ++i) {
            if (score >= highScoreValues[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts the entries from index to 8 down by one and drops slot 9. For index 7, slot 9 takes
     * slot 8, slot 8 takes slot 7, and slot 7 receives the new entry.
     */
    private static final void insertScore(int index, String name, int score) {
        int j = 9;
        int k = 8;
        while (j > index) {
            highScoreNames[j] = highScoreNames[k];
            highScoreValues[j] = highScoreValues[k];
            j = k;
            --k;
        }
        highScoreValues[index] = score;
        highScoreNames[index] = name;
    }

    /**
     * Frees the table and clears the loaded flag so the next loadScores reads record 3 again.
     */
    private static final void clearScores() {
        highScoreValues = null;
        for (int i = 0; i < GameCanvas.highScoreNames.length; ++i) {
            GameCanvas.highScoreNames[i] = null;
        }
        highScoreNames = null;
        System.gc();
        isSpriteLoaded = false;
    }

    /**
     * Field order must match loadScores. Any exception, such as a null name in writeUTF, silently
     * skips the save.
     */
    private static final void saveScores() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < 10; ++i) {
                dos.writeInt(highScoreValues[i]);
                dos.writeUTF(highScoreNames[i]);
            }
            dos.flush();
            if (GameCanvas.saveRecord(3, bos)) {
            }
            dos.close();
            bos.close();
            bos = null;
            dos = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Record 2 holds four bytes followed by two ints, in the order saveSettings writes them. With
     * no record the defaults are stored and firstRun is set; the best scores keep their current
     * values.
     */
    private static final void loadSettings() {
        try {
            ByteArrayInputStream record = GameCanvas.loadRecord(2);
            if (record == null) {
                firstRun = true;
                menuCursor2 = 0;
                continueCount = 0;
                difficulty3 = 1;
                hudScale = 1;
                GameCanvas.saveSettings();
            } else {
                firstRun = false;
                DataInputStream dis = new DataInputStream(record);
                menuCursor2 = dis.readByte();
                continueCount = dis.readByte();
                difficulty3 = dis.readByte();
                hudScale = dis.readByte();
                bestScore = dis.readInt();
                bestScore2 = dis.readInt();
                dis.close();
                record.close();
                dis = null;
                record = null;
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    private static final void saveSettings() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(menuCursor2);
            dos.writeByte(continueCount);
            dos.writeByte(difficulty3);
            dos.writeByte(hudScale);
            dos.writeInt(bestScore);
            dos.writeInt(bestScore2);
            dos.flush();
            GameCanvas.saveRecord(2, bos);
            dos.close();
            bos.close();
            bos = null;
            dos = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    private static final void onToggle(boolean on) {
    }

    private static final void onMove(int dy, int keyCode) {
    }

    private static final void onPaintHook(Graphics g) {
    }

    private static final void onHide() {
    }

    /**
     * Resumes only if the track was playing when the device was lost, then clears both flags for
     * the next loss.
     */
    private static final void handleDeviceAvailable() {
        if (isBackPressed && audioActive && resumePending) {
            resumeTrack();
        }
        audioActive = false;
        resumePending = false;
    }

    private static final void handleDeviceUnavailable() {
        // audioActive ensures repeated deviceUnavailable events pause only once.
        if (!audioActive) {
            audioActive = true;
            if (isSfxPlaying) {
                resumePending = true;
            }
            pauseTrack();
            if (isDebugMode) {
                GameCanvas.stopMusicAll();
            }
        }
    }

    /**
     * Loads the track only once; musicLoaded stays set until stopMusic clears it.
     */
    private static final void startMusic() {
        if (!musicLoaded) {
            GameCanvas.stopMusic();
            GameCanvas.loadMusic(0, "/a.mid");
            musicLoaded = true;
            currentLevel2 = 0;
            resumeTrack();
        }
    }

    private static final void resumeTrack() {
        if (isBackPressed && currentLevel2 != -1) {
            GameCanvas.resumeMusic(currentLevel2);
            isSfxPlaying = true;
        }
    }

    private static final void pauseTrack() {
        if (isBackPressed && currentLevel2 != -1) {
            GameCanvas.stopPlayer(currentLevel2);
            isSfxPlaying = false;
        }
    }

    public static final void stopMusic() {
        try {
            if (currentLevel2 != -1) {
                musicPlayer.deallocate();
                GameCanvas.releasePlayer(currentLevel2);
                currentLevel2 = -1;
                musicLoaded = false;
            }
        } catch (Exception e) {
        }
    }

    private static final void playTitleMusic() {
        GameCanvas.playTrack(0, "/k.mid");
    }

    private static final void playGameMusic() {
        GameCanvas.playTrack(0, "/j.mid");
    }

    /**
     * Stops effects, releases all four slots and stops the current music before loading the new
     * track into the slot. resumeTrack then starts playback only when isBackPressed is set.
     */
    private static final void playTrack(int slot, String resource) {
        GameCanvas.stopMusicAll();
        GameCanvas.stopAllTracks();
        GameCanvas.stopMusic();
        GameCanvas.startMusicSlot(slot, resource, false);
        currentLevel2 = slot;
        GameCanvas.resumeTrack();
    }

    private static final void stopAllTracks() {
        GameCanvas.releasePlayer(0);
        GameCanvas.releasePlayer(2);
        GameCanvas.releasePlayer(1);
        GameCanvas.releasePlayer(3);
        isDataLoaded = false;
    }

    public static final void playIntro() {
        // isTouchEnabled marks that one effect owns playback. lastCommand records its slot so
        // endOfMedia can restart it.
        if (isBackPressed && !isTouchEnabled && !isKeyHeld) {
            GameCanvas.startPlayer(0);
            lastCommand = 0;
            isTouchEnabled = true;
            isKeyHeld = true;
        }
    }

    public static final void playLoop() {
        if (isBackPressed) {
            if (isKeyHeld) {
                GameCanvas.stopLoops();
            }
            if (!isTouchEnabled && !altLoopStarted) {
                GameCanvas.startPlayer(2);
                lastCommand = 2;
                isTouchEnabled = true;
                altLoopStarted = true;
            }
        }
    }

    public static final void playOutro() {
        if (isBackPressed && !isTouchEnabled) {
            GameCanvas.rewindMusic(3);
            GameCanvas.stopPlayer(3);
            GameCanvas.resumeMusic(3);
            lastCommand = 3;
            isTouchEnabled = true;
        }
    }

    public static final void playEnding() {
        if (isBackPressed && !isTouchEnabled) {
            GameCanvas.rewindMusic(3);
            GameCanvas.stopPlayer(1);
            GameCanvas.resumeMusic(1);
            lastCommand = 1;
            isTouchEnabled = true;
        }
    }

    /**
     * On endOfMedia the music slot restarts while isMusicPlaying is set and the canvas is visible.
     * The last effect also restarts in that case; otherwise the effect state is cleared so a new
     * effect can start.
     */
    private static final void onPlayerEvent(Player player, String event, Object data) {
        if (event.equals("deviceAvailable")) {
            GameCanvas.handleDeviceAvailable();
        } else if (event.equals("deviceUnavailable")) {
            GameCanvas.handleDeviceUnavailable();
        } else if (event.equals("endOfMedia")) {
            if (isSfxPlaying) {
                isSfxPlaying = false;
            }
            if (currentLevel2 != -1 && isMusicPlaying && !hidden) {
                GameCanvas.startPlayer(currentLevel2);
                isSfxPlaying = true;
            }
            if (lastCommand != -1 && isMusicPlaying) {
                GameCanvas.startPlayer(lastCommand);
            } else if (lastCommand != -1) {
                isTouchEnabled = false;
                lastCommand = -1;
            }
        }
    }

    /**
     * Only clears the loop flags; it does not stop any player.
     */
    public static final void stopLoops() {
        if (isKeyHeld) {
            isTouchEnabled = false;
            isKeyHeld = false;
            lastCommand = -1;
        }
        if (altLoopStarted) {
            isTouchEnabled = false;
            altLoopStarted = false;
            lastCommand = -1;
        }
    }

    public static final void stopMusicAll() {
        if (isBackPressed) {
            isTouchEnabled = false;
            if (lastCommand != -1) {
                // Rewinding before stopping makes the next start play from the beginning.
                GameCanvas.rewindMusic(lastCommand);
                GameCanvas.stopPlayer(lastCommand);
                lastCommand = -1;
            }
            GameCanvas.stopLoops();
        }
    }

    private static final void onUnused() {
    }

    public GameCanvas(Display d) {
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/music.png");
            } catch (Exception e) {
            }
        }
        if (imageFrames == null) {
            imageFrames = new Image[5];
            try {
                for (int i = 0; i < 5; ++i) {
                    imageFrames[i] = Image.createImage(new StringBuffer().append("/u").append(i).append(".png").toString());
                }
            } catch (Exception e2) {
            }
        }
        instance = this;
        GameCanvas.display = d;
        GameCanvas.isSfxEnabled = true;
    }

    /**
     * Resets the frame reference so the next frame's delta is measured from now.
     */
    public static final void markTime() {
        GameCanvas.lastFrameTime2 = System.currentTimeMillis();
    }

    public void run() {
        while (isSfxEnabled) {
            // While hidden, the reference time is refreshed every 100 ms so the hidden period
            // never arrives as one huge delta. On the first frame delta is 0.
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                GameCanvas.lastFrameTime2 = System.currentTimeMillis();
            }
            long now = System.currentTimeMillis();
            if (lastFrameTime2 == 0L) {
                lastFrameTime2 = now;
            }
            long delta = now - lastFrameTime2;
            lastFrameTime2 = now;
            updateState(delta);
            if (isSfxEnabled) {
                if (drawEnabled) {
                    repaint();
                    serviceRepaints();
                }
            }
            // keep at least 20 ms per frame
            if (delta < 20L) {
                synchronized (this) {
                    try {
                        wait(20L - delta);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
                continue;
            }
            Thread.yield();
        }
    }

    private static final void refreshDisplay() {
        if (hidden) {
            return;
        }
        MID.gameCanvas.repaint();
        MID.gameCanvas.serviceRepaints();
    }

    public static final void stopGame() {
        isSfxEnabled = false;
        onPause();
    }

    public void showNotify() {
        // The hidden flag makes each show or hide transition run its handler only once.
        if (hidden) {
            pauseGame();
            hidden = false;
        }
    }

    public void hideNotify() {
        if (!hidden) {
            abortToMenu();
            hidden = true;
        }
    }

    public void paint(Graphics g) {
        // Nothing is drawn after stopGame or while the canvas is hidden.
        if (!isSfxEnabled || hidden) {
            return;
        }
        GameCanvas.renderScreen(g);
    }

    /**
     * The clip is reset to the full 240x320 screen, then narrowed to the text plus a 1 px border.
     * Four offset copies are drawn for the outline before the fill goes on top. Anchor 20 is
     * TOP|LEFT, and the clip is left narrowed.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y) {
        g.setClip(0, 0, 240, 320);
        g.setClip(x - 1, y - 1, g.getFont().stringWidth(text) + 2, g.getFont().getHeight() + 2);
        g.setColor(5592405);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.setColor(0);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        // This one label gets a different fill colour from the rest.
        if (text.equals("\u66f4\u591a\u6e38\u620f")) {
            g.setColor(16711680);
        } else {
            g.setColor(16777215);
        }
        g.drawString(text, x, y, 20);
    }

    public void setSoundEnabled(boolean on) {
        MID.isRunning = on;
        GameCanvas.fireAction();
    }
}
