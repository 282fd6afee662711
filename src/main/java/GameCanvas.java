import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Main game canvas: shared game state, PNG assembly from the packed image resources,
// and the viewport and back-buffer routines.
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener, GameCallback {
    public static int frameIndex = 0;
    public static boolean levelCompleted = false;
    public static long frameDelayMs = 2000;

    private static int tickCount = 0;

    private static int elapsedTicks = 0;

    private static boolean initDone = false;

    private static byte[][] spriteFrames; // [id][]
    private static byte[][][] mapLayers; // [type][index][]
    private static byte[] chunkBuffer;
    private static byte[] rawBuffer;
    private static int pngCursor;
    private static int chunkStartCursor;
    private static int[] crcTable;
    /**
     * Signature, then the IHDR chunk: length 13, type, 4-byte width (low byte at index 19), 4-byte
     * height (low byte at index 23), bit depth 8, colour type 3 (indexed), then compression,
     * filter and interlace all 0. The 29 bytes end before the IHDR CRC, which is computed when the
     * image is built.
     */
    public static byte[] pngHeader = {(byte) 0x89, (byte) 'P', (byte) 'N', (byte) 'G', (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A, 0, 0, 0, 0x0D, (byte) 'I', (byte) 'H', (byte) 'D', (byte) 'R', 0, 0, 0, 0/*width*/, 0, 0, 0, 0/*height*/, 0x08, 0x03, 0, 0, 0};
    /**
     * Zero-length IEND chunk followed by its fixed CRC, so it can be copied as is.
     */
    public static byte[] pngEndChunk = {0, 0, 0, 0, (byte) 'I', (byte) 'E', (byte) 'N', (byte) 'D', (byte) 0xAE, (byte) 'B', (byte) 0x60, (byte) 0x82};

    public static short paletteSkipKey = -1;

    private static int backgroundColor;
    private static int scrollDirty = 0;
    private static boolean busy = false;
    private static Image backBuffer;
    private static Graphics activeGraphics;
    private static short[][] spriteSlots = new short[50][4];
    private static byte activeSpriteSlot = 0;
    private static short clipWidth;
    private static short clipHeight;

    private static short offsetX;
    private static short cursorPos2;
    private static boolean busy2;
    private static int cameraX;
    private static int cameraY;
    private static long elapsedTime;
    private static int levelIndex;
    private static short[][] levelLayouts;
    private static Image[] spriteImages;
    private static short[][] levelRows;
    private static short[][] collisionGrid;
    private static int frameStep;
    private static int cursorPos;
    private static short[][][] tileMap;
    private static byte mapRows;
    private static byte currentLayer;
    public static int cameraOffsetX;
    public static int cameraOffsetY;

    public static int targetX = 0;
    public static int gameStarted = 0;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static int markerX = 0;
    private static int markerY = 0;
    private static int mapViewWidth = 240;
    private static int mapViewHeight = 320;

    private static byte currentTrack = -1;

    private static boolean flagK;

    private static boolean gameOver;

    private static int currentLevel = -1;

    private static int difficulty = 1;

    public static int[][] keyBindings;

    private static int[] heldKeys = new int[2];
    private static int heldCount;

    private static boolean drawPending = false;

    private static boolean isLoading = false;

    private static boolean frozen = false;

    private static short[][][] enemyLayouts;

    private static short comboCounter;
    private static short[] bonusList;
    private static short[] colorPalette;
    private static short[][] bulletData;

    private static int screenId;
    private static int lastRecordIndex2;

    private static boolean flagP;

    private static boolean drawingBackdrop;
    private static int cycleStart = -1;
    private static int keyA = -1;
    private static int keyB = -1;

    private static Player musicPlayer;

    private static boolean isMusicPlaying;

    private static byte midiUsers;

    private static int keyC = -1;

    private static boolean flagS = false;

    private static long elapsedMs = 0;

    private static Image splashImage = null;
    private static short gameState = -1;
    private static Image[] imageFrames = null;
    private static Image logoImage = null;
    private static String[] imagePaths = {"/logo.png", "/w.png", "/u0.png", "/u1.png", "/u2.png", "/u3.png", "/u4.png"};

    private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
    private static String[] labels;

    private static byte fontSize;
    private static int lastX;
    private static int lastY;

    private static boolean fadeIn;
    private static boolean fadeOut;

    private static long bossTimer;

    private static boolean[][] canLink = new boolean[6][6];
    private static boolean[][] canChain = new boolean[6][6];
    private static short[] linkBuffer = new short[1];
    private static byte[] tileWalkable = {0, 1, 1, 1, 1, 1};
    private static byte[] itemTable = {0, 0, 0, 0, 2, 0, 0, 1, 1};

    private static long elapsedTime2;

    private static int deathCount = 0;

    public static short currentLevel3 = -1;

    private static boolean drawDirty;

    private static boolean exitRequested;

    private static byte fadeState = 0;
    private static int comboTimer;
    private static int fadeAlpha;

    private static boolean fadeHold;
    private static int bulletCooldown;

    private static int backgroundColor2 = 0xffffff;
    private static boolean gcDone;

    private static Image gameLogoImage = null;
    private static int menuCursor;
    private static int menuPage;

    private static int cursorCol;
    private static int cursorRow;
    private static short[] enemyHpTable;
    private static short[] blockedTiles = {35, 36, 47, 63, 64, 71, 88, 87, 89, 90, 92, 80, 82, 83, 129, 130, 131, 132, 133, 134,
            135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 97, 98, 99, -1};

    public static short[][][] levelData;

    private static int frameCounter;

    private static boolean isCheatEnabled;

    private static boolean autoScroll;

    private static long elapsedMs2;
    private static int hintTimer;
    private static int cursorRow2;
    private static byte hitState;

    public static int stageMode = 3;

    private static byte bombType;

    public static int currentStage = 0;

    private static byte difficulty2;

    public static int chapter = 0;

    private static int maxCombo = 5;
    private static int[] difficultyMultipliers = {1, 2, 3};

    private static int bonusTimer;

    private static int lastActionId = -1;

    private static int exitIndex = -1;

    public static boolean introSkipped;
    private static Image explosionImage;
    private static Image ammoIcon;
    private static Image bulletImage;
    private static Image enemyImage;
    private static Image bombIcon;
    private static int frameStart;
    private static int iconHeight;

    private static long timeLeft;
    private static long timeLimit;

    public static int bonusA = 0;
    public static int bonusB = 0;

    public static int bonusC = 0;

    public static boolean isHighScoreNew;

    public static boolean isRecordSaved;

    private static int blinkTimer;
    private static boolean blinkOn;

    public static int targetFps = 60;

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
    private static Random rng = new Random();

    public static GameCanvas instance;

    private static Display display;

    public static int seedValue;

    private static boolean isDebugMode;
    private static boolean isSfxEnabled = true;
    private static boolean drawEnabled = true;
    private static long lastFrameTime2;
    public static long bestTimeMs = 0;
    public static long totalPlayTimeMs = 0;

    private static boolean hidden = false;

    private static boolean isReady = false;
    private static boolean isExitRequested = false;
    private static Image backBuffer2 = null;
    private static Image gameOverImage = null;
    private static Image iconSelected = null;
    private static Image fontImage = null;
    private static Image hudImage = null;

    private static boolean isBackPressed = false;
    private static boolean isSfxPlaying = false;
    private static boolean isTouchEnabled = false;
    private static boolean isKeyHeld = false;
    private static boolean altLoopStarted = false;
    private static int currentLevel2 = -1;
    private static int lastCommand = -1;

    private static boolean isLeftHeld = false;
    private static boolean isRightHeld;

    private static byte difficulty3 = 1;
    private static byte hudScale = 1;

    private static byte fadeLevel;
    private static byte continueCount = 0;
    private static boolean isFadingOut = false;

    private static boolean firstRun;

    private static int menuCursor2 = 0;

    private static boolean introPlaying = true;

    public static int selectedStage = -1;
    public static int edgeMargin = 20;

    public static int lastScore;
    public static int bestScore;
    public static int bestScore2;

    private static boolean isCountdownActive = false;
    private static boolean isBonusActive = false;
    private static int bonusMultiplier = 0;
    private static boolean dimScreen = false;

    private static int confirmIndex = -1;

    private static short[] easingTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0};

    private static int[][] buttonLayoutA = {{2, 52, -3},
        {3, 54, -4},
        {0, 50, -1},
        {1, 56, -2},
        {6, 49, -6, 53, 53, -5},
        {7, 51, -7}
        };

    private static int[][] buttonLayoutB = {{1, 52, -3},
        {2, 54, -4},
        {19, 50, -1},
        {15, 51},
        {17, 55},
        {18, 57},
        {25, 56, -2},
        {16, 49, 53, 53, -5},
        {21, 42, -6, -7}
        };
    private static int[] soundScript = {35, 0, 48, 0, 53, 2, 36, 0, 49, 0, 55, 2, 37, 0, 51, 0, 46, 2, 42, 0, 52, 2, 41, 0, 56, 2, 40, 0, 58, 2, 38, 0, 57, 0, 47, 2, 43, 0, 50, 0, 54, 0, 62, 2, 39, 0, 60, 0, 45, 0, 44, 2, 33, 0, 50, 0, 45, 0, 54, 0, 62, 2, 34, 0, 52, 0, 44};

    private static long seedValue2 = 0L;

    private static Sprite[] effects = new Sprite[3];
    private static int[][] effectData = new int[3][8];
    private static int bulletCount;
    private static int enemyCount;
    private static int dropCount;
    private static int maxY;

    private static int dialogMode;

    public static boolean needsRedraw;

    private static boolean isExiting;

    private static boolean hasScrolled;
    private static boolean isCollisionOn = true;
    private static boolean gcDone2 = false;

    private static boolean isGameWon = false;

    private static byte fontStyle;
    private static Image cursorImage;
    private static Image cursorImage2;

    private static int menuSelectX = 0;
    private static int menuSelectY = 0;
    private static int scrollY;
    private static int pageOffset;
    private static boolean hasSelection;
    private static int[] menuItems = new int[7];
    private static boolean autoAdvance;
    private static String playerName;

    private static byte keyRepeatDelay;
    private static byte keyRepeatCount;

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
    private static boolean isPaletteLoaded = false;
    private static boolean isFontLoaded = false;

    private static boolean audioActive = false;

    private static boolean isDataLoaded = false;
    private static boolean isConfigLoaded = false;

    private static int fadeTicks = 0;

    // Font - using SMALL
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final int fontCharWidth  = GameCanvas.smallFont.stringWidth("\u8861") + 2;
    public static final int fontHeight = GameCanvas.smallFont.getHeight() ;
    public static boolean isDebugOverlay = false;

    /**
     * Builds the lookup table for the reflected CRC-32 polynomial 0xEDB88320 used by PNG, for
     * example crcTable[1] = 0x77073096. It returns early if the table already exists, so repeated
     * calls cost nothing.
     */
    private static final void buildCrcTable() {
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int k = i;
            int j = 8;
            while (--j >= 0) {
                if ((k & 1) != 0) {
                    k = 0xedb88320 ^ (k >>> 1);
                } else {
                    k >>>= 1;
                }
            }
            crcTable[i] = k;
        }
    }

    /**
     * Resource layout: one unsigned count byte, then for each entry a signed 16-bit length and
     * that many bytes. Each entry is PLTE data followed by its 4-byte CRC.
     */
    private static final void loadPackedChunks() {
        if (spriteFrames != null) {
            return;
        }
        // A read failure is swallowed. spriteFrames then stays non-null, so the guard above keeps
        // it from being reloaded.
        try {
            DataInputStream dis = new DataInputStream(Class.forName("MID").getResourceAsStream("/e"));
            int count = dis.read();
            spriteFrames = new byte[count][];
            for (int i = 0; i < count; i++) {
                short size = dis.readShort();
                spriteFrames[i] = new byte[size];
                int offset = 0;
                for (int need = size; (offset = dis.read(spriteFrames[i], offset, need)) < need; need -= offset) {
                }
            }
            dis.close();
            dis = null;
        } catch (Exception e) {
        }
    }

    /**
     * Resource layout: a count byte, then for each layer an entry count byte, one shared entry
     * size byte, and the entries. Entry 0 of a layer holds the source colours and the others hold
     * replacement colours.
     */
    private static final void loadTileChunks() {
        if (mapLayers != null) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(Class.forName("MID").getResourceAsStream("/f"));
            int count = dis.read();
            mapLayers = new byte[count][][];
            for (int i = 0; i < count; i++) {
                int count2 = dis.read();
                mapLayers[i] = new byte[count2][];
                int size2 = dis.read();
                for (int j = 0; j < count2; j++) {
                    int offset2 = 0;
                    int need2 = size2;
                    mapLayers[i][j] = new byte[need2];
                    for (; (offset2 = dis.read(mapLayers[i][j], offset2, need2)) < need2; need2 -= offset2) {
                    }
                }
            }
            dis.close();
            dis = null;
        } catch (Exception e) {
        }
    }

    /**
     * Returns the palette without its trailing CRC, with colours swapped. Each slot packs (layer
     * << 8) | table. Every RGB triple equal to triple n of mapLayers[layer][0] becomes triple n of
     * mapLayers[layer][table]. Slots and source triples apply in order, so a replacement that
     * equals a later source colour is replaced again.
     */
    private static byte[] remapPaletteChunk(byte chunkId, short[] slots) {
        byte[] rgb = new byte[spriteFrames[chunkId].length - 4];
        System.arraycopy(spriteFrames[chunkId], 0, rgb, 0, rgb.length);
        for (int i = 0; i < slots.length; i++) {
            int src = (slots[i] >>> 8) & 0xFF;
            int dst = slots[i] & 0xFF;
            byte table1[] = mapLayers[src][0];
            byte table2[] = mapLayers[src][dst];
            for (int j = 0; j < table1.length; j += 3) {
                for (int k = 0; k < rgb.length; k += 3) {
                    if (rgb[k] == table1[j] && rgb[k + 1] == table1[j + 1] && rgb[k + 2] == table1[j + 2]) {
                        System.arraycopy(table2, j, rgb, k, 3);
                    }
                }
            }
        }
        return rgb;
    }

    /**
     * Takes a long so unsigned CRC values pass through. It writes 4 bytes at pngCursor, advances
     * it, and does no bounds check.
     */
    private static final void writeBigEndianInt(long value) {
        chunkBuffer[pngCursor++] = (byte) ((value >>> 24) & 0xFF);
        chunkBuffer[pngCursor++] = (byte) ((value >>> 16) & 0xFF);
        chunkBuffer[pngCursor++] = (byte) ((value >>> 8) & 0xFF);
        chunkBuffer[pngCursor++] = (byte) (value & 0xFF);
    }

    /**
     * Standard CRC-32 with an all-ones start and a final inversion, masked to an unsigned 32-bit
     * value. It needs buildCrcTable to have run first.
     */
    private static long computeCrc32(byte[] buf, int off, int len) {
        int crc = -1;
        while (--len >= 0) {
            crc = crcTable[(crc ^ buf[off++]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc & 0xFFFFFFFFL;
    }

    // Builds an indexed PNG in chunkBuffer from the pixels in rawBuffer and a palette chunk.
    private static final Image createPngImage(byte chunkId, short[] slots) {
        int width = rawBuffer[0] & 0xFF;
        int height = rawBuffer[1] & 0xFF;
        // -1 means use the palette id stored in byte 2 of the image data.
        if (chunkId == -1) {
            chunkId = rawBuffer[2];
        }
        // An image whose own palette id equals paletteSkipKey always gets that palette unmodified,
        // whatever slots were passed.
        if (paletteSkipKey != -1 && rawBuffer[2] == paletteSkipKey) {
            chunkId = rawBuffer[2];
            slots = null;
        }
        int plteLen = 0;
        // Image data layout: width, height, palette id, one further byte, then width*height pixel
        // indices, then 8 trailing bytes.
        int rawPos = 4;
        int rgbLen = spriteFrames[chunkId].length - 4;
        int imageDataLen = rgbLen + (width + 1) * height + 80 + (13 + plteLen);
        System.arraycopy(pngHeader, 0, chunkBuffer, 0, pngHeader.length);
        chunkBuffer[19] = (byte) width;
        chunkBuffer[23] = (byte) height;
        pngCursor = 29;
        // The IHDR CRC covers the type and the 13 data bytes, which is 17 bytes starting at offset
        // 12.
        writeBigEndianInt(computeCrc32(chunkBuffer, 12, 17));
        writeBigEndianInt(rgbLen);
        chunkStartCursor = pngCursor;
        writeBigEndianInt(0x504C5445);
        // An unmodified palette is copied together with its stored CRC, so rgbLen + 4 bytes. A
        // remapped palette changes the data, so its CRC is recomputed over the type and data.
        if (slots == null) {
            System.arraycopy(spriteFrames[chunkId], 0, chunkBuffer, pngCursor, rgbLen + 4);
            pngCursor += rgbLen + 4;
        } else {
            System.arraycopy(remapPaletteChunk(chunkId, slots), 0, chunkBuffer, pngCursor, rgbLen);
            pngCursor += rgbLen;
            writeBigEndianInt(computeCrc32(chunkBuffer, chunkStartCursor, pngCursor - chunkStartCursor));
        }
        // plteLen is 0 here, so this writes a one-byte tRNS chunk whose single entry 0 makes
        // palette index 0 fully transparent.
        if (plteLen != -1) {
            writeBigEndianInt(plteLen + 1);
            chunkStartCursor = pngCursor;
            writeBigEndianInt(0x74524e53);
            for (int i = 0; i < plteLen; i++) {
                chunkBuffer[pngCursor++] = -1;
            }
            chunkBuffer[pngCursor++] = 0;
            writeBigEndianInt(computeCrc32(chunkBuffer, chunkStartCursor, pngCursor - chunkStartCursor));
        }
        // One filter byte per row plus the pixels. For example, 16x16 gives 17*16 = 272. The
        // maximum of 256*255 = 65280 fits the 16-bit length of a stored deflate block.
        int existingLength = (width + 1) * height;
        // 11 = 2 zlib header bytes + 1 block header byte + 4 LEN/NLEN bytes + 4 Adler-32 bytes.
        // For 16x16 the IDAT length is 283.
        writeBigEndianInt(existingLength + 11);
        chunkStartCursor = pngCursor;
        writeBigEndianInt(0x49444154);
        // zlib header 0x78 0xDA, then one final stored (uncompressed) deflate block, so no
        // compressor is needed.
        chunkBuffer[pngCursor++] = 0x78;
        chunkBuffer[pngCursor++] = (byte) 0xDA;
        chunkBuffer[pngCursor++] = 0x01;
        chunkBuffer[pngCursor++] = (byte) (existingLength & 0xFF);
        chunkBuffer[pngCursor++] = (byte) ((existingLength >>> 8) & 0xFF);
        // NLEN is the ones' complement of LEN, written low byte then high byte. Each write reads
        // the LEN byte two positions back.
        chunkBuffer[pngCursor] = (byte) (~chunkBuffer[pngCursor - 2]);
        pngCursor++;
        chunkBuffer[pngCursor] = (byte) (~chunkBuffer[pngCursor - 2]);
        pngCursor++;
       int adler1 = pngCursor;
        int adlerPos = rawPos;
        // Each row starts with filter type 0 (None), so the pixel indices go in unchanged.
        for (int i = 0; i < height; i++) {
            chunkBuffer[pngCursor++] = 0;
            System.arraycopy(rawBuffer, adlerPos, chunkBuffer, pngCursor, width);
            pngCursor += width;
            adlerPos += width;
        }
        // The 8 trailing bytes from the resource are the zlib Adler-32 and the IDAT CRC,
        // precomputed over exactly these bytes. Palette remapping never touches IDAT, so they stay
        // valid.
        System.arraycopy(rawBuffer, adlerPos, chunkBuffer, pngCursor, 8);
        pngCursor += 8;
        System.arraycopy(pngEndChunk, 0, chunkBuffer, pngCursor, pngEndChunk.length);
        pngCursor += pngEndChunk.length;
        // The image is decoded from chunkBuffer here, which lets the next call overwrite the
        // buffer.
        return Image.createImage(chunkBuffer, 0, pngCursor);
    }

    /**
     * Two nulls count as equal; a null and a non-null array do not.
     */
    private static final boolean sameShorts(short[] a, short[] b) {
        if (a == null && b == null) {
            return true;
        }
        if (a != null && b != null) {
            if (a.length != b.length) {
                return false;
            }
            for (int i = 0; i < a.length; i++) {
                if (a[i] != b[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static short[] copyShorts(short[] src) {
        if (src == null) {
            return null;
        }
        short[] dst = new short[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /**
     * Buffers are sized only when null, so a larger size on a later call has no effect until
     * releaseBuffers runs. The 861 extra bytes cover the PNG framing and the per-row filter bytes
     * that the raw data lacks.
     */
    public static final void allocateBuffers(int size) {
        loadPackedChunks();
        loadTileChunks();
        if (chunkBuffer == null) {
            chunkBuffer = new byte[size + 861];
        }
        if (rawBuffer == null) {
            rawBuffer = new byte[size];
        }
        buildCrcTable();
    }

    /**
     * The loaders, createPngImage and computeCrc32 all need these, so allocateBuffers must run
     * again before any image is loaded.
     */
    public static final void releaseBuffers() {
        spriteFrames = null;
        mapLayers = null;
        chunkBuffer = null;
        rawBuffer = null;
        crcTable = null;
    }

    /**
     * The high byte of spriteId selects the file and the low byte the entry. For example, 0x0305
     * reads entry 5 of "/03". File 0 is "/0" and file 12 is "/12".
     */
    public static final Image loadImage(short spriteId, byte chunkId, short[] slots) {
        int fileIndex = (spriteId >>> 8) & 0xFF;
        int entryIndex = spriteId & 0xFF;
        try {
            String path = fileIndex > 0 && fileIndex < 10 ? "/0" + fileIndex : "/" + fileIndex;
            DataInputStream dis = new DataInputStream(Class.forName("MID").getResourceAsStream(path));
            // A 1-byte header is followed by 2-byte offsets. For entry 5 this skips 11 bytes,
            // reads the offset, and with 13 bytes consumed skips start - 13 to reach the entry.
            int skipped = (int) dis.skip(1 + 2 * entryIndex);
            short start = dis.readShort();
            skipped += 2;
            dis.skip(start - skipped);
            short size = dis.readShort();
            int offset = 0;
            for (int need = size; (offset = dis.read(rawBuffer, offset, need)) < need; need -= offset) {
            }
            dis.close();
            dis = null;
        } catch (Exception e) {
        }
        return createPngImage(chunkId, slots);
    }

    /**
     * Fills only the null slots of out named in ids, reading each group from the file once.
     * Entries with id -1 are skipped.
     */
    public static Image[] loadImages(byte group, Image[] out, short[] ids, short[][] refs, byte fallbackChunk, short[] fallbackRemap) {
        short prevGroup = -1;
        Image lastImage = null;
        short[] lastRemap = null;
        int groupCounter = 0;
        try {
            String path = group > 0 && group < 10 ? "/0" + group : "/" + group;
            markProgress(201);
            DataInputStream dis = new DataInputStream(Class.forName("MID").getResourceAsStream(path));
            markProgress(202);
            // Skips the count byte, reads the first offset (3 bytes consumed), and moves to the
            // first entry. From there, entries follow as a 2-byte size and data.
            dis.skip(1L);
            dis.skip(dis.readShort() - 3);
            for (int j = 0; j < ids.length; j++) {
                if (ids[j] != -1 && out[ids[j]] == null) {
                    short currentGroup = refs[ids[j]][0];
                    short[] useRemap = fallbackRemap;
                    // A value of 255 in either byte means no remap. Per-entry remaps apply only
                    // when the caller passes no fallbackRemap.
                    if (fallbackRemap == null && refs[ids[j]][2] != 255 && refs[ids[j]][3] != 255) {
                        useRemap = new short[1];
                        // Packed as (layer << 8) + table, the form remapPaletteChunk decodes.
                        useRemap[0] = (short) ((refs[ids[j]][2] << 8) + refs[ids[j]][3]);
                    }
                    // Same group and same remap, so the same Image object is shared.
                    if (currentGroup == prevGroup && sameShorts(useRemap, lastRemap)) {
                        out[ids[j]] = lastImage;
                        continue;
                    }
                    // rawBuffer still holds this group's pixels, so only the palette is rebuilt
                    // and nothing is read.
                    if (currentGroup == prevGroup && !sameShorts(useRemap, lastRemap)) {
                        out[ids[j]] = createPngImage(fallbackChunk, useRemap);
                        lastImage = out[ids[j]];
                        lastRemap = copyShorts(useRemap);
                        continue;
                    }
                    prevGroup = currentGroup;
                    // The stream only moves forward, so groups must be requested in non-decreasing
                    // order. A smaller group makes this loop skip until readShort hits the end of
                    // the file and throws, which ends the whole load.
                    while (groupCounter != currentGroup) {
                        dis.skip(dis.readShort());
                        groupCounter++;
                    }
                    short size = dis.readShort();
                    int offset = 0;
                    for (int need = size; (offset = dis.read(rawBuffer, offset, need)) < need; need -= offset) {
                    }
                    groupCounter++;
                    out[ids[j]] = createPngImage(fallbackChunk, useRemap);
                    lastImage = out[ids[j]];
                }
            }
            dis.close();
            dis = null;
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Unlisted values return 0. Combined values add up: 6 and 17 give 16384 + 270 = 16654, and 5
     * and 18 give 8192 + 270 = 8462.
     */
    public static final int getFlagSize(int value) {
        int size = 0;
        if (value == 1) {
            size = 16384;
        } else if (value == 2) {
            size = 8192;
        } else if (value == 4) {
            size = 270;
        } else if (value == 8 || value == 3) {
            size = 180;
        } else if (value == 16) {
            size = 90;
        } else if (value == 6) {
            size = 16654;
        } else if (value == 17) {
            size = 16654;
        } else if (value == 5) {
            size = 8462;
        } else if (value == 18) {
            size = 8462;
        }
        return size;
    }

    private static final void paintOverlay(Graphics g) {
    }

    private static final void resetTimer() {
        elapsedTime = -2L;
    }

    /**
     * The back buffer is reallocated at the view size on every call.
     */
    private static final void setViewport(int x, int y, int w, int h) {
        targetX = x;
        gameStarted = y;
        screenWidth = w;
        screenHeight = h;
        createBackBuffer(screenWidth, screenHeight);
    }

    private static final void updateTimer(long ms) {
        updateIdle(ms);
    }

    private static final void paintFrame(Graphics g) {
        drawBackBuffer(g);
        paintOverlay(g);
    }

    private static final void releaseBackBuffer() {
        clearBackBuffer();
    }

    private static final void createBackBuffer(int width, int height) {
        backBuffer = null;
        // Retries on any Exception. An Error such as OutOfMemoryError is not caught and leaves the
        // method.
        while (backBuffer == null) {
            try {
                backBuffer = Image.createImage(width, height);
            } catch (Exception e) {
            }
        }
        activeGraphics = backBuffer.getGraphics();
        clipWidth = (short) width;
        clipHeight = (short) height;
    }

    private static final void clearBackBuffer() {
        activeGraphics = null;
        backBuffer = null;
        clipWidth = 0;
        clipHeight = 0;
    }

    // Draws the back buffer, repeating it to the right and below when the scrolled view wraps past its edges.
    private static final void drawBackBuffer(Graphics g) {
        int _offsetX = offsetX;
        int _offsetY = cursorPos2;
        int _screenWidth = screenWidth;
        int _screenHeight = screenHeight;
        updateScrollPosition();
        g.setClip(targetX, gameStarted, _screenWidth, _screenHeight);
        int x = _offsetX + _screenWidth;
        g.drawImage(backBuffer, markerX, markerY, Graphics.TOP | Graphics.LEFT);
        if (offsetX != 0 || cursorPos2 != 0) {
            // For example, with a 240-wide buffer, offset 100 and a 240-wide view, 340 > 240, so a
            // second copy fills the right side.
            if (x > clipWidth) {
                g.drawImage(backBuffer, mapViewWidth, markerY, Graphics.TOP | Graphics.LEFT);
            }
            if (_offsetY + _screenHeight > clipHeight) {
                g.drawImage(backBuffer, markerX, mapViewHeight, Graphics.TOP | Graphics.LEFT);
                if (x > clipWidth) {
                    g.drawImage(backBuffer, mapViewWidth, mapViewHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private static final void markDirty() {
        busy2 = true;
    }

    /**
     * With zero offsets the wrap copies sit one view width to the right and one view height below
     * the origin. The whole buffer is then redrawn from the map.
     */
    private static final void resetScrollBounds() {
        offsetX = 0;
        cursorPos2 = 0;
        markerX = targetX;
        markerY = gameStarted;
        mapViewWidth = markerX + screenWidth;
        mapViewHeight = markerY + screenHeight;
        drawMap(activeGraphics, 0, 0, clipWidth, clipHeight, 0, 0);
    }
}
