/*
 * Drives one pooled aircraft: spawn takes it from a static free list, update runs each frame and
 * dispatches on renderState (death animation, removal, off-screen wait, queued wait, firing and
 * manoeuvre animations, exit-zone turn and re-entry), render draws it, and reset gives it back.
 * Steering goes through turnToward and performAction, which turn the heading at turnSpeed degrees
 * per second, while updateTargeting picks a point to steer at and chooses to head in, circle or
 * back off. Engaged units share a static list of at most three, lock drops share three static
 * lockData slots with their sprites, and ten static queueCounts let waiting units hold until
 * others are removed. createEffectSprites must run after deathKind and needsSync are set and
 * before die or takeDamage, which play the sprites it creates.
 */
import javax.microedition.lcdui.Graphics;

public class AirUnit extends GameObject {
    private static int poolSize = 10;
    private static int poolGrowth = 1;
    /**
     * The free list is built from a prototype when the class loads; poolSize and poolGrowth are
     * declared above it, so they already hold 10 and 1 when this initializer runs. reset gives
     * units back here and spawn takes them out.
     */
    private static ObjectPool unitPool = new ObjectPool(new AirUnit(), poolSize, poolGrowth);
    /**
     * Bearing in degrees from the unit to targetPos, set by updateTargeting through atan2Deg;
     * balanceTargets compares it with heading to judge whether an engaged unit is facing its
     * target.
     */
    public int targetBearing;
    private GameObject savedTarget;
    public int maxHitPoints = 500;
    /**
     * When set, setDuty makes every unit it configures follow the hero and try to lock onto it,
     * whatever the duty level.
     */
    public static boolean escortMode;
    /**
     * minX..maxY bound the exit zone tested by handleExitZone; the middle of the chosen side is
     * also where a unit is placed on re-entry in state 7.
     */
    public static short minX = 0;
    public static short maxX = 120;
    public static short minY = 500;
    public static short maxY = 750;
    /**
     * Which side of the exit zone counts as the way out and where re-entry happens: 0 the minX
     * side, 1 the minY side, 2 the maxX side, 3 the maxY side. handleExitZone, the state 5 turn
     * and the state 7 placement all switch on it.
     */
    public static int spawnSide = 0;
    /**
     * -1 turns the chase leash off; otherwise an engaged unit drops its target once it is more
     * than this far from its leader, or from homePos when it has none.
     */
    public static int maxChaseRange = -1;
    /**
     * Shared behaviour mode read by resetTarget, assignTarget and updateTargeting: 0 sends idle
     * units home, 1 keeps them at a stored offset from their leader, 2 sends them after their
     * leader and hands targets to helpers when locks run out.
     */
    public static int gameMode;
    /**
     * Unclaimed targets: seekNearestTarget removes the one it takes, and assignHelper adds a
     * target back when no unit can take it.
     */
    public static Actor targetList;
    public boolean exitZoneEnabled;
    /**
     * Set by setFuelLimit; while false updateFuel is not called, so the unit never dies for lack
     * of fuel.
     */
    private boolean fuelEnabled;
    public boolean turnEffectOn;
    public boolean aimEnabled;
    public boolean bounceEnabled;
    public boolean speedLimited;
    public boolean pendingAction;
    /**
     * Remaining fuel, burned at 2 per second by updateFuel; fuelLimit is the full amount put back
     * on re-entry in state 7.
     */
    public int fuel;
    public int fuelLimit;
    public boolean savedBounce;
    /**
     * Milliseconds not yet turned into whole fuel units; the remainder carries into the next
     * frame.
     */
    public long fuelTimer;
    private short savedSpeed;
    private long downTimer;
    private boolean boundsSet;
    public boolean hasSupport;
    public boolean detached;
    /**
     * Points visited in order after a detach, taken from itemActor and sorted nearest first;
     * escortIndex is the one being flown to, or -1 for no route.
     */
    private Enemy[] escortUnits;
    private int escortIndex;
    /**
     * Hits counted while hasSupport; a second hit before supportTimer reaches 3800 ms detaches the
     * unit.
     */
    private short hitStreak;
    private int supportTimer;
    private Sprite bodySprite;
    /**
     * 0 no damage effects, 1 sparks once health is at most half, 2 also the three looping danger
     * sprites once health is at most a fifth.
     */
    private int dangerState;
    private Sprite[] sparkSprites;
    private Sprite[] dangerSprites;
    /**
     * Map positions of the six spark sprites; an x of -1 marks a slot free for reuse.
     */
    private int[][] sparkPos;
    private int[][] dangerPos;
    private long animTimer;
    public boolean dangerEnabled;
    private long waitTimer;
    /**
     * How long state 10 holds before restoring previousState; waitTimer counts toward it.
     */
    private long waitDuration;
    /**
     * Wait in ms for state 11; when not positive the unit instead waits until
     * queueCounts[waitQueueSlot] drops to zero.
     */
    public long waitLimit;
    public int waitQueueSlot;
    public boolean needsSync;
    /**
     * Point the unit returns to when idle; setHome also copies it into targetPos.
     */
    public int[] homePos;
    /**
     * Unit or object this one follows or guards; resetTarget and the gameMode 1 and 2 logic steer
     * relative to it.
     */
    public GameObject leader;
    /**
     * Selects the death animation: 0 plays deathSprite over the body, 1 plays renderer index 1, 2
     * plays renderer index 1 plus the five shared missileSprites.
     */
    public int deathKind;
    public int health;
    public int maxHealth;
    public int maxSpeed;
    public int speedTarget;
    public int turnSpeed;
    public int savedTurnSpeed;
    public int fireChance;
    public GameObject currentTarget;
    /**
     * Set during a forced turn from an edge bounce or the exit zone; it blocks checkBounds and
     * targeting and keeps the unit inactive.
     */
    public boolean isTurning;
    /**
     * 0 flying straight, 1 turning with heading increasing (action 1), 2 turning with heading
     * decreasing (action 2); prevTurnState and turnTimer hold back rapid changes between them.
     */
    public byte turnState;
    public byte prevTurnState;
    public int turnTimer;
    /**
     * Gun heat from 0 to 240: each shot adds 31, it drains 14 per second, and reaching 240 sets
     * reloading.
     */
    public int reloadProgress;
    /**
     * Locks this unit can still drop with action 15; initialLockCount is the amount put back on
     * respawn or re-entry.
     */
    public int lockCount;
    public int initialLockCount;
    /**
     * 0 means no targeting; 1 to 5 come from setDuty and select the firing pattern in
     * updateFiring, the hit chance and the flare chance.
     */
    public int attackLevel;
    public boolean hasFollower;
    public boolean followsHero;
    private long fireCheckTimer;
    /**
     * Stage of the firing pattern in updateFiring; stages 4 and 5 hold fire, the others set
     * fireDelay.
     */
    private int fireStage;
    private int fireDelay;
    /**
     * Time since the last shot; a new shot is allowed only while it is 0, and it resets once it
     * reaches fireDelay.
     */
    private long fireElapsed;
    private long pauseTimer;
    /**
     * Radius of the circle the unit keeps around targetPos: 50 when idle, 20 while engaged, 0
     * during a search.
     */
    private int aimRadius;
    /**
     * searchTimer counts engaged time toward the 5000 ms boss search; idleTimer counts unengaged
     * time toward the 2000 ms check.
     */
    private int searchTimer;
    private int idleTimer;
    /**
     * -1 when no delay is pending; otherwise steering is skipped until the bearing is within 22
     * degrees or the point is at least twice this distance away.
     */
    private int turnDelay;
    private int relativeX;
    private int relativeY;
    private short storedSpeed;
    /**
     * 0 rides a fixed offset from the leader in updateRoute, 1 steers back toward that offset
     * first.
     */
    private byte orbitState;
    public boolean readyToRelease;
    private Sprite weaponSprite;
    private int blinkTick;
    private boolean blinkOff;
    public short baseSpeed;
    /**
     * Gate for action 17, counted up to 2000 ms by updateTimers; downTimer does the same for
     * action 18.
     */
    private long actionCooldown;
    public boolean reloading;
    public boolean actionTriggered;
    private long reloadTimer;
    private int turnDirection;
    private short turnRemainder;
    /**
     * Sprite playing for death type 0 or a hit; it points at deathSprite, hitEffectA or hitEffectB
     * and is never recycled through this field.
     */
    private Sprite activeSprite;
    private Sprite hitEffectA;
    private Sprite hitEffectB;
    private Sprite deathSprite;
    /**
     * Shared by every unit; createEffectSprites builds them for death type 2 and the dying unit
     * advances and draws them.
     */
    private static Sprite[] missileSprites;
    /**
     * Index of the last missile sprite started; -1 means none.
     */
    private static int missileCount;
    private int animTime;
    private int rearmTimer;
    private long stunTimer;
    private boolean bounceFlag;
    /**
     * Heading in degrees that ends the current edge bounce: 0 for the left edge, 180 right, 270
     * top, 90 bottom.
     */
    private int bounceAngle;
    private static int lockedCount;
    /**
     * One row per lock slot: state (0 free, 1 lock sprite playing, 2 end sprite playing), tile x,
     * tile y, draw x, draw y. lockedCount is the number of rows not free.
     */
    private static int[][] lockData;
    /**
     * Nothing in this class creates these sprites, yet action 15 plays lockSprites[slot], so they
     * must be set before any lock is dropped.
     */
    public static Sprite[] lockSprites;
    public static Sprite[] lockEndSprites;
    private int hitCooldown;
    private boolean engaged;
    private boolean searching;
    public boolean followTarget;
    private static int engagedCount;
    /**
     * Units currently engaged, packed at the front up to engagedCount, at most three; clearTarget
     * shifts later entries down.
     */
    private static AirUnit[] engagedUnits;
    /**
     * Point the unit steers around, usually copied from currentTarget each frame.
     */
    private int[] targetPos;
    /**
     * Speed change per second used by updateSpeed; it must not be 0, since it is a divisor there.
     */
    private int accelRate;
    private int decelRate;
    /**
     * While set, updateSpeed aims at maxSpeed instead of speedTarget until maxSpeed is reached.
     */
    private boolean speedBoost;
    /**
     * Set by action 25: once speed has fallen to speedTarget, speedTarget goes back to baseSpeed.
     */
    private boolean speedRestorePending;
    /**
     * Milliseconds not yet turned into whole speed steps.
     */
    private int speedAccum;
    /**
     * Puts the unit on layer 3 and makes the fire-cone test against it use three points.
     */
    private boolean boosting;
    private long waitElapsed;
    /**
     * Index into queueCounts this unit counts toward, -1 when none; the count is decremented on
     * removal.
     */
    private int queueSlot;
    private boolean effectActive;
    private boolean stunned;
    private boolean idleDone;
    /**
     * Number of live units per queue slot; units waiting in state 11 on a slot start once it
     * reaches zero.
     */
    private static int[] queueCounts;
    private static int queueLimit;

    /**
     * Factory the pool uses to make more units.
     */
    public PoolNode createPrototype() {
        return new AirUnit();
    }

    /**
     * Clears per-unit state and gives the unit back to unitPool; removeFromPool also unregisters
     * it from objectPool. Each release step sits in its own try block, so a failure is printed and
     * the clearing still finishes.
     */
    public void reset(boolean removeFromPool) {
        super.reset(false);
        // 8 is the removal state handled in update.
        this.renderState = 8;

        int idx = 0;
        try {
            // Any slot of the shared engaged list that still points at this unit is nulled;
            // engagedCount is left as it is.
            for (; idx < engagedCount; ++idx) {
                if (engagedUnits[idx] != null && engagedUnits[idx] == this) {
                    engagedUnits[idx] = null;
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("AirUnit release(boolean)0: ").append(e).toString());
        }

        try {
            if (removeFromPool) {
                objectPool.unregister(this);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("AirUnit release(boolean)1: ").append(e).toString());
        }

        try {
            unitPool.give(this);
            this.releaseRenderer();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("AirUnit release(boolean)2: ").append(e).toString());
        }

        this.boundsSet = false;
        this.isActive = false;
        this.layer = 0;
        // Turns off the bounds written by setBounds.
        this.frameData[0][0] = 0;
        this.isVisible = false;
        this.savedTurnSpeed = 0;
        this.detached = false;
        this.dangerEnabled = false;
        this.hasSupport = false;
        this.leader = null;
        this.fireChance = 0;
        this.currentTarget = null;
        this.isTurning = false;
        this.turnState = 0;
        this.prevTurnState = 0;
        this.turnTimer = 0;
        this.reloadProgress = 0;
        this.speedLimited = false;
        this.escortUnits = null;
        this.escortIndex = -1;
        this.hitStreak = 0;
        this.supportTimer = 0;
        this.waitTimer = 0L;
        this.waitDuration = 0L;
        this.fireCheckTimer = 0L;
        this.attackLevel = 0;
        this.hasFollower = false;
        this.followsHero = false;
        this.searchTimer = 0;
        this.idleTimer = 0;
        this.turnDelay = -1;
        this.relativeX = 0;
        this.relativeY = 0;
        this.storedSpeed = 0;
        this.orbitState = 0;
        this.readyToRelease = false;
        this.savedBounce = false;
        this.fuelTimer = 0L;
        this.actionCooldown = 0L;
        this.downTimer = 0L;
        this.reloading = false;
        this.actionTriggered = false;
        this.reloadTimer = 0L;
        this.turnDirection = -1;
        this.turnRemainder = 0;
        this.animTime = 0;
        this.rearmTimer = 0;
        this.boundsSet = false;
        this.stunTimer = 0L;
        this.bounceFlag = false;
        this.bounceAngle = 0;
        this.hitCooldown = 0;
        this.engaged = false;
        this.searching = false;
        this.followTarget = false;
        this.speedBoost = false;
        this.speedRestorePending = false;
        this.speedAccum = 0;
        this.dangerState = 0;
        // Recycles the danger and spark sprites; enableDanger creates new ones if the unit is used
        // again.
        this.releaseDangerSprites();
        this.animTimer = 0L;
        this.waitElapsed = 0L;
        this.queueSlot = -1;
        this.effectActive = false;
        this.stunned = false;
        this.idleDone = false;
        if (this.bodySprite != null) {
            try {
                this.bodySprite.recycle();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("AirUnit release(boolean)3: ").append(e).toString());
            }
            this.bodySprite = null;
        }

        if (this.weaponSprite != null) {
            try {
                this.weaponSprite.recycle();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("AirUnit release(boolean)4: ").append(e).toString());
            }
            this.weaponSprite = null;
        }

        if (this.deathSprite != null) {
            try {
                this.deathSprite.recycle();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("AirUnit release(boolean)5: ").append(e).toString());
            }
            this.deathSprite = null;
        }

        if (this.hitEffectA != null) {
            try {
                this.hitEffectA.recycle();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("AirUnit release(boolean)6: ").append(e).toString());
            }
            this.hitEffectA = null;
        }

        if (this.hitEffectB != null) {
            try {
                this.hitEffectB.recycle();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("AirUnit release(boolean)7: ").append(e).toString());
            }
            this.hitEffectB = null;
        }

        // activeSprite only ever points at deathSprite or a hit effect, recycled above, so it is
        // just dropped.
        if (this.activeSprite != null) {
            this.activeSprite = null;
        }

        // missileSprites is shared by all units, yet it is recycled here whenever the released
        // unit has boosting set.
        if (this.boosting) {
            for (int idx1 = 0; idx1 < missileSprites.length; ++idx1) {
                try {
                    missileSprites[idx1].recycle();
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("AirUnit release(boolean)8: ").append(e).toString());
                }

                missileSprites[idx1] = null;
            }
        }

        this.boosting = false;
    }

    /**
     * Full release, including unregistering from objectPool.
     */
    public void destroy() {
        this.reset(true);
    }

    /**
     * Private, so units come from spawn and the pool. Values set only here, such as health,
     * maxHealth, the speed and turn values, fireDelay and aimRadius, keep whatever a previous use
     * left unless set again.
     */
    private AirUnit() {
        this.waitLimit = -1L;
        this.waitQueueSlot = -1;
        this.homePos = new int[2];
        this.health = 100;
        this.maxHealth = 100;
        this.maxSpeed = 100;
        this.speedTarget = 70;
        this.turnSpeed = 60;
        this.savedTurnSpeed = 0;
        this.fireDelay = 250;
        this.pauseTimer = 0L;
        this.aimRadius = 50;
        this.turnDelay = -1;
        this.readyToRelease = false;
        this.turnDirection = -1;
        this.targetPos = new int[2];
        this.accelRate = 25;
        this.decelRate = 25;
        this.queueSlot = -1;
    }

    /**
     * Clears the state shared across units: gameMode, escortMode, the three lock slots and their
     * sprites, the engaged list and the ten queue counters; the loop bounds match the array sizes
     * in the static block.
     */
    public static final void resetAll() {
        gameMode = 0;
        escortMode = false;

        for (int idx = 0; idx < 3; ++idx) {
            lockData[idx][0] = 0;
            if (lockSprites[idx] != null) {
                lockSprites[idx].recycle();
                lockSprites[idx] = null;
            }

            if (lockEndSprites[idx] != null) {
                lockEndSprites[idx].recycle();
                lockEndSprites[idx] = null;
            }
        }

        lockedCount = 0;
        engagedCount = 0;

        for (int idx = 0; idx < 3; ++idx) {
            engagedUnits[idx] = null;
        }

        for (int idx = 0; idx < 10; ++idx) {
            queueCounts[idx] = 0;
        }

    }

    /**
     * Takes a unit from unitPool or makes one, registers it with objectPool for a typeId and marks
     * it active. A slot other than -1 sets levelIndex and loads frames from mapData only when
     * there is no renderer yet, so a reused unit keeps its frames. isElite is set because other
     * code checks it before casting an entity to AirUnit.
     */
    public static final AirUnit spawn(int slot) {
        AirUnit unit = (AirUnit) unitPool.take();
        // The pool does not grow by itself: an empty pool gives null.
        if (unit == null) {
            unit = new AirUnit();
        }
        unit.typeId = objectPool.register(unit);
        if (slot != -1) {
            unit.levelIndex = (byte) slot;
            unit.pageIndex = 0;
            if (unit.renderer == null) {
                unit.loadFrames(mapData, 0);
            }
        }

        unit.renderState = 0;
        unit.isElite = true;
        unit.isActive = true;
        return unit;
    }

    /**
     * Layer follows fireMode: boosting units stay on layer 3, levelIndex 0 keeps the layer the
     * superclass chose, otherwise mode 0 gives layer 1 and mode 1 layer 2; other modes leave it
     * unchanged.
     */
    public void setFireMode(int mode) {
        super.setFireMode(mode);
        if (this.boosting) {
            this.layer = 3;
        } else if (this.levelIndex != 0) {
            switch (mode) {
                case 0:
                    this.layer = 1;
                    break;
                case 1:
                    this.layer = 2;
            }
        }

    }

    public void setBoosting(boolean on) {
        if (on) {
            this.layer = 3;
            this.boosting = true;
        } else {
            this.boosting = false;
        }

    }

    public void onUpdate() {
    }

    /**
     * Stun, hit effect, forced turn and the animation states each call this when they end, so the
     * unit is reactivated only by the last one to finish, and only in renderState 0 or 2.
     */
    private void returnToIdle() {
        if (!this.stunned && !this.effectActive && !this.isTurning && (this.renderState == 0 || this.renderState == 2)) {
            this.isActive = true;
            this.needsSync = false;
        }

    }

    /**
     * Inside the zone while stageMode is 3 the unit enters state 5: it slows to a third of
     * baseSpeed (baseSpeed 90 gives 90*33/100 = 29), stops bouncing and goes inactive while it
     * turns toward the exit. Outside the zone it either completes the exit or, in state 6,
     * finishes the re-entry.
     */
    private void handleExitZone() {
        if (this.posX >= minX && this.posX <= maxX && this.posY >= minY && this.posY <= maxY) {
            // States 3, 5, 6 and 7 are skipped so an exit already under way or the action 17
            // animation is not restarted.
            if (this.renderState != 5 && this.renderState != 6 && this.renderState != 7 && this.renderState != 3 && GameCanvas.stageMode == 3) {
                // A bounce turn in progress raised turnSpeed; it is put back before the exit turn
                // takes over.
                if (this.isTurning) {
                    this.turnSpeed = this.savedTurnSpeed;
                }

                this.renderState = 5;
                GameCanvas.stopLoops();
                this.speedTarget = this.baseSpeed * 33 / 100;
                this.speedBoost = false;
                this.speedRestorePending = false;
                this.isActive = false;
                this.needsSync = true;
                // bounceEnabled is stored so it can be restored when the exit turn ends.
                this.savedBounce = this.bounceEnabled;
                this.isTurning = true;
                this.bounceEnabled = false;
                // Any unit chasing this one drops it as it leaves.
                if (this.hasFollower) {
                    int count = GameCanvas.entityList.count();
                    GameCanvas.entityList.rewind();

                    for (int idx = 1; idx <= count; ++idx) {
                        GameObject other = GameCanvas.entityList.next();
                        if (other.isElite) {
                            AirUnit unit = (AirUnit) other;
                            if (this == unit.currentTarget) {
                                unit.clearTarget();
                            }
                        }
                    }

                    this.hasFollower = false;
                }
            }
        } else {
            // flag becomes true only when the unit is past the spawnSide edge, for side 0 when
            // posX < minX.
            boolean flag = true;
            switch (spawnSide) {
                case 0:
                    if (this.posX >= minX) {
                        flag = false;
                    }
                    break;
                case 1:
                    if (this.posY >= minY) {
                        flag = false;
                    }
                    break;
                case 2:
                    if (this.posX <= maxX) {
                        flag = false;
                    }
                    break;
                case 3:
                    if (this.posY <= maxY) {
                        flag = false;
                    }
            }

            // A unit still in state 5 that has crossed the edge goes to state 7 for re-entry; one
            // that left the zone another way resumes normal flight at baseSpeed.
            if (this.renderState == 5) {
                if (flag) {
                    this.renderState = 7;
                } else {
                    this.speedTarget = this.baseSpeed;
                    this.renderState = 0;
                    this.isActive = true;
                    this.needsSync = false;
                    this.isTurning = false;
                    this.bounceEnabled = this.savedBounce;
                }
            } else if (this.renderState == 6) {
                this.renderState = 0;
                this.isActive = true;
                this.needsSync = false;
                this.isTurning = false;
                this.bounceEnabled = this.savedBounce;
                int count = GameCanvas.entityList.count();
                GameCanvas.entityList.rewind();

                int idx;
                for (idx = 1; idx <= count; ++idx) {
                    GameObject other = GameCanvas.entityList.next();
                    if (other != null && other.isElite) {
                        AirUnit unit = (AirUnit) other;
                        if (unit.followsHero && unit.renderState != 11 && unit != this) {
                            unit.lockOnto(this);
                        }
                    }
                }

                // A pending action 17 runs now; actionCooldown is set to 2000 first so the
                // cooldown check inside action 17 passes.
                if (this.pendingAction) {
                    this.pendingAction = false;
                    this.actionCooldown = 2000L;
                    this.triggerAction(17);
                }
            }
        }

    }

    // Moves the current speed toward the target speed at accelRate units per second.
    private void updateSpeed(long elapsed) {
        // Elapsed time piles up in speedAccum and only whole steps are taken: with accelRate 25
        // and 100 ms, step is 25*100/1000 = 2, and 2*1000/25 = 80 ms is used, leaving 20 ms for
        // the next frame.
        this.speedAccum = (int) ((long) this.speedAccum + elapsed);
        int step = this.accelRate * this.speedAccum / 1000;
        this.speedAccum -= step * 1000 / this.accelRate;
        int target = this.speedTarget;
        if (this.speedBoost) {
            target = this.maxSpeed;
        }

        // Below the target the speed rises and is clamped at it; above speedTarget it falls and is
        // clamped there.
        if (this.speed <= target) {
            this.speed = (short) (this.speed + step);
            if (this.speed > target) {
                this.speed = (short) target;
            }
        } else if (this.speed >= this.speedTarget) {
            this.speed = (short) (this.speed - step);
            if (this.speed < this.speedTarget) {
                this.speed = (short) this.speedTarget;
            }
        }

        // Ends the slow-down started by action 25 once the speed has dropped to it.
        if (this.speedRestorePending && this.speed <= this.speedTarget) {
            this.speedRestorePending = false;
            this.speedTarget = this.baseSpeed;
        }

        // The boost ends once maxSpeed is reached, so the following frames ease back toward
        // speedTarget.
        if (this.speedBoost && this.speed >= this.maxSpeed) {
            this.speedBoost = false;
        }

    }

    /**
     * Counts the gates for actions 17 and 18 up to 2000 ms and the hero's lock gate up to 1000 ms,
     * stopping once each is reached so the values stay small.
     */
    private void updateTimers(long elapsed) {
        if (this.actionCooldown < 2000L) {
            this.actionCooldown += elapsed;
        }

        if (this.downTimer < 2000L) {
            this.downTimer += elapsed;
        }

        if (this.hitCooldown < 1000) {
            this.hitCooldown = (int) ((long) this.hitCooldown + elapsed);
        }

    }

    /**
     * Cools the gun. An overheated gun (reloading) waits 900 ms and then its heat starts draining;
     * otherwise heat drops 14 per second, e.g. reloadTimer 250 gives step 3 and keeps 250 - 214 =
     * 36 ms.
     */
    private void updateCooldown(long elapsed) {
        // For the hero, cooling pauses on any call where actionTriggered is set; other units
        // always cool.
        if (GameCanvas.hero != this || !this.actionTriggered) {
            if (this.reloading) {
                this.reloadTimer += elapsed;
                if (this.reloadTimer >= 900L) {
                    this.reloadTimer = 0L;
                    this.reloading = false;
                }
            } else if (this.reloadProgress > 0) {
                this.reloadTimer += elapsed;
                int step = (int) (14L * this.reloadTimer / 1000L);
                this.reloadTimer -= (long) ((short) (step * 1000 / 14));
                this.reloadProgress -= step;
                if (this.reloadProgress <= 0) {
                    this.reloadProgress = 0;
                    this.reloadTimer = 0L;
                }
            }
        }

        // Cleared after the check, so a shot only holds back the hero's cooling on the following
        // call.
        this.actionTriggered = false;
    }

    // Turns the unit back when it reaches an edge of the play area.
    private void bounceOffEdges(long elapsed) {
        // Side edges are tested first and top or bottom only when no side bounce happened this
        // frame; noEdgeBounce tracks a side bounce, noHorizBounce a top or bottom one.
        boolean noEdgeBounce = true;
        boolean noHorizBounce = true;
        // At the left edge, a unit in the top-left corner whose last bounce was off the top (270)
        // keeps that turn instead of starting a side bounce; the right edge applies the same rule
        // to both corners.
        if (this.posX <= 0 + GameCanvas.edgeMargin
                && (this.posY > 0 + GameCanvas.edgeMargin || this.bounceAngle != 270)) {
            noEdgeBounce = false;
            this.bounceFlag = true;
            this.bounceAngle = 0;
            this.bounceTurn(elapsed, true);
        } else if (this.posX >= GameCanvas.cursorX - GameCanvas.edgeMargin
                && (this.posY > 0 + GameCanvas.edgeMargin || this.bounceAngle != 270)
                && (this.posY < GameCanvas.cursorY - GameCanvas.edgeMargin || this.bounceAngle != 90)) {
            noEdgeBounce = false;
            this.bounceFlag = true;
            this.bounceAngle = 180;
            this.bounceTurn(elapsed, true);
        }

        if (noEdgeBounce) {
            // Top and bottom bounces turn without the flip used for side edges; cursorY serves
            // here as the bottom limit, as cursorX does for the right.
            if (this.posY <= 0 + GameCanvas.edgeMargin) {
                noHorizBounce = false;
                this.bounceFlag = true;
                this.bounceAngle = 270;
                this.bounceTurn(elapsed, false);
            } else if (this.posY >= GameCanvas.cursorY - GameCanvas.edgeMargin) {
                noHorizBounce = false;
                this.bounceFlag = true;
                this.bounceAngle = 90;
                this.bounceTurn(elapsed, false);
            }
        }

        // Once clear of every edge, the forced turn ends and the turn speed saved by bounceTurn is
        // restored.
        if (noEdgeBounce && noHorizBounce && this.isTurning) {
            this.isTurning = false;
            this.returnToIdle();
            this.turnSpeed = this.savedTurnSpeed;
        }

    }

    /**
     * collisionHeight is used as the number of heading sectors and collisionWidth/collisionHeight
     * as frames per sector. With 8 sectors of 45 degrees and collisionWidth 16, heading 100 stops
     * at idx 2 (100 is not above 112), giving frame 2*2 = 4; heading 350 reaches idx 8, which
     * wraps to frame 0.
     */
    private void setFrameFromHeading() {
        int sector = 360 / this.collisionHeight;

        int idx = 0;
        while (idx <= this.collisionHeight) {
            if (this.heading > idx * sector + sector / 2) {
                ++idx;
                continue;
            }

            byte angle = (byte) (idx % this.collisionHeight * (this.collisionWidth / this.collisionHeight));
            this.setState(angle);
            // The weapon and body sprites take the same frame so they stay aligned with the hull.
            if (this.weaponSprite != null) {
                this.weaponSprite.setFrame(angle);
            }

            if (this.bodySprite != null) {
                this.bodySprite.setFrame(angle);
            }
            break;
        }

    }

    /**
     * Turning with heading increasing (turnState 1) shows group 2, decreasing shows group 1,
     * straight flight group 0; the body sprite mirrors the renderer.
     */
    private void updateTurnEffect() {
        int group = 0;
        switch (this.turnState) {
            case 1:
                group = 2;
                break;
            case 2:
                group = 1;
        }

        this.renderer.setGroup(group);
        if (this.bodySprite != null) {
            this.bodySprite.setGroup(group);
        }

    }

    /**
     * Burns 2 fuel per second with a carried remainder: fuelTimer 700 gives step 1 and keeps 700 -
     * 500 = 200 ms. Once the tank is empty, update returns early and the next call here kills the
     * unit.
     */
    private void updateFuel(long elapsed) {
        if (this.fuel <= 0) {
            this.die();
        } else {
            this.fuelTimer += elapsed;
            int step = (int) (2L * this.fuelTimer / 1000L);
            this.fuelTimer -= (long) ((short) (step * 1000 / 2));
            this.fuel -= step;
        }

    }

    public boolean update(long elapsed) {
        boolean runTargeting = true;
        // States 1, 8 and 9 always return before the common update; 10 and 11 return while waiting
        // and fall into it once their wait ends; every other state goes straight to it.
        switch (this.renderState) {
            case 1:
                // Each death animation ends by setting state 8, so the next update removes the
                // unit.
                switch (this.deathKind) {
                    case 0:
                        this.animTime = (int) ((long) this.animTime + elapsed);
                        this.activeSprite.advance(elapsed);
                        if (!this.activeSprite.isPlaying()) {
                            this.activeSprite = null;
                            this.animTime = 0;
                            this.renderState = 8;
                        }
                        break;
                    case 1:
                        this.renderer.advance(elapsed);
                        if (!this.renderer.isPlaying()) {
                            this.renderState = 8;
                        }
                        break;
                    case 2:
                        this.animTime = (int) ((long) this.animTime + elapsed);
                        this.renderer.advance(elapsed);
                        int frame = this.renderer.getSubFrame();
                        // Missile sprites start in step with the renderer's sub-frame: sprite 0 at
                        // 4, sprites 1 and 2 at 5, sprite 3 at 6, sprite 4 at 7; missileCount ends
                        // as the index of the last one started.
                        if (frame >= 4 && missileCount < 0) {
                            missileSprites[0].playOnce();
                            ++missileCount;
                        }

                        if (frame >= 5 && missileCount < 2) {
                            missileSprites[1].playOnce();
                            ++missileCount;
                            missileSprites[2].playOnce();
                            ++missileCount;
                        }

                        if (frame >= 6 && missileCount < 3) {
                            missileSprites[3].playOnce();
                            ++missileCount;
                        }

                        if (frame >= 7 && missileCount < 4) {
                            missileSprites[4].playOnce();
                            ++missileCount;
                        }

                        // Only sprites up to the last one started are advanced.
                        for (int idx = 0; idx <= missileCount; ++idx) {
                            if (missileSprites[idx].isPlaying()) {
                                missileSprites[idx].advance(elapsed);
                            }
                        }

                        if (!this.renderer.isPlaying()) {
                            // missileCount goes back to -1 so the next death of this type starts
                            // the missiles again.
                            missileCount = -1;
                            this.renderState = 8;
                            this.animTime = 0;
                        }
                }

                return true;
            case 8:
                // Removal scores a bonus when the unit is on a different fireMode from the hero;
                // which counter it goes to depends on whether firePower is 0.
                if (GameCanvas.hero.fireMode != this.fireMode) {
                    if (this.firePower == 0) {
                        ++GameCanvas.bonusC;
                    } else {
                        ++GameCanvas.bonusA;
                    }
                }

                // Removal: the unit leaves the active and body lists, bumps its damage counter and
                // frees its queue slot so units waiting on it in state 11 can start.
                GameCanvas.activeList.remove(this);
                GameCanvas.bodyList.remove(this);
                if (this.counterIndex != -1) {
                    ++damageCounts[this.counterIndex];
                }

                if (this.queueSlot != -1) {
                    --queueCounts[this.queueSlot];
                }

                // In stageMode 1 every unit but the hero is restored in place by respawn instead
                // of going back to the pool.
                if (GameCanvas.stageMode == 1 && GameCanvas.hero != this) {
                    this.respawn();
                } else {
                    this.destroy();
                }

                return true;
            case 9:
                // The unit moves only while isVisible, then updateVisibility decides whether it
                // stays in state 9; a unit still in 9 with a duty level runs updateLanding.
                if (this.isVisible) {
                    super.update(elapsed);
                    if (!this.isTurning) {
                        this.checkBounds();
                    }

                    this.offsetX = this.posX;
                    this.offsetY = this.posY;
                }

                this.renderState = 0;
                this.updateVisibility();
                if (this.renderState == 9 && this.attackLevel != 0) {
                    this.updateLanding(elapsed);
                }

                return true;
            case 10:
                // Holds the unit for waitDuration ms, then restores previousState and, for units
                // on duty, picks a target again.
                if (this.waitTimer < this.waitDuration) {
                    this.waitTimer += elapsed;
                    return true;
                }

                this.waitTimer = 0L;
                if (this.attackLevel != 0) {
                    this.onDutyEnd();
                }

                this.renderState = this.previousState;
                // When hitTest reports true the unit is moved to the nearest side of the 240 by
                // 320 area in camera coordinates and pointed inward. Distances left 10, right 230,
                // top 50, bottom 270 give 10 < 50 and left < right, so posX becomes -cameraOffsetX
                // and heading 0.
                if (this.hitTest()) {
                    int left = this.posX + GameCanvas.cameraOffsetX;
                    int right = 240 + -GameCanvas.cameraOffsetX - this.posX;
                    int top = this.posY + GameCanvas.cameraOffsetY;
                    int bottom = 320 + -GameCanvas.cameraOffsetY - this.posY;
                    if ((left >= right ? right : left) < (top >= bottom ? bottom : top)) {
                        if (left < right) {
                            this.posX = (short) (-GameCanvas.cameraOffsetX);
                            this.heading = 0;
                        } else {
                            this.posX = (short) (240 + -GameCanvas.cameraOffsetX);
                            this.heading = 180;
                        }
                    } else if (top < bottom) {
                        this.posY = (short) (-GameCanvas.cameraOffsetY);
                        this.heading = 270;
                    } else {
                        this.posY = (short) (320 + -GameCanvas.cameraOffsetY);
                        this.heading = 90;
                    }

                    this.offsetX = this.posX;
                    this.offsetY = this.posY;
                }

                break;
            case 11:
                boolean ready = false;
                // Waits waitLimit ms or, with no limit, until its queue counter is zero; with
                // neither set it keeps waiting until something else changes its state.
                if (this.waitLimit > 0L) {
                    this.waitElapsed += elapsed;
                    if (this.waitElapsed >= this.waitLimit) {
                        ready = true;
                    }
                } else if (this.waitQueueSlot != -1 && queueCounts[this.waitQueueSlot] <= 0) {
                    ready = true;
                }

                if (!ready) {
                    return true;
                }

                // waitDuration 0 makes the next update's state 10 step restore previousState at
                // once.
                this.renderState = 10;
                this.waitDuration = 0L;
        }

        // Hit effect started by takeDamage; when it ends the unit may be reactivated.
        if (this.effectActive) {
            this.animTime = (int) ((long) this.animTime + elapsed);
            this.activeSprite.advance(elapsed);
            if (!this.activeSprite.isPlaying()) {
                this.effectActive = false;
                this.activeSprite = null;
                this.animTime = 0;
                this.returnToIdle();
            }
        }

        // Stun toggles blinkOff every 100 ms and ends after 2000 ms.
        if (this.stunned) {
            this.blinkTick = (int) ((long) this.blinkTick + elapsed);
            if (this.blinkTick >= 100) {
                this.blinkTick = 0;
                this.blinkOff = !this.blinkOff;
            }

            this.stunTimer += elapsed;
            if (this.stunTimer >= 2000L) {
                this.stunned = false;
                this.stunTimer = 0L;
                this.returnToIdle();
            }
        } else {
            this.blinkTick = 0;
            this.blinkOff = false;
        }

        // Common path: move, then apply bounds unless a forced turn is running.
        super.update(elapsed);
        if (!this.isTurning) {
            this.checkBounds();
        }

        if (this.exitZoneEnabled) {
            this.handleExitZone();
        }

        // Speed easing runs only for speed-limited units that are moving; action 18 sets speed 0,
        // which stops it until state 4 restores the saved speed.
        if (this.speedLimited && this.speed > 0) {
            this.updateSpeed(elapsed);
        }

        // No edge bouncing during the action 17 animation (state 3).
        if (this.bounceEnabled && this.renderState != 3) {
            this.bounceOffEdges(elapsed);
        }

        // Hero followers skip the visibility check, and so does every unit in gameMode 2.
        if (!this.followsHero && gameMode != 2) {
            this.updateVisibility();
        }

        // updateVisibility can put the unit into state 9; it then stops here, inactive.
        if (this.renderState == 9) {
            if (this.isActive) {
                this.isActive = false;
            }

            return true;
        } else {
            if (!this.isActive) {
                this.returnToIdle();
            }

            // A unit that runs out of fuel skips the rest of this frame.
            if (this.fuelEnabled) {
                this.updateFuel(elapsed);
                if (this.fuel <= 0) {
                    return true;
                }
            }

            this.updateTimers(elapsed);
            this.updateCooldown(elapsed);
            // Targeting is off during a forced turn and for units without a duty level.
            if (this.isTurning || this.attackLevel == 0) {
                runTargeting = false;
            }

            if (runTargeting) {
                this.updateTargeting(elapsed);
            }

            // The turn effect is not shown during the firing, action 17 or action 18 animations,
            // which set renderer groups 3, 4 and 5 themselves.
            if (this.turnEffectOn && this.renderState != 3 && this.renderState != 4 && this.renderState != 2) {
                this.updateTurnEffect();
            }

            if (this.aimEnabled) {
                this.setFrameFromHeading();
            }

            if (this.dangerEnabled && this.renderState != 4) {
                this.updateDanger(elapsed);
            }

            switch (this.renderState) {
                // State 2 ends when the weapon sprite finishes; without one it lasts exactly one
                // more update, tracked by idleDone. Leaving states 2, 3 and 4 clears
                // GameCanvas.cheatMode for the hero.
                case 2:
                    if (this.weaponSprite != null) {
                        this.weaponSprite.advance(elapsed);
                        if (!this.weaponSprite.isPlaying()) {
                            this.renderState = 0;
                            if (this == GameCanvas.hero) {
                                GameCanvas.cheatMode = false;
                            }
                        }
                    } else if (this.idleDone) {
                        this.idleDone = false;
                        this.renderState = 0;
                        if (this == GameCanvas.hero) {
                            GameCanvas.cheatMode = false;
                        }
                    } else {
                        this.idleDone = true;
                    }
                    break;
                case 3:
                    if (!this.renderer.isPlaying()) {
                        this.renderState = 0;
                        if (this == GameCanvas.hero) {
                            GameCanvas.cheatMode = false;
                        }

                        this.returnToIdle();
                    }
                    break;
                // State 4 also gives back the speed that action 18 saved.
                case 4:
                    if (!this.renderer.isPlaying()) {
                        this.renderState = 0;
                        if (this == GameCanvas.hero) {
                            GameCanvas.cheatMode = false;
                        }

                        this.returnToIdle();
                        this.speed = this.savedSpeed;
                    }
                    break;
                // Exit turn toward the spawnSide edge, e.g. 180 for side 0, whose exit lies toward
                // smaller x.
                case 5: {
                    int exitAngle = 0;
                    switch (spawnSide) {
                        case 0:
                            exitAngle = 180;
                            break;
                        case 1:
                            exitAngle = 90;
                            break;
                        case 2:
                            exitAngle = 0;
                            break;
                        case 3:
                            exitAngle = 270;
                    }

                    this.turnToward(exitAngle, elapsed);
                    break;
                }
                case 7:
                    // With introSkipped set the level is won instead of re-entering.
                    if (GameCanvas.introSkipped) {
                        GameCanvas.onLevelWon();
                        return true;
                    }

                    // Re-entry refills fuel and locks, boosts to full speed and places the unit 32
                    // inside the spawnSide edge, centred along it, heading inward; with spawnSide
                    // 0 and the default bounds that is (32, 625) heading 0.
                    this.renderState = 6;
                    this.fuel = this.fuelLimit;
                    this.fuelTimer = 0L;
                    this.setLockCount(this.initialLockCount);
                    this.speedTarget = this.baseSpeed;
                    this.speedBoost = true;
                    this.setTurnState((byte) 0);
                    switch (spawnSide) {
                        case 0:
                            this.posX = (short) (minX + 32);
                            this.posY = (short) ((maxY - minY) / 2 + minY);
                            this.heading = 0;
                            break;
                        case 1:
                            this.posX = (short) ((maxX - minX) / 2 + minX);
                            this.posY = (short) (minY + 32);
                            this.heading = 270;
                            break;
                        case 2:
                            this.posX = (short) (maxX - 32);
                            this.posY = (short) ((maxY - minY) / 2 + minY);
                            this.heading = 180;
                            break;
                        case 3:
                            this.posX = (short) ((maxX - minX) / 2 + minX);
                            this.posY = (short) (maxY - 32);
                            this.heading = 90;
                    }
            }

            // offsetX and offsetY are the positions used for drawing and fire-cone tests, so they
            // follow posX and posY after every move.
            this.offsetX = this.posX;
            this.offsetY = this.posY;
            return true;
        }
    }

    /**
     * A stunned unit hides body, hull and danger effects on blink-off frames, but the hit effect
     * still draws; the body sprite is drawn before the hull at +10, +20.
     */
    private void drawBody(Graphics graphics, int screenX, int screenY) {
        if (this.stunned) {
            if (!this.blinkOff) {
                if (this.bodySprite != null) {
                    this.bodySprite.draw(graphics, screenX + 10, screenY + 20);
                }

                super.renderAt(graphics, screenX, screenY);
                if (this.dangerEnabled && this.renderState != 4) {
                    this.drawDangerSprites(graphics);
                }
            }
        } else {
            if (this.bodySprite != null) {
                this.bodySprite.draw(graphics, screenX + 10, screenY + 20);
            }

            super.renderAt(graphics, screenX, screenY);
            if (this.dangerEnabled && this.renderState != 4) {
                this.drawDangerSprites(graphics);
            }
        }

        if (this.effectActive) {
            this.activeSprite.draw(graphics, screenX, screenY);
        }

    }

    /**
     * States 7, 8, 10 and 11 are not drawn. Screen position adds the map position to targetX or
     * gameStarted plus the camera offset, as the lock and danger sprites also do.
     */
    public void render(Graphics graphics) {
        if (this.renderState != 10 && this.renderState != 11) {
            int drawX = GameCanvas.targetX + this.offsetX + GameCanvas.cameraOffsetX;
            int drawY = GameCanvas.gameStarted + this.offsetY + GameCanvas.cameraOffsetY;
            if (this.renderState == 1) {
                switch (this.deathKind) {
                    case 0:
                        // Death type 0 shows the hull for the first 250 ms, then only the
                        // explosion sprite.
                        if (this.animTime < 250) {
                            if (this.bodySprite != null) {
                                this.bodySprite.draw(graphics, drawX + 10, drawY + 20);
                            }

                            super.renderAt(graphics, drawX, drawY);
                        }

                        this.activeSprite.draw(graphics, drawX, drawY);
                        break;
                    case 1:
                        if (this.bodySprite != null) {
                            this.bodySprite.draw(graphics, drawX + 10, drawY + 20);
                        }

                        super.renderAt(graphics, drawX, drawY);
                        break;
                    case 2:
                        if (this.bodySprite != null) {
                            this.bodySprite.draw(graphics, drawX + 10, drawY + 20);
                        }

                        super.renderAt(graphics, drawX, drawY);
                        // The five missile sprites are drawn at fixed offsets around the hull,
                        // each once its sub-frame has been reached and while it plays; sprite 1 is
                        // drawn together with sprite 2.
                        int frame = this.renderer.getSubFrame();
                        if (frame >= 7 && missileSprites[4].isPlaying()) {
                            missileSprites[4].draw(graphics, drawX + 11 - 62, drawY + 14 - 17);
                        }

                        if (frame >= 6 && missileSprites[3].isPlaying()) {
                            missileSprites[3].draw(graphics, drawX + 11 - 38, drawY + 14 - 17);
                        }

                        if (frame >= 5 && missileSprites[2].isPlaying()) {
                            missileSprites[2].draw(graphics, drawX + 11 - 12, drawY + 14 - 16);
                            missileSprites[1].draw(graphics, drawX + 11 + 39, drawY + 14 - 18);
                        }

                        if (frame >= 4 && missileSprites[0].isPlaying()) {
                            missileSprites[0].draw(graphics, drawX + 11 + 13, drawY + 14 - 16);
                        }
                }
            } else if (this.renderState == 2) {
                // Firing draws the aim markers first and the weapon sprite over the unit.
                this.renderAimMarkers(graphics);
                this.drawBody(graphics, drawX, drawY);
                if (this.weaponSprite != null) {
                    this.weaponSprite.draw(graphics, drawX, drawY);
                }
            } else if (this.renderState != 7 && this.renderState != 8) {
                this.drawBody(graphics, drawX, drawY);
            }

        }
    }

    /**
     * Restores a removed unit in place for stageMode 1: full health, its initial locks, a boost,
     * heading 45 with velocity (speed, -speed), and a random spot on the top edge with a home
     * point in the upper half.
     */
    private void respawn() {
        this.needsSync = false;
        this.isActive = true;
        this.heading = 45;
        this.speed = (short) this.speedTarget;
        this.velocityX = this.speed;
        this.velocityY = (short) (-this.speed);
        this.speedBoost = true;
        this.health = this.maxHealth;
        this.dangerState = 0;
        this.setLockCount(this.initialLockCount);
        // (nextInt & 2147483647) clears the sign bit so the modulo is never negative; spawnX spans
        // edgeMargin to cursorX - edgeMargin inclusive.
        int spawnX = GameCanvas.edgeMargin + (random.nextInt() & 2147483647) % (GameCanvas.cursorX - GameCanvas.edgeMargin - GameCanvas.edgeMargin + 1);
        int spawnY = 0;
        int homeX = GameCanvas.edgeMargin + (random.nextInt() & 2147483647) % (GameCanvas.cursorX - GameCanvas.edgeMargin - GameCanvas.edgeMargin + 1);
        // homeY spans edgeMargin to edgeMargin + (cursorY - 2*edgeMargin)/2; with cursorY 320 and
        // edgeMargin 10 that is 10 to 160.
        int homeY = GameCanvas.edgeMargin + (random.nextInt() & 2147483647) % ((GameCanvas.cursorY - GameCanvas.edgeMargin * 2) / 2 + GameCanvas.edgeMargin - GameCanvas.edgeMargin + 1);
        this.setPosition(spawnX, spawnY);
        this.setHome(homeX, homeY);
        this.offsetX = this.posX;
        this.offsetY = this.posY;
        this.renderState = 0;
    }

    /**
     * Runs for state 9 units on duty. An engaged unit keeps flying and targeting; any other unit
     * farther than 50 (2500 squared) from its point is moved to its leader or home and waits 2000
     * ms in state 10.
     */
    public void updateLanding(long elapsed) {
        if (this.searching) {
            this.cancelSearch();
        }

        if (this.engaged) {
            super.update(elapsed);
            this.updateTargeting(elapsed);
        } else {
            if (this.currentTarget != null) {
                this.targetPos[0] = this.currentTarget.posX;
                this.targetPos[1] = this.currentTarget.posY;
            }

            int dx = this.targetPos[0] - this.posX;
            int dy = this.targetPos[1] - this.posY;
            if (dx * dx + dy * dy >= 2500) {
                if (this.leader != null) {
                    this.posX = this.leader.posX;
                    this.posY = this.leader.posY;
                } else {
                    this.posX = (short) this.homePos[0];
                    this.posY = (short) this.homePos[1];
                }

                this.renderState = 10;
                this.waitDuration = 2000L;
            }
        }

        this.offsetX = this.posX;
        this.offsetY = this.posY;
    }

    /**
     * Level 1 sets fireChance 20, level 2 fireChance 8 plus speed easing, levels 3 to 5 speed
     * easing, following and guarding the hero with support detaching; other values only store
     * attackLevel.
     */
    public void setDuty(int level) {
        if (escortMode) {
            this.followsHero = true;
            this.lockOnto(GameCanvas.hero);
        }

        this.attackLevel = level;
        switch (this.attackLevel) {
            case 1:
                this.fireChance = 20;
                break;
            case 2:
                this.fireChance = 8;
                this.speedLimited = true;
                break;
            case 3:
            case 4:
            case 5:
                this.speedLimited = true;
                this.followsHero = true;
                this.lockOnto(GameCanvas.hero);
                this.leader = GameCanvas.hero;
                this.hasSupport = true;
        }

    }

    /**
     * Called on the unit being shot at. Levels 3, 4 and 5 try action 17 at odds of chance+1 in 101
     * (41, 61, 76), which itself runs only once actionCooldown reaches 2000; other levels and
     * units already in state 3 do nothing.
     */
    public void maybeSpawnFlare() {
        if (this.renderState != 3) {
            int chance = -1;
            switch (this.attackLevel) {
                case 3:
                    chance = 40;
                    break;
                case 4:
                    chance = 60;
                    break;
                case 5:
                    chance = 75;
            }

            if (chance != -1 && (0 + (random.nextInt() & 2147483647) % 101 <= chance)) {
                this.triggerAction(17);
            }

        }
    }

    public static final void setGameMode(int mode) {
        gameMode = mode;
    }

    /**
     * Refused while searching or already engaged, when three units are engaged, while dying or
     * removed, for the hero and for a null target. A level-1 unit joins only if every engaged unit
     * is level 1; a higher level first clears every engaged level-1 unit.
     */
    public void lockOnto(GameObject target) {
        if (!this.searching && !this.engaged && engagedCount < 3 && this.renderState != 1 && this.renderState != 8 && this != GameCanvas.hero && target != null) {
            boolean ok = true;
            int idx;
            if (this.attackLevel == 1) {
                for (idx = 0; idx < engagedCount; ++idx) {
                    if (engagedUnits[idx] != null && engagedUnits[idx].attackLevel != 1) {
                        ok = false;
                        break;
                    }
                }
            } else {
                for (idx = 0; idx < engagedCount; ++idx) {
                    if (engagedUnits[idx] != null && engagedUnits[idx].attackLevel == 1) {
                        engagedUnits[idx].clearTarget();
                        --idx; // clearTarget shifts the next unit into this slot
                    }
                }
            }

            if (engagedCount >= 3) {
                ok = false;
            }

            if (ok) {
                engagedUnits[engagedCount] = this;
                ++engagedCount;
                this.engaged = true;
                this.aimRadius = 20;
                this.currentTarget = target;
                this.targetPos[0] = target.posX;
                this.targetPos[1] = target.posY;
                // The target learns it is followed, so handleExitZone can release its followers
                // when it leaves.
                if (this.currentTarget.isElite) {
                    ((AirUnit) this.currentTarget).hasFollower = true;
                }

                // searchTimer starts at 5000 so the boss search in updateTargeting may run on the
                // first engaged frame.
                this.searchTimer = 5000;
                // In gameMode 1 the speed stored by assignTarget is restored.
                if (gameMode == 1) {
                    this.speed = this.storedSpeed;
                }
            }

        }
    }

    /**
     * Leaves the engaged list and keeps it packed: with [A, B, C] and A leaving, B and C shift
     * down, engagedCount becomes 2 and the last slot is nulled. Then the target is reset and the
     * firing pattern restarts at stage 0 with fireDelay 250.
     */
    private void clearTarget() {
        if (this.engaged) {
            // speedTarget goes back to baseSpeed, undoing any change from balanceTargets.
            this.speedTarget = this.baseSpeed;
            this.engaged = false;
            int slot = indexOf(this);
            if (slot >= 0) {
                for (int idx = slot; idx < engagedCount - 1; ++idx) {
                    engagedUnits[idx] = engagedUnits[idx + 1];
                }

                --engagedCount;
                engagedUnits[engagedCount] = null;
            }

            if (this.currentTarget != null && this.currentTarget.isElite) {
                ((AirUnit) this.currentTarget).hasFollower = false;
            }
        }

        this.resetTarget();
        this.idleTimer = 0;
        this.fireDelay = 250;
        this.fireStage = 0;
    }

    /**
     * A unit with a leader that is not a hero follower acts by gameMode (0 home, 1 back to its
     * stored offset with orbitState 1, 2 chase the leader); anyone else goes home. aimRadius
     * returns to 50 in each listed case.
     */
    private void resetTarget() {
        this.currentTarget = null;
        if (this.leader != null && !this.followsHero) {
            switch (gameMode) {
                case 0:
                    this.aimRadius = 50;
                    this.targetPos[0] = this.homePos[0];
                    this.targetPos[1] = this.homePos[1];
                    break;
                case 1:
                    this.aimRadius = 50;
                    this.currentTarget = this.leader;
                    this.targetPos[0] = this.leader.posX + this.relativeX;
                    this.targetPos[1] = this.leader.posY + this.relativeY;
                    this.orbitState = 1;
                    break;
                case 2:
                    this.aimRadius = 50;
                    this.currentTarget = this.leader;
                    this.targetPos[0] = this.leader.posX;
                    this.targetPos[1] = this.leader.posY;
                    this.followTarget = true;
            }
        } else {
            this.aimRadius = 50;
            this.targetPos[0] = this.homePos[0];
            this.targetPos[1] = this.homePos[1];
        }

    }

    /**
     * True when an enemy that is not disabled stands on the given tile; as a side effect it marks
     * that enemy targeted.
     */
    private static final boolean matchesTile(Enemy enemy, int tileX, int tileY) {
        boolean matched = false;
        if (!enemy.disabled) {
            int[] tile = GameCanvas.toTileCoords(enemy.offsetX, enemy.offsetY);
            if (tile[0] == tileX && tile[1] == tileY) {
                enemy.markTargeted();
                matched = true;
            }
        }

        return matched;
    }

    /**
     * Linear search of the engaged list; -1 when absent.
     */
    public static final int indexOf(AirUnit unit) {
        for (int idx = 0; idx < engagedCount; ++idx) {
            if (engagedUnits[idx] == unit) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Spaces engaged units on rings around their targets: slot idx aims for radius 50 + 50*idx
     * with a 10-unit band. Slot 1 at distance 120 has dist2 14400, above 110 squared, so
     * speedTarget becomes baseSpeed + 20; inside the band it matches the target's speedTarget.
     */
    public static final void balanceTargets() {
        int targetState = 0;

        for (int idx = 0; idx < engagedCount; ++idx) {
            if (engagedUnits[idx] != null && engagedUnits[idx].attackLevel != 1 && !engagedUnits[idx].searching && engagedUnits[idx].currentTarget != null && !engagedUnits[idx].detached) {
                int radius = 50 + idx * 50;
                int dx = engagedUnits[idx].currentTarget.posX - engagedUnits[idx].posX;
                int dy = engagedUnits[idx].currentTarget.posY - engagedUnits[idx].posY;
                int dist2 = dx * dx + dy * dy;
                // The renderState of the first qualifying unit's target is used for every later
                // slot as well.
                if (targetState == 0) {
                    targetState = engagedUnits[idx].currentTarget.renderState;
                }

                // A target in state 4 gets a simpler rule: inside radius - 10 speed up, anywhere
                // else slow down.
                if (targetState == 4) {
                    if (dist2 <= (radius - 10) * (radius - 10)) {
                        engagedUnits[idx].speedTarget = engagedUnits[idx].baseSpeed + 20;
                    } else {
                        engagedUnits[idx].speedTarget = engagedUnits[idx].baseSpeed - 20;
                    }
                } else if (dist2 < (radius - 10) * (radius - 10)) {
                    // Too close: speed up to swing round when the bearing is 45 degrees or more
                    // off the heading, otherwise slow down.
                    int diff = engagedUnits[idx].targetBearing - engagedUnits[idx].heading;
                    int absDiff = diff <= 0 ? -diff : diff;
                    if (absDiff >= 360) {
                        absDiff -= 360;
                    }

                    if (absDiff >= 45) {
                        engagedUnits[idx].speedTarget = engagedUnits[idx].baseSpeed + 20;
                    } else {
                        engagedUnits[idx].speedTarget = engagedUnits[idx].baseSpeed - 20;
                    }
                } else if (dist2 > (radius + 10) * (radius + 10)) {
                    engagedUnits[idx].speedTarget = engagedUnits[idx].baseSpeed + 20;
                } else {
                    // currentTarget is cast to AirUnit here, so this branch needs an AirUnit
                    // target.
                    engagedUnits[idx].speedTarget = ((AirUnit) engagedUnits[idx].currentTarget).speedTarget;
                }
            }
        }

    }

    /**
     * Also makes home the current steering point.
     */
    public void setHome(int x, int y) {
        this.homePos[0] = x;
        this.homePos[1] = y;
        this.targetPos[0] = x;
        this.targetPos[1] = y;
    }

    /**
     * The nearest matching target of the other fireMode is removed from targetList, so only one
     * unit holds it. A bomberTargetCounter of -1 accepts any counterIndex. With no locks left or no
     * match, the unit goes home.
     */
    public void seekNearestTarget() {
        // leader, currentTarget and searching are cleared before the scan, so even the go-home
        // outcome leaves the unit with no leader.
        this.leader = null;
        this.currentTarget = null;
        this.searching = false;
        GameObject best = null;
        int bestDist = -1;
        // Ties keep the earlier candidate, since only a strictly smaller distance replaces the
        // best.
        if (targetList != null && this.lockCount > 0) {
            int count = targetList.count();
            targetList.rewind();
            short targetFilter = GameCanvas.bomberTargetCounter;

            for (int idx = 1; idx <= count; ++idx) {
                GameObject candidate = targetList.next();
                int dx = candidate.posX - this.posX;
                int dy = candidate.posY - this.posY;
                int dist2 = dx * dx + dy * dy;
                if ((targetFilter == -1 || candidate.counterIndex == targetFilter) && candidate.fireMode != this.fireMode && (dist2 < bestDist || bestDist == -1)) {
                    best = candidate;
                    bestDist = dist2;
                }
            }
        }

        if (best != null) {
            // assignTarget makes the chosen target this unit's leader, and the unit becomes its
            // escortOwner.
            targetList.remove(best);
            this.assignTarget(best);
            this.followTarget = true;
            ((Enemy) best).escortOwner = this;
        } else {
            this.aimRadius = 50;
            this.targetPos[0] = this.homePos[0];
            this.targetPos[1] = this.homePos[1];
        }

    }

    /**
     * Gives target to the nearest unit of the other fireMode that still has locks, has no leader,
     * is not searching or following the hero, and is not dying, removed or waiting; without one,
     * target goes back to targetList with no owner.
     */
    private static final void assignHelper(GameObject target) {
        int count = GameCanvas.entityList.count();
        int bestDist = -1;
        AirUnit best = null;
        GameCanvas.entityList.rewind();

        for (int idx = 1; idx <= count; ++idx) {
            GameObject candidate = GameCanvas.entityList.next();
            if (candidate.isElite && candidate.fireMode != target.fireMode && ((AirUnit) candidate).lockCount > 0 && ((AirUnit) candidate).leader == null && !((AirUnit) candidate).searching && !((AirUnit) candidate).followsHero && candidate.renderState != 8 && candidate.renderState != 1 && candidate.renderState != 10 && candidate.renderState != 11) {
                int dx = candidate.posX - target.posX;
                int dy = candidate.posY - target.posY;
                int dist2 = dx * dx + dy * dy;
                if (dist2 < bestDist || bestDist == -1) {
                    best = (AirUnit) candidate;
                    bestDist = dist2;
                }
            }
        }

        if (best != null) {
            best.assignTarget(target);
            best.followTarget = true;
            ((Enemy) target).escortOwner = best;
        } else {
            targetList.add(target);
            ((Enemy) target).escortOwner = null;
        }

    }

    /**
     * First unit in entityList order with this fireMode and readyToRelease set, or null.
     */
    public static final AirUnit findReadyUnit(int mode) {
        GameObject candidate = GameCanvas.entityList.first();

        while (candidate != null) {
            if (candidate.isElite && candidate.fireMode == mode) {
                AirUnit unit = (AirUnit) candidate;
                if (unit.readyToRelease) {
                    return unit;
                }
            }

            candidate = GameCanvas.entityList.next();
        }

        return null;
    }

    /**
     * Units of the same fireMode that target unit drop it and get back the speed stored when they
     * took it; gameMode is then set to 0 for every unit.
     */
    public static final void clearTargetersOf(AirUnit unit) {
        GameObject candidate = GameCanvas.entityList.first();

        while (candidate != null) {
            if (candidate.isElite && candidate.fireMode == unit.fireMode) {
                AirUnit other = (AirUnit) candidate;
                if (other.currentTarget == unit) {
                    other.currentTarget = null;
                    other.speed = other.storedSpeed;
                }
            }

            candidate = GameCanvas.entityList.next();
        }

        setGameMode(0);
    }

    /**
     * An engaged unit keeps chasing its current target and only its leader changes; otherwise it
     * heads for target and, in gameMode 1, stores its present offset and speed so updateRoute can
     * ride alongside.
     */
    public void assignTarget(GameObject target) {
        this.leader = target;
        if (!this.engaged) {
            this.currentTarget = this.leader;
            this.targetPos[0] = this.currentTarget.posX;
            this.targetPos[1] = this.currentTarget.posY;
            if (gameMode == 1) {
                this.relativeX = this.posX - this.currentTarget.posX;
                this.relativeY = this.posY - this.currentTarget.posY;
                this.orbitState = 0;
                this.storedSpeed = this.speed;
            }
        }

    }

    /**
     * Picks the point to steer at (target, route point, formation offset or home), applies detach
     * routes and leash limits, may start a search toward a boss or the leader, chooses to head in,
     * circle or back off, then drops locks or fires.
     */
    private void updateTargeting(long elapsed) {
        // The hit streak from takeDamage is forgotten every 3800 ms, so two hits must land within
        // that window to detach.
        if (this.hasSupport && !this.detached) {
            this.supportTimer = (int) ((long) this.supportTimer + elapsed);
            if (this.supportTimer >= 3800) {
                this.supportTimer = 0;
                this.hitStreak = 0;
            }
        }

        // In gameMode 1 a unit riding its formation offset is placed by updateRoute and skips the
        // rest.
        if (gameMode != 1 || !this.updateRoute(elapsed)) {
            if (this.currentTarget != null) {
                this.targetPos[0] = this.currentTarget.posX;
                this.targetPos[1] = this.currentTarget.posY;
            }

            int dx = this.targetPos[0] - this.posX;
            int dy = this.targetPos[1] - this.posY;
            // followingFlag means returning to a formation offset; the offset is added to the
            // target point.
            boolean followingFlag = !this.engaged && this.currentTarget != null && gameMode == 1 && this.orbitState == 1;
            if (followingFlag) {
                dx += this.relativeX;
                dy += this.relativeY;
            }

            int dist2 = dx * dx + dy * dy;
            // Detached route: the unit visits escortUnits in turn at speedTarget 70, moving on
            // within 64 (4096 squared) of each, and after the last heads for the far corner at 92.
            // The detach ends once the leader is beyond a fixed squared-distance limit, or when
            // the unit is within 50 of its point with no route left.
            if (this.detached) {
                int lx = this.leader.posX - this.posX;
                int ly = this.leader.posY - this.posY;
                if (lx * lx + ly * ly <= 1385447424 && (dist2 > 2500 || this.escortIndex != -1)) {
                    if (this.escortIndex != -1) {
                        if (dist2 <= 4096) {
                            this.speedTarget = 70;
                            ++this.escortIndex;
                            if (this.escortIndex >= this.escortUnits.length) {
                                this.escortIndex = -1;
                                this.escortUnits = null;
                                this.speedTarget = 92;
                                this.moveTargetToEdge();
                            } else {
                                this.targetPos[0] = this.escortUnits[this.escortIndex].posX;
                                this.targetPos[1] = this.escortUnits[this.escortIndex].posY;
                            }
                        } else if (this.escortIndex > 0) {
                            int ex1 = this.escortUnits[this.escortIndex - 1].posX - this.posX;
                            int ey1 = this.escortUnits[this.escortIndex - 1].posY - this.posY;
                            if (ex1 * ex1 + ey1 * ey1 > 4096) {
                                this.speedTarget = 92;
                            }
                        }
                    }
                } else {
                    this.detached = false;
                    this.escortUnits = null;
                    this.escortIndex = -1;
                    this.currentTarget = this.leader;
                    dx = this.targetPos[0] - this.posX;
                    dy = this.targetPos[1] - this.posY;
                    dist2 = dx * dx + dy * dy;
                }
            }

            // Leash: an engaged unit that is neither following the hero nor searching drops its
            // target when over 200 from it (40000 squared), or, with maxChaseRange set, when that
            // far from its leader or home.
            if (this.engaged && !this.followsHero && !this.searching) {
                int leaderDist2 = -1;
                if (maxChaseRange != -1) {
                    int lx;
                    int ly;
                    if (this.leader != null) {
                        lx = this.leader.posX - this.posX;
                        ly = this.leader.posY - this.posY;
                    } else {
                        lx = this.homePos[0] - this.posX;
                        ly = this.homePos[1] - this.posY;
                    }

                    leaderDist2 = lx * lx + ly * ly;
                }

                if (dist2 > 40000 || maxChaseRange != -1 && leaderDist2 > maxChaseRange * maxChaseRange) {
                    this.clearTarget();
                    dx = this.targetPos[0] - this.posX;
                    dy = this.targetPos[1] - this.posY;
                    dist2 = dx * dx + dy * dy;
                }
            }

            // Back within 5 of the formation offset, updateRoute takes over again.
            if (followingFlag && dist2 <= 25) {
                this.orbitState = 0;
            }

            // An engaged unit with locks, once searchTimer reaches 5000, looks for the nearest
            // boss of the other fireMode within 100 but no closer than three times
            // renderer.getBounds()[3]; an idle unit waits 2000 ms and then, in gameMode 2,
            // searches toward its leader.
            if (!this.searching && !this.followsHero && this.renderState != 9) {
                GameObject found = null;
                // turnReach scales with speed over turnSpeed: speed 70 and turnSpeed 60 give
                // 70*180*1000 / (60*3149) = 66.
                int turnReach = this.speed * 180 * 1000 / (this.turnSpeed * 3149);
                if (this.engaged) {
                    this.idleTimer = 0;
                    if (this.searchTimer < 5000) {
                        this.searchTimer = (int) ((long) this.searchTimer + elapsed);
                    } else if (this.lockCount > 0) {
                        Actor bossList = GameCanvas.bossActor;
                        int count = bossList.count();
                        bossList.rewind();
                        int bestDist2 = 10000;
                        int reach = this.renderer.getBounds()[3] * 3;
                        int minReach = reach * reach;

                        for (int idx = 1; idx <= count; ++idx) {
                            GameObject candidate = bossList.next();
                            int ddx = candidate.posX - this.posX;
                            int ddy = candidate.posY - this.posY;
                            int d2 = ddx * ddx + ddy * ddy;
                            if (candidate.fireMode != this.fireMode && d2 <= bestDist2 && d2 >= minReach) {
                                bestDist2 = d2;
                                found = candidate;
                                this.searchTimer = 0;
                            }
                        }
                    }
                } else {
                    this.searchTimer = 0;
                    if (this.idleTimer < 2000) {
                        this.idleTimer = (int) ((long) this.idleTimer + elapsed);
                    } else if (this.followTarget) {
                        int lim = 2 * turnReach;
                        if (dist2 < lim * lim) {
                            this.followTarget = false;
                        }
                    } else if (this.leader != null && gameMode == 2) {
                        found = this.leader;
                        this.idleTimer = 0;
                    }
                }

                // Starting a search keeps the engaged target in savedTarget, aims straight at the
                // found object and sets turnDelay, so steering waits as turnDelay describes.
                if (found != null) {
                    this.searching = true;
                    if (this.engaged) {
                        this.savedTarget = this.currentTarget;
                    }

                    this.currentTarget = found;
                    this.targetPos[0] = this.currentTarget.posX;
                    this.targetPos[1] = this.currentTarget.posY;
                    dx = this.targetPos[0] - this.posX;
                    dy = this.targetPos[1] - this.posY;
                    dist2 = dx * dx + dy * dy;
                    this.aimRadius = 0;
                    if (this.turnSpeed != 0) {
                        this.turnDelay = turnReach;
                    } else {
                        this.turnDelay = 0;
                    }
                }
            }

            // Passing -dy makes bearings match headings, where 90 points toward smaller y.
            this.targetBearing = GameCanvas.atan2Deg(dx, -dy);
            // Outside the band aimRadius ± 5 the unit heads straight in, inside it turns away, and
            // within the band it flies across the bearing (+90), circling the point; with
            // aimRadius 50, distance 60 heads in, 40 turns away and 52 circles.
            int hiR = (this.aimRadius + 5) * 32 / 32;
            int loR = (this.aimRadius - 5) * 32 / 32;
            // Searching, formation return and detach routes zero the band, so the unit heads
            // straight in; otherwise no turn delay applies.
            if (!this.searching && !followingFlag && !this.detached) {
                this.turnDelay = -1;
            } else {
                hiR = 0;
                loR = 0;
                boolean aligned = false;
                int diff = this.targetBearing - this.heading;
                int absDiff = diff <= 0 ? -diff : diff;
                if (absDiff >= 360) {
                    absDiff -= 360;
                }

                if (absDiff <= 22) {
                    aligned = true;
                }

                // The delay ends once the bearing is within 22 degrees of the heading or the point
                // is at least twice turnReach away.
                if (this.turnDelay != -1 && (aligned || dist2 >= 4 * this.turnDelay * this.turnDelay)) {
                    this.turnDelay = -1;
                }
            }

            // An engaged unit keeps a boss search only if the delay cleared on the spot; otherwise
            // it drops the search and relocks savedTarget.
            if (this.engaged && this.searching && this.turnDelay != -1) {
                this.turnDelay = -1;
                this.searching = false;
                this.clearTarget();
                if (this.savedTarget != null) {
                    this.lockOnto(this.savedTarget);
                    this.savedTarget = null;
                }
            }

            if (this.turnDelay == -1) {
                // An engaged unit whose target is in state 4 holds its heading instead of
                // circling.
                if (this.engaged && !this.searching && this.currentTarget != null && this.currentTarget.renderState == 4) {
                    this.turnToward(this.heading, elapsed);
                } else {
                    int desired;
                    if (dist2 >= hiR * hiR) {
                        desired = this.targetBearing;
                    } else if (dist2 <= loR * loR) {
                        desired = this.targetBearing + 180;
                        if (desired >= 360) {
                            desired -= 360;
                        }
                    } else {
                        desired = this.targetBearing + 90;
                        if (desired >= 360) {
                            desired -= 360;
                        }
                    }

                    if (desired != -1) {
                        this.turnToward(desired, elapsed);
                    }
                }
            }

            // A search ends at its goal: a removed target sends the unit to seek a new one; within
            // 6 (32/8 + 2) it rolls 9 in 101 to drop a lock and then returns to its previous
            // target.
            if (this.searching) {
                if (this.currentTarget.renderState == 8) {
                    this.seekNearestTarget();
                } else {
                    int hitRange = 32 / 8 + 2;
                    if (dist2 <= hitRange * hitRange) {
                        if (0 + (random.nextInt() & 2147483647) % 101 <= 8 && this.lockCount > 0) {
                            --this.lockCount;
                            int[] tile = GameCanvas.toTileCoords(this.posX, this.posY);
                            // When the lock lands on the tile of the leader that is also the
                            // target, the unit seeks another target at once.
                            if (matchesTile((Enemy) this.currentTarget, tile[0], tile[1]) && this.currentTarget == this.leader) {
                                this.seekNearestTarget();
                            }

                            this.triggerAction(15);
                            // In gameMode 2 a unit out of locks hands its leader to the nearest
                            // helper.
                            if (gameMode == 2 && this.leader != null && this.lockCount <= 0) {
                                assignHelper(this.leader);
                            }
                        }

                        this.searching = false;
                        boolean wasEngaged = this.engaged;
                        this.clearTarget();
                        if (wasEngaged && this.savedTarget != null) {
                            this.lockOnto(this.savedTarget);
                            this.savedTarget = null;
                        }
                    }
                }
            } else if (this.renderState != 9) {
                // A unit with fireChance rolls every 10 s, at fireChance+1 in 101, to drop a lock.
                if (this.fireChance > 0) {
                    if (this.fireCheckTimer >= 10000L) {
                        this.fireCheckTimer = 0L;
                        if (0 + (random.nextInt() & 2147483647) % 101 <= this.fireChance) {
                            this.triggerAction(15);
                            if (gameMode == 2 && this.leader != null && this.lockCount <= 0) {
                                assignHelper(this.leader);
                            }
                        }
                    } else {
                        this.fireCheckTimer += elapsed;
                    }
                }

                // Engaged units fire through updateFiring while hitTest reports true and they are
                // not detached.
                boolean inRange = this.hitTest();
                if (this.engaged && inRange && !this.detached) {
                    this.updateFiring(elapsed);
                }
            }
        }
    }

    /**
     * Formation riding (not engaged, orbitState 0): copies the target's speed and heading and sits
     * at the stored offset from it for both position and drawing; returns true so updateTargeting
     * steers no further.
     */
    private boolean updateRoute(long elapsed) {
        if (!this.engaged && this.currentTarget != null && this.orbitState == 0) {
            this.speed = this.currentTarget.speed;
            this.heading = this.currentTarget.heading;
            this.posX = (short) (this.currentTarget.posX + this.relativeX);
            this.posY = (short) (this.currentTarget.posY + this.relativeY);
            this.offsetX = (short) (this.currentTarget.offsetX + this.relativeX);
            this.offsetY = (short) (this.currentTarget.offsetY + this.relativeY);
            this.turnToward(this.heading, elapsed);
            return true;
        } else {
            return false;
        }
    }

    private void cancelSearch() {
        this.searching = false;
        this.clearTarget();
    }

    private void updateFiring(long elapsed) {

        // Heat as a percentage: 170 heat gives 170*100/240 = 70.
        int pct = this.reloadProgress * 100 / 240;
        switch (this.attackLevel) {
            // Level 1 fires until overheated, then holds in stage 4 until the heat is fully
            // drained.
            case 1:
                if (this.reloading && this.fireStage == 0) {
                    this.fireStage = 4;
                } else if (this.reloadProgress == 0 && this.fireStage == 4) {
                    this.fireStage = 0;
                }

                if (this.fireStage != 4) {
                    this.performAction(20, elapsed);
                }
                break;
            // Level 2 slows to 500 ms at 30 percent, holds fire in stage 5 while overheated, then
            // fires every 2000 ms until the heat is gone and returns to 250.
            case 2:
                if (pct >= 30 && this.fireStage == 0) {
                    this.fireStage = 1;
                    this.fireDelay = 500;
                } else if (this.reloading && this.fireStage == 1) {
                    this.fireStage = 5;
                } else if (!this.reloading && this.fireStage == 5) {
                    this.fireStage = 3;
                    this.fireDelay = 2000;
                } else if (this.reloadProgress == 0 && this.fireStage == 3) {
                    this.fireStage = 0;
                    this.fireDelay = 250;
                }

                if (this.fireStage != 5) {
                    this.performAction(20, elapsed);
                }
                break;
            case 3:
                if (pct >= 50 && this.fireStage == 0) {
                    this.fireStage = 1;
                    this.fireDelay = 500;
                } else if (pct >= 80 && this.fireStage == 1) {
                    this.fireStage = 3;
                    this.fireDelay = 2000;
                } else if (this.reloadProgress == 0 && this.fireStage == 3) {
                    this.fireStage = 0;
                    this.fireDelay = 250;
                }

                this.performAction(20, elapsed);
                break;
            // Level 4 steps fireDelay 250, 500, 1500, 2000 at 50, 70 and 90 percent heat and
            // returns to 250 at 50 percent or less.
            case 4:
                if (pct >= 50 && this.fireStage == 0) {
                    this.fireStage = 1;
                    this.fireDelay = 500;
                } else if (pct >= 70 && this.fireStage == 1) {
                    this.fireStage = 2;
                    this.fireDelay = 1500;
                } else if (pct >= 90 && this.fireStage == 2) {
                    this.fireStage = 3;
                    this.fireDelay = 2000;
                } else if (pct <= 50 && this.fireStage == 3) {
                    this.fireStage = 0;
                    this.fireDelay = 250;
                }

                this.performAction(20, elapsed);
                break;
            case 5:
                if (pct >= 70 && this.fireStage == 0) {
                    this.fireStage = 1;
                    this.fireDelay = 500;
                } else if (pct >= 90 && this.fireStage == 1) {
                    this.fireStage = 3;
                    this.fireDelay = 2000;
                } else if (pct <= 70 && this.fireStage == 3) {
                    this.fireStage = 0;
                    this.fireDelay = 250;
                }

                this.performAction(20, elapsed);
        }

    }

    /**
     * Turns one frame's worth the short way toward angle, or not at all within 1 degree. Heading
     * 350 toward 10 gives diff -340, at least 180 and negative, so action 1 raises the heading and
     * it wraps through 360 to 0.
     */
    private void turnToward(int angle, long elapsed) {
        int turn = -1;
        int diff = angle - this.heading;
        int absDiff = diff <= 0 ? -diff : diff;
        if (absDiff > 1) {
            if (absDiff < 180) {
                if (diff < 0) {
                    turn = 2;
                } else {
                    turn = 1;
                }
            } else if (diff < 0) {
                turn = 1;
            } else {
                turn = 2;
            }
        }

        // saveTurnState records the previous turn state and resets it, so updateTurnTimer can tell
        // whether this frame changed direction.
        this.saveTurnState();
        if (turn != -1) {
            this.performAction(turn, elapsed);
        }

        this.updateTurnTimer(elapsed);
    }

    /**
     * Also sets the amount put back on respawn and re-entry.
     */
    public void setLockCount(int count) {
        this.lockCount = count;
        this.initialLockCount = count;
    }

    /**
     * When a slot's lock sprite finishes, its end sprite plays on the enemy found on that tile, or
     * else at the tile centre (tile 3 gives 3*32 + 16 = 112), and the tile is remapped. A slot
     * whose end sprite finishes is freed.
     */
    public static final void updateLockSprites(long elapsed) {
        if (lockedCount > 0) {
            int processed = 0;
            Actor bossList = GameCanvas.bossActor;
            Enemy enemy = null;
            int count = bossList.count();

            for (int slot = 0; slot < 3; ++slot) {
                int state = lockData[slot][0];
                if (state == 1) {
                    lockSprites[slot].advance(elapsed);
                    if (!lockSprites[slot].isPlaying()) {
                        // Only the slot last chosen by action 15 (selectedStage) plays the lock
                        // sound.
                        if (slot == GameCanvas.selectedStage) {
                            GameCanvas.playLockSound();
                        }

                        lockEndSprites[slot].playOnce();
                        lockData[slot][0] = 2;
                        boolean found = false;
                        bossList.rewind();

                        int idx;
                        for (idx = 1; idx <= count && !found; ++idx) {
                            enemy = (Enemy) bossList.next();
                            found = matchesTile(enemy, lockData[slot][1], lockData[slot][2]);
                        }

                        if (!found) {
                            lockData[slot][3] = lockData[slot][1] * 32 + 16;
                            lockData[slot][4] = lockData[slot][2] * 32 + 16;
                        } else {
                            lockData[slot][3] = enemy.offsetX;
                            lockData[slot][4] = enemy.offsetY;
                        }

                        GameCanvas.remapTile(lockData[slot][1], lockData[slot][2]);
                    }
                } else if (state == 2) {
                    lockEndSprites[slot].advance(elapsed);
                    if (!lockEndSprites[slot].isPlaying() && !lockEndSprites[slot].isPlaying()) {
                        lockData[slot][0] = 0;
                        --lockedCount;
                        --processed;
                    }
                }

                // processed counts live slots seen so the loop can stop after the last one; a slot
                // freed in this call cancels its own count.
                if (state != 0) {
                    ++processed;
                }
                if (processed >= lockedCount) {
                    return;
                }
            }

        }
    }

    /**
     * Draws the lock or end sprite of each live slot at its stored map position, stopping after
     * lockedCount slots.
     */
    public static final void drawLockSprites(Graphics graphics) {
        if (lockedCount > 0) {
            int drawn = 0;

            for (int slot = 0; slot < 3; ++slot) {
                if (lockData[slot][0] != 0) {
                    int drawX = GameCanvas.targetX + lockData[slot][3] + GameCanvas.cameraOffsetX;
                    int drawY = GameCanvas.gameStarted + lockData[slot][4] + GameCanvas.cameraOffsetY;
                    int state = lockData[slot][0];
                    if (state == 1) {
                        lockSprites[slot].draw(graphics, drawX, drawY);
                    } else if (state == 2) {
                        lockEndSprites[slot].draw(graphics, drawX, drawY);
                    }

                    ++drawn;
                    if (drawn >= lockedCount) {
                        return;
                    }
                }
            }

        }
    }

    /**
     * Contact costs 10 health and stuns, or kills at 0 or below.
     */
    public void onSeparateFrom(GameObject other) {
        this.health -= 10;
        if (this.health <= 0) {
            this.die();
        } else {
            this.startStun();
        }

    }

    /**
     * frameData[0] holds two flags, then left, top, right, bottom; reset clears the first flag.
     */
    public void setBounds(short left, short top, short right, short bottom) {
        this.boundsSet = true;
        this.frameData[0][0] = 1;
        this.frameData[0][2] = left;
        this.frameData[0][3] = top;
        this.frameData[0][4] = right;
        this.frameData[0][5] = bottom;
        this.frameData[0][1] = 1;
    }

    /**
     * A collision makes this unit try to lock onto the other, subject to lockOnto's conditions.
     */
    public void onCollideWith(GameObject other) {
        this.lockOnto(other);
    }

    /**
     * -1 turns fuel off; any other value fills the tank and becomes the refill amount.
     */
    public void setFuelLimit(int limit) {
        if (limit == -1) {
            this.fuelEnabled = false;
            this.fuel = 0;
            this.fuelLimit = 0;
        } else {
            this.fuelEnabled = true;
            this.fuel = limit;
            this.fuelLimit = limit;
        }

    }

    /**
     * Parks the unit in state 11, inactive and unengaged, until its wait ends.
     */
    public void finishDuty() {
        this.renderState = 11;
        this.isActive = false;
        this.needsSync = true;
        this.clearTarget();
    }

    /**
     * After a state 10 wait a duty unit becomes active and picks a target: the hero for followers,
     * otherwise the nearest target in gameMode 2.
     */
    private void onDutyEnd() {
        this.isActive = true;
        this.needsSync = false;
        if (this.followsHero) {
            this.lockOnto(GameCanvas.hero);
        } else if (gameMode == 2) {
            this.seekNearestTarget();
        }

    }

    /**
     * slot is 1-based: claimSlot(3) counts this unit in queueCounts[2]; 0 or less claims nothing.
     */
    public void claimSlot(int slot) {
        --slot;
        if (slot >= 0) {
            this.queueSlot = slot;
            ++queueCounts[slot];
        }

    }

    /**
     * Body sprite by levelIndex 0 to 2; other levels get none.
     */
    public void loadSprites() {
        switch (this.levelIndex) {
            case 0:
                this.bodySprite = Sprite.create(18);
                break;
            case 1:
                this.bodySprite = Sprite.create(19);
                break;
            case 2:
                this.bodySprite = Sprite.create(20);
        }

    }

    /**
     * -1 recycles and drops the weapon sprite; any other id creates a new one.
     */
    public void setWeaponSprite(int id) {
        if (id == -1) {
            if (this.weaponSprite != null) {
                this.weaponSprite.recycle();
                this.weaponSprite = null;
            }
        } else {
            this.weaponSprite = Sprite.create(id);
        }

    }

    /**
     * On the first call of a forced turn the unit goes inactive, turnSpeed is saved and raised to
     * 150, and the direction comes from the velocity signs, flipped for side edges. Each call
     * turns one step; once the heading lands within 10 degrees of bounceAngle the step is undone
     * and the turn state cleared.
     */
    private void bounceTurn(long elapsed, boolean reverse) {
        if (!this.isTurning) {
            GameCanvas.stopLoops();
            this.isActive = false;
            this.needsSync = true;
            this.isTurning = true;
            this.savedTurnSpeed = this.turnSpeed;
            this.turnSpeed = 150;
            this.turnDirection = 1;
            if (this.velocityX < 0 && this.velocityY > 0 || this.velocityX > 0 && this.velocityY < 0) {
                this.turnDirection = 2;
            }

            if (reverse) {
                if (this.turnDirection == 2) {
                    this.turnDirection = 1;
                } else {
                    this.turnDirection = 2;
                }
            }
        }

        short savedHeading = this.heading;
        this.saveTurnState();
        this.performAction(this.turnDirection, elapsed);
        if (this.bounceFlag) {
            this.bounceFlag = false;
            int adjusted = this.heading;
            int upper = this.bounceAngle + 10;
            int lower = this.bounceAngle - 10;
            // The ±10 window can cross 0 or 360: with bounceAngle 0 (window -10..10), heading 355
            // is taken as -5 and counts as inside.
            if (upper > 360 && adjusted < lower) {
                adjusted += 360;
            } else if (lower < 0 && adjusted > upper) {
                adjusted -= 360;
            }

            if (adjusted < upper && adjusted > lower) {
                this.heading = savedHeading;
                this.setTurnState((byte) 0);
            }
        }

        this.updateTurnTimer(elapsed);
    }

    /**
     * deathKind and needsSync must be set first: type 2 creates the five shared missile sprites,
     * type 0 a death sprite, and hit effects are made only when needsSync is false.
     */
    public void createEffectSprites() {
        if (this.deathKind == 2) {
            missileSprites = new Sprite[5];

            for (int idx = 0; idx < missileSprites.length; ++idx) {
                missileSprites[idx] = Sprite.create(6);
                missileSprites[idx].setGroup(0);
            }
        }

        if (this.deathKind == 0) {
            this.deathSprite = Sprite.create(6);
        }

        if (!this.needsSync) {
            this.hitEffectA = Sprite.create(4);
            this.hitEffectB = Sprite.create(14);
        }

    }

    /**
     * Starts the death animation once: the unit stops and goes inactive, hands its leader to a
     * helper in gameMode 2, passes its engaged target to every hero follower not waiting in state
     * 11, leaves the engaged list, and frees units targeting it when it is readyToRelease.
     */
    public void die() {
        if (this.renderState != 1) {
            this.isActive = false;
            this.needsSync = true;
            this.speed = 0;
            this.renderState = 1;
            if (this.leader != null && gameMode == 2) {
                assignHelper(this.leader);
            }

            if (this.engaged) {
                int count;
                int idx;
                if (this.currentTarget != null) {
                    count = GameCanvas.entityList.count();
                    GameCanvas.entityList.rewind();

                    for (idx = 1; idx <= count; ++idx) {
                        GameObject candidate = GameCanvas.entityList.next();
                        if (candidate != null && candidate.isElite && candidate != this) {
                            AirUnit unit = (AirUnit) candidate;
                            if (unit.followsHero && unit.renderState != 11) {
                                unit.lockOnto(this.currentTarget);
                            }
                        }
                    }
                }

                this.clearTarget();
            }

            if (this.readyToRelease) {
                clearTargetersOf(this);
            }

            if (this == GameCanvas.hero) {
                GameCanvas.cheatMode = true;
            }

            switch (this.deathKind) {
                case 0:
                    if (GameCanvas.hero == this) {
                        GameCanvas.playDeathSound();
                    }

                    this.activeSprite = this.deathSprite;
                    this.activeSprite.setGroup(0);
                    this.activeSprite.playOnce();
                    break;
                case 1:
                    this.renderer.setIndex(1);
                    this.renderer.playOnce();
                    break;
                case 2:
                    this.renderer.setIndex(1);
                    this.renderer.playOnce();
            }

        }
    }

    /**
     * Stuns for 2000 ms of blinking in update; calls while already stunned change nothing.
     */
    public void startStun() {
        if (!this.stunned) {
            this.stunned = true;
            this.isActive = false;
            this.needsSync = true;
        }

    }

    /**
     * Ignored once the unit is queued for removal. It needs hitEffectA and hitEffectB, which
     * createEffectSprites creates only when needsSync is false.
     */
    public void takeDamage(boolean useFront, int damage) {
        if (this.renderState != 8) {
            // needsSync is set even when the unit survives; returnToIdle may clear it once the hit
            // effect ends.
            this.needsSync = true;
            this.health -= damage;
            if (this.health <= 0) {
                this.die();
            } else {
                if (useFront) {
                    this.activeSprite = this.hitEffectA;
                } else {
                    this.activeSprite = this.hitEffectB;
                }

                this.activeSprite.setGroup(0);
                this.activeSprite.playOnce();
                this.effectActive = true;
                // Supported units detach on a second hit inside the 3800 ms window: they speed to
                // 92, drop their target and plan a route through every itemActor entry, nearest
                // first, or head for the far corner when there are none.
                if (this.hasSupport && !this.detached) {
                    ++this.hitStreak;
                    if (this.hitStreak >= 2) {
                        this.detached = true;
                        this.hitStreak = 0;
                        this.supportTimer = 0;
                        this.speedTarget = 92;
                        this.currentTarget = null;
                        int count = GameCanvas.itemActor.count();
                        if (count > 0) {
                            this.escortIndex = 0;
                            this.escortUnits = new Enemy[count];
                        } else {
                            this.escortIndex = -1;
                            this.escortUnits = null;
                            this.moveTargetToEdge();
                        }

                        GameCanvas.itemActor.rewind();

                        for (int idx = 1; idx <= count; ++idx) {
                            GameObject candidate = GameCanvas.itemActor.next();
                            this.escortUnits[idx - 1] = (Enemy) candidate;
                        }

                        if (count > 0) {
                            if (count > 1) {
                                this.sortEscortUnits(this.escortUnits, 1, 1, true);
                            }

                            this.targetPos[0] = this.escortUnits[this.escortIndex].posX;
                            this.targetPos[1] = this.escortUnits[this.escortIndex].posY;
                        }
                    }
                }
            }
        }

    }

    /**
     * Recursive insertion sort by squared distance from this unit: index walks an element toward
     * the front while it is closer (ascending) than its predecessor, then start moves one place
     * on. Called as (units, 1, 1, true), [far, near] becomes [near, far].
     */
    private void sortEscortUnits(Enemy[] units, int index, int start, boolean ascending) {
        // index 0 means the element reached the front, so sorting continues after start.
        if (index == 0) {
            this.sortEscortUnits(units, start + 1, start + 1, ascending);
        } else {
            if (index >= units.length) {
                return;
            }

            int dxCur = units[index].posX - this.posX;
            int dyCur = units[index].posY - this.posY;
            int curDist = dxCur * dxCur + dyCur * dyCur;
            int dxPrev = units[index - 1].posX - this.posX;
            int dyPrev = units[index - 1].posY - this.posY;
            int prevDist = dxPrev * dxPrev + dyPrev * dyPrev;
            if (ascending && curDist < prevDist || !ascending && curDist > prevDist) {
                Enemy tmp = units[index - 1];
                units[index - 1] = units[index];
                units[index] = tmp;
                this.sortEscortUnits(units, index - 1, start, ascending);
            } else {
                this.sortEscortUnits(units, start + 1, start + 1, ascending);
            }
        }

    }

    /**
     * Aims at the corner opposite the unit's half of the play area on each axis: a unit at x 200
     * with cursorX 240 is right of 120, so it aims at x edgeMargin.
     */
    private void moveTargetToEdge() {
        if (this.posX > GameCanvas.cursorX / 2) {
            this.targetPos[0] = GameCanvas.edgeMargin;
        } else {
            this.targetPos[0] = GameCanvas.cursorX - GameCanvas.edgeMargin;
        }

        if (this.posY > GameCanvas.cursorY / 2) {
            this.targetPos[1] = GameCanvas.edgeMargin;
        } else {
            this.targetPos[1] = GameCanvas.cursorY - GameCanvas.edgeMargin;
        }

    }

    public void saveTurnState() {
        this.prevTurnState = this.turnState;
        this.turnState = 0;
    }

    public void setTurnState(byte state) {
        this.turnState = state;
    }

    /**
     * A turn state that changes within 400 ms of the last accepted change is put back to the
     * previous one. After 400 ms the change is accepted and the timer restarts, except that a
     * direct switch between 1 and 2 goes to 0 first.
     */
    public void updateTurnTimer(long elapsed) {
        this.turnTimer = (int) ((long) this.turnTimer + elapsed);
        if (this.prevTurnState != this.turnState) {
            if (this.turnTimer < 400) {
                this.turnState = this.prevTurnState;
            } else {
                this.turnTimer = 0;
                if (this.turnState != 0 && this.prevTurnState != 0) {
                    this.turnState = 0;
                }
            }
        }

    }

    /**
     * Runs an action with zero elapsed time, so turns and the fire-delay count do not advance.
     */
    public void triggerAction(int action) {
        this.performAction(action, 0L);
    }

    /**
     * Action codes: 1 and 2 turn, 15 drops a lock, 16 and 20 fire, 17 and 18 play their animations
     * behind 2000 ms gates, 19 boosts, 25 slows to 30 until reached; other codes do nothing.
     */
    public void performAction(int action, long elapsed) {
        boolean turned = false;
        switch (action) {
            case 1:
                // Turn steps carry leftover ms in turnRemainder: turnSpeed 60 and 40 ms give step
                // 2 and use 33 ms, keeping 7.
                this.turnRemainder = (short) ((int) ((long) this.turnRemainder + elapsed));
                int step = this.turnSpeed * this.turnRemainder / 1000;
                this.turnRemainder -= (short) (step * 1000 / this.turnSpeed);
                this.heading += step;
                turned = true;
                this.setTurnState((byte) 1);
                break;
            case 2:
                this.turnRemainder = (short) ((int) ((long) this.turnRemainder + elapsed));
                step = this.turnSpeed * this.turnRemainder / 1000;
                this.turnRemainder -= (short) (step * 1000 / this.turnSpeed);
                this.heading -= step;
                turned = true;
                this.setTurnState((byte) 2);
                break;
            case 15:
                this.fireCheckTimer = 0L;
                // A lock needs locks left and, for the hero, 1000 ms since the last; it takes the
                // first free of the three slots at the unit's position and tile, and with no free
                // slot no lock is spent.
                if (this.lockCount > 0 && (GameCanvas.hero != this || this.hitCooldown >= 1000)) {
                    this.hitCooldown = 0;
                    int slot = -1;

                    for (int idx = 0; idx < 3; ++idx) {
                        if (lockData[idx][0] == 0) {
                            slot = idx;
                            break;
                        }
                    }

                    if (slot != -1) {
                        GameCanvas.selectedStage = slot;
                        --this.lockCount;
                        ++lockedCount;
                        lockSprites[slot].playOnce();
                        lockData[slot][3] = this.offsetX;
                        lockData[slot][4] = this.offsetY;
                        lockData[slot][0] = 1;
                        int[] tile = GameCanvas.toTileCoords(this.offsetX, this.offsetY);
                        lockData[slot][1] = tile[0];
                        lockData[slot][2] = tile[1];
                    }

                    // A unit out of locks stops its timed random drops.
                    if (this.fireChance > 0 && this.lockCount == 0) {
                        this.fireChance = 0;
                    }
                }
                break;
            // 16 marks actionTriggered and then falls through to the same shot as 20.
            case 16:
                this.actionTriggered = true;
            case 20: {
                // A shot is fired unless the gun is overheated or still inside the fire delay.
                boolean fired = true;
                this.actionTriggered = true;
                // Each allowed shot adds 31 heat and the one that would reach 240 is refused and
                // starts reloading, so from cold seven shots fire (217) and the eighth overheats.
                if (this.fireElapsed == 0L) {
                    if (this.reloading) {
                        this.pauseTimer += elapsed;
                        if (this.pauseTimer >= this.fireDelay) {
                            this.pauseTimer = 0L;
                        }

                        fired = false;
                    } else {
                        this.reloadProgress += 31;
                        if (this.reloadProgress >= 240) {
                            fired = false;
                            this.reloadProgress = 240;
                            this.reloadTimer = 0L;
                            this.reloading = true;
                        }
                    }
                } else {
                    fired = false;
                }

                // playFireBlockedSound is called only for an overheat refusal, never for a shot
                // held back by the fire delay.
                if (GameCanvas.hero == this) {
                    if (fired) {
                        GameCanvas.playGunSound();
                    } else if (this.fireElapsed == 0L) {
                        GameCanvas.playFireBlockedSound();
                    }
                }

                // With fireDelay 250 and 100 ms calls, the first call fires, fireElapsed then
                // reads 100 and 200 on calls two and three, which are refused, resets at 300, and
                // the fourth fires.
                this.fireElapsed += elapsed;
                if (this.fireElapsed >= this.fireDelay) {
                    this.fireElapsed = 0L;
                }

                if (fired) {
                    this.target = null;
                    if (this.weaponSprite != null) {
                        this.weaponSprite.playOnce();
                    } else {
                        this.renderer.setGroup(3);
                        this.renderer.playLooped();
                        this.rearmTimer = 0;
                    }

                    // waitTime serves as the best squared distance found so far by isInFireCone,
                    // -1 meaning none yet.
                    this.renderState = 2;
                    this.waitTime = -1;
                    Actor active = GameCanvas.activeList;
                    int count = active.count();
                    active.rewind();
                    // Boosting targets are tested at three points along x spaced by a third of
                    // renderer.getBounds()[2], so a wide target can be hit off centre.
                    int spread = -this.renderer.getBounds()[2] / 3;

                    // The nearest opposing unit inside the fire cone becomes the target.
                    for (int idx = 1; idx <= count; ++idx) {
                        // Every activeList entry is cast to AirUnit, so that list must hold
                        // AirUnits only.
                        AirUnit unit = (AirUnit) active.next();
                        short unitX = unit.offsetX;
                        short unitY = unit.offsetY;
                        if (!unit.needsSync && unit.fireMode != this.fireMode) {
                            if (unit.boosting) {
                                int probeX = unitX - spread;
                                for (int part = 0; part < 3 && this.target != unit; ++part) {
                                    if (this.isInFireCone(probeX, unitY)) {
                                        this.target = unit;
                                    }

                                    probeX += spread;
                                }
                            } else if (this.isInFireCone(unitX, unitY)) {
                                this.target = unit;
                            }
                        }
                    }

                    if (this.target != null) {
                        // Roll 0..100 against 70, 80 or 90 by level, 20 less when the target is in
                        // state 3: level 2 against such a target hits on rolls up to 60, 61 in
                        // 101.
                        int roll = 0 + (random.nextInt() & 2147483647) % (100 - 0 + 1);
                        int hitChance = roll;
                        switch (this.attackLevel) {
                            case 1:
                                hitChance = 70;
                                break;
                            case 2:
                                hitChance = 80;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                hitChance = 90;
                                break;
                            default:
                                break;
                        }

                        // maybeSpawnFlare runs before the state check, so a flare it triggers
                        // already lowers this shot's chance.
                        this.target.maybeSpawnFlare();
                        if (this.target.renderState == 3) {
                            hitChance -= 20;
                        }

                        if (roll <= hitChance) {
                            this.target.takeDamage(false, this.firePower);
                        }
                    }
                }
                break;
            }
            // Plays renderer group 4 in state 3 and makes the unit inactive, at most once per 2000
            // ms.
            case 17:
                if (this.actionCooldown >= 2000L) {
                    this.actionCooldown = 0L;
                    GameCanvas.stopLoops();
                    if (this == GameCanvas.hero) {
                        GameCanvas.cheatMode = true;
                    }

                    this.renderer.setGroup(4);
                    this.renderer.playOnce();
                    this.renderState = 3;
                    this.isActive = false;
                }
                break;
            // Plays group 5 in state 4 and stops the unit, saving its speed for state 4's end, at
            // most once per 2000 ms.
            case 18:
                if (this.downTimer >= 2000L) {
                    this.downTimer = 0L;
                    GameCanvas.stopLoops();
                    if (this == GameCanvas.hero) {
                        GameCanvas.cheatMode = true;
                    }

                    if (this.bodySprite == null) {
                    }

                    this.renderer.setGroup(5);
                    this.renderer.playOnce();
                    this.renderState = 4;
                    this.isActive = false;
                    this.needsSync = true;
                    this.savedSpeed = this.speed;
                    this.speed = 0;
                    this.speedBoost = false;
                    this.speedAccum = 0;
                }
                break;
            case 19:
                this.speedBoost = true;
                break;
            case 25:
                this.speedTarget = 30;
                this.speedRestorePending = true;
                break;
            default:
                break;
        }

        // Wraps heading into 0..359 even after a negative step: -3 stays -3, becomes 357, then
        // stays 357.
        if (turned) {
            this.heading %= 360;
            this.heading += 360;
            this.heading %= 360;
        }

    }

    /**
     * True when (x, y) lies within 20 degrees of the heading and closer than the best so far,
     * which it then records in waitTime. Near 0 the angle is shifted by 360: heading 5 (window
     * -15..25) takes bearing 350 as -10, inside.
     */
    private boolean isInFireCone(int x, int y) {
        boolean inCone = false;
        int dx = x - this.offsetX;
        int dy = y - this.offsetY;
        int dist2 = dx * dx + dy * dy;
        int angle = GameCanvas.atan2Deg(dx, -dy);
        int upper = this.heading + 20;
        int lower = this.heading - 20;
        int adjusted = angle;
        if (upper > 360 && angle < lower) {
            adjusted = angle + 360;
        } else if (lower < 0 && angle > upper) {
            adjusted = angle - 360;
        }

        if ((dist2 < waitTime || waitTime == -1) && adjusted >= lower && adjusted <= upper) {
            waitTime = dist2;
            inCone = true;
        }

        return inCone;
    }

    /**
     * Creates the three danger and six spark sprites on the first enable only; disabling keeps
     * them, and reset recycles them.
     */
    public void enableDanger(boolean enable) {
        if (!enable) {
            this.dangerEnabled = false;
        } else {
            this.dangerEnabled = true;
            if (this.dangerSprites == null) {
                this.dangerSprites = new Sprite[3];
                this.dangerPos = new int[3][2];
                this.dangerSprites[0] = Sprite.create(8);
                this.dangerSprites[1] = Sprite.create(9);
                this.dangerSprites[2] = Sprite.create(10);
            }

            if (this.sparkSprites == null) {
                this.sparkSprites = new Sprite[6];
                this.sparkPos = new int[6][2];

                for (int idx = 0; idx < 6; ++idx) {
                    this.sparkSprites[idx] = Sprite.create(3);
                    this.sparkPos[idx][0] = -1;
                }
            }

        }
    }

    /**
     * With no sprites created it only nulls the fields.
     */
    public void releaseDangerSprites() {
        int idx;
        if (this.dangerSprites != null) {
            for (idx = 0; idx < 3; ++idx) {
                if (this.dangerSprites[idx] != null) {
                    try {
                        this.dangerSprites[idx].recycle();
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("AirUnit releaseDangerState: ").append(e).toString());
                    }

                    this.dangerSprites[idx] = null;
                }
            }
        }

        this.dangerSprites = null;
        this.dangerPos = null;
        if (this.sparkSprites != null) {
            for (idx = 0; idx < 6; ++idx) {
                if (this.sparkSprites[idx] != null) {
                    this.sparkSprites[idx].recycle();
                    this.sparkSprites[idx] = null;
                }
            }
        }

        this.sparkSprites = null;
        this.sparkPos = null;
    }

    /**
     * State 2 draws the three danger sprites and then falls through to draw the live sparks, which
     * state 1 draws alone.
     */
    private void drawDangerSprites(Graphics graphics) {
        switch (this.dangerState) {
            case 2:
                for (int idx = 0; idx < 3; ++idx) {
                    int px = this.dangerPos[idx][0];
                    int py = this.dangerPos[idx][1];
                    int drawX = GameCanvas.targetX + px + GameCanvas.cameraOffsetX;
                    int drawY = GameCanvas.gameStarted + py + GameCanvas.cameraOffsetY;
                    this.dangerSprites[idx].draw(graphics, drawX, drawY);
                }
            case 1: {
                for (int idx = 0; idx < 6; ++idx) {
                    Sprite spark = this.sparkSprites[idx];
                    int px = this.sparkPos[idx][0];
                    int py = this.sparkPos[idx][1];
                    if (px != -1) {
                        spark.draw(graphics, GameCanvas.targetX + px + GameCanvas.cameraOffsetX, GameCanvas.gameStarted + py + GameCanvas.cameraOffsetY);
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Raises dangerState one step per call as health drops: with maxHealth 100, 50 or less gives 1
     * and 20 or less gives 2. Nothing here lowers it; reset and respawn set it back to 0.
     */
    private void updateDanger(long elapsed) {
        if (this.dangerState == 1 && this.health <= 20 * this.maxHealth / 100) {
            this.dangerState = 2;

            for (int idx = 0; idx < 3; ++idx) {
                this.dangerSprites[idx].playLooped();
            }
        } else if (this.dangerState == 0 && this.health <= 50 * this.maxHealth / 100) {
            this.dangerState = 1;
        }

        switch (this.dangerState) {
            case 2: {
                for (int idx = 0; idx < 3; ++idx) {
                    this.dangerSprites[idx].advance(elapsed);
                    // Danger sprites trail behind along the velocity by 1, 5 and 11, then shift 5
                    // along the heading using cos and sin scaled by 1000.
                    int offset = -1 + idx * 6;
                    if (idx == 0) {
                        offset += 2;
                    }

                    if (this.speed > 0) {
                        this.dangerPos[idx][0] = (this.posX * this.speed - offset * this.velocityX) / this.speed;
                        this.dangerPos[idx][1] = (this.posY * this.speed - offset * this.velocityY) / this.speed;
                    } else {
                        this.dangerPos[idx][0] = this.posX;
                        this.dangerPos[idx][1] = this.posY;
                    }

                    int radius = 5;
                    this.dangerPos[idx][0] = radius * GameCanvas.cos(this.heading) / 1000 + this.dangerPos[idx][0];
                    this.dangerPos[idx][1] = radius * GameCanvas.sin(this.heading) / 1000 + this.dangerPos[idx][1];
                }
            }
            // State 2 falls through here, so sparks continue alongside the danger sprites.
            case 1: {
                this.animTimer += elapsed;
                Sprite free = null;
                int freeSlot = -1;

                for (int idx = 0; idx < 6; ++idx) {
                    Sprite spark = this.sparkSprites[idx];
                    if (this.sparkPos[idx][0] != -1) {
                        spark.advance(elapsed);
                        if (!spark.isPlaying()) {
                            this.sparkPos[idx][0] = -1;
                        }
                    }

                    if (free == null && this.sparkPos[idx][0] == -1) {
                        free = spark;
                        freeSlot = idx;
                    }
                }

                // Every 250 ms a spark starts in the first free slot, 5 behind the unit or 14 in
                // state 2, shifted along the heading like the danger sprites; with all six busy
                // none starts.
                if (this.animTimer >= 250L) {
                    this.animTimer = 0L;
                    if (free != null) {
                        int offset = 5;
                        if (this.dangerState == 2) {
                            offset += 9;
                        }

                        if (this.speed > 0) {
                            this.sparkPos[freeSlot][0] = (this.offsetX * this.speed - offset * this.velocityX) / this.speed;
                            this.sparkPos[freeSlot][1] = (this.offsetY * this.speed - offset * this.velocityY) / this.speed;
                        } else {
                            this.sparkPos[freeSlot][0] = this.offsetX;
                            this.sparkPos[freeSlot][1] = this.offsetY;
                        }

                        int radius = 5;
                        this.sparkPos[freeSlot][0] = radius * GameCanvas.cos(this.heading) / 1000 + this.sparkPos[freeSlot][0];
                        this.sparkPos[freeSlot][1] = radius * GameCanvas.sin(this.heading) / 1000 + this.sparkPos[freeSlot][1];
                        free.playOnce();
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    static {
        // These sizes set the limits used throughout: three lock slots of five values, three
        // engaged units and ten queue counters.
        missileCount = -1;
        lockedCount = 0;
        lockData = new int[3][5];
        lockSprites = new Sprite[3];
        lockEndSprites = new Sprite[3];
        engagedCount = 0;
        engagedUnits = new AirUnit[3];
        queueCounts = new int[10];
        queueLimit = 4;
    }
}
