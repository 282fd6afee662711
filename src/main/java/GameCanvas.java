import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Main game canvas: shared game state, PNG assembly from the packed image resources,
// and the viewport and back-buffer routines.
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener, GameCallback {

    public static int frameIndex = 0;
    public static boolean levelCompleted = false;


    private static int elapsedTicks = 0;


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
    private static boolean busy = false;
    private static Image backBuffer;
    private static Graphics bufferGraphics;
    private static short[][] spriteSlots = new short[50][4];
    private static byte activeSpriteSlot = 0;
    private static short clipWidth;
    private static short clipHeight;

    private static short bufferOffsetX;
    private static short bufferOffsetY;
    private static boolean refreshPending;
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

    private static short iMenuCount_;
    private static short[] bonusList;
    private static short[] colorPalette;
    private static short[][] iCurMenu_;

    private static int screenId;
    private static int selectedItem;

    private static boolean fireEnabled;

    private static boolean drawingBackdrop;

    private static Player iPlayer;

    private static boolean isMusicPlaying;





    private static short iSlpState = -1;
    private static Image[] iSlpImg_ = null;
    private static Image logoImage = null;

    private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
    private static String[] s_Texts_;

    private static int textLineIndex;
    private static int iTypeCount;

    private static boolean bEndOfba;
    private static boolean isEndOfALine;


    private static boolean[][] canLink = new boolean[6][6];
    private static boolean[][] canChain = new boolean[6][6];
    private static byte[] itemTable = {0, 0, 0, 0, 2, 0, 0, 1, 1};

    private static long transitionTimeLeft;

    private static int deathCount = 0;

    public static short bomberTargetCounter = -1;

    private static boolean drawDirty;

    private static boolean exitRequested;

    private static byte fadeState = 0;
    private static int comboTimer;
    private static int fadeAlpha;

    private static boolean fadeHold;
    private static int bulletCooldown;

    private static int flashColor = 0xffffff;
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
    private static int awaitedAction;
    private static byte hitState;

    public static int stageMode = 3;

    private static byte bombType;

    public static int currentStage = 0;

    private static byte selectedVariant;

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
    private static long lastTickTime;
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
    private static int musicSlot = -1;
    private static int lastCommand = -1;

    private static boolean isLeftHeld = false;
    private static boolean isRightHeld;

    private static byte unlockedMapCount = 1;
    private static byte hudScale = 1;

    private static byte fadeLevel;
    private static byte continueCount = 0;
    private static boolean isFadingOut = false;

    private static boolean firstRun;

    private static int textMode = 0;

    private static boolean introPlaying = true;

    public static int selectedStage = -1;
    public static int edgeMargin = 20;

    public static int lastScore;
    public static int bestScore;
    public static int finalStageStartScore;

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
                for (int need = size, got; (got = dis.read(spriteFrames[i], offset, need)) < need; need -= got) {
                    offset += got;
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
                    for (int got; (got = dis.read(mapLayers[i][j], offset2, need2)) < need2; need2 -= got) {
                        offset2 += got;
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
            for (int need = size, got; (got = dis.read(rawBuffer, offset, need)) < need; need -= got) {
                offset += got;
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
                    for (int need = size, got; (got = dis.read(rawBuffer, offset, need)) < need; need -= got) {
                        offset += got;
                    }
                    groupCounter++;
                    out[ids[j]] = createPngImage(fallbackChunk, useRemap);
                    lastImage = out[ids[j]];
                    lastRemap = copyShorts(useRemap);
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
        updateClouds(ms);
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
        bufferGraphics = backBuffer.getGraphics();
        clipWidth = (short) width;
        clipHeight = (short) height;
    }

    private static final void clearBackBuffer() {
        bufferGraphics = null;
        backBuffer = null;
        clipWidth = 0;
        clipHeight = 0;
    }

    // Draws the back buffer, repeating it to the right and below when the scrolled view wraps past its edges.
    private static final void drawBackBuffer(Graphics g) {
        int _offsetX = bufferOffsetX;
        int _offsetY = bufferOffsetY;
        int _screenWidth = screenWidth;
        int _screenHeight = screenHeight;
        updateScrollPosition();
        g.setClip(targetX, gameStarted, _screenWidth, _screenHeight);
        int x = _offsetX + _screenWidth;
        g.drawImage(backBuffer, markerX, markerY, Graphics.TOP | Graphics.LEFT);
        if (bufferOffsetX != 0 || bufferOffsetY != 0) {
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

    /**
     * The screen window in buffer coordinates moves with the wrap origin.
     */
    private static final void updateScrollPosition() {
        markerX = targetX - bufferOffsetX;
        markerY = gameStarted - bufferOffsetY;
        mapViewWidth = markerX + screenWidth;
        mapViewHeight = markerY + screenHeight;
    }

    private static final void markDirty() {
        refreshPending = true;
    }

    /**
     * With zero offsets the wrap copies sit one view width to the right and one view height below
     * the origin. The whole buffer is then redrawn from the map.
     */
    private static final void resetScrollBounds() {
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        markerX = targetX;
        markerY = gameStarted;
        mapViewWidth = markerX + screenWidth;
        mapViewHeight = markerY + screenHeight;
        drawMap(bufferGraphics, 0, 0, clipWidth, clipHeight, 0, 0);
    }
  private static boolean ready = false;
  private static byte[][][] frameData;
  private static int scrollCounter = 0;
  private static boolean visible = false;
  private static int pendingScrollX;
  private static int pendingScrollY;
  private static boolean drawingMap;
  private static int searchStart = -1;
  private static int waitTicks;
  private static byte[] itemEnabled = {0, 1, 1, 1, 1, 1};
  public static int appState;
  private static int displayCounter;

  /**
   * Scrolls the wrapping backbuffer and redraws only the newly exposed strips.
   */
  private static final void scrollBuffer(int dx, int dy) {
    scrollCounter = 0;
    if (dx != 0) {
      // Crossing the right edge takes two passes. The recursive call scrolls up to the edge and
      // draws that strip, then the offset wraps to 0 and dx keeps the rest. With clipWidth 240,
      // offset 200 and dx 60, the first pass scrolls 40 and this pass 20.
      if (bufferOffsetX + dx > clipWidth) {
        dx = bufferOffsetX + dx - clipWidth;
        scrollBuffer(clipWidth - bufferOffsetX, 0);
        bufferOffsetX = 0;
      } else if (bufferOffsetX + dx < 0) {
        dx += bufferOffsetX;
        scrollBuffer(-bufferOffsetX, 0);
        bufferOffsetX = clipWidth;
      }
      short oldOffsetX = bufferOffsetX;
      bufferOffsetX += dx;
      short stripX;
      int stripWidth;
      int baseX;
      if (dx < 0) {
        stripX = bufferOffsetX;
        stripWidth = -dx;
        baseX = bufferOffsetX;
      } else {
        stripX = oldOffsetX;
        stripWidth = dx;
        // The new columns lie left of the wrap origin, so map coordinates start one buffer width
        // back. With clipWidth 240 and a new offset of 20, baseX is -220. An offset of 0 gives 0
        // because of the modulo.
        baseX = -((clipWidth - bufferOffsetX) % clipWidth);
      }
      cameraOffsetX -= dx;
      // The buffer also wraps vertically at bufferOffsetY, so the strip is drawn in two pieces.
      // The second piece covers the rows above the wrap and shifts the map up by clipHeight.
      drawMap(bufferGraphics, stripX, bufferOffsetY, stripWidth, clipHeight - bufferOffsetY, baseX, bufferOffsetY);
      if (bufferOffsetY != 0) {
        drawMap(bufferGraphics, stripX, 0, stripWidth, bufferOffsetY, baseX, bufferOffsetY - clipHeight);
      }
    }
    // This runs after the horizontal pass, so the vertical strips use the cameraOffsetX already
    // updated there.
    if (dy != 0) {
      if (bufferOffsetY + dy > clipHeight) {
        dy = bufferOffsetY + dy - clipHeight;
        scrollBuffer(0, clipHeight - bufferOffsetY);
        bufferOffsetY = 0;
      } else if (bufferOffsetY + dy < 0) {
        dy += bufferOffsetY;
        scrollBuffer(0, -bufferOffsetY);
        bufferOffsetY = clipHeight;
      }
      short oldOffsetY = bufferOffsetY;
      bufferOffsetY += dy;
      short stripY;
      int stripHeight;
      int baseY;
      if (dy < 0) {
        stripY = bufferOffsetY;
        stripHeight = -dy;
        baseY = bufferOffsetY;
      } else {
        stripY = oldOffsetY;
        stripHeight = dy;
        baseY = -((clipHeight - bufferOffsetY) % clipHeight);
      }
      cameraOffsetY -= dy;
      drawMap(bufferGraphics, bufferOffsetX, stripY, clipWidth - bufferOffsetX, stripHeight, bufferOffsetX, baseY);
      if (bufferOffsetX != 0) {
        drawMap(bufferGraphics, 0, stripY, bufferOffsetX, stripHeight, bufferOffsetX - clipWidth, baseY);
      }
    }
  }

  /**
   * Applies the queued scroll, either by shifting the backbuffer or by a full redraw.
   */
  private static final void applyScroll() {
    if (pendingScrollX != 0 || pendingScrollY != 0) {
      if (!refreshPending) {
        // Only a scroll smaller than the buffer on both axes can be done by shifting. A larger one
        // leaves nothing to reuse, so the camera moves and markDirty is called instead.
        if (Math.abs(pendingScrollX * 1) < clipWidth && Math.abs(pendingScrollY * 1) < clipHeight) {
          scrollBuffer(pendingScrollX * 1, pendingScrollY * 1);
        } else {
          cameraOffsetX -= pendingScrollX * 1;
          cameraOffsetY -= pendingScrollY * 1;
          markDirty();
        }
        updateScrollPosition();
      } else {
        // A full refresh follows below, so only the camera moves here and no strips are drawn.
        cameraOffsetX -= pendingScrollX * 1;
        cameraOffsetY -= pendingScrollY * 1;
      }
      pendingScrollX = 0;
      pendingScrollY = 0;
    }
    if (refreshPending) {
      refreshPending = false;
      fullRefresh();
    }
  }

  private static final void fullRefresh() {
    resetScrollBounds();
    scrollChanged();
  }

  private static final void scrollChanged() {}

  private static final void queueScroll(int dx, int dy) {
    // Calls add up, so several scrolls queued in one frame are applied as one.
    pendingScrollX += dx;
    pendingScrollY += dy;
    scrollChanged();
  }

  /**
   * Adds an action to the held list if there is room and it is not held yet.
   */
  private static final void pushKey(int key) {
    // At most two actions are held. A third press is dropped until one is released, and a repeated
    // press of a held action is ignored.
    if (heldCount < 2) {
      int found = 0;
      for (int i = 0; i < heldCount && found == 0; i++) {
        if (heldKeys[i] == key) {
          found = 1;
        }
      }
      if (found == 0) {
        heldKeys[heldCount] = key;
        heldCount++;
      }
    }
  }

  private static final void releaseKey(int key) {
    for (int i = 0; i < heldCount; i++) {
      if (heldKeys[i] == key) {
        int shift = heldCount - 1 - i;
        System.arraycopy(heldKeys, i + 1, heldKeys, i, shift);
        if (heldCount > 0) {
          heldCount--;
        }
        // The next entry has moved into slot i, so it is checked again. Every copy of the key is
        // removed.
        i--;
      }
    }
  }

  /**
   * Translates the incoming key code into the remapped value that the rest of the game expects.
   */
  private int translateKey(int keyCode) {
    if (keyCode == -6) {
      return -6;
    }
    if (keyCode == -7) {
      return -7;
    }
    switch (keyCode) {
      case 35:
        return 35;
      case 42:
        return 42;
      // Digit 0 becomes 58. The other digits, star and pound pass through unchanged.
      case 48:
        return 58;
      case 49:
        return 49;
      case 50:
        return 50;
      case 51:
        return 51;
      case 52:
        return 52;
      case 53:
        return 53;
      case 54:
        return 54;
      case 55:
        return 55;
      case 56:
        return 56;
      case 57:
        return 57;
      default:
        {
          int gameAction = -1;
          try {
            // A key with no game action gives 0 or throws. Either way the raw code is returned.
            gameAction = getGameAction(keyCode);
          } catch (Exception e) {}
          // The game actions UP, DOWN, LEFT, RIGHT and FIRE become -1 to -5, distinct from the
          // soft keys and from positive key codes.
          if (gameAction == 1) {
            return -1;
          }
          if (gameAction == 6) {
            return -2;
          }
          if (gameAction == 2) {
            return -3;
          }
          if (gameAction == 5) {
            return -4;
          }
          if (gameAction == 8) {
            return -5;
          }
          return keyCode;
        }
    }
  }

  public void keyPressed(int keyCode) {
    DebugLog.message = "i==" + keyCode;
    int i = translateKey(keyCode);
    handleKeyDown(i);
  }

  public void handleKeyDown(int action) {
    if (this.appState == 2 && iSlpState == -100) {
      updateSplash(2000L);
      levelCompleted = true;
      iSlpState = -11;
      iSlpImg_ = null;
    }
    // A pending freeze or loading flag swallows exactly one press. While drawPending is set, each
    // press clears the held keys instead.
    if (frozen) {
      frozen = false;
      return;
    } else if (isLoading) {
      isLoading = false;
      return;
    } else if (drawPending) {
      clearHeld();
      return;
    } else {
      int i;
      int found = 0;
      int foundKey = -1;
      if (keyBindings == null) {
        return;
      }
      // Each binding row holds the action id at index 0 and its key codes after it. The first row
      // listing the key wins.
      for (i = 0; i < keyBindings.length; i++) {
        for (int k = 1; k < keyBindings[i].length; k++) {
          if (action == keyBindings[i][k]) {
            found = 1;
            foundKey = keyBindings[i][0];
            break;
          }
        }
        if (found != 0) {
          break;
        }
      }
      if (foundKey != -1) {
        pushKey(foundKey);
      }
    }
  }

  public void keyReleased(int keyCode) {
    int i = translateKey(keyCode);
    handleKeyUp(i);
  }

  public void handleKeyUp(int action) {
    if (drawPending) {
      clearHeld();
      return;
    } else {
      int i;
      int found = 0;
      int foundKey = -1;
      if (keyBindings == null) {
        return;
      }
      // This is the same lookup as on press, so a release removes the action its press added.
      for (i = 0; i < keyBindings.length; i++) {
        for (int k = 1; k < keyBindings[i].length; k++) {
          if (action == keyBindings[i][k]) {
            found = 1;
            foundKey = keyBindings[i][0];
            break;
          }
        }
        if (found != 0) {
          break;
        }
      }
      if (foundKey != -1) {
        releaseKey(foundKey);
      }
    }
  }

  private static final void clearHeld() {
    heldCount = 0;
    heldCount = 0;
  }

  private static final void setKeyBindings(int[][] bindings) {
    keyBindings = bindings;
  }

  private static final void emptyHook() {}

  /**
   * Moves the selection by the given step, skipping disabled entries.
   */
  private static final void moveSelection(int step) {
    if (searchStart == -1) {
      searchStart = selectedItem;
    }
    selectedItem += step;
    // iCurMenu_ must not be empty, since a remainder by zero throws. The sign fix keeps a
    // negative step in range: with 5 entries, 0 - 1 gives -1, then 4.
    selectedItem %= iCurMenu_.length;
    if (selectedItem < 0) {
      selectedItem += iCurMenu_.length;
    }
    // itemEnabled is indexed by the entry's first value. When the search returns to its start,
    // step becomes 0, and the next call stops on the start item even if it is disabled. The
    // recursion makes at most one call per entry.
    if (itemEnabled[iCurMenu_[selectedItem][0]] == 0) {
      if (searchStart == selectedItem) {
        if (step == 0) {
          searchStart = -1;
          return;
        }
        step = 0;
      }
      moveSelection(step);
    }
    searchStart = -1;
  }

  private static final int loadSpriteSheets(DataInputStream[] streams, int[] headerBytes, int[] sheetCounts) {
    int total = 0;
    try {
      // The array is sized by levelIndex, so loadSpriteTable must run first. Image ids in the
      // records index into it.
      boolean[] usedFlags = new boolean[levelIndex];
      if (sheetCounts == null)
        sheetCounts = new int[streams.length];
      int s;
      // Every stream's count is read before any record, so each stream must start with its count
      // byte right after the header byte the caller read.
      for (s = 0; s < streams.length; s++) {
        sheetCounts[s] = streams[s].readUnsignedByte();
        total += sheetCounts[s];
      }
      // Existing arrays are reused. clearSpriteData sets them to null so a new load sizes them
      // again.
      if (levelRows == null)
        levelRows = new short[total][];
      if (collisionGrid == null)
        collisionGrid = new short[total][];
      int offset = 0;
      for (s = 0; s < streams.length; s++) {
        readSpriteRecords(streams[s], headerBytes[s], offset, sheetCounts[s], usedFlags);
        offset += sheetCounts[s];
      }
      clearFlags(usedFlags);
      if (spriteImages == null)
        spriteImages = new Image[levelIndex];
      int usedCount = 0;
      int k;
      // Images no record refers to are dropped, and only the referenced ids are passed to
      // loadImages.
      for (k = 0; k < levelIndex; k++) {
        if (usedFlags[k]) {
          usedCount++;
          continue;
        }
        spriteImages[k] = null;
      }
      short[] ids = new short[usedCount];
      short idx = 0;
      short id;
      for (id = 0; id < levelIndex; id++) {
        if (usedFlags[id]) {
          ids[idx] = id;
          idx++;
        }
      }
      loadImages((byte) 0, spriteImages, ids, levelLayouts, currentTrack, null);
    } catch (IOException ioException) {}
    return total;
  }

  private static final void readSpriteRecords(DataInputStream stream, int headerByte, int start, int count, boolean[] usedFlags) {
    try {
      int i;
      for (i = start; i < start + count; i++) {
        int k;
        // An id of 255 means no image and is not flagged.
        short id = (short)stream.readUnsignedByte();
        if (id != 255)
          usedFlags[id] = true;
        short colCount = (short)stream.readUnsignedByte();
        short rowCount = (short)stream.readUnsignedByte();
        // Record layout: image id, column count, row count, overlay count, then one triple per
        // overlay of image id, x offset and y offset.
        levelRows[i] = new short[3 + colCount + rowCount];
        levelRows[i][0] = id;
        levelRows[i][1] = colCount;
        levelRows[i][2] = rowCount;
        int recordCount = stream.readUnsignedByte();
        collisionGrid[i] = new short[recordCount * 3];
        for (k = 0; k < 3 * recordCount; k += 3) {
          collisionGrid[i][k] = (short)stream.readUnsignedByte();
          if (collisionGrid[i][k] != 255)
            usedFlags[collisionGrid[i][k]] = true;
          collisionGrid[i][k + 1] = (short)stream.readUnsignedByte();
          collisionGrid[i][k + 2] = (short)stream.readUnsignedByte();
        }
      }
    } catch (IOException iOException) {}
  }

  private static final void clearSpriteData() {
    spriteImages = null;
    levelRows = null;
    collisionGrid = null;
  }

  /**
   * Draws one tile: its base image followed by its overlay images.
   */
  private static final void drawSprite(int x, int y, int spriteIndex, int spare1, int spare2, int spare3, int spare4, Graphics graphics) {
    short[] ss = levelRows[spriteIndex];
    if (ss[0] != 255) {
      Image image = spriteImages[ss[0]];
      // Anchor 20 is TOP|LEFT, so x and y are the tile's top-left corner.
      DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, 20, getFlagSize((levelLayouts[ss[0]])[1]));
    }
    y += 12;
    y -= 12;
    short[] ss1 = collisionGrid[spriteIndex];
    for (int k = 0; k < ss1.length; k += 3) {
      if (ss1[k] != 255) {
        Image image = spriteImages[ss1[k]];
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x + ss1[k + 1], y + ss1[k + 2], 20, getFlagSize((levelLayouts[ss1[k]])[1]));
      }
    }
  }

  private static final void loadSpriteTable() {
    try {
      DataInputStream stream = new DataInputStream(Class.forName("MID").getResourceAsStream("/h"));
      stream.readByte();
      levelIndex = stream.readUnsignedByte();
      levelLayouts = new short[levelIndex][4];
      short[][] layoutData = new short[levelIndex][];
      for (int i = 0; i < levelIndex; i++) {
        int k;
        levelLayouts[i][0] = (short)stream.readUnsignedByte();
        levelLayouts[i][1] = (short)stream.readUnsignedByte();
        byte pairCount = stream.readByte();
        for (k = 0; k < pairCount; k += 2) {
          levelLayouts[i][2] = (short)stream.readUnsignedByte();
          levelLayouts[i][3] = (short)stream.readUnsignedByte();
        }
        layoutData[i] = new short[stream.readShort()];
        for (k = 0; k < layoutData[i].length; k++)
          (layoutData[i])[k] = stream.readShort();
      }
      stream.close();
      System.gc();
      resetLevelData(layoutData);
    } catch (ClassNotFoundException classNotFoundException) {

    } catch (IOException iOException) {}
  }

  private static final void drawMap(Graphics graphics, int x, int y, int w, int h, int baseX, int baseY) {
    // Tiles are 32 pixels, so one starting up to 32 pixels left of or above the strip still
    // overlaps it.
    int minX = x - 32;
    int minY = y - 32;
    int maxX = x + w;
    int maxY = y + h;
    drawingMap = true;
    graphics.setColor(backgroundColor);
    // The clip is still set to this strip after the method returns.
    graphics.setClip(x, y, w, h);
    graphics.fillRect(x, y, w, h);
    // The extra -32 is undone by the += 32 at the start of each loop pass.
    int startX = baseX + cameraOffsetX - 32;
    int startY = baseY + cameraOffsetY - 32;
    int col, row;
    int lastLayer = currentLayer - 1;
    int lastRow = mapRows - 1;
    // cameraOffset goes negative as the view moves into the map. With cameraOffsetX -70 the first
    // column is 2, and with baseX 0 it is drawn at x = -6.
    int firstCol = -cameraOffsetX / 32;
    int firstRow = -cameraOffsetY / 32;
    // The window is 9 columns by 11 rows, clamped below to the map size.
    int endCol = 7 + firstCol + 1;
    int endRow = 10 + firstRow + 1;
    if (firstCol < 0)
      firstCol = 0;
    if (firstRow < 0)
      firstRow = 0;
    // currentLayer serves as the map width in tiles and mapRows as its height.
    if (endCol >= currentLayer)
      endCol = currentLayer - 1;
    if (endRow >= mapRows)
      endRow = mapRows - 1;
    int tileX = startX + 32 * firstCol;
    int tileStartY = startY + 32 * firstRow;
    for (col = firstCol; col <= endCol; col++) {
      tileX += 32;
      int tileY = tileStartY;
      for (row = firstRow; row <= endRow; row++) {
        tileY += 32;
        // Past the right edge nothing more overlaps the strip, so both loops end. Past the bottom
        // only this column ends.
        if (tileX > maxX) {
          row = mapRows;
          col = currentLayer;
        } else if (tileY > maxY) {
          row = mapRows;
        } else if (tileX >= minX && tileY >= minY) {
          drawSprite(tileX, tileY, tileMap[row][col][0], x, y, w, h, graphics);
        }
      }
    }
    drawingMap = false;
  }

  /**
   * Loads the sprite table and the map data for the requested level.
   */
  private static final void loadLevel(int levelId, int layerIndex, int secondaryId) {
    try {
      // This must come first because it sets levelIndex, which sizes the image tables used by
      // loadSpriteSheets.
      loadSpriteTable();
      markProgress(101);
      String levelPath = "/6" + levelId + "";
      DataInputStream stream = new DataInputStream(Class.forName("MID").getResourceAsStream(levelPath));
      markProgress(102);
      byte readByte = stream.readByte();
      DataInputStream stream1 = null;
      DataInputStream[] streams;
      int[] is, is1;
      if (secondaryId != -1) {
        String secondaryPath = "/6" + secondaryId + "";
        stream1 = new DataInputStream(Class.forName("MID").getResourceAsStream(secondaryPath));
        byte readByte1 = stream1.readByte();
        streams = new DataInputStream[] { stream, stream1 };
        is = new int[] { readByte, readByte1 };
        is1 = new int[2];
      } else {
        streams = new DataInputStream[] { stream };
        is = new int[] { readByte };
        is1 = new int[1];
      }
      markProgress(103);
      frameStep = loadSpriteSheets(streams, is, is1);
      advanceProgress(1);
      markProgress(104);
      // With a secondary file, cursorPos is that file's record count; its records follow the
      // primary file's. Otherwise it is 0.
      cursorPos = ((secondaryId == -1) ? 0 : is1[1]);
      stream.close();
      markProgress(105);
      if (secondaryId != -1) {
        stream1.close();
      }
      String layoutPath = "/5" + levelId + "";
      DataInputStream stream2 = new DataInputStream(Class.forName("MID").getResourceAsStream(layoutPath));
      // The layout file is read in a fixed order: header byte, map header, sprite layer, settings
      // list.
      stream2.readByte();
      markProgress(106);
      readMapHeader(stream2);
      advanceProgress(1);
      markProgress(107);
      readSpriteLayer(stream2, layerIndex);
      advanceProgress(2);
      markProgress(108);
      short[] ss = new short[stream2.readUnsignedByte()];
      for (int i = 0; i < ss.length; i++)
        ss[i] = stream2.readShort();
      applyLevelSettings(ss);
      stream2.close();
      markProgress(109);
      markDirty();
      markProgress(110);
    } catch (IOException iOException) {
    } catch (Exception e) {}
    // Any failure leaves the level partly loaded, and this final mark is still reached.
    markProgress(111);
  }

  /**
   * Clears the current level data.
   */
  private static final void resetLevelState() {
    mapRows = 0;
    currentLayer = 0;
    backgroundColor = 0;
    clearSpriteData();
    levelLayouts = null;
    tileMap = null;
    clearEffects();
  }

  private static final void readSpriteLayer(DataInputStream stream, int layerIndex) {
    try {
      int count = stream.readUnsignedByte();
      for (int i = 0; i < count; i++) {
        // The short packs two unsigned bytes: 0x0305 gives 3 and 5. Two signed bytes follow, then
        // the stream is passed to loadUnit.
        short record = stream.readShort();
        loadUnit(record >> 8 & 0xFF, record & 0xFF, (short)stream.readByte(), (short)stream.readByte(), stream, layerIndex);
      }
    } catch (IOException iOException) {}
  }

  private static final void readMapHeader(DataInputStream stream) {
    try {
      // These are read as signed bytes, so a width or height above 127 comes out negative.
      currentLayer = stream.readByte();
      mapRows = stream.readByte();
      backgroundColor = 0;
      // Three bytes pack into 0xRRGGBB: 0x10, 0x20, 0x30 give 0x102030.
      for (int i = 0; i < 3; i++) {
        backgroundColor <<= 8;
        backgroundColor += stream.readByte() & 0xFF;
      }
      tileMap = new short[mapRows][currentLayer][4];
      for (int col = 0; col < currentLayer; col++) {
        for (int row = 0; row < mapRows; row++) {
          // Tiles are stored column by column, bottom row first, so the row index is flipped. The
          // second byte of each tile is skipped.
          tileMap[mapRows - row - 1][col][0] = (short)stream.readUnsignedByte();
          stream.readByte();
        }
      }
    } catch (IOException iOException) {}
  }

  /**
   * Draws a string and marks that text was drawn.
   */
  private static final void drawTextMarked(Graphics graphics, String text, int x, int y, int extra) {
    drawOutlinedText(graphics, text, x, y);
    isEndOfALine = true;
  }

  private static final void drawText(Graphics graphics, String text, int x, int y, int extra) {
    drawTextMarked(graphics, text, x, y, extra);
  }

  private static final void drawNumber(Graphics graphics, int value, int x, int y, int extra) {
    int i;
    byte[] digits;
    if (value == 0) {
      digits = new byte[1];
      digits[0] = 0;
    } else {
      int digitCount = 0;
      for (i = value; i > 0; i /= 10)
        digitCount++;
      digits = new byte[digitCount];
      i = value;
      for (int pos = digitCount - 1; pos >= 0; pos--) {
        digits[pos] = (byte)(i % 10);
        i /= 10;
      }
    }
    drawText(graphics, "" + value, x, y, extra);
  }

  private static final int getFontHeight() {
    return fontHeight;
  }

  private static final void drawProgressBar(Graphics graphics, boolean horizontal, int value, int max, int x, int y, int w, int h, short style) {
    // Nothing is drawn when max is 0 or less, which also avoids dividing by it.
    if (max > 0) {
      int fillX = x;
      int fillY = y;
      int fillW = w;
      int fillH = h;
      graphics.setStrokeStyle(0);
      // Every style except 2 gets a black outline, and the fill is inset by one pixel.
      if (style != 2) {
        graphics.setColor(0);
        graphics.drawRect(x, y, w, h);
        x++;
        y++;
        w--;
        h--;
        fillX = x;
        fillY = y;
        fillW = w;
        fillH = h;
      }
      if (horizontal) {
        w--;
        // For drawProgress's 180-pixel bar, w ends at 178, so a value of 3 out of 10 fills 53
        // columns.
        fillW = value * w / max;
        if (fillW > w)
          fillW = w;
      } else {
        h--;
        fillH = value * h / max;
        if (fillH > h)
          fillH = h;
        fillY = y + h - fillH;
      }
      int i;
      // Horizontal bars shade from black to white left to right. Vertical bars shade from red to
      // yellow bottom to top.
      if (horizontal) {
        for (i = 0; i < fillW / 1; i++) {
          graphics.setColor(255 * i * 1 / w, 255 * i * 1 / w, 255 * i * 1 / w);
          graphics.fillRect(fillX + i * 1, fillY, 1, fillH);
        }
      } else {
        for (i = 0; i < fillH / 1; i++) {
          graphics.setColor(255, 255 * i * 1 / h, 0);
          graphics.fillRect(fillX, y + h - i * 1, fillW, 1);
        }
      }
    }
  }

  private static final void startProgress(int total) {
    difficulty = total;
    currentLevel = 0;
    refreshDisplay();
  }

  private static final boolean advanceOne() {
    return advanceProgress(1);
  }

  public static final boolean advanceProgress(int step) {
    boolean done = false;
    // currentLevel -1 means no progress is running. The step that reaches the total returns true
    // once and stops tracking.
    if (currentLevel != -1) {
      currentLevel += step;
      refreshDisplay();
      if (currentLevel >= difficulty) {
        currentLevel = -1;
        done = true;
      }
    }
    return done;
  }

  private static final void drawProgress(Graphics graphics) {
    if (currentLevel != -1)
      drawProgressBar(graphics, true, currentLevel, difficulty, 30, 157, 180, 7, (short)1);
  }

  private static final void loadMenus(String path) {
    try {
      DataInputStream stream = new DataInputStream(Class.forName("MID").getResourceAsStream(path));
      // File layout: group count, then per group a palette value and entry count, then per entry
      // an id, a value count and the values, all as shorts.
      short groupCount = stream.readShort();
      enemyLayouts = new short[groupCount][][];
      colorPalette = new short[groupCount];
      iMenuCount_ = -1;
      bonusList = new short[8];
      int i;
      for (i = 0; i < 8; i++)
        bonusList[i] = -1;
      int totalEntries = 0;
      int totalValues = 0;
      for (i = 0; i < groupCount; i++) {
        colorPalette[i] = stream.readShort();
        short entryCount = stream.readShort();
        totalEntries += entryCount;
        enemyLayouts[i] = new short[entryCount][];
        for (int k = 0; k < entryCount; k++) {
          short entryId = stream.readShort();
          short valueCount = stream.readShort();
          totalValues += valueCount + 2;
          // Slot 0 holds the entry id and slot 1 starts at 0. The values begin at slot 2.
          enemyLayouts[i][k] = new short[valueCount + 2];
          enemyLayouts[i][k][0] = entryId;
          enemyLayouts[i][k][1] = 0;
          for (int v = 2; v < valueCount + 2; v++)
            enemyLayouts[i][k][v] = stream.readShort();
        }
      }
      stream.close();
    } catch (Exception ex) {}
  }

  private static final void updateMenu(long time) {
    processInput();
  }

  private static final void drawAll(Graphics graphics) {
    drawMenuFrame(graphics);
    for (int i = 0; i < iCurMenu_.length; i++)
      drawMenuItem(graphics, iCurMenu_[i]);
    onPaintHook(graphics);
  }
	public static long lNextSlpStateMS = 2000L;
	private static int curOffset = 0;
	private static boolean keyRepeat;
	private static boolean textClipped;
	private static int ix1 = -1;
	private static int ix2 = -1;
	private static byte i_Midis;
	private static int slot = -1;
	private static boolean musicPlaying = false;
	private static long lMS = 0L;
	private static Image iSlpImg = null;
	private static String[] iSlpImgPath = {"/logo.png", "/w.png", "/u0.png", "/u1.png", "/u2.png", "/u3.png", "/u4.png"};
	private static byte i_TypeMode;
	private static long typeWaitMs;
	private static short[] adj = new short[1];
	private static boolean collisionCheck;
	private static int scoreValue;
	private static int bonusValue;
	private static int hitValue;

	/**
	 * A non-negative idx opens that menu and records it in the bonusList history (0 clears the
	 * history first). -1 goes back to the previous entry. Any other negative value sets appState
	 * to 4.
	 */
	private static final void pushMenu(int idx)
	{
		// move and initialize the menu pointer
		short i;
		if (idx < 0)
		{	
			if (idx == -1)
			{
				// back to original
				if ((GameCanvas.iMenuCount_ ) < 0)
				{
					// A negative count means there is no history, so there is nothing to go back
					// to.
					return;
				}
				else
				{
					// clear the latest empty
					GameCanvas.bonusList[GameCanvas.iMenuCount_] = -1;
					// Stepping back from slot 0 wraps to slot 7, so popping treats the history as
					// a ring of eight slots.
					if (GameCanvas.iMenuCount_ == 0)
						GameCanvas.iMenuCount_ = 7;
					else
						GameCanvas.iMenuCount_--;
					// if not valid previous
					if (GameCanvas.bonusList[GameCanvas.iMenuCount_] == -1)
					{
						// retract all
						GameCanvas.iMenuCount_ = -1;
						return;
					}

					// The previous menu is shown again without being pushed a second time.
					i = GameCanvas.bonusList[GameCanvas.iMenuCount_];
				}
			}
			else
			{
				GameCanvas.appState = 4;
				return;
			}
		}
		else
		{	
			// retract all first
			if (idx == 0)
				GameCanvas.iMenuCount_ = 0;
			// increase the counter
			else if (++GameCanvas.iMenuCount_ == GameCanvas.bonusList.length)
				GameCanvas.iMenuCount_ = 0;
			// The slot is written after the counter moves, so iMenuCount_ always indexes the
			// newest entry.
			GameCanvas.bonusList[GameCanvas.iMenuCount_] = (short)idx;
			i = (short)idx;
		}
		
		// init the parameters
		GameCanvas.iCurMenu_ = GameCanvas.enemyLayouts[i];
		
		// confirmMenuItem uses screenId to look up this menu's soft-left target.
		GameCanvas.screenId = i;

		// Debug dump of every item of the menu; it changes no state.
		for (i = 0; i < GameCanvas.iCurMenu_.length; i++)
		{
			for (int j = 0; j < GameCanvas.iCurMenu_[i].length; j++)
				System.out.println("iCurMenu_[" + i + "][" + j + "]:" + GameCanvas.iCurMenu_[i][j]);
		}
		
		// init all data of iCurMenu_
		for (i=0; i<GameCanvas.iCurMenu_.length; i++)
		{
			// selectedItem points at each item while it is set up, so the per-type setup sees the item
			// being initialised.
			GameCanvas.selectedItem = i;
			initMenuItem(GameCanvas.iCurMenu_[i]);
		}
		
		// -1 leaves no item focused until cycleSelect runs.
		GameCanvas.selectedItem = -1;
		moveSelection(1);

	}

	/**
	 * Key codes 0-3 move up, down, left and right; 6 fires and 7 confirms. Both 6 and 7 zero the
	 * length, so any keys queued after them are dropped once the action may have switched menus.
	 */
	private static final void processInput()
	{
		for (int n = 0; n < GameCanvas.heldCount; n++)
		{
			int key = GameCanvas.heldKeys[n];

			if (key == 0)
				moveCursor(0, -1);

			if (key == 1)
				moveCursor(0, 1);

			if (key == 2)
				moveCursor(-1, 0);

			if (key == 3)
				moveCursor(1, 0);

			if (key == 6)
			{
				// perform actions
				fireAction();
				GameCanvas.heldCount = 0;
			}

			if (key == 7)
			{
				confirmMenuItem();
				GameCanvas.heldCount = 0;
			}
		}
		
		// The key queue is always empty when this returns.
		GameCanvas.heldCount = 0;
	}

	private static final void moveCursor(int i, int j)
	{
		// Requires selectedItem >= 0, since it indexes the current menu.
		moveMenuItem(GameCanvas.iCurMenu_[GameCanvas.selectedItem], i, j);
		System.gc();
	}

	private static final void fireAction()
	{
		if (GameCanvas.fireEnabled)
			activateMenuItem(GameCanvas.iCurMenu_[GameCanvas.selectedItem]);
		
		System.gc();
	}
	

	private static final void confirmMenuItem()
	{
		if(!GameCanvas.drawingBackdrop)
		{
			return;
		}

		// A target below -1 clears the history and restarts. Otherwise pushMenu gets it, where -1
		// means back.
		if (GameCanvas.colorPalette[GameCanvas.screenId] < -1)
		{
			GameCanvas.iMenuCount_ = -1;
			beginSession();
		}
		else
		{
			pushMenu(GameCanvas.colorPalette[GameCanvas.screenId]);
		}
		
		System.gc();
	}

	/**
	 * Returns a stream over record i of "RedBaronRMS", or null if the store is absent, the record
	 * has no data, or any call fails. The store list is checked first because the open call passes
	 * false and so never creates the store.
	 */
	private static final ByteArrayInputStream loadRecord(int i)
	{
		ByteArrayInputStream stream = null;
		String stores[] = null;
		try
		{
			stores = RecordStore.listRecordStores();
		}
		catch (Exception e)
		{
		}
		if (stores != null)
		{
			RecordStore recordstore = null;
			try
			{
				for (int n = 0; n < stores.length; n++)
					if (stores[n].compareTo("RedBaronRMS") == 0)
					{
						recordstore = RecordStore.openRecordStore("RedBaronRMS", false);
						byte data[] = recordstore.getRecord(i);
						if (data != null)
							stream = new ByteArrayInputStream(data);
						recordstore.closeRecordStore();
						return stream;
					}

			}
			catch (Exception exception)
			{
				return stream;
			}
		}
		return stream;
	}

	private static final boolean saveRecord(int idx, ByteArrayOutputStream baos)
	{
		boolean flag = false;
		RecordStore recordstore = null;
		try
		{
			byte[] data = baos.toByteArray();
			recordstore = RecordStore.openRecordStore("RedBaronRMS", true);
			int nextRecId = recordstore.getNextRecordID();
			// Next ID 1 means the store was just created. Four empty records are added so that
			// setRecord on ids 1 to 4 finds an existing record.
			if (nextRecId == 1)
			{
				recordstore.addRecord(null,0,0);
				recordstore.addRecord(null,0,0);
				recordstore.addRecord(null,0,0);
				recordstore.addRecord(null,0,0);
			}
			recordstore.setRecord(idx, data, 0, data.length);
			recordstore.closeRecordStore();
			flag = true;
		}
		catch (Exception e)
		{
			try
			{
				recordstore.closeRecordStore();
			}
			catch (Exception e2)
			{
			}
		}
		// True only when both the write and the close succeeded; errors are swallowed.
		return flag;
	}

	private static final void startMusic(int idx, String urlString)
	{
		GameCanvas.startMusicSlot(idx, urlString, true);
	}

	// idx used as slot index
	private static final void startMusicSlot(int slot, String urlString, boolean isAudio)
	{
			GameCanvas.createPlayer(slot, urlString, "audio/midi", isAudio);
			// Only two slots are tracked; a third call records nothing here.
			if (GameCanvas.ix1 == -1)
				GameCanvas.ix1 = slot;
			else if (GameCanvas.ix2 == -1)
				GameCanvas.ix2 = slot;
	}

	private static final void stopMusic(int i)
	{
			// i_Midis counts users of the single player, which is closed only when the last one
			// stops. Calls made at zero are ignored.
			if (GameCanvas.i_Midis > 0)
			{
				GameCanvas.i_Midis--;
				if (GameCanvas.i_Midis == 0)
				{
					try
					{
						GameCanvas.iPlayer.close();
						GameCanvas.iPlayer = null;
					}
					catch (Exception exception)
					{
					}
					GameCanvas.isMusicPlaying = false;
				}
				if (GameCanvas.ix1 == i)
					GameCanvas.ix1 = -1;
				else if (GameCanvas.ix2 == i)
					GameCanvas.ix2 = -1;
			}
	}

	private static final void resumeMusic(int i)
	{
		try
		{
			if (i == -1 || i == GameCanvas.slot || GameCanvas.iPlayer == null)
				return;
			if (GameCanvas.iPlayer.getState() != Player.STARTED)
				try
				{
					GameCanvas.iPlayer.start();
				}
				catch (Exception exception)
				{
				}
			// Set even if start threw.
			GameCanvas.musicPlaying = true;
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	private static final void rewindMusic(int i)
	{
		try
		{
			GameCanvas.iPlayer.setMediaTime(0L);
		}
		catch (Exception exception)
		{
		}
	
	}

	private static final void startPlayer(int i)
	{
		try
		{
			GameCanvas.iPlayer.start();
		}
		catch (Exception exception)
		{
		}		
	}

	private static final void stopPlayer(int i)
	{
			stopPlayerAndRelease(i, false);
	}

	private static final void stopPlayerAndRelease(int i, boolean flag)
	{
		try
		{
			if (GameCanvas.iPlayer != null)
				GameCanvas.iPlayer.stop();
			if (flag)
				GameCanvas.iPlayer.deallocate();
		}
		catch (Exception exception)
		{
		}
		// Cleared even if stop or deallocate failed.
		GameCanvas.slot = -1;
		GameCanvas.musicPlaying = false;
	}

	private static final void createPlayer(int i, String s, String s1, boolean flag)
	{
		try
		{
			// Only the first user creates the player; later calls only raise the count.
			if (GameCanvas.i_Midis == 0)
			{
				GameCanvas.isMusicPlaying = flag;
				GameCanvas.iPlayer = Manager.createPlayer(Class.forName("MID").getClass().getResourceAsStream(s), s1);
				GameCanvas.iPlayer.realize();
				// Spins with yield until the player reports REALIZED.
				while (GameCanvas.iPlayer.getState() != Player.REALIZED)
				{
					Thread.currentThread();
					Thread.yield();
				}
				VolumeControl volumecontrol = (VolumeControl)GameCanvas.iPlayer.getControl("VolumeControl");
				// 100 is the top of the VolumeControl range.
				volumecontrol.setLevel(100);
				instance.iPlayer.addPlayerListener(instance);
			}
			// Reached only if creation succeeded, so a failed load leaves the count unchanged.
			GameCanvas.i_Midis++;
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Advances iSlpState when the accumulated time reaches lNextSlpStateMS, and at once from -1.
	 * From state 3 on, the interval drops to 200 ms. With 50 ms frames, a 2000 ms state lasts 40
	 * frames. Past the last path the state becomes -100 (finished). The return value is
	 * levelCompleted, not splash status.
	 */
	private static final boolean updateSplash(long time)
	{
		// accumulate the frame time (ms)
		GameCanvas.lMS += time;
		if (GameCanvas.iSlpState >= 3)
		{
			// This write to a public field persists after the splash.
			GameCanvas.lNextSlpStateMS = 200;
		}
		if (GameCanvas.lMS >= 	GameCanvas.lNextSlpStateMS || GameCanvas.iSlpState == -1)
		{
			// reset the millseconds and switch the status;
			GameCanvas.lMS = 0;
			
			if (GameCanvas.iSlpState >= -1)
			{	
				GameCanvas.iSlpState ++;
				GameCanvas.iSlpImg = null;		
			}
			
			// for the next
			if (GameCanvas.iSlpState < GameCanvas.iSlpImgPath.length)
			{
				try
				{
					// load the image			
					GameCanvas.iSlpImg = Image.createImage(GameCanvas.iSlpImgPath[GameCanvas.iSlpState]);	
				}
				catch (Exception exception)
				{
				}
			}
			else
			{
				// needn't draw the splash any more
				GameCanvas.iSlpState = -100;
				GameCanvas.iSlpImg = null;
			}
		}
		return GameCanvas.levelCompleted;
	}
	
	/**
	 * States 0 and 1 centre the loaded iSlpImg on white. States 2-5 and -100 draw from iSlpImg_,
	 * which must hold at least five images. The layout is fixed to 240x320.
	 */
	private static final void drawSplash(Graphics g)
	{
		
		if (GameCanvas.iSlpState >= 0 || GameCanvas.iSlpState == -100)
		{
			
			g.setClip(0, 0, 240, 320);
			final int dy = 0;
			switch (GameCanvas.iSlpState)
			{
				case -100:
				case 2:
				case 3:
				case 4:
				case 5:
				{
					// curOffset grows 3 px per draw and drives every slide below.
					GameCanvas.curOffset += 3;
									
					g.drawImage(GameCanvas.iSlpImg_[0] , 
					240/2,  
								320/2  -dy,
								Graphics.VCENTER | Graphics.HCENTER);
					
					// Image 1 slides left from the right edge and stops at x=120 once curOffset
					// passes 120, after 40 draws.
					if (240 - GameCanvas.curOffset < 240/2)
					{
						g.drawImage(GameCanvas.iSlpImg_[1], 240/2 , GameCanvas.iSlpImg_[3].getHeight() + 5,
									Graphics.VCENTER | Graphics.HCENTER);
					}
					else
					{
						g.drawImage(GameCanvas.iSlpImg_[1], 240 -GameCanvas.curOffset, GameCanvas.iSlpImg_[3].getHeight() + 5,
									Graphics.VCENTER | Graphics.HCENTER);
					}
				
					
					// Image 2 moves right from curOffset-15 and settles at x=100.
					if (GameCanvas.curOffset > 240/2)
					{
						g.drawImage(GameCanvas.iSlpImg_[2], 240/2 -20,GameCanvas.iSlpImg_[3].getHeight() + 5 + GameCanvas.iSlpImg_[2].getHeight()/4,
									Graphics.VCENTER | Graphics.HCENTER);
					}
					else
					{
						g.drawImage(GameCanvas.iSlpImg_[2], GameCanvas.curOffset - 15, GameCanvas.iSlpImg_[3].getHeight() + 5 + GameCanvas.iSlpImg_[2].getHeight()/4,
									Graphics.VCENTER | Graphics.HCENTER);
					}
					

					

					// Image 3 drops in. Once curOffset exceeds its height it rests with its top at
					// y=0.
					if (GameCanvas.curOffset > GameCanvas.iSlpImg_[3].getHeight() )
					{
						g.drawImage(GameCanvas.iSlpImg_[3], 240/2,  GameCanvas.iSlpImg_[3].getHeight() /2,
									Graphics.VCENTER | Graphics.HCENTER);
					}
					else
					{
						g.drawImage(GameCanvas.iSlpImg_[3], 240/2,  GameCanvas.curOffset - 50,
									Graphics.VCENTER | Graphics.HCENTER);	
					}

					if( GameCanvas.iSlpState == 5 || GameCanvas.iSlpState == -100 )
					{
						g.drawImage(GameCanvas.iSlpImg_[4], 240/2,  320- 30 - dy,
									Graphics.VCENTER | Graphics.HCENTER);
					}
						
					
					break;
				}
	    		
				case 0:
			    case 1:
			    {		  
			      g.setColor(0x00ffffff);
			      g.fillRect(0, 0, 240, 320);
				 
	
				 g.drawImage(GameCanvas.iSlpImg, 240/2, 320 / 2 - dy,
				                    Graphics.VCENTER | Graphics.HCENTER);
			    	break;
				     
			    }

				default:
					break;
			}
		}
		
		
	}
	
	private static final void initText()
	{
		 // 134 slots, filled page by page. Slot 132 is set on every load.
		 GameCanvas.s_Texts_ = new String[134];
	}

	private static final String readString(DataInputStream dis)
	{
		String s = null;
		try
		{
			s = dis.readUTF();
		}
		catch (IOException ioexception)
		{
		}
		// Null when the read fails.
		return s;
	}

	private static final void loadTextPage(int page)
	{
		try
		{
   DataInputStream dis = new DataInputStream(Class.forName("MID").getResourceAsStream("/70"));
   // the page table holds one short offset per page
   dis.skip(2 * page);
   // The offset is counted from just after this entry. For page 3, bytes 6-7 are read and the skip
   // starts at byte 8.
   int offset = dis.readShort();
   dis.skip(offset);
				short count = 0;
				int index = 0;
			
				try
				{
 
					// Block header: first text index, then string count. If it cannot be read,
					// count stays 0 and nothing is loaded.
					index = dis.readShort();
					count = dis.readShort();	
				}
				catch (IOException e)
				{
				}
			
				for(int i =0; i<count;i++)
				{
				
				GameCanvas.s_Texts_[ index] =     readString(dis);
				
				index++;
				}

				 GameCanvas.s_Texts_[132] =  "示范软件工作室"   +  "    " + "客服电话:010-55501234" +"    " + "客服邮箱:service@studio.example" + "    "+ "版本号:V1.0.0";
			    dis.close();
		   System.gc();
		}
		catch (Exception exception)
		{
		}
	}

	private static final void setTextMode(int mode)
	{
		GameCanvas.i_TypeMode = (byte)mode;
	}
	/**
	 * Greedy wrap, one character at a time. The character that overflows starts the next line. It
	 * returns at least 1, even for an empty string. forWidth must be at least as wide as any
	 * single character, or the loop never advances.
	 */
	private static final int countLines(int idx, int forWidth)
	{
		String s = GameCanvas.s_Texts_[idx];
		int startPos = 0;
		
		int wordLen = 1;
		int lineCount = 1;
		while (wordLen <= s.length())
		{
			if (GameCanvas.smallFont.stringWidth(s.substring(startPos, wordLen)) > forWidth)
			{	
		
				lineCount ++;
				startPos = wordLen - 1;
			}
			else
				wordLen++;
		}
		return lineCount;
	}
	
	private static final void resetTypeCount()
	{
		
		GameCanvas.iTypeCount = 0;
	}
	/**
	 * Each full 80 ms period adds one character. With 30 ms left and time 200, the wait goes to
	 * -170, then -90, then -10, then 70: three characters are added and 70 ms remain. Returns true
	 * when at least one was added.
	 */
	private static final boolean advanceTyping(long time)
	{
		
		if ((GameCanvas.typeWaitMs -= time) <= 0)
		{
			// change the typing count
			GameCanvas.iTypeCount ++;
			GameCanvas.typeWaitMs += 80L;
			while (GameCanvas.typeWaitMs <= 0)
			{
				 GameCanvas.typeWaitMs += 80L;
				 GameCanvas.iTypeCount ++;
			}	
				
			 return true;
		}
		return false;
	}

	/**
	 * strLen is an end index, not a length. Empty or out-of-range spans draw nothing.
	 */
	private static final void drawTextRange(Graphics g, int iStrID,int startPos, int strLen, int startX, int startY, int color1, int color2)
	{	
		String s1 = s_Texts_[iStrID];
		
		// if invalid data, return to the previous
		if (startPos >= strLen || startPos < 0  || strLen > s1.length())
			return;
		String s2 = s1.substring(startPos, strLen);
		
		
		// replace the placeholder number with the service number
		int i = -1;
		if ((i=s2.indexOf("55506789"))!= -1)
		{
			StringBuffer sb = new StringBuffer();
			sb.append( s2.substring(0,i) );
			sb.append( "55501234" );
			sb.append( s2.substring(i+"55506789".length()) );
			s2 = sb.toString();
		}	
		
			drawOutlinedText(g, s2, startX, startY);
	}

	private static final boolean drawWrappedText(Graphics g, int idx, int startX, int startY, int maxWidth, int maxHeight, int startLine, int gap)
	{
		return drawWrappedTextWithMode(g, idx, startX, startY, maxWidth, maxHeight, startLine, gap, 0);
	}

	/**
	 * Same wrap as countLines. startLine scrolls by pixels: lines above startY are skipped but
	 * still use space. Returns false when the next line would not fit, so more text remains.
	 * Returns true when all of it fit or the string is empty.
	 */
	private static final boolean drawWrappedTextWithMode(Graphics g, int idx, int startX, int startY, int maxWidth, int maxHeight, int startLine, int gap, int mode)
	{
	
		GameCanvas.textLineIndex = 0;
		GameCanvas.typeWaitMs = 80L;
		int currY = startY - startLine;
		int lineHeight = GameCanvas.fontHeight - 3;
		String s2 = GameCanvas.s_Texts_[idx];
		if (s2.length() <= 0)
			return true;
		int startPos = 0;
		int wordLen = 1;
		
		while (wordLen <= s2.length())
		{
			if ((GameCanvas.smallFont.stringWidth(s2.substring(startPos, wordLen))) > maxWidth)
			{	
				
					if ( currY  >= startY)
						drawTextRange(g, idx, startPos, wordLen - 1, 	startX, currY, gap, mode);
		
					startPos = wordLen - 1;
					currY += lineHeight;
					if (currY + lineHeight >= startY + maxHeight)
						return false;
				
			}
			else
				wordLen++;
		}
		// Draws the last partial line left after the loop.
		if (wordLen != startPos && wordLen > s2.length() && currY >= startY)
			drawTextRange(g, idx,  startPos, wordLen - 1,startX, currY, gap, mode);
		return true;
	}

	private static final boolean drawTextBlocks(Graphics g, int iSIDEach[], int startX, int startY, int maxWidth, int maxHeight, int startLine, int gap)
	{
		return drawTextBlocksWithMode(g, iSIDEach, startX, startY, maxWidth, maxHeight, startLine, gap, 0);
	}

	/**
	 * Lines are fontHeight+2 apart. An advance count of zero or less counts as one line, and -1
	 * ends the list. bEndOfba is set whenever the box fills.
	 */
	private static final boolean drawTextBlocksWithMode(Graphics g, int iSIDEach[], int startX, int startY, int maxWidth, int maxHeight, int startLine, int gap, int mode)
	{
		GameCanvas.bEndOfba = false;
		GameCanvas.textClipped = false;
		GameCanvas.isEndOfALine = false;
		GameCanvas.textLineIndex = 0;

		int offsetInitX = startX;
		int lineHeight = GameCanvas.fontHeight + 2;
		int currY = startY - startLine;
		
		// entries come in pairs: a text id and the number of lines to advance after it
		for (int i3 = 0; i3 < iSIDEach.length && iSIDEach[i3] != -1; i3 += 2)
		{ 
			int startPos = 0;	
			int wordLen = 1;
			String s2 = GameCanvas.s_Texts_[iSIDEach[i3]];
			
			if (i3 > 0)
			{
				
				if (iSIDEach[i3 - 1] == -1)
				{
					
					return true;
				}
		
				else
				{
					currY += lineHeight * (iSIDEach[i3 - 1] > 0 ? iSIDEach[i3 - 1] : 1);
				}
				
			}
			// out of last line
			if (currY >= startY + maxHeight) 
			{	
				GameCanvas.bEndOfba = true;
				return false;
			}
			while (wordLen <= s2.length())
			{
				if ((GameCanvas.smallFont.stringWidth(s2.substring(startPos, wordLen))) <= maxWidth)
				{
					wordLen++;
					continue;
				}
					
						if ( currY >= startY)
						{
							drawTextRange(g, iSIDEach[i3],  startPos, wordLen - 1, offsetInitX,currY,gap, mode);
							startPos = wordLen - 1;
							currY += lineHeight;
							if (currY >= startY + maxHeight)
							{	
								GameCanvas.bEndOfba = true;
								return false;
							}
							continue;
						}
					
							// Lines above startY still go to drawTextRange, with mode 2.
							drawTextRange(g, iSIDEach[i3],  startPos, wordLen - 1, offsetInitX, currY, gap, 2);
					
					startPos = wordLen - 1;
					currY += lineHeight;
				
			}
			if (wordLen != startPos
					&& currY >= startY
					&& wordLen > s2.length()
					&& iSIDEach[i3] != -1)
			{
				drawTextRange(g, iSIDEach[i3], startPos, wordLen - 1, offsetInitX, currY, gap, mode);
				if (currY >= startY + maxHeight)
				{	
					GameCanvas.bEndOfba = true;
					// On the last block the result is isEndOfALine; otherwise false.
					return i3 + 1 == iSIDEach.length || iSIDEach[i3 + 1] == -1 ? GameCanvas.isEndOfALine: false;
				}
			}
		
		}
		
		return true;
	}

		/**
		 * Tests each active object of actor against every other active object of actor1. A pair
		 * whose layers are allowed and whose shapes overlap is reported as type 0. A slot-0 arc
		 * hit is reported as type 1. adj is a shared scratch buffer.
		 */
		private static final void checkCollisions(Actor actor, Actor actor1)
	{    
			int len1 = actor.size();
		int len2 = actor1.size();
		actor.rewind();
		for(int i = 1; i <= len1; i++)
		{
			 GameObject gameObject = actor.next();
			 if(!gameObject.isActive) continue;
			 actor1.rewind();
			 for(int j = 1; j <= len2 ; j++ )
			   {
				  GameObject gameObject1 = actor1.next();
				   
				   if(gameObject1 == gameObject ) continue;
				   if(gameObject1.isActive == false) continue;
				   
				   if (canLink[gameObject.layer][gameObject1.layer] && unitsOverlap(gameObject, gameObject1, GameCanvas.adj))
					   notifyCollision(gameObject, gameObject1, 0, GameCanvas.adj);
				   		// This arc check runs for every active pair, whether or not the overlap
				   		// test passed.
				   		for (int slot = 0; slot < 1; slot++)
				   		{
				   			if (gameObject1.frameData[slot][0] != 1 || !canChain[gameObject.layer][gameObject1.frameData[slot][1]] || !isInZone(gameObject, gameObject1, (short)slot, GameCanvas.adj)) 
				   				
				   				continue;
				   			notifyCollision(gameObject, gameObject1, slot + 1, GameCanvas.adj);
				   		}
			   } 
		}
		
	}

	/**
	 * rect[0] is the item type, 0 to 5; any other type is ignored. The three switches below use
	 * the same codes.
	 */
	private static final void drawMenuItem(Graphics g, short[] rect)
	{
		switch (rect[0])
		{
		case 0:
			drawTitle(g, rect);
			break;
		case 1:
			drawMenu(g, rect);
			break;
		case 2:
			drawScoreBoard(g, rect);
			break;
		case 3:
			drawBackdrop(g, rect);
			break;
		case 4:
			drawHighScores(g, rect);
			break;
		case 5:
			drawNumberPicker(g, rect);
			break;
		}
	}

	private static final void initMenuItem(short[] rect)
	{
		switch (rect[0])
		{
		case 0:
			setMenuIndex(rect);
			break;
		case 1:
			loadItem(rect);
			break;
		case 2:
			initTextScreen(rect);
			break;
		case 3:
			resetCursor(rect);
			break;
		case 4:
			initHighScores(rect);
			break;
		case 5:
			resetNumberPicker(rect);
			break;
		}
	}

	private static final void activateMenuItem(short[] rect)
	{
		switch (rect[0])
		{
		case 0:
			break;
		case 1:
			activateItem(rect);
			break;
		case 2:
			processScreenAction(rect);
			break;
		case 3:
			commitScore(rect);
			break;
		case 4:
			exitScreen(rect);
			break;
		case 5:
			enterGame(rect);
			break;
		}
	}

	private static final void moveMenuItem(short rect[], int dx, int dy)
	{
		switch (rect[0])
		{
		case 0:
			break;
		case 1:
			moveSelection(rect, dx, dy);
			break;
		case 2:
			scrollHighlight(rect, dx, dy);
			break;
		case 3:
			cycleOption(rect, dx, dy);
			break;
		case 4:
			scrollHighScores(rect, dx, dy);
			break;
		case 5:
			adjustNumberPicker(rect, dx, dy);
			break;
		}
	}

	/**
	 * Commands 3-5 map to stages 5, 4 and 3 in reverse. 0x24 is 36. Unknown codes do nothing.
	 */
	private static final void handleCommand(int cmd)
	{
		switch (cmd)
		{
		case 0: reloadLevel();
			break;
		case 1: restoreState();
			break;
		case 2: resetState();
			break;
		case 3: setStage(5);
				break;

		case 4: setStage(4);
				break;

		case 5: setStage(3);
				break;
		case 6: setSelection(0);
				break;
		case 7: setSelection(1);
				break;
		case 8: setSelection(2);
				break;
		case 9: setLevelIndex(0);
				break;
		case 10: setLevelIndex(1);
				break;
		case 11: setLevelIndex(2);
				break;
		case 12: setLevelIndex(3);
				break;
		case 13: setLevelIndex(4);
				break;
		case 14: setLevelIndex(5);
				break;
		case 15: setLevelIndex(6);
				break;
		case 16: setLevelIndex(7);
				break;
		case 17: setLevelIndex(8);
				break;
		case 18: setDifficulty(0);
				break;
		case 19: setDifficulty(1);
				break;
		case 20: setDifficulty(2);
				break;
		case 21: handleConfirm(true);
				break;
		case 22: handleConfirm(false);
				break;
		case 23: handleMenu(true);
				break;
		case 24: handleMenu(false);
				break;
		case 25: handleSelect(true);
				break;
		case 26: handleSelect(false);
				break;
		case 27: beginSession();
				break;
			case 28: continueOrReset();
					break;
			case 29: answerSoundPrompt(true);
					break;
			case 30: answerSoundPrompt(false);
					break;
			case 0x24: onIdle2();
					break;			
		}
	}

	// game mode checking methods
	private static final boolean isStageWon()
	{
		boolean flag;
		flag =false;
		// Objective per stage; stages outside 0-8 are never met. timeLeft / 1000 <= 0 also holds
		// with under a second left, e.g. 999 ms.
		switch(currentStage)
		{
			case 0: if(GameObject.damageCounts[9]>=6 )
				flag=true;
				break;
			case 1: 
				if(GameObject.damageCounts[6]+GameObject.damageCounts[11]>=5 )
				flag =true;
				break;
			case 2:if( GameObject.damageCounts[3]>=1 )
				flag=true;
				break;
			case 3:if(GameObject.killCounts[7]>=1)
				flag=true;
				break;
			case 4: 
				if( timeLeft / 1000L <=0 && GameObject.damageCounts[10]<=3)
				flag=true;
				break;
			case 5: if(GameObject.damageCounts[2]>=1 && GameObject.damageCounts[11]+GameObject.damageCounts[6]>=13)
				flag=true;
				break;
			case 6: if(GameObject.damageCounts[8]>=1)
				flag=true;
				break;
			case 7:if(timeLeft / 1000L <=0)
				flag=true;
				break;
			case 8: if(GameObject.damageCounts[1]>=1)
				flag=true;
				break;
		}
		return flag;
	}
	private static final boolean isStageLost()
	{
		
		boolean flag = false;
		
		// Counter 0 reaching 1 always makes this true. Stages 3, 4 and 6 add a second way.
		switch(currentStage)
		{
			case 3:
			if((GameObject.damageCounts[0]>=1)||(GameObject.damageCounts[7]>=4))
				flag = true;
			break;
			case 4:
			if((GameObject.damageCounts[0]>=1)||(timeLeft / 1000L > 0 && GameObject.damageCounts[10]>=4))
				flag = true;
			break;
			case 6:
			if(( (GameObject.damageCounts[0]>=1))|| (GameObject.killCounts[8]>=1) )
				flag = true;
			break;
			default:
			if(( (GameObject.damageCounts[0]>=1)))
				flag = true;
			break;
		}
		return flag;
		
	}
	private static final boolean isModeWon()
	{
		boolean flag =false;
		// Modes other than 0 and 2 always give false.
		switch(stageMode)
		{
			case 0:
			if( GameObject.damageCounts[4]>=bonusTimer)
				flag = true;
			break;
			case 2: 
			// exitIndex starts at -1, so it must be set before mode 2 is checked.
			if(( (GameObject.damageCounts[exitIndex]>=1)))
				flag = true;
			break;
		}
	
		return  flag;
	}
	private static final boolean isHeroDestroyed()
	{
		boolean flag;
		flag = false;
		if( (GameObject.damageCounts[0]>=1 ))
		{
			flag =true; 

		}
		return flag;
	}
    private static int pendingValue;
    private static int loadStep;
    public static int highScore = 0;

    private static final void updateState(long v) {
        // On return from a hide, the time spent away is dropped (v = 0) so timers do not jump.
        // During startup the restore waits until appState leaves 1.
        if (isReady) {
            if (appState != 1) {
                handleDeviceAvailable();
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
                setTextMode(textMode);
                System.out.println("6");
                loadProgressImage();
                System.out.println("7");
                reloadImages();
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
                fireEnabled = true;
                introPlaying = true;

                loadMenus("/i");
                System.out.println("11");
                pushMenu(15);
                System.out.println("12");
                System.gc();

                setKeyBindings(buttonLayoutA);
                System.out.println("13");
                emptyHook();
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
                    loadStageTexts();
                    stopMusic();

                    hudImage = null;
                    fontImage = null;
                    iconSelected = null;
                    gameOverImage = null;
                    backBuffer2 = null;
                    cursorImage = null;
                    cursorImage2 = null;

                    System.gc();
                    onToggle(false);
                    markProgress(1);
                    initText();
                    // The fresh table gets the stage's texts back: the pause menu and the
                    // flight messages draw from it.
                    loadStageTexts();
                    gcDone = false;
                    System.gc();
                    clearEffects();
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
                    awaitedAction = -1;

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
                    hero.fuel = hero.fuelLimit * 33 / 100;
                    hero.isActive = false;
                    hero.needsSync = true;
                    hero.savedBounce = hero.bounceEnabled;
                    hero.isTurning = true;
                    hero.bounceEnabled = false;
                    hero.exitZoneEnabled = true;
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
                    levelData = null;
                    reset();
                    GameObject.mapData = null;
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
                                    && (bomberTargetCounter == -1 || obj.counterIndex == bomberTargetCounter)) {
                                    AirUnit.targetList.add(obj);
                                }
                            }
                            entityList.rewind();
                            for (int i2 = 1; i2 <= count; i2++) {
                                GameObject obj = entityList.next();
                                if (obj.isElite && obj.fireMode != hero.fireMode && ((AirUnit)obj).lockCount != 0
                                    && !((AirUnit)obj).followsHero && obj.renderState != 11) {
                                    ((AirUnit)obj).seekNearestTarget();
                                }
                            }
                        }
                        if (AirUnit.gameMode == 1) {
                            GameObject allyRef = AirUnit.findReadyUnit(1);
                            for (GameObject obj = entityList.first(); obj != null; obj = entityList.next()) {
                                if (obj.isElite && obj.fireMode == allyRef.fireMode && ((AirUnit)obj).lockCount != 0) {
                                    ((AirUnit)obj).assignTarget(allyRef);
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
                        openPauseMenu();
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
                    if (hero.aimEnabled && hero.hasFollower) {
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

                    checkCollisions(activeList, bodyList);
                    AirUnit.updateLockSprites(v);
                    Enemy.updateEnemies(v);

                    if (hero.renderState != 8) {
                        clampCamera();
                    }

                    updateTimer(v);
                    applyScroll();

                    // Back is checked first, so if both hold on one frame the level is lost.
                    if (isLevelLost() && appState != 8) {
                        onLevelLost();
                    } else if (isLevelWon() && appState != 8) {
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
                        reloadImages();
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
                        loadMenuScreen();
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
                    updateMenu(v);
                    break;
                }
            // Transition between states
            case 8:
                drawPending = false;
                transitionTimeLeft -= v;
                // The transition ends only after the countdown runs out and heldCount is above
                // zero.
                if (heldCount > 0 && transitionTimeLeft <= 0) {
                    transitionTimeLeft = 0;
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
                    loadStageTexts();
                    stopMusic();
                    initText();
                    System.gc();
                    loadResultTexts();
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
                    loadScores();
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
        loadStageTexts();
        stopMusic();
        initText();
        System.gc();
        loadResultTexts();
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
            // The unlock notice (5), the ending (4) or the stage score (23).
            updateAchievements();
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
        stopEffects();
        goToState(110);
    }

    public static final void onLevelLost() {
        if (isRecordSaved) {
            isRecordSaved = false;
            timeLeft = timeLimit - timeLeft;
        }
        exitRequested = true;
        stopEffects();
        goToState(111);
    }

    private static final boolean isLevelWon() {
        boolean reached;
        if (stageMode == 3) {
            reached = isStageWon();
        } else {
            reached = isModeWon();
        }
        return reached;
    }

    private static final boolean isLevelLost() {
        boolean reached;
        if (stageMode == 3) {
            reached = isStageLost();
        } else {
            reached = isHeroDestroyed();
        }
        return reached;
    }

    private static final void releaseResources() {
        // forceRelease is raised only for the teardown calls between here and its reset.
        Sprite.forceRelease = true;
        resetLevelState();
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
        transitionTimeLeft = (long)(1000 - 300);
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
            if (AirUnit.lockSprites[i2] == null) {
                AirUnit.lockSprites[i2] = Sprite.create(5);
            }
            if (AirUnit.lockEndSprites[i2] == null) {
                AirUnit.lockEndSprites[i2] = Sprite.create(7);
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
                AirUnit.drawLockSprites(g);
            }

            actorPool[i].render(g);

            if (i == 2) {
                Enemy.drawSprites(g);
            } else if (i == 1) {
                drawClouds(g);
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
                    emptyHook();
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
        applyScroll();
    }

    // Follows the hero while keeping the view inside the map
    private static final void clampCamera() {
        // With the default fields this is 1 * 240 / 2 = 120 and 1 * 320 / 2 = 160, so the hero is
        // held at the centre of the 240 x 320 view.
        int unitWidth = menuStartIndex * 240 / menuEndIndex;
        int unitHeight = minSpeed * 320 / levelCount;
        // dx and dy are how far the hero's centre sits from that point, in world pixels. addDrag
        // gets the step that is left after clamping.
        int dx = hero.offsetX - (-cameraOffsetX + unitWidth);
        int dy = hero.offsetY - (-cameraOffsetY + unitHeight);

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

        queueScroll(dx, dy);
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

    private static final void drawClouds(Graphics graphics) {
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

    private static final void respawnCloud(int index) {
        placeCloudRandomly(effects[index], effectData[index]);
    }

    private static final void placeCloudRandomly(Sprite sprite, int[] data) {
        // The start x is bulletCount + range/2 plus an offset from -range/4 to 3*range/4; with
        // range 200 that gives bulletCount + 50 up to bulletCount + 250. The & 2147483647 clears
        // the sign bit so each % yields 0..n-1. Both velocities are always negative: x speed is
        // 629088..1677568 (about 9.6 to 25.6 px per step in 16.16), and y speed is
        // 2096960..5242400 (about 32 to 80 px).
        int range = dropCount - bulletCount;
        // random start around the middle of the area, random upward velocity (16.16 fixed point)
        placeCloud(bulletCount + range / 2 + (-range / 4 + (rng.nextInt() & 2147483647) % (3 * range / 4 - -range / 4 + 1)), maxY, -(629088 + (rng.nextInt() & 2147483647) % 1048481), -(2096960 + (rng.nextInt() & 2147483647) % 3145441), sprite, data);
        // A respawned sprite stays hidden until data[6] is set to 1 again.
        data[6] = 0;
        // Gives data[7] a value from 5000 to 15000.
        data[7] = 5000 + (rng.nextInt() & 2147483647) % 10001;
        sprite.playLooped();
    }

    // Fills data with position, velocity and end position, all in 16.16 fixed point
    private static final void placeCloud(int x, int y, int velX, int velY, Sprite sprite, int[] data) {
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
                    // Steps 9 to 12 each park the script with -1 and set awaitedAction for whatever
                    // rearms it.
                    if(hintTimer == 9) {
                        awaitedAction = 2;
                        elapsedMs2 = -1L;
                    } else if(hintTimer == 10) {
                        awaitedAction = 1;
                        elapsedMs2 = -1L;
                    } else if(hintTimer == 11) {
                        awaitedAction = 19;
                        elapsedMs2 = -1L;
                    } else if(hintTimer == 12) {
                        awaitedAction = 25;
                        elapsedMs2 = -1L;
                    }
                }
            }
        } else if(currentStage == 1) {
            // Entering stage 1 jumps straight to step 16 with a 5 s delay. Step 17 then waits for
            // hero.lockCount to reach 0 instead of a timer.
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
            } else if(hintTimer <= 17 && hero.lockCount <= 0) {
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
                        awaitedAction = 18;
                        elapsedMs2 = -1L;
                    }
                }
            }
        }

        return flag;
    }

    private static final void startFlashColor(int color) {
        fadeState = 2;
        flashColor = color;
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
                color = flashColor;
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
    private static char[] punctuationMarks = {'.', ',', ';', ':', '?', '!'};
    private static boolean flagT;
    private static boolean flagU;

    private static final int getFlashColor() {
        return flashColor;
    }
    private static boolean fadeRepeat;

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

    private static final void loadResultTexts() {
        loadTextPage(0);
        loadTextPage(1);
    }

    private static final void loadMenuTexts() {
        // gcDone makes this run only once.
        if(gcDone == false) {
            loadTextPage(0);
            loadTextPage(6);
            loadTextPage(3);
            System.gc();
            gcDone = true;
        }
    }

    private static final void loadStageTexts() {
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
                loadMenuTexts();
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

    private static int frameCounter2;

    private static boolean stateFlag;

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
            advanceOne();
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
            advanceOne();
            loadMenuTexts();
            advanceOne();
            cursorImage = Image.createImage("/o.png");
            cursorImage2 = Image.createImage("/m.png");
            advanceOne();
            // Pre-render the menu background into an off-screen buffer
            backBuffer2 = Image.createImage(240, 320);
            drawLevelBackground(backBuffer2.getGraphics());
            // cursorImage2 is held only across the pre-render and dropped right after.
            cursorImage2 = null;
            advanceOne();
            isExiting = true;
            hasScrolled = false;
            startMusic();
            advanceOne();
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
            renderLevel(graphics);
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
        paintOverlay(graphics);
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
        selectedVariant = 0;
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
        // The count is clamped to 8, and the total saved at that count in finalStageStartScore is restored
        // with it.
        if (continueCount >= 8) {
            continueCount = 8;
            bestScore = finalStageStartScore;
        }
        // Stage and level both resume from the saved count.
        currentStage = bombType = continueCount;
        chapter = 3;
        stageMode = 3;
        highScore = selectedVariant;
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
        highScore = selectedVariant;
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

    private static final void answerSoundPrompt(boolean state) {
        // bonusList is read one slot below iMenuCount_. When that slot holds 8, the position
        // steps back two and menu 8 is reopened. At position 0 it reads index 7, so bonusList
        // needs at least eight entries.
        if (iMenuCount_ > 0 && bonusList[iMenuCount_ - 1] == 8) {
            iMenuCount_ -= 2;
            pushMenu(8);
        } else if (iMenuCount_ == 0 && bonusList[7] == 8) {
            iMenuCount_ = 6;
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
            stopEffects();
            stopAllTracks();
            initText();
            // The emptied texts are loaded again by the main menu's loadMenuTexts.
            gcDone = false;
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
            stopEffects();
            stopAllTracks();
            appState = 3;
            backBuffer2 = null;
            System.gc();
            startFlashColor(10070698);
        } else {
            pushMenu(9);
        }
    }

    public static final void reloadLevel() {
        releaseResources();
        appState = 3;
        backBuffer2 = null;
        startProgress(2);
        System.gc();
        startFlashColor(10070698);
    }

    public static final void openPauseMenu() {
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
        selectedVariant = (byte) idx;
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
        // Shown only when continueCount exceeds unlockedMapCount. unlockedMapCount starts at 1 and rises by
        // one per showing after counts above 1.
        if (continueCount > unlockedMapCount) {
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
                unlockedMapCount++;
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
            // Screen 21 scrolls itself one pixel per redraw while bEndOfba is set, until the end of
            // the text is reached and autoAdvance latches.
            if (!autoAdvance && bEndOfba) {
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
                resetTypeCount();
                break;
            case 22:
                menuItems[0] = 13 + continueCount;
                break;
            case 23:
                // The stage score is added to the running total. In stageMode 3 the total is
                // saved, and at a count of 8 it is also copied into finalStageStartScore, which restoreState
                // reads back.
                lastScore = computeScore();
                bestScore += lastScore;
                if (stageMode == 3) {
                    if (continueCount == 8) {
                        finalStageStartScore = bestScore;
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
        if (iTypeCount > textLineIndex) {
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
                selectedVariant = 0;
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
        // The rank and score that commitScore stores, then the three cells across the 100 px
        // panel, centred on x 86, 120 and 154; the selected cell gets up and down arrows.
        String score = (lastResult + 1) + " : " + bestScore;
        drawOutlinedText(graphics, score, 120 - (smallFont.stringWidth(score) >> 1), 110);
        for (int i = 0; i < 3; i++) {
            String cell = String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(cursorCells[i]));
            int cellX = panelX + 16 + 34 * i;
            drawOutlinedText(graphics, cell, cellX - (smallFont.stringWidth(cell) >> 1), panelY);
            graphics.setClip(0, 0, 240, 320);
            if (i == bufferedBytes) {
                drawIcon(graphics, cellX - 2, panelY - 14, 0, 250, 250, 250);
                drawIcon(graphics, cellX - 2, panelY + fontHeight + 2, 1, 250, 250, 250);
            }
        }
        drawArrows(graphics, panelX - 16, 240 - panelX + 6, panelY + (fontHeight - 5 >> 1));
    }
    private static short stateCode;
    private static boolean musicLoaded = false;
    private static boolean resumePending;

    /**
     * Formats in fixed GMT+8 as year-month-day hour:minute, with no zero padding, so timestamp 0
     * gives "1970-1-1 8:0". Returns "" if no calendar is available or formatting throws.
     */
    public static String formatTimestamp(long timestamp) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        if (cal == null) {
            return "";
        }
        cal.setTime(new Date(timestamp));
        try {
            // MONTH counts from zero, hence the +1.
            return "" + cal.get(Calendar.YEAR) + '-' + (cal.get(Calendar.MONTH) + 1) + '-' + cal.get(Calendar.DAY_OF_MONTH) + ' ' + cal.get(Calendar.HOUR_OF_DAY) + ':' + cal.get(Calendar.MINUTE);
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
        // Each cell steps through A-Z (optionA 0 to 25), then 0-9 (26-35), and wraps at both ends.
        optionB = 25;
        musicVolume = 26;
        optionD = 35;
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
        int textWidth = GameCanvas.smallFont.stringWidth(s_Texts_[menuSelectX]);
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
        int textWidth = GameCanvas.smallFont.stringWidth(s_Texts_[menuSelectY]);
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
                maxIndex = (short) unlockedMapCount;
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
            if (appState == 7 && iCurMenu_[1].length == 20 && menuSelectY == 112 && !MID.isRunning) {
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
    private static final void drawNumberPicker(Graphics g, short[] buf) {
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

    private static final void resetNumberPicker(short[] buf) {
        fadeLevel = 1;
        needsRedraw = true;
    }

    /**
     * Keeps fadeLevel in 1..9 with wraparound: 9 plus 1 becomes 1 and 1 minus 1 becomes 9. Only
     * steps of one hit the wrap values.
     */
    private static final void adjustNumberPicker(short[] buf, int delta, int extra) {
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
                textMode = 0;
                continueCount = 0;
                unlockedMapCount = 1;
                hudScale = 1;
                GameCanvas.saveSettings();
            } else {
                firstRun = false;
                DataInputStream dis = new DataInputStream(record);
                textMode = dis.readByte();
                continueCount = dis.readByte();
                unlockedMapCount = dis.readByte();
                hudScale = dis.readByte();
                bestScore = dis.readInt();
                finalStageStartScore = dis.readInt();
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
            dos.writeByte(textMode);
            dos.writeByte(continueCount);
            dos.writeByte(unlockedMapCount);
            dos.writeByte(hudScale);
            dos.writeInt(bestScore);
            dos.writeInt(finalStageStartScore);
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
                GameCanvas.stopEffects();
            }
        }
    }

    /**
     * Loads the track only once; musicLoaded stays set until stopMusic clears it.
     */
    private static final void startMusic() {
        if (!musicLoaded) {
            GameCanvas.stopMusic();
            GameCanvas.startMusic(0, "/a.mid");
            musicLoaded = true;
            musicSlot = 0;
            resumeTrack();
        }
    }

    private static final void resumeTrack() {
        if (isBackPressed && musicSlot != -1) {
            GameCanvas.resumeMusic(musicSlot);
            isSfxPlaying = true;
        }
    }

    private static final void pauseTrack() {
        if (isBackPressed && musicSlot != -1) {
            GameCanvas.stopPlayer(musicSlot);
            isSfxPlaying = false;
        }
    }

    public static final void stopMusic() {
        try {
            if (musicSlot != -1) {
                GameCanvas.stopPlayerAndRelease(musicSlot, true);
                GameCanvas.stopMusic(musicSlot);
                musicSlot = -1;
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
        GameCanvas.stopEffects();
        GameCanvas.stopAllTracks();
        GameCanvas.stopMusic();
        GameCanvas.startMusicSlot(slot, resource, false);
        musicSlot = slot;
        GameCanvas.resumeTrack();
    }

    private static final void stopAllTracks() {
        GameCanvas.stopMusic(0);
        GameCanvas.stopMusic(2);
        GameCanvas.stopMusic(1);
        GameCanvas.stopMusic(3);
        isDataLoaded = false;
    }

    public static final void playGunSound() {
        // isTouchEnabled marks that one effect owns playback. lastCommand records its slot so
        // endOfMedia can restart it.
        if (isBackPressed && !isTouchEnabled && !isKeyHeld) {
            GameCanvas.startPlayer(0);
            lastCommand = 0;
            isTouchEnabled = true;
            isKeyHeld = true;
        }
    }

    public static final void playFireBlockedSound() {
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

    public static final void playDeathSound() {
        if (isBackPressed && !isTouchEnabled) {
            GameCanvas.rewindMusic(3);
            GameCanvas.stopPlayer(3);
            GameCanvas.resumeMusic(3);
            lastCommand = 3;
            isTouchEnabled = true;
        }
    }

    public static final void playLockSound() {
        if (isBackPressed && !isTouchEnabled) {
            GameCanvas.rewindMusic(1);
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
            if (musicSlot != -1 && isMusicPlaying && !hidden) {
                GameCanvas.startPlayer(musicSlot);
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

    public static final void stopEffects() {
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
        if (iSlpImg_ == null) {
            iSlpImg_ = new Image[5];
            try {
                for (int i = 0; i < 5; ++i) {
                    iSlpImg_[i] = Image.createImage(new StringBuffer().append("/u").append(i).append(".png").toString());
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
        GameCanvas.lastTickTime = System.currentTimeMillis();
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
                GameCanvas.lastTickTime = System.currentTimeMillis();
            }
            long now = System.currentTimeMillis();
            if (lastTickTime == 0L) {
                lastTickTime = now;
            }
            long delta = now - lastTickTime;
            lastTickTime = now;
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

    /**
     * Opens a packed resource at the start of one entry. The layout is that of the image packs: a
     * count byte, one 2-byte absolute offset per entry, then the entries.
     */
    static final DataInputStream openResource(String path, int entry) throws Exception {
        DataInputStream dis = new DataInputStream(Class.forName("MID").getResourceAsStream(path));
        int skipped = (int) dis.skip(1 + 2 * entry);
        short start = dis.readShort();
        dis.skip(start - skipped - 2);
        return dis;
    }

    /**
     * World pixels to map cell, 32 pixels a cell.
     */
    static final int[] toTileCoords(int x, int y) {
        return new int[] {x / 32, y / 32};
    }

    /**
     * The tile table's per-image lists hold nothing this build draws (every record of "/h" has
     * none), so there is nothing to keep.
     */
    private static final void resetLevelData(short[][] layoutData) {
    }

    /**
     * Per-frame counters that level data may drive; none of the shipped levels needs one.
     */
    private static final void updateCounters(long v) {
    }

    /**
     * Clouds drift over the level in three effect slots. The area is the whole map.
     */
    private static final void initEffects() {
        bulletCount = 0;
        dropCount = cursorX;
        enemyCount = 0;
        maxY = cursorY;
        for (int i = 0; i < 3; i++) {
            effects[i] = Sprite.create(24);
            respawnCloud(i);
        }
    }

    private static final void clearEffects() {
        for (int i = 0; i < 3; i++) {
            if (effects[i] != null) {
                effects[i].recycle();
                effects[i] = null;
            }
            effectData[i][6] = 0;
        }
    }

    /**
     * A hidden effect waits out data[7] and then shows; a shown one moves by its 16.16 velocity
     * per second and starts again once it has passed its end position.
     */
    private static final void updateClouds(long ms) {
        for (int i = 0; i < 3; i++) {
            if (effects[i] != null) {
                int[] data = effectData[i];
                if (data[6] == 0) {
                    data[7] -= ms;
                    if (data[7] <= 0) {
                        data[6] = 1;
                        effects[i].playOnce();
                    }
                } else {
                    data[0] += (int) (data[2] * ms / 1000);
                    data[1] += (int) (data[3] * ms / 1000);
                    effects[i].advance(ms);
                    if ((data[2] < 0 ? data[0] < data[4] : data[0] > data[4]) || (data[3] < 0 ? data[1] < data[5] : data[1] > data[5])) {
                        respawnCloud(i);
                    }
                }
            }
        }
    }

    /**
     * The lists still hold the released objects after a level, so they are emptied with the hero.
     */
    private static final void resetLevelStateFromData() {
        AirUnit.targetList.clear();
        bodyList.clear();
        activeList.clear();
        bossActor.clear();
        enemyActor.clear();
        itemActor.clear();
        for (int i = 0; i < 5; i++) {
            actorPool[i].clear();
        }
        hero = null;
    }

    /**
     * Body overlap on screen: both objects passed hitTest this frame, so their sprite bounds hold
     * their screen rectangles. Only the middle half of each rectangle counts: a plane fills little
     * of its square frame, and engaged enemies close in to 20 px (AirUnit.lockOnto).
     */
    private static final boolean unitsOverlap(GameObject a, GameObject b, short[] adj) {
        short[] p = a.renderer.getBounds();
        short[] q = b.renderer.getBounds();
        int dx = 2 * (p[0] - q[0]) + p[2] - q[2];
        int dy = 2 * (p[1] - q[1]) + p[3] - q[3];
        return 2 * Math.abs(dx) < p[2] + q[2] && 2 * Math.abs(dy) < p[3] + q[3];
    }

    /**
     * Whether a stands inside b's zone, the rectangle frameData[slot][2..5] set by setBounds
     * around b's position.
     */
    private static final boolean isInZone(GameObject a, GameObject b, short slot, short[] adj) {
        short[] zone = b.frameData[slot];
        int dx = a.offsetX - b.offsetX;
        int dy = a.offsetY - b.offsetY;
        return dx >= zone[2] && dy >= zone[3] && dx <= zone[4] && dy <= zone[5];
    }

    /**
     * Type 0 is a body collision, which costs both sides; any other type is a zone entry, and the
     * zone's owner locks onto the one that entered.
     */
    private static final void notifyCollision(GameObject a, GameObject b, int type, short[] adj) {
        if (type == 0) {
            a.onSeparateFrom(b);
            b.onSeparateFrom(a);
        } else {
            b.onCollideWith(a);
        }
    }

    /**
     * Held flying actions go to the hero each frame. The key table gives 1 for left and 2 for
     * right; headings count counter-clockwise (sin here returns the cosine: 0 flies right, 90
     * up), so the hero's action 1 already turns left. Action 21 pauses.
     * The tutorial waits with awaitedAction for one action; pressing it rearms the script.
     */
    private static final void handleInput(long v) {
        for (int i = 0; i < heldCount; i++) {
            int action = heldKeys[i];
            if (action == 21) {
                clearHeld();
                openPauseMenu();
                return;
            }
            if (action == awaitedAction && elapsedMs2 == -1L) {
                awaitedAction = -1;
                elapsedMs2 = 0;
            }
            if (hero.isActive && !cheatMode) {
                hero.performAction(action, v);
            }
        }
    }

    /**
     * Health, fuel and gun heat as bars at the top left, the bomb count beside them, the time
     * left at the top right while a limit runs, and a red frame while blinkOn warns of a lock.
     */
    private static final void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawProgressBar(g, true, hero.health, hero.maxHealth, 14, 4, 60, 5, (short) 1);
        drawProgressBar(g, true, hero.fuel, hero.fuelLimit, 14, 12, 60, 5, (short) 1);
        drawProgressBar(g, true, hero.reloadProgress, 240, 14, 20, 60, 5, (short) 1);
        int[] colors = {0xff0000, 0xffcc00, 0xffffff};
        for (int i = 0; i < 3; i++) {
            g.setColor(colors[i]);
            g.fillRect(4, 4 + 8 * i, 6, 6);
        }
        g.setColor(0x333333);
        g.fillArc(80, 4, 10, 10, 0, 360);
        drawNumber(g, hero.lockCount, 94, 2, 0);
        if (isRecordSaved) {
            int seconds = (int) (timeLeft / 1000L);
            String text = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
            drawText(g, text, 236 - smallFont.stringWidth(text), 2, 0);
        }
        if (blinkOn) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xff0000);
            g.drawRect(1, 1, 237, 317);
            g.drawRect(2, 2, 235, 315);
        }
    }

    /**
     * The whole map scaled into a box at the bottom left: the hero white, its side green, the
     * other side red, ground objects grey.
     */
    private static final void drawRadar(Graphics g) {
        int w = 48;
        int h = 64;
        int x = 4;
        int y = 320 - h - 4;
        g.setClip(x, y, w + 1, h + 1);
        g.setColor(0x203020);
        g.fillRect(x, y, w, h);
        g.setColor(0x80a080);
        g.drawRect(x, y, w, h);
        for (GameObject obj = entityList.first(); obj != null; obj = entityList.next()) {
            if (obj.renderState == 8 || obj.renderState == 10 || obj.renderState == 11 || !obj.isElite && ((Enemy) obj).disabled) {
                continue;
            }
            if (obj == hero) {
                g.setColor(0xffffff);
            } else if (!obj.isElite) {
                g.setColor(0xa0a0a0);
            } else if (obj.fireMode == hero.fireMode) {
                g.setColor(0x00ff00);
            } else {
                g.setColor(0xff0000);
            }
            g.fillRect(x + obj.offsetX * w / cursorX - 1, y + obj.offsetY * h / cursorY - 1, 3, 3);
        }
    }

    /**
     * Creates an air unit from slot of page 0 of "/d" at world (x, y). The entry's shorts are the
     * type's stats: health, damage per gun hit, cruise speed, top speed, turn rate in degrees per
     * second, bombs, and fuel (-1 none). Pooled units keep their old values, so every field the
     * unit code reads is set here. The first unit made while hero is null becomes the hero: the
     * loader clears hero and asks for slot 1, the player's plane, before the map's units load.
     * The hero is side 0 and counter 0, boosts and slows (speedLimited), turns back at the map
     * edge and shows damage smoke. Free battle has no base to refuel and rearm at, so there the
     * hero flies without fuel and carries 9 bombs.
     */
    private static final AirUnit createAirUnit(int slot, int x, int y) {
        AirUnit unit = AirUnit.spawn(slot);
        short[] def = levelData[0][slot];
        int k = 2 + def[0];
        unit.maxHealth = def[k];
        unit.health = def[k];
        unit.firePower = def[k + 1];
        unit.baseSpeed = def[k + 2];
        unit.speedTarget = def[k + 2];
        unit.speed = def[k + 2];
        unit.maxSpeed = def[k + 3];
        unit.turnSpeed = def[k + 4];
        unit.setLockCount(def[k + 5]);
        unit.setFuelLimit(def[k + 6]);
        unit.deathKind = 0;
        unit.heading = 90;
        unit.needsSync = false;
        unit.exitZoneEnabled = false;
        unit.pendingAction = false;
        unit.bounceEnabled = false;
        unit.aimEnabled = true;
        unit.turnEffectOn = true;
        unit.previousState = 0;
        unit.counterIndex = -1;
        unit.angleIndex = 2;
        unit.setPosition(x, y);
        unit.setHome(x, y);
        unit.offsetX = unit.posX;
        unit.offsetY = unit.posY;
        unit.loadSprites();
        unit.createEffectSprites();
        if (hero == null) {
            hero = unit;
            unit.setFireMode(0);
            unit.counterIndex = 0;
            unit.angleIndex = 3;
            unit.speedLimited = true;
            unit.bounceEnabled = true;
            unit.enableDanger(true);
            if (stageMode != 3) {
                unit.setFuelLimit(-1);
                unit.setLockCount(9);
            }
        }
        return unit;
    }

    /**
     * One unit record of a map: type is the "/d" page (0 air unit, 1 ground object), sub the
     * entry, x and y the map cell (the unit sits at its centre). Six bytes follow:
     * set (255 every mode, else the record loads only when it equals layerIndex: 0 campaign,
     * 5 free battle), side (fireMode: 0 the hero's, 1 the enemy's), counter (signed index of
     * damageCounts/killCounts for the objectives, -1 none), duty (air: attack level 0..5, 0 flies
     * straight without AI; ground: 1 armed, a point detached enemies fly to), heading (air: start
     * heading / 2 in degrees, 0 right, 90 up) and flags (air: bits 0-3 wave, 0 at the start, k > 0
     * claims queue slot k and for k > 1 waits hidden until wave k - 1 is gone; 0x10 keeps flying
     * off screen; 0x20 formation leader for gameMode 1). Enemy air units with attack level 2 or
     * more watch a screen-sized zone around them and lock onto whoever of the other side enters.
     */
    private static final void loadUnit(int type, int sub, short x, short y, DataInputStream stream, int layerIndex) throws IOException {
        int set = stream.readUnsignedByte();
        int side = stream.readUnsignedByte();
        int counter = stream.readByte();
        int duty = stream.readUnsignedByte();
        int heading = stream.readUnsignedByte() * 2;
        int flags = stream.readUnsignedByte();
        if (set != 255 && set != layerIndex) {
            return;
        }
        if (type == 0) {
            AirUnit unit = createAirUnit(sub, x * 32 + 16, y * 32 + 16);
            unit.setFireMode(side);
            unit.heading = (short) heading;
            unit.isVisible = (flags & 0x10) != 0;
            unit.readyToRelease = (flags & 0x20) != 0;
            unit.bounceEnabled = duty != 0;
            if (duty != 0) {
                unit.setDuty(duty);
            }
            if (side != 0 && duty >= 2) {
                unit.setBounds((short) -120, (short) -160, (short) 120, (short) 160);
            }
            int wave = flags & 0x0F;
            unit.claimSlot(wave);
            if (wave > 1) {
                unit.waitLimit = -1;
                unit.waitQueueSlot = wave - 2;
                unit.finishDuty();
            }
            unit.counterIndex = counter;
        } else {
            Enemy enemy = Enemy.spawn(type << 8 | sub);
            enemy.fireMode = side;
            enemy.isLocked = true;
            enemy.isArmed = duty != 0;
            enemy.setPosition(x * 32 + 16, y * 32 + 16);
            enemy.offsetX = enemy.posX;
            enemy.offsetY = enemy.posY;
            enemy.counterIndex = counter;
            enemy.angleIndex = 0;
        }
    }

    /**
     * The settings list of a map, 8 shorts: the time limit in seconds (0 none; the campaign stage
     * counts down and is decided when it runs out), the base zone minX, minY, maxX, maxY in world
     * pixels (flying in leaves to refuel and rearm, or to win once the objective is met), the
     * zone side the hero leaves and re-enters by (AirUnit.spawnSide), the AirUnit game mode (1
     * enemies fly in formation on their leader, 2 enemy bombers go for the hero's side's ground
     * targets) and the counter those bombers pick (bomberTargetCounter, -1 any). Free battle takes the
     * zone only. The hero is put where it re-enters the zone, so the view starts there.
     */
    private static final void applyLevelSettings(short[] settings) {
        isRecordSaved = stageMode == 3 && settings[0] > 0;
        timeLimit = isRecordSaved ? settings[0] * 1000L : 0;
        AirUnit.minX = settings[1];
        AirUnit.minY = settings[2];
        AirUnit.maxX = settings[3];
        AirUnit.maxY = settings[4];
        AirUnit.spawnSide = settings[5];
        AirUnit.setGameMode(stageMode == 3 ? settings[6] : 0);
        bomberTargetCounter = stageMode == 3 ? settings[7] : -1;
        int x = (settings[1] + settings[3]) / 2;
        int y = (settings[2] + settings[4]) / 2;
        switch (settings[5]) {
            case 0:
                x = settings[1] + 32;
                break;
            case 1:
                y = settings[2] + 32;
                break;
            case 2:
                x = settings[3] - 32;
                break;
            default:
                y = settings[4] - 32;
                break;
        }
        hero.setPosition(x, y);
        hero.offsetX = hero.posX;
        hero.offsetY = hero.posY;
    }

    /**
     * Free battle: the map's free-battle opponents (every air unit but the hero) start at random
     * places in the half of the map away from the base, as AirUnit.respawn places the units mode
     * 1 brings back, and patrol there until they engage the hero.
     */
    private static final void spawnRandomUnits() {
        Actor list = GameObject.getObjectPool();
        for (GameObject obj = list.first(); obj != null; obj = list.next()) {
            if (obj.isElite && obj != hero) {
                int x = edgeMargin + (rng.nextInt() & 0x7fffffff) % (cursorX - 2 * edgeMargin);
                int y = edgeMargin + (rng.nextInt() & 0x7fffffff) % (cursorY / 2 - edgeMargin);
                obj.setPosition(x, y);
                ((AirUnit) obj).setHome(x, y);
                obj.offsetX = obj.posX;
                obj.offsetY = obj.posY;
            }
        }
    }
}
