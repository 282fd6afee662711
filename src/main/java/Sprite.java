import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pooled animated sprite; per-type data and images sit in static tables shared by every sprite of
 * the same type, for 29 types.
 */
public class Sprite extends PoolNode {
    /**
     * The pool holds 195 sprites: the prototype plus 194 copies. The fields declared below must
     * keep no initializer, because this line's Sprite constructor fills them first and an
     * initializer would overwrite that.
     */
    private static ObjectPool pool = new ObjectPool(new Sprite(), 194, 1); // Object pool for sprite reuse
    /**
     * Header bytes are x and y offsets (signed), then width and height (unsigned). Each sub-frame
     * starts with its duration in tens of milliseconds.
     */
    private static byte[][][][] frameData; // Frame data for each sprite type [spriteId][frame][header, extra data, sub-frames...]
    /**
     * In each group, the first "shared count" images live in cache slot 0; the rest live in the
     * sprite's keyed slot.
     */
    private static byte[][][] sequenceTable; // Image groups for each sprite type [spriteId][group][shared count, image pairs...]
    public int animId;            // Sprite type ID
    /**
     * Holds x, y, width, height.
     */
    public short[] bounds = new short[4];    // Screen bounds of the sprite
    public int screenX;             // screen x position
    public int screenY;                // screen y position
    private int group;                // animation group
    private int subFrame;             // sub-frame counter
    private int elapsedTime;             // time elapsed since last frame update
    private int frame;                 // Current frame index within the group
    /**
     * Bits: 0x01 visible at last draw, 0x04 running, 0x08 halt at end of sub-frames, 0x20 advance
     * even when not visible.
     */
    public int flags;             // State flags
    private byte columns;                // number of animation columns
    private byte[] currentFrameData;       // Data of the current sub-frame [duration, (image, x, y)...]
    private int cacheIndex;                // Index of the current image cache for sprites
    private static byte[] maxImages;      // number of images for each sprite type
    private static Image[][][] imageCache;  // Cache for loaded sprite images
    private static short[][][] imageKeys;        // image load request keys for cache management
    private static byte[][] refCounts;         // reference count for cached image sets
    private static short[][][] imageInfo;            // per image: draw manipulation, width, height
    private Image[] frameImages;            // Array of images for each frame in current animation set

    public static boolean forceRelease = false;         // flag to force release of images in memory

    /**
     * The first construction happens while the pool is being built, so the tables exist before any
     * sprite is handed out.
     */
    public Sprite() {
        if (sequenceTable == null) {
            sequenceTable = new byte[29][][];
            frameData = new byte[29][][][];
            initCaches();
        }
    }

    @Override
    public PoolNode createPrototype() {
        return new Sprite();
    }

    public void release() {
        frameImages = null;
        releaseImages();
    }

    // calculates the sprite bound based on current frame data
    private void updateBounds() {
        // For example, with 16 columns, group 2 and frame 3, the index is 35.
        int frameIndex = columns * group + frame;
        byte[] headerData = frameData[animId][frameIndex][0]; // Get header data
        bounds[2] = (short) (headerData[2] & 0xFF); // Width
        bounds[3] = (short) (headerData[3] & 0xFF); // Height
    }

    // initializes animation data caches
    private static final void initCaches() {
        // Each type has 5 slots: slot 0 for shared images and slots 1 to 4 keyed by imageMetadata.
        imageCache = new Image[29][5][];
        imageKeys = new short[29][5][];
        refCounts = new byte[29][5];
        maxImages = new byte[29];
        imageInfo = new short[29][][];
    }

    /*
     * Loads images for the current sprite type.
     * subAnim selects the image groups to load;
     * if passed as null all images of type will be loaded
     */
    private void loadImages(byte[] subAnim, byte subAnimCol, short[] imageMetadata) {
        byte type = (byte) animId; // type of sprite to load
        int maxImage = maxImages[type] & 0xFF;
        frameImages = null;
        frameImages = new Image[maxImage];
        // Slot 0 when there is no metadata, -1 when all keyed slots hold other keys.
        int cache = findImageSlot(type, imageMetadata);
        cacheIndex = cache;
        if (cache != -1) {
            // Slot 0 is counted too, so every sprite given a slot adds one reference.
            refCounts[type][cache]++;
            if (imageCache[type][cache] == null) {
                imageCache[type][cache] = new Image[maxImage];
            }
        }
        // Shared images always go to slot 0, even for a sprite that got no slot.
        if (imageCache[type][0] == null) {
            imageCache[type][0] = new Image[maxImage];
        }

        if (imageInfo[animId] == null) {
            imageInfo[type] = new short[maxImage][3];
        }

        short[] imageIndex = new short[maxImage];
        short[] imageCacheIndex = new short[maxImage];
        short[][] request = new short[maxImage][4];

        // Entries left at -1 mark images outside the selected groups.
        for (int i = 0; i < maxImage; i++) {
            imageIndex[i] = -1;
            imageCacheIndex[i] = -1;
        }
        if (subAnim == null) {
            // For example, with 4 groups this yields {1, 2, 3}; group 0 is added by the loop
            // below.
            int len = sequenceTable[type].length - 1;
            subAnim = new byte[len];
            for (byte i = 0; i < len; i++) {
                subAnim[i] = i;
                subAnim[i]++;
            }
        }
        int index = 0;
        // The extra pass, with sid equal to the length, always includes group 0.
        for (int sid = 0; sid <= subAnim.length; sid++) {
            byte subanimID = 0; // sub Animation Index
            if (sid != subAnim.length) {
                subanimID = subAnim[sid];
            }
            short startIndex = 0;
            // The start index is the image count of all earlier groups; groups of 2 and 3 images
            // put group 2 at index 5.
            for (int i = 0; i < subanimID; i++) {
                startIndex += (sequenceTable[type][i].length - 1) / 2;
            }

            for (int j = 1; j < sequenceTable[type][subanimID].length - 1; j += 2) {
                imageIndex[startIndex] = startIndex;
                imageCacheIndex[startIndex] = startIndex;
                request[startIndex][0] = (short) (sequenceTable[type][subanimID][j] & 0xFF);
                request[startIndex][1] = (short) (sequenceTable[type][subanimID][j + 1] & 0xFF);
                imageInfo[type][startIndex][0] = (short) GameCanvas.getFlagSize(request[startIndex][1]);
                request[startIndex][2] = (short) 255;
                request[startIndex][3] = (short) 255;
                // The pair index (j - 1) / 2 decides whether the image comes from slot 0 or from
                // the keyed slot.
                if ((sequenceTable[type][subanimID][0] & 0xFF) > (j - 1) / 2) {
                    frameImages[startIndex] = imageCache[type][0][startIndex];
                } else {
                    if (cache != -1) {
                        frameImages[startIndex] = imageCache[type][cache][startIndex];
                    }
                }

                startIndex++;
            }
        }

        // frameImages is filled with already cached images before this call, and the results are
        // copied back below.
        GameCanvas.loadImages(type, frameImages, imageIndex, request, subAnimCol, imageMetadata);
        for (int sid = 0; sid <= subAnim.length; sid++) {
            byte subanimID = 0;
            if (sid != subAnim.length) {
                subanimID = subAnim[sid];
            }
            short startIndex = 0;
            for (int i = 0; i < subanimID; i++) {
                startIndex += (sequenceTable[type][i].length - 1) / 2;
            }

            for (int j = 0; j < (sequenceTable[type][subanimID][0] & 0xFF); j++) {
                imageCache[type][0][startIndex] = frameImages[startIndex];
                if (frameImages[startIndex] != null) {
                    // The byte cast keeps 0 to 255 only once drawClipped reads it back with &
                    // 0xFF.
                    imageInfo[type][startIndex][1] = (short) (byte) frameImages[startIndex].getWidth();
                    imageInfo[type][startIndex][2] = (short) (byte) frameImages[startIndex].getHeight();
                }
                startIndex++;
            }
            if (cache != -1) {
                // With no slot (-1), these images are kept only in this sprite's frameImages.
                for (int j = (sequenceTable[type][subanimID][0] & 0xFF); j < (sequenceTable[type][subanimID].length - 1) / 2; j++) {
                    imageCache[type][cache][startIndex] = frameImages[startIndex];
                    if (frameImages[startIndex] != null) {
                        imageInfo[type][startIndex][1] = (short) (byte) frameImages[startIndex].getWidth();
                        imageInfo[type][startIndex][2] = (short) (byte) frameImages[startIndex].getHeight();
                    }
                    startIndex++;
                }
            }
        }

    }

    // finds the cache index for a given sprite type and image keys
    private static final int findImageSlot(int type, short[] keys) {
        int cache = 0;
        if (keys == null || keys.length == 0) {
            return 0;
        }
        boolean cont = true;
        while (cont) {
            cache++;
            // All four keyed slots hold different keys.
            if (cache == imageKeys[type].length) {
                cache = -1;
                cont = false;
            } else {
                if (imageKeys[type][cache] == null) {
                    // The keys array is non-empty here, so the copy loop runs and ends the search.
                    imageKeys[type][cache] = new short[keys.length];
                    imageCache[type][cache] = new Image[maxImages[type] & 0xFF];
                    for (int i = 0; i < keys.length; i++) {
                        imageKeys[type][cache][i] = keys[i];
                        cont = false;
                    }
                } else {
                    boolean found = true;
                    if (keys.length == imageKeys[type][cache].length) {
                        for (int i = 0; i < keys.length; i++) {
                            if (keys[i] != imageKeys[type][cache][i]) {
                                found = false;
                            }
                        }
                    } else {
                        found = false;
                    }
                    if (found) {
                        cont = false;
                    }
                }
            }
        }
        return cache;
    }

    // cleans up sprite images and releases cache entries
    private void releaseImages() {
        // Sprites that got no slot (cacheIndex -1) return here and leave every count unchanged.
        if (animId < 0 || animId >= refCounts.length || cacheIndex < 0 || cacheIndex >= refCounts[animId].length) {
            System.out.println("cleanSpriteImages has ArrayIndexOutOfBound: " + animId + "," + cacheIndex);
            return;
        }
        if (cacheIndex != -1 || forceRelease) {
            refCounts[animId][cacheIndex]--;
            // Dropping the keys lets findImageSlot claim the slot again.
            if (refCounts[animId][cacheIndex] == 0 || forceRelease) {
                imageCache[animId][cacheIndex] = null;
                imageKeys[animId][cacheIndex] = null;
            }
        }
    }

    // loads sprite sequence data from resource file
    private static final void loadSequenceData(int type) {
        try {
            DataInputStream dis = GameCanvas.openResource("/40", type);
            // Layout: group count, then for each group a pair count followed by 2 * count + 1
            // bytes.
            int samples = dis.readUnsignedByte();
            sequenceTable[type] = new byte[samples][];
            byte animations = 0;

            for (int index = 0; index < samples; index++) {
                int len = dis.readUnsignedByte();
                // The byte sum wraps above 127, and it is read back with & 0xFF, so up to 255
                // images fit.
                animations += (byte) len;
                len = 2 * len + 1;
                sequenceTable[type][index] = new byte[len];
                for (int j = 0; j < len; j++) {
                    sequenceTable[type][index][j] = dis.readByte();
                }

            }
            maxImages[type] = animations;
            samples = dis.readUnsignedByte();
            frameData[type] = new byte[samples][][];
            for (int k = 0; k < samples; k++) {
                // header information
                byte[] pl0 = new byte[4];
                for (int j = 0; j < 4; j++) {
                    pl0[j] = dis.readByte();
                }

                // extra data field
                int len = dis.readUnsignedByte();
                byte[] pl1 = new byte[len];
                for (int m = 0; m < len; m++) {
                    pl1[m] = dis.readByte();
                }

                // number of frames
                int frameCount = dis.readUnsignedByte() + 2;

                frameData[type][k] = new byte[frameCount][];
                frameData[type][k][0] = pl0;
                frameData[type][k][1] = pl1;
                // Each sub-frame carries one (image, x, y) triple per byte of the extra data
                // field.
                int nofL = 3 * len + 1;

                for (int fc = 2; fc < frameCount; fc++) {

                    frameData[type][k][fc] = new byte[nofL];
                    // For example, 150 ms is stored as 15; advance multiplies it back by 10, so
                    // durations top out at 2550 ms.
                    frameData[type][k][fc][0] = (byte) (dis.readShort() / 10);

                    for (int j = 1; j < nofL; j++) {
                        frameData[type][k][fc][j] = dis.readByte();
                    }
                }

            }
            dis.close();
            dis = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Creates an instance of a sprite from the object pool.
	 * @return the created sprite
	 */
	
	public static final Sprite create(int type) {
        return createWithImages(type, null, (byte) -1, null);
    }

	/**
	 * Creates an instance of a sprite from the object pool
	 * with images set according to the passed in parameters
	 * @param type - Sprite type id<br>
	 * @param subAnim - sub animation id array, null loads all of them<br>
	 * @return the created sprite
	 */
	public static final Sprite createWithImages(int type, byte[] subAnim, byte subAnimCol, short[] imageMetadata) {
        if (type == -1) {
            return null;
        }
        // Returns null once all 195 sprites are out.
        Sprite sprite = (Sprite) pool.take();
        sprite.animId = (short) type;
        sprite.group = 0;
        sprite.subFrame = 0;
        sprite.elapsedTime = 0;
        sprite.frame = 0;
        sprite.flags = 0;
        sprite.screenX = 0;
        sprite.screenY = 0;
        sprite.columns = 16; // default number of columns

        // Data loads once per type and must precede loadImages, which reads sequenceTable and
        // maxImages.
        if (frameData[type] == null) {
            loadSequenceData(type);
        }

        sprite.loadImages(subAnim, subAnimCol, imageMetadata);

        sprite.resetFrame(subAnim);
        sprite.updateBounds(); // Calculate initial bounds

        return sprite;
    }

    // Returns this Sprite to the object pool for reuse
	public void recycle() {
        // release still reads animId and cacheIndex; give only relinks prev and next.
        pool.give(this);
        release();
    }

	/**
	 * Sets the number of frames in each animation group,
	 * used to compute the frame index.<br>
	 * @param count -number of columns in animation
	 */
	public void setColumns(int count) {
        // Affects every later frame index; values above 127 wrap negative.
        columns = (byte) count;
    }

    // Advances animation timer and handles sub-frame progression
    public boolean advance(long timeElapsed) {
        // no time advancement required if the animation is not running
        if ((flags & 0x04) == 0)
            return false;
        boolean updated = false;
        // accumulate time and check for frame advancement
        elapsedTime += timeElapsed;
        // Only sprites drawn on screen at the last draw, or sprites with 0x20 set, advance.
        if ((flags & 0x01) != 0 || (flags & 0x20) != 0) {
            int msec = (currentFrameData[0] & 0xFF) * 10; // milliseconds per sub-frame
            // Catches up several sub-frames after a long delay: 250 ms at 100 ms each steps twice
            // and keeps 50. Durations must not all be 0, or msec stays 0 and the loop never ends.
            while (elapsedTime > msec) {
                updated = true;
                subFrame++;
                elapsedTime -= msec;
                byte[][] fd = frameData[animId][columns * group + frame];
                // check if sub-frame exceeds available frames
                if (subFrame == fd.length - 2) {
                    // stop animations that end at the last sub-frame
                    if ((flags & 0x08) != 0) {
                        // Clears both 0x04 and 0x08.
                        flags = (flags & ~0x0c);
                        elapsedTime = 0;
                        if ((flags & 0x20) == 0) {
                        }
                    }
                    // Wraps to the first sub-frame, whether halted or not.
                    subFrame = 0;
                }
                // set current frame data
                currentFrameData = fd[2 + subFrame];
                msec = (currentFrameData[0] & 0xFF) * 10; // next frame timing
            }
            return updated;
        } else {
            return false;
        }
    }

    // Draws the sprite at the specified coordinates
    public void draw(Graphics g, int mx, int my) {
        // The full 240x320 screen.
        drawClipped(g, mx, my, new short[]{0, 0, 240, 320});
    }

    // Draws sprite if it lies within the screen
    public void drawClipped(Graphics g, int mx, int my, short[] sbnd) {
        int frameIndex = group * columns + frame;
        byte[] pl0 = frameData[animId][frameIndex][0];
        bounds[2] = (short)(pl0[2] & 0xFF); // update width with unsigned byte
        bounds[3] = (short)(pl0[3] & 0xFF); // update height with unsigned byte
        int x = mx + pl0[0]; // apply X offset
        int y = my + pl0[1]; // apply Y offset
        // Bits 0 and 1 are cleared first, so a sprite that is off screen reads as invisible.
        flags = flags & -2;
        flags = flags & -3;
        if (x + bounds[2] <= 0 || y + bounds[3] <= 0 || x >= 240 || y >= 320)
            return;
        flags = flags | 1; // set visible flag
        bounds[0] = (short) x; // update bound X
        bounds[1] = (short) y; // update bound Y
        screenX = x; // update current x screen position
        screenY = y;
        // The number of (image, x, y) triples.
        int dataCount = (currentFrameData.length - 1) / 3;
        for (int i = 0; i < dataCount; i++) {
            int pl1 = 1 + i * 3; // data index offset
            int imageIndex = currentFrameData[pl1] & 0xFF;// image index
            // 255 marks an empty slot in this sub-frame.
            if (imageIndex == 255)
                continue; // skip invalid images
            Image img = frameImages[imageIndex];
            int manipulation = imageInfo[animId][imageIndex][0] & 0xFF;
            int width = imageInfo[animId][imageIndex][1] & 0xFF;
            int height = imageInfo[animId][imageIndex][2] & 0xFF;
            // Anchor 20 is TOP | LEFT. The two ++pl1 calls read x, then y, because arguments are
            // evaluated left to right. Images are placed from mx and my; the header offset affects
            // only bounds and visibility.
            DirectUtils.getDirectGraphics(g).drawImage(img, mx + currentFrameData[++pl1], my + currentFrameData[++pl1], 20, imageInfo[animId][imageIndex][0]);
        }
    }

    // Returns the current screen bounds of the sprite
    public short[] getBounds() {
        return bounds;
    }

    /**
     * Indicates whether the sprite was on screen at the last draw.
     * @return true if visible
     */
	public boolean isVisible() {
        return (this.flags & 1) != 0;
    }

	/**
	 * Moves the sprite to the specified coordinates.
	 * @param px - x coordinate in pixel
	 * @param py - y coordinate in pixel
	 * @return - true if within screen limits
	 */
	public boolean moveTo(int px, int py) {
        // Updates bounds x and y only; flags and screenX and screenY are left unchanged.
        int frameIndex = columns * group + frame;
        byte[] headerData = frameData[animId][frameIndex][0];
        int x = px + headerData[0]; // X coordinate adjusted by header offset
        int y = py + headerData[1]; // Y coordinate adjusted by header offset
        int width = headerData[2] & 0xFF; // width of the current frame
        int height = headerData[3] & 0xFF;
        if (x + width <= 0 || y + height <= 0 || x >= 240 || y >= 320)
            return false;
        bounds[0] = (short) x; // update X coordinate
        bounds[1] = (short) y; // update Y coordinate
        return true;
    }

	/**
	 * Retrieves the current sub-frame index within the frame.
	 * @return the sub-frame index
	 */
	public int getSubFrame() {
        return subFrame;
    }

	/**
	 * Indicates whether the animation is running or not.
	 * @return 
	 */
	public boolean isPlaying() {
        // True while bit 0x04 is set, the bit that advance requires.
        return (this.flags & (byte) 4) != 0;
    }

	/**
	 * Marks the index of frame within the current
	 * sequence.
	 * @param frame - frame index of the animation
	 */
	public void setFrame(int frame) {
        // subFrame is kept, so it must stay below the new frame's sub-frame count.
        this.frame = (byte) frame;
        updateFrameData(); // update frame data for new index
    }

	/**
	 * Marks the animation sequence to be played.
	 * @param group - number of the Sequence to be played
	 */
	public void setGroup(int group) {
        this.group = (byte) group;
        // Reset before updateFrameData, so sub-frame 0 is the one picked.
        subFrame = 0;
        elapsedTime = 0;
        updateFrameData();
    }

    public void setIndex(int index) {
        // For example, with 16 columns, index 35 gives frame 3 and group 2. The frame must be set
        // before setGroup refreshes the frame data.
        this.frame = (byte) (index % columns);
        setGroup(index / columns);
        updateBounds(); // Update width/height after index change
    }

	public void play(boolean offScreen) {
        // 12 is 0x04 | 0x08.
        flags |= 12; // set running and stop-at-end flags
        if (offScreen) {
            flags |= 32; // keep animating while off screen
        }
        subFrame = 0;
        elapsedTime = 0;
    }

	public void playOnce() {
        play(true);
    }

	public void playLooped() {
        // Because 0x08 is cleared, advance cycles the sub-frames without halting.
        flags |= 4; // set running flag
        flags &= -9; // clear stop-at-end flag
        elapsedTime = 0;
        subFrame = 0;
    }

	public void resetFrame(byte[] anim) {
        updateFrameData();
    }

    // Updates frame data for current animation frame
    private void updateFrameData() {
        int frameIndex = columns * group + frame;
        // Sub-frame data starts at entry 2, after the header and extra data.
        currentFrameData = frameData[animId][frameIndex][2 + subFrame];
        byte[] pl1 = frameData[animId][frameIndex][1]; // extra data field
    }
}
