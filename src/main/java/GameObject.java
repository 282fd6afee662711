/*
 * Base for pooled scene objects that move by speed and heading, draw through a Sprite renderer,
 * and share level tables and per-kind counters in static arrays. update advances the renderer,
 * turns speed along the heading into whole-pixel steps using elapsed time carried per axis, moves
 * the position, and refreshes the frame when anything changed. readMapData parses a stream into
 * the nested short table that loadFramesWithMap later walks to build a renderer for this object's
 * page and level. reset can return the object to objectPool and clears per-use flags.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject extends PoolNode {
    /**
     * Shared by every instance; reset(true) releases objects back into it.
     */
    public static Actor objectPool = new Actor(50);
    public short typeId;
    private int moveTimeX;
    private int moveTimeY;
    public byte levelIndex;
    public byte pageIndex;
    public short offsetX;
    public short offsetY;
    public short posX;
    public short posY;
    public short hitPoints;
    public short stateValue;
    public byte angleIndex;
    public short speed;
    public short heading;
    public short velocityX;
    public short velocityY;
    public Sprite renderer;
    public short[][] frameData = new short[1][6];
    public boolean isActive;
    public short layer;
    public static short[][][] mapData;
    public boolean isVisible;
    /**
     * Both counter arrays get 12 slots in the static initializer and are indexed by counterIndex;
     * checkBounds increments killCounts.
     */
    public static int[] damageCounts;
    public static int[] killCounts;
    public boolean bounceX;
    public boolean bounceY;

    public static Random random;
    public int collisionWidth = 16;
    public int collisionHeight = 16;
    public int previousState;
    public short defaultAngle;
    public int firePower;
    /**
     * -1 means no counter slot, so checkBounds neither counts nor reports an exit for this object.
     */
    public int counterIndex = -1;
    public boolean isAttached;
    public int fireMode;
    public boolean isLocked;
    public boolean isElite;
    public int renderState;
    public AirUnit target;
    public int waitTime;

    public void setFireMode(int paramInt) {
        this.fireMode = paramInt;
    }

    public void onSeparateFrom(GameObject paramActor) {
    }

    public void onCollideWith(GameObject paramActor) {
    }

    /**
     * The pool release happens before the fields are cleared; position, speed and renderer are
     * left as they are.
     */
    public void reset(boolean paramBoolean) {
        if (paramBoolean)
            objectPool.release(this);

        this.bounceX = false;
        this.bounceY = false;

        this.fireMode = -1;
        this.isLocked = false;
        this.isElite = false;

        this.renderState = 0;

        this.target = null;

        this.waitTime = 0;
    }

    public static final Actor getObjectPool() {
        return objectPool;
    }

    public void releaseRenderer() {
        if (this.renderer != null) {
            try {
                this.renderer.recycle();
            } catch (Exception localException) {
                System.out.println("GameObject releaseDatas: " + localException);
            }
            this.renderer = null;
        }
    }

    public boolean update(long paramLong) {
        boolean bool = false;

        if (this.renderer != null) {
            bool = this.renderer.advance(paramLong);
        }

        short s1 = this.velocityX;
        short s2 = this.velocityY;

        // The Y product is negated, so a positive cos result moves the object toward smaller posY.
        int i = this.speed * GameCanvas.sin(this.heading);
        int j = -this.speed * GameCanvas.cos(this.heading);

        this.velocityX = (short) (i / 1000);
        this.velocityY = (short) (j / 1000);

        // Elapsed time is accumulated per axis; the part not yet turned into whole steps is carried over.
        this.moveTimeX = (int) ((long) this.moveTimeX + paramLong);

        this.moveTimeY = (int) ((long) this.moveTimeY + paramLong);

        int k = i;
        int m = j;

        // Worked example: speed 100 and a sin result of 500 give i = 50000, i.e. i2 = 50 pixels
        // per 1000 time units; with moveTimeX = 30, n = 1500 and i3 = 1 pixel, then moveTimeX
        // drops by 1*1000/50 = 20, leaving 10 to carry into the next update.
        int n = i * this.moveTimeX / 1000;
        int i1 = j * this.moveTimeY / 1000;

        int i2 = k / 1000;
        int s3 = m / 1000;

        int i3 = n / 1000;
        int i4 = i1 / 1000;

        // A zero rate per axis both avoids dividing by zero and discards the time accumulated on
        // that axis.
        if (i2 != 0) {
            // Only the time that the whole steps used up is removed; the remainder stays in
            // moveTimeX.
            this.moveTimeX = (int) ((long) this.moveTimeX - (long) (short) (i3 * 1000 / i2));
        } else {
            this.moveTimeX = 0;
        }

        if (s3 != 0) {
            this.moveTimeY = (int) ((long) this.moveTimeY - (long) (short) (i4 * 1000 / s3));
        } else {
            this.moveTimeY = 0;
        }

        move(i3, i4);

        if ((i3 != 0) || (i4 != 0)) {
            bool = true;
        }

        // The frame is refreshed only if the animation advanced or the object actually moved.
        if (bool) {
            this.refreshFrame();
        }

        return bool;
    }

    public void render(Graphics paramCanvas) {
        short s1 = 0;

        short s2 = 0;

        // Screen position comes from offsetX/offsetY, not posX/posY, plus GameCanvas.targetX and
        // gameStarted and the camera offset; s1 and s2 are always zero.
        renderAt(paramCanvas, GameCanvas.targetX + this.offsetX + s1 + GameCanvas.cameraOffsetX, GameCanvas.gameStarted + this.offsetY + s2 + GameCanvas.cameraOffsetY);
    }

    public void renderAt(Graphics paramCanvas, int paramInt1, int paramInt2) {
        if (this.renderer != null) {
            this.renderer.draw(paramCanvas, paramInt1, paramInt2);
        }
    }

    /**
     * Format: a byte page count, then per page a byte entry count, then per entry two shorts s1
     * and s2, s1 bytes (sign-extended into shorts) and s2 shorts. Any exception, including read()
     * returning -1 at end of stream and making a negative array size, yields null rather than a
     * partial table.
     */
    public static short[][][] readMapData(DataInputStream localDataInputStream) {
        short[][][] localObject = (short[][][]) null;
        try {
            int k = localDataInputStream.read();
            localObject = new short[k][][];

            for (int i = 0; i < k; i++) {
                int i1 = localDataInputStream.read();

                localObject[i] = new short[i1][];

                for (int j = 0; j < i1; j++) {
                    short s1 = localDataInputStream.readShort();
                    short s2 = localDataInputStream.readShort();

                    // Slots 0 and 1 keep the two counts, so later readers can find where the byte
                    // values end and the short values begin.
                    localObject[i][j] = new short[s1 + s2 + 2];

                    int m = 0;

                    localObject[i][j][(m++)] = s1;
                    localObject[i][j][(m++)] = s2;

                    for (int n = 0; n < s1; n++)
                        localObject[i][j][(m++)] = ((short) localDataInputStream.readByte());
                    for (int n = 0; n < s2; n++)
                        localObject[i][j][(m++)] = localDataInputStream.readShort();
                }
            }
        } catch (Exception localException) {
            localObject = (short[][][]) null;
        }

        return localObject;
    }

    public void setPosition(int paramInt1, int paramInt2) {
        this.posX = (short) paramInt1;
        this.posY = (short) paramInt2;
    }

    public void move(int paramInt1, int paramInt2) {
        if ((paramInt1 != 0) || (paramInt2 != 0)) {
            this.posX = (short) (this.posX + paramInt1);
            this.posY = (short) (this.posY + paramInt2);
        }
    }

    public void setState(byte paramByte) {
        // stateValue and hitPoints both take the same byte.
        this.stateValue = (short) paramByte;
        this.hitPoints = (short) paramByte;

        if (this.renderer != null) {
            this.renderer.setFrame(paramByte);
        }
        this.refreshFrame();
    }

    public void setAction(int paramInt) {
        if (this.renderer != null)
            this.renderer.setColumns(paramInt);
    }

    public void refreshFrame() {
        if ((this.renderer != null) && (this.renderer.isVisible()))
            this.renderer.getBounds();
    }

    public void loadFrames(short[][][] paramArrayOfShort, int paramInt) {
        loadFramesWithMap(paramArrayOfShort, paramInt, (byte) -1, null);
    }

    public void loadFramesWithMap(short[][][] paramArrayOfShort, int paramInt, byte paramByte, short[][] mapArray) {
        // Element 0 of the entry goes to Sprite.createWithImages and element 1 counts the
        // length-prefixed blocks that follow.
        short[] arrayOfShort1 = paramArrayOfShort[this.pageIndex][this.levelIndex];

        short s1 = 0;
        short s3 = 1;

        // Skip the variable-length blocks, summing their sizes, to reach the frame table.
        for (int i = 0; i < arrayOfShort1[1]; i++) {
            // Example: for an entry [x, 2, 3, a, b, c, 2, d, e, ...] the loop sums s1 = 3 + 2 = 5
            // and leaves s3 on e, so the increment below lands on index 9, the frame count.
            s3 = (short) (s3 + 1);
            s1 = (short) (s1 + arrayOfShort1[s3]);
            s3 = (short) (s3 + arrayOfShort1[s3]);
        }
        s3 = (short) (s3 + 1);

        // The summed block lengths size the scratch buffer for the distinct ids.
        byte[] bsName = new byte[s1];

        int j = 0;

        // Collect the distinct ids listed for the requested entry.
        short s4 = (short) (paramInt + 2);
        // The count at index paramInt + 2 is followed by that many ids; repeats are skipped, so
        // first-seen order is kept.
        int k = arrayOfShort1[s4];

        for (int i = 0; i < k; i++) {
            s4 = (short) (s4 + 1);
            boolean bool = false;
            for (int m = 0; m < j; m++) {
                if (arrayOfShort1[s4] == bsName[m]) {
                    bool = true;
                }
            }
            if (bool)
                continue;

            bsName[j] = (byte) arrayOfShort1[s4];
            j++;
        }

        byte[] arrayOfByte2 = new byte[j];
        System.arraycopy(bsName, 0, arrayOfByte2, 0, j);
        short[] pMapData = new short[arrayOfShort1[s3]];

        for (int i = 0; i < arrayOfShort1[s3]; i++) {
            // Each frame value is built from two consecutive elements as high and low byte, e.g. 1
            // and 44 give 300.
            pMapData[i] = (short) (((arrayOfShort1[(s3 + 1 + i * 2)] << 8) & 0xFF00) + (arrayOfShort1[(s3 + 2 + i * 2)] & 0xFF));

            // mapArray rows are [from, to] pairs checked in order, so a later row also sees a
            // value already replaced by an earlier one.
            if (mapArray != null) {
                for (int m = 0; m < mapArray.length; m++) {
                    if (pMapData[i] == mapArray[m][0])
                        pMapData[i] = mapArray[m][1];
                }
            }
        }

        // The old renderer is recycled before being replaced.
        if (this.renderer != null) {
            this.renderer.recycle();
        }

        this.renderer = Sprite.createWithImages(arrayOfShort1[0], arrayOfByte2, paramByte, pMapData);
    }

    public void onActiveChanged(boolean paramBoolean) {
    }

    /**
     * Only leaving past the left or top edge by more than the renderer's width or height
     * (getBounds slots 2 and 3) is handled; a bouncing axis wraps to GameCanvas.cursorX or
     * cursorY, otherwise the exit is counted and reported. Both axes can count in one call, and a
     * renderer must be set.
     */
    public boolean checkBounds() {
        boolean bool = false;

        if (this.posX < -this.renderer.getBounds()[2]) {
            if (this.bounceX) {
                this.posX = (short) GameCanvas.cursorX;
            } else if (this.counterIndex != -1) {
                killCounts[this.counterIndex]++;
                bool = true;
            }
        }

        if (this.posY < -this.renderer.getBounds()[3]) {
            if (this.bounceY) {
                this.posY = (short) GameCanvas.cursorY;
            } else if (this.counterIndex != -1) {
                killCounts[this.counterIndex]++;
                bool = true;
            }
        }

        return bool;
    }

    public void updateVisibility() {
        // The hero is never hidden by this check.
        if (GameCanvas.hero != this) {
            // The window is in world coordinates: posX from 320 left of the camera to 440 right of
            // it, posY from 200 above to 420 below.
            if ((this.posX > -GameCanvas.cameraOffsetX - 320) && (this.posX < -GameCanvas.cameraOffsetX + 240 + 200) && (this.posY > -GameCanvas.cameraOffsetY - 200) && (this.posY < -GameCanvas.cameraOffsetY + 220 + 200)) {
                this.renderState = this.previousState;
            } else {
                // Without this guard a second call while still outside would overwrite the saved
                // state with 9, and returning inside could not restore it.
                if (this.renderState != 9) {
                    this.previousState = this.renderState;
                }
                this.renderState = 9;
            }
        }
    }

    /**
     * Uses the same screen coordinates as render and returns whatever renderer.moveTo reports, or
     * false without a renderer.
     */
    public boolean hitTest() {
        int i = GameCanvas.targetX + this.offsetX + GameCanvas.cameraOffsetX;

        int j = GameCanvas.gameStarted + this.offsetY + GameCanvas.cameraOffsetY;

        if (this.renderer == null) {
            return false;
        }

        return this.renderer.moveTo(i, j);
    }

    public void renderAimMarkers(Graphics paramGraphics) {
        // The clip is reset to the full 240 by 320 area before drawing.
        paramGraphics.setClip(0, 0, 240, 320);

        int i = 0;
        int j = 0;

        short s1 = this.heading;
        // Elite objects aim along their current heading; others use defaultAngle.
        if (!this.isElite) {
            s1 = this.defaultAngle;
        }

        int k;
        int m;

        if (this.target != null) {
            k = this.target.offsetX;
            m = this.target.offsetY;
        } else {
            // Without a target the aim point lies 150 units ahead of offsetX/offsetY along the
            // chosen angle.
            k = 150 * GameCanvas.sin(s1) / 1000 + this.offsetX;
            m = -150 * GameCanvas.cos(s1) / 1000 + this.offsetY;
        }

        int i1 = 0;

        int i2 = k - this.posX;
        int i3 = m - this.posY;

        // Distance from posX/posY to the aim point, using 20 Newton iterations.
        int i4 = integerSqrt(i2 * i2 + i3 * i3, 20);

        int i5 = 3;

        int i6;
        int i7;
        int i8;

        if (this.isElite) {
            i6 = 13;
            i7 = 16;
            i8 = 23;
        } else {
            i6 = 15;
            i7 = 8;
            i8 = 15;
        }

        // Up to three markers go at distances 15, 23, 31 (normal) or 13, 29, 45 (elite); e.g. a
        // normal object 40 away draws at 15 (25 left) and 23 (17 left), then stops at 31 because 9
        // left is within 15.
        for (int i9 = 0; i9 < i5; i9++) {
            if (i9 == 0)
                i1 += i6;
            else
                i1 += i7;

            i = this.posX + i1 * GameCanvas.sin(s1) / 1000;
            j = this.posY - i1 * GameCanvas.cos(s1) / 1000;

            int i10 = GameCanvas.targetX + i + GameCanvas.cameraOffsetX;
            int i11 = GameCanvas.gameStarted + j + GameCanvas.cameraOffsetY;

            if (i4 - i1 <= i8) {
                break;
            }

            if (this.isElite) {
                paramGraphics.setColor(255, 125, 0);
                paramGraphics.drawLine(i10, i11, i10 + 10 * GameCanvas.sin(s1) / 1000, i11 - 10 * GameCanvas.cos(s1) / 1000);

                int i12 = i10 + 2 * GameCanvas.sin(s1) / 1000;
                int i13 = i11 - 2 * GameCanvas.cos(s1) / 1000;
                paramGraphics.setColor(255, 255, 0);
                paramGraphics.drawLine(i12, i13, i12 + 6 * GameCanvas.sin(s1) / 1000, i13 - 6 * GameCanvas.cos(s1) / 1000);
            } else {
                paramGraphics.setColor(255, 125, 0);
                paramGraphics.fillRect(i10 - 1, i11 - 2, 2, 4);
                paramGraphics.fillRect(i10 - 2, i11 - 1, 4, 2);
                paramGraphics.setColor(255, 255, 0);
                paramGraphics.fillRect(i10 - 1, i11 - 1, 2, 2);
            }
        }

        paramGraphics.setStrokeStyle(0);
    }

    /**
     * Clears both counter arrays, e.g. between stages, without reallocating them.
     */
    public final static void resetCounters() {
        for (int i = 0; i < damageCounts.length; i++)
            damageCounts[i] = 0;
        for (int i = 0; i < killCounts.length; i++)
            killCounts[i] = 0;
    }

    // Integer square root by Newton iteration; paramInt2 is the number of iterations.
    public static int integerSqrt(int paramInt1, int paramInt2) {
        // The iteration runs on paramInt1 * 256, whose root is 16 times the wanted one, so the
        // final shift by 4 scales it back; e.g. 100 gives 25600, root 160, result 10. Inputs above
        // about 8 million make paramInt1 << 8 leave int range; non-positive input returns 0.
        if (paramInt1 <= 0) {
            return 0;
        }

        // Starting guess is (x + 256) / 2, always positive, so the division below never sees zero.
        int i = paramInt1 + 256 >> 1;

        for (int j = 0; j < paramInt2; j++) {
            i = i + (paramInt1 << 8) / i >> 1;
        }

        return i >> 4;
    }

    static {
        damageCounts = new int[12];
        killCounts = new int[12];
        random = new Random();
    }
}
