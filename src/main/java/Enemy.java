import javax.microedition.lcdui.Graphics;

/**
 * Pooled non-elite object: ground targets and everything else that is not an AirUnit. The pool
 * starts with 20 instances and grows by one when empty. The three static spriteSlots play the
 * explosions of destroyed enemies.
 */
public class Enemy extends GameObject {
    private static ObjectPool enemyPool = new ObjectPool(new Enemy(), 20, 1);
    public static Sprite[] spriteSlots = new Sprite[3];
    /**
     * World x and y of the explosion in each sprite slot.
     */
    private static int[][] slotPos = new int[3][2];
    public boolean disabled;
    public AirUnit escortOwner;
    public boolean isArmed;

    /**
     * Private: instances come only from the pool.
     */
    private Enemy() {
    }

    public PoolNode createPrototype() {
        return new Enemy();
    }

    /**
     * code is (page << 8) | entry into mapData, so 257 = 0x0101 is page 1, entry 1; this is the
     * type/sub pair of a level unit record. typeId comes from registration in objectPool.
     */
    public static final Enemy spawn(int code) {
        Enemy enemy = (Enemy) enemyPool.take();
        if (enemy == null) {
            enemy = new Enemy();
        }
        enemy.typeId = objectPool.register(enemy);
        enemy.pageIndex = (byte) (code >> 8 & 0xFF);
        enemy.levelIndex = (byte) (code & 0xFF);
        enemy.loadFrames(mapData, 0);
        enemy.isActive = true;
        return enemy;
    }

    /**
     * With true the enemy also leaves objectPool and goes back to the enemy pool.
     */
    public void reset(boolean removeFromPool) {
        super.reset(removeFromPool);
        this.disabled = false;
        this.escortOwner = null;
        this.isArmed = false;
        this.counterIndex = -1;
        this.speed = 0;
        this.isActive = false;
        if (removeFromPool) {
            this.releaseRenderer();
            enemyPool.give(this);
        }
    }

    /**
     * The drawn position follows posX/posY.
     */
    public boolean update(long elapsed) {
        boolean changed = super.update(elapsed);
        this.offsetX = this.posX;
        this.offsetY = this.posY;
        return changed;
    }

    /**
     * A lock landed on this enemy's tile. It is counted, loses its renderer (so it is neither
     * drawn nor hit-tested any more) and an explosion starts in a free sprite slot, if there is
     * one. renderState 8 tells units chasing it that it is gone. The caller remaps the tile.
     */
    public void markTargeted() {
        this.disabled = true;
        this.renderState = 8;
        if (this.counterIndex != -1) {
            ++damageCounts[this.counterIndex];
        }
        // A destroyed ground object of the other side scores bonusB (computeScore).
        if (GameCanvas.hero != null && this.fireMode != GameCanvas.hero.fireMode) {
            ++GameCanvas.bonusB;
        }
        this.releaseRenderer();

        for (int slot = 0; slot < spriteSlots.length; ++slot) {
            Sprite sprite = spriteSlots[slot];
            if (sprite != null && !sprite.isPlaying()) {
                slotPos[slot][0] = this.offsetX;
                slotPos[slot][1] = this.offsetY;
                sprite.setGroup(0);
                sprite.playOnce();
                return;
            }
        }
    }

    /**
     * Advances the running explosions.
     */
    public static final void updateEnemies(long elapsed) {
        for (int slot = 0; slot < spriteSlots.length; ++slot) {
            if (spriteSlots[slot] != null && spriteSlots[slot].isPlaying()) {
                spriteSlots[slot].advance(elapsed);
            }
        }
    }

    /**
     * Recycles the sprite slots; they are created again for each level.
     */
    public static final void clearAll() {
        for (int slot = 0; slot < spriteSlots.length; ++slot) {
            if (spriteSlots[slot] != null) {
                spriteSlots[slot].recycle();
                spriteSlots[slot] = null;
            }
        }
    }

    public static final void drawSprites(Graphics graphics) {
        for (int slot = 0; slot < spriteSlots.length; ++slot) {
            if (spriteSlots[slot] != null && spriteSlots[slot].isPlaying()) {
                int drawX = GameCanvas.targetX + slotPos[slot][0] + GameCanvas.cameraOffsetX;
                int drawY = GameCanvas.gameStarted + slotPos[slot][1] + GameCanvas.cameraOffsetY;
                spriteSlots[slot].draw(graphics, drawX, drawY);
            }
        }
    }
}
