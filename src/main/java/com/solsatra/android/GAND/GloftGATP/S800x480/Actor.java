/*
 * Keeps every scene object as a doubly linked node in one of five layers, each with a per-type
 * event dispatcher and a numbered state machine. handleEvent takes events 1, 2 (update), 3 (draw),
 * 6 (tap), 8 and 9 and switches on typeId. Types with behaviour call onStateEvent, whose phase 0
 * runs on entry and phase 1 on exit (both from changeState), phase 2 on each update and phase 3 on
 * each draw. Each frame sortForDrawing culls off-screen actors of layer 0 to the tail with
 * drawOrder Integer.MAX_VALUE and depth-sorts the rest to the front, so loops stopping at that
 * value see only on-screen actors. A pool of 128 reusable actors supplies effects and projectiles,
 * and an 8 by 8 grid of spawn slots feeds GameUnit groups onto the map.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

final class Actor implements ScreenDimensions {
    /**
     * Number of entries sortForDrawing placed in sortBuffer on its last run; only indices below it
     * hold this frame's actors.
     */
    private static int sortedCount;
    /**
     * Count of marker actors (uid -10000 or -20000) set aside in markerBuffer during a sort in
     * scene type 3.
     */
    private static int markerCount;
    /**
     * Spawn slots form an 8 by 8 grid over the map, indexed row * 8 + column; each per-slot array
     * below has room for 8 entries, and slotCounts says how many are filled.
     */
    private static byte[] slotCounts;
    private static int firstFreeSlot;
    /**
     * Upper bound of the percentage getStat(4) * 100 / getStat(5) at which an entry may spawn;
     * slotMinEnergy holds the lower bound, and both bounds are inclusive.
     */
    private static byte[][] slotMaxEnergy;
    /**
     * Milliseconds until each entry may spawn again; updateSpawnSlots lowers them by the frame
     * time and floors them at zero.
     */
    private static int[][] slotCooldowns;
    /**
     * Cooldown loaded into slotCooldowns when the group spawned from that entry finishes, taken
     * from the spawn record in seconds times 1000.
     */
    private static int[][] slotCooldownMax;
    /**
     * Entry whose group currently occupies the slot, or -1 once that group has finished.
     */
    private static int[] slotChoice;
    private static byte[][] slotMinEnergy;
    /**
     * Unit type index per entry as returned by Level.unitTypeIndex; a negative value makes the
     * slot spawn nothing on that frame and choose again later.
     */
    static short[][] slotTypeIds;
    public static boolean autoPlay;
    /**
     * obtainFromPool builds the pool on its first use while this is still false.
     */
    private static boolean poolReady;
    /**
     * GameUnit spawned from each slot; null while the slot is free to pick another entry.
     */
    private static GameUnit[] slotZones;
    /**
     * Six by six grid of cell actors indexed row * 6 + column, created on demand by states 20 and
     * 21; the neighbour and tap lookups read it without a null check, so a cell must have
     * registered first.
     */
    public static Actor[] gridCells;
    private static int firstEmptySlot;
    /**
     * Head of layer 0 after the previous sort; when that actor is on screen again, sortForDrawing
     * rebuilds from the previous order instead of sorting from scratch.
     */
    private static Actor previousFirstActor;
    private static Actor[] actorPool;
    /**
     * Head and tail of each layer list. spawn puts type 50 in layer 1, types 51 and 52 in layer 2,
     * 53 in layer 3, 55 in layer 4 and every other type in layer 0, and the sorting, updating and
     * drawing loops here walk only layer 0.
     */
    static Actor[] layerHeads = new Actor[5];
    static Actor[] layerTails = new Actor[5];
    /**
     * Up to 32 active actors drawn from sheets 54 to 57, refilled by updateAll on every pass;
     * visibleCount tells how many slots are filled.
     */
    static Actor[] visibleActors = new Actor[32];
    static int visibleCount = 0;
    /**
     * Working arrays for sortForDrawing: sortBuffer takes the on-screen actors of layer 0 and
     * markerBuffer the markers set aside in scene type 3, so their sizes cap how many of each can
     * be on screen at once.
     */
    private static Actor[] sortBuffer = new Actor[3512];
    private static Actor[] markerBuffer = new Actor[128];
    /**
     * Sprite ids whose actors get their palette normalised through setPalette in init before the
     * palette and variant bits are recorded.
     */
    public static final int[] blockingTypes = {51, 53, 59, 60, 61};
    /**
     * Scratch for four x,y collision points filled by fillHitBox; sortForDrawing then reuses it as
     * the output array of pixelToTile.
     */
    private static int[] cornerBuffer = new int[8];
    /**
     * These four values are the move speeds that followWanderPath and reload pass on.
     * wanderSpeedSlow is 9/5 of toFixed(24), and each Max value is four times its base.
     */
    private static int wanderSpeedSlow = Level.toFixed(24) * 9 / 5;
    private static int wanderSpeedSlowMax = Actor.wanderSpeedSlow << 2;
    private static int wanderSpeedFast = Level.toFixed(36) * 9 / 5;
    private static int wanderSpeedFastMax = Actor.wanderSpeedFast << 2;
    /**
     * wanderTo picks each destination at a distance between half of this radius and the full
     * radius from the current position.
     */
    private static int wanderRadius = Level.toFixed(200);
    /**
     * Single sprite shared by all drawHealthBar calls, created the first time one is drawn.
     */
    public static AnimatedSprite healthBar = null;
    /**
     * Horizontal speed of a pickup bouncing in state 32; kind 27 instead picks a random speed up
     * to one unit short of this in either direction.
     */
    private static int moveStep = Level.toFixed(3);
    /**
     * Initial upward speed of the state-32 bounce; accel is added on every update, and jumpHeight
     * places the landing line that far along y from the starting point.
     */
    private static int jumpSpeed = Level.toFixed(30);
    private static int accel = Level.toFixed(20);
    private static int jumpHeight = Level.toFixed(80);
    /**
     * Speed that collectPickup and state 34 use to fly a pickup to its HUD target, in fixed units
     * per second because applyVelocity scales by frameMillis / 1000.
     */
    private static int dashSpeed = Level.toFixed(500);
    static final int reachDistance = Level.toFixed(48);
    /**
     * Running totals from applyPickup for item kinds 0 (A) and 1 (B); the Tens fields hold the
     * total divided by ten, rounded half up below 100 and never less than 1 once anything was
     * collected.
     */
    public static int collectedAmountA = 0;
    public static int collectedAmountB = 0;
    public static int collectedTensA = 0;
    public static int collectedTensB = 0;
    // Rows of 10 values per unit class: class id, range type, ..., wait range, attack animations, trigger tick, trigger chance
    private static int[] unitTable = {3, 0, 1, 2, 7, 15, 15, 15, 50, 20, 4, 0, 1, 2, 7, 18, 18, 18, 11, 20, 5, 1, 1, 2, 7, 22,
            35, 35, 3, 20, 6, 1, 3, 0, 5, 80, 85, 85, 9, 20, 7, 1, 5, 20, 25, 80, 98, 98, 12, 20, 8, 1, 5, 2, 7, 48, 48,
            48, 9, 20};
    /**
     * Sprite id for each unitTable row, returned by getUnitSpriteId; the six entries line up with
     * the six rows of unitTable.
     */
    private static int[] unitSpriteIds = {15, 18, 22, 75, 98, 48};
    /**
     * While true, the first attack by a type-20 actor with nothing locked always locks it and
     * shows a tip; after that, locking needs a roll under unitTable column 9.
     */
    public static boolean firstTrigger = true;
    /**
     * While true, the locked attacker's next hit deals half as much again, and that hit clears
     * this flag and lockedActor.
     */
    public static boolean criticalArmed = false;
    /**
     * Mirrored in Level flag 83; applyDamage clears it when the locked actor dies, and
     * resetTargetLock clears it with the rest of the lock.
     */
    public static boolean targetLocked = false;
    private static Actor lockedActor = null;
    public static boolean lockTipShown = false;
    /**
     * One 3-second timer shared by every actor in state 119: the first to enter starts it, and
     * once it has run out timerExpired lets all waiting actors move on.
     */
    private static boolean timerStarted = false;
    private static long timerDeadline = 0L;
    private static boolean timerExpired = false;
    /**
     * Copy of bonusCount written by applyBonusBackup(0) and recountBonuses and copied back by
     * applyBonusBackup(1).
     */
    private int savedBonusCount;
    boolean active;
    boolean isRemote;
    /**
     * Direction index. 0 to 7 select one of the directional animation versions, with 3, 5 and 7
     * drawn mirrored; 8 and 9 are the two-way facings set by faceTowards mode 2, and 9 is drawn
     * mirrored.
     */
    int facing;
    int uid;
    /**
     * Index of the next waypoint in pathSteps, counted down towards 0; a value below zero means
     * the path is used up.
     */
    int pathIndex;
    int typeId;
    /**
     * Tile footprint claimed by a type-22 actor: bytes 0 to 3 hold the rectangle and the rest hold
     * the original tile values, column by column.
     */
    private byte[] savedTileData;
    public int savedState;
    /**
     * Sort key in layer 0: insertIntoLayer keeps the list ascending by it, and sortForDrawing sets
     * 0 or the sorted index for on-screen actors and Integer.MAX_VALUE for culled ones.
     */
    int drawOrder;
    /**
     * Per-type data copied from the spawn record. For types 20 and 64, health lives in slots 22
     * and 24 and maximum health in 14 and 15; for type 62, slot 19 is the building index and slot
     * 18 the building kind.
     */
    int[] attributes;
    /**
     * Only pooled actors get this array; projectiles keep their kind in slot 0 and their arc start
     * in slots 1 and 2.
     */
    private int[] extraData;
    /**
     * World position in fixed point. screenX and screenY are the same point in pixels minus the
     * camera, refreshed by updateScreenPosition.
     */
    int worldX;
    int screenY;
    /**
     * Set for actors that drawOverlays pre-paints into a background layer; the draw handlers of
     * types 60 to 63 then skip painting, unless drawOverlapped clears the flag for one call.
     */
    boolean hasOverlay;
    /**
     * Incremented once per handleEvent call that gets past the visibility check, so update and
     * draw calls both count; changeState resets it.
     */
    private int stateTicks;
    boolean visible;
    boolean released;
    /**
     * Set on bonus buildings next to a building being placed. While true the +N% label is drawn,
     * and updateNeighborBonus counts that neighbour only once.
     */
    boolean highlighted;
    int screenX;
    /**
     * Shows the interaction icon above the actor and enables hitTestInteractIcon; completing a
     * tutorial task on the actor clears it.
     */
    boolean interactable;
    /**
     * First key of compareDepth: an actor with a higher class is drawn after one with a lower
     * class, whatever their positions.
     */
    int depthClass;
    int flipFlags;
    int paletteSlot;
    int paletteVariant;
    int worldY;
    int targetX;
    short[] pathSteps;
    int targetY;
    int fadeStep;
    /**
     * Fixed frame to paint, or -1 to use the animated sprite; hasFixedFrame tests it.
     */
    int frameId;
    /**
     * Count kept by updateNeighborBonus and recountBonuses; the building label shows twice this
     * value as a percentage.
     */
    int bonusCount;
    /**
     * Length of the current state-43 duel, chosen when the pair forms: 3000, 4000 or 6000 ms.
     */
    private int duelLengthMs;
    private int elapsedMs;
    private int waitTicks;
    /**
     * Random offset from the target chosen on entering state 117 and added on every update, so the
     * destination moves along with the target.
     */
    private int jitterX;
    private int jitterY;
    Actor nextActor;
    /**
     * Set while overlay mode has this creature faded out; it keeps updateAll updating the creature
     * at alpha 0 until the fade back in starts.
     */
    private boolean overlayFaded;
    public int state;
    public boolean selected;
    /**
     * Velocity in fixed units per second, applied each update by applyVelocity.
     */
    private int velX;
    private int velY;
    /**
     * Time left on the current straight leg of a move; startMove derives it from distance over
     * speed, and the type handlers count it down.
     */
    private int moveTimerMs;
    /**
     * Milliseconds since the last state change, counted by the type-64 update and compared with
     * duelLengthMs and with the 5-second and 10-second idle limits.
     */
    private int idleMs;
    /**
     * Battle group this unit belongs to; null outside battle.
     */
    GameUnit zone;
    private int savedDrawOrder;
    /**
     * Sticky flag set by detectNearbyThreat and cleared only when the creature's fade back in
     * starts.
     */
    private boolean hasNearbyEnemy;
    /**
     * Pause after a duel before the creature walks again; while positive, state 41 shows the idle
     * pose and no new duel partner is sought.
     */
    private int attackDelay;
    /**
     * Icon shown above the actor; 0 shows none, and any other value makes isSelectable return
     * false for ordinary actors.
     */
    int markerType;
    /**
     * In state 43, true for the partner whose effect is currently shown; the turn passes to the
     * other partner when its time runs out.
     */
    private boolean preparing;
    /**
     * Marker actor shown above this one, created by createMarker.
     */
    public Actor marker;
    Actor prevActor;
    /**
     * Opponent or duel partner; the battle states that approach, face or strike it read it without
     * a null check.
     */
    Actor target;
    /**
     * State before the last real change, written to building data field 11 by syncStateToSlot.
     */
    private int prevState;
    /**
     * Actor an effect follows; the effect returns itself to the pool once that owner's position
     * differs from its own.
     */
    private Actor ownerActor;
    AnimatedSprite sprite;
    /**
     * Actor a marker belongs to; in scene type 3, sortForDrawing links markers directly after it.
     */
    private Actor parentActor;
    /**
     * Pooled effect shown during a duel, released once the creature is no longer in state 43.
     */
    private Actor effectActor;
    /**
     * Index of the layer the actor is linked into, or -1 while it is unlinked.
     */
    int layerIndex = -1;
    /**
     * Both 255 and -1 mean fully opaque; drawing passes -1 for 255 and above, and fades move the
     * value in steps of 16.
     */
    int alpha = 255;
    /**
     * Like actors that have a zone, placeholders outside states 100 to 140 only advance their
     * animation in updateAll; isSelectable leaves placeholders out of most of its exclusions.
     */
    boolean isPlaceholder = false;
    /**
     * Lets drawOverlapped draw the actor even when its alpha is 0.
     */
    boolean showAlways = false;
    /**
     * After sortForDrawing these hold tile coordinates of the collision footprint: [0] and [1]
     * come from the first point, [3] from the second point's y and [2] from the third point's x.
     */
    public short[] screenBounds = new short[4];
    /**
     * Kills made by this unit, counted in onAttackState; damageEnemies credits kills to
     * allyUnits[0].
     */
    public int kills = 0;
    /**
     * Marks a building whose tap opens screen 31 naming its product instead of the usual menus.
     */
    public boolean isSpecial = false;

    /**
     * Places the shared sprite's top-left corner at x - 16, y - 12 with animation 7, paints it,
     * then advances it by the frame time, so the bar animates only while something draws it.
     */
    private static void drawHealthBar(int x, int y, int alpha) {
        if (healthBar == null) {
            healthBar = new AnimatedSprite(Level.sprites[22], x, y);
        }
        healthBar.setAnimation(7, -1);
        healthBar.setAlpha(alpha);
        healthBar.setPosition(x - 16, y - 12);
        healthBar.paint();
        healthBar.update(GLLib.frameMillis);
    }

    /**
     * Mode 0 copies bonusCount into savedBonusCount for each bonus building (type 62, kind 1) and
     * mode 1 copies it back; every call clears highlighted. The loop stops at the first culled
     * actor, so it covers only the sorted on-screen part of layer 0.
     */
    static void applyBonusBackup(int mode) {
        for (Actor actor = layerHeads[0]; actor != null && actor.drawOrder != Integer.MAX_VALUE; actor = actor.nextActor) {
            if (actor.typeId == 62 && actor.attributes[18] == 1) {
                actor.highlighted = false;
                if (mode == 1) {
                    actor.bonusCount = actor.savedBonusCount;
                }
                if (mode == 0) {
                    actor.savedBonusCount = actor.bonusCount;
                }
            }
        }
    }

    /**
     * Runs one update of wandering: the creature moves by its velocity, and when the leg's timer
     * runs out it starts the next leg. The next waypoint comes from pathSteps, counted down in
     * attributes[23]; once those run out, wanderTo plans a new destination.
     */
    private void followWanderPath(int moveState) {
        applyVelocity();
        if (moveTimerMs <= 0) {
            // 70 of every 100 rolls keep the slow speed and the rest take the fast one; state 42
            // uses four times either speed, and any other state stands still.
            int roll = GLLib.random(0, 100);
            int radius;
            int speed;
            switch (moveState) {
                case 41:
                    speed = roll < 70 ? wanderSpeedSlow : wanderSpeedFast;
                    radius = wanderRadius;
                    break;
                case 42:
                    speed = roll < 70 ? wanderSpeedSlowMax : wanderSpeedFastMax;
                    radius = wanderRadius;
                    break;
                default:
                    radius = 0;
                    speed = 0;
                    break;
            }
            // Each leg starts from the current position, because startMove measures from worldX
            // and worldY before aiming at the next waypoint.
            if (attributes[23] > 0) {
                attributes[23]--;
                Level.pathFinder.setPath(pathSteps, pathSteps.length);
                Level.fillPoint(Level.pathFinder.getX(attributes[23]), Level.pathFinder.getY(attributes[23]), Level.tmp);
                startMove(false, Level.toFixed(Level.tmp[0]), Level.toFixed(Level.tmp[1]), speed, moveState);
            } else {
                // Snaps onto the end of the last leg so the new plan starts from that exact point
                // rather than from wherever the timed movement stopped.
                worldX = targetX;
                worldY = targetY;
                wanderTo(radius, speed, moveState);
            }
        }
    }

    /**
     * Only type-55 areas answer; attributes 6 to 13 are the x,y pairs of four corners of a convex
     * quadrilateral. For each edge, the cross product of the edge with the vector from its start
     * to the point must not be negative, so points on an edge count as inside. With corners (0,0),
     * (10,0), (10,10), (0,10), the point (5,5) gives 10 * 5 - 5 * 0 = 50 on the first edge, while
     * (5,-1) gives -10 and is outside.
     */
    private boolean containsPoint(int x, int y) {
        if (typeId == 55) {
            int[] corners = {attributes[6], attributes[7], attributes[8], attributes[9], attributes[10], attributes[11], attributes[12], attributes[13]};
            for (int k = 0; k < 8; k += 2) {
                int cornerX = corners[k];
                int cornerY = corners[k + 1];
                if ((corners[(k + 2) % 8] - cornerX) * (y - cornerY) - (x - cornerX) * (corners[(k + 3) % 8] - cornerY) < 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Copies this building's state into Level building data: field 6 always gets the state, and
     * field 11 gets the previous state except in states 15 and 16. A negative building index
     * writes nothing.
     */
    private void syncStateToSlot(int building) {
        if (building >= 0) {
            if (state != 15 && state != 16) {
                Level.setBuildingData(building, 11, prevState);
            }
            Level.setBuildingData(building, 6, state);
        }
    }

    /**
     * Stops movement and chooses the animation for a wandering state from the sprite id in
     * attributes[5]. Only sheets 51, 52, 59 and 60 get directional versions, and every case that
     * ends at -1 leaves the current animation playing.
     */
    private void playStateAnimation(int forState) {
        velX = 0;
        velY = 0;
        int animation;
        found: {
            switch (forState) {
                case 40:
                case 44:
                    // An attributes[7] outside 0 to 7 is played directly as an animation id;
                    // inside that range only the listed sheets switch to their directional idle.
                    if (attributes[7] >= 0 && attributes[7] <= 7 || attributes[7] >= 0 && attributes[7] <= 7) {
                        switch (attributes[5]) {
                            case 51:
                            case 52:
                            case 59:
                            case 60:
                                animation = directionalAnimation(0);
                                break found;
                            default:
                                break;
                        }
                        break;
                    }
                    animation = attributes[7];
                    break found;
                case 41:
                    switch (attributes[5]) {
                        case 51:
                        case 52:
                        case 59:
                        case 60:
                            animation = directionalAnimation(5);
                            break found;
                        default:
                            break;
                    }
                    break;
                case 42:
                    switch (attributes[5]) {
                        case 51:
                        case 59:
                        case 60:
                            animation = directionalAnimation(10);
                            break found;
                        case 52:
                            animation = directionalAnimation(5);
                            break found;
                        default:
                            break;
                    }
                    break;
                case 43:
                    // The duel pose exists only for the two-way facings 8 and 9, which state 43
                    // sets through faceTowards mode 2.
                    if (facing > 7) {
                        switch (attributes[5]) {
                            case 51:
                            case 59:
                            case 60:
                                animation = directionalAnimation(17);
                                break found;
                            case 52:
                                animation = directionalAnimation(13);
                                break found;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
            animation = -1;
        }
        if (animation != -1) {
            sprite.setAnimation(animation, -1);
        }
    }

    /**
     * unlink moves each layer head on to the next actor, so the inner loop runs until the layer is
     * empty.
     */
    static void clearLayers() {
        for (int layer = 0; layer < 5; layer++) {
            while (layerHeads[layer] != null) {
                layerHeads[layer].unlink();
            }
            if (layerTails[layer] != null) {
                layerTails[layer] = null;
            }
        }
    }

    /**
     * Uses the first frame of the current animation so the brackets stay put while it plays; the
     * left pair of frames is shifted 8 pixels left, and all four are drawn 3 pixels above their
     * corner.
     */
    public static void drawSelectionBrackets() {
        if (Level.selectedActor != null) {
            Level.selectedActor.getFrameBounds(Level.tmp, true);
            int[] rect = Level.tmp;
            Level.sprites[8].paintFrame(GLLib.canvas, 39, rect[0] - 8, rect[1] - 3, 0);
            Level.sprites[8].paintFrame(GLLib.canvas, 41, rect[0] - 8, rect[3] - 3, 0);
            Level.sprites[8].paintFrame(GLLib.canvas, 40, rect[2], rect[1] - 3, 0);
            Level.sprites[8].paintFrame(GLLib.canvas, 42, rect[2], rect[3] - 3, 0);
        }
    }

    /**
     * State handler shared by all actor types. Phase 0 runs on entry and phase 1 on exit, both
     * from changeState; phase 2 is the step on each update, called from handleEvent, and phase 3
     * the step on each draw, called from drawUnit or the draw event. States 10 to 16 mirror
     * building data, 20 to 22 drive grid cells, 32 to 34 pickups, 40 to 44 wandering creatures and
     * 50 an idle unit; 100 to 119 are battle states.
     */
    private void onStateEvent(int forState, int phase) {
        switch (forState) {
            case 10:
                if (phase == 0) {
                    syncStateToSlot(attributes[19]);
                }
                if (phase == 2) {
                    int building = attributes[19];
                    // When production has run out (field 5 at or below zero) for a building whose
                    // kind is neither 0 nor 2, a marker appears above it and it waits in state 11.
                    if (building != -1 && attributes[18] != 0 && attributes[18] != 2 && Level.getBuildingData(building, 5) <= 0) {
                        marker = createMarker(1, this);
                        changeState(11);
                    }
                }
                break;
            case 11:
                if (phase == 0) {
                    int building = attributes[19];
                    // Entering the waiting state zeroes field 5 before the state is copied into
                    // the building data.
                    Level.setBuildingData(building, 5, 0);
                    syncStateToSlot(building);
                }
                break;
            case 12:
                if (phase == 0) {
                    int building = attributes[19];
                    // Entering state 12 reloads the sheet from attributes[5] and the fixed frame
                    // from attributes[6], sets hasOverlay so the building is painted through
                    // drawOverlays, and marks the level dirty.
                    updateScreenPosition();
                    frameId = -1;
                    sprite.setSpriteSheet(Level.sprites[attributes[5]]);
                    frameId = attributes[6];
                    sprite.setSpriteSheet(Level.sprites[attributes[5]]);
                    frameId = attributes[6];
                    hasOverlay = true;
                    Level.dirty = true;
                    syncStateToSlot(building);
                }
                if (phase == 2) {
                    int building = attributes[19];
                    // When field 5 runs out, an active quest 43 is closed and screen 50 opened.
                    // Kind 2 then goes straight back to state 10; other kinds log event 31 (or
                    // event 7 when field 4 is 1), return to state 10 and restart the timer.
                    if (building != -1 && Level.getBuildingData(building, 5) <= 0) {
                        if (Level.questActive[43]) {
                            Level.setQuestState(43, false, false);
                            Level.setQuestDone(43, false);
                            Level.openScreen(50);
                        }
                        if (attributes[18] == 2) {
                            changeState(10);
                        } else {
                            int product = Level.getBuildingData(building, 3);
                            if (Level.getBuildingData(building, 4) != 1) {
                                Level.logEvent(31, product);
                            } else {
                                Level.logEvent(7, product);
                            }
                            changeState(10);
                            // Restarting the timer here keeps state 10's next update from seeing
                            // an expired timer and raising the marker again at once.
                            Level.setBuildingData(building, 5, Level.productionSeconds(building) * 1000);
                        }
                        Level.dirty = true;
                    }
                }
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                if (phase == 0) {
                    syncStateToSlot(attributes[19]);
                }
                break;
            case 20:
                if (phase == 0) {
                    // A cell shows the fixed frame from attributes[5] through the overlay layer
                    // and registers under index attributes[6] of the 6 by 6 grid; its state is
                    // saved so that init can restore it.
                    frameId = attributes[5];
                    hasOverlay = true;
                    if (gridCells == null) {
                        gridCells = new Actor[36];
                    }
                    int cell = attributes[6];
                    gridCells[cell] = this;
                    saveStateRecord();
                }
                break;
            case 21:
                if (phase == 0) {
                    if (gridCells == null) {
                        gridCells = new Actor[36];
                    }
                    // Leaving the grid removes the cell from gridCells and from its layer, retires
                    // it with typeId -1, and keeps state 21 in its saved record.
                    int cell = attributes[6];
                    gridCells[cell] = null;
                    unlink();
                    typeId = -1;
                    Level.dirty = true;
                    saveStateRecord();
                }
                break;
            case 22:
                if (phase == 0) {
                    // State 22 plays animation 0, which the type-63 draw paints over the fixed
                    // frame.
                    sprite.setAnimation(0, -1);
                    saveStateRecord();
                }
                break;
            case 32:
                if (phase == 0) {
                    // The horizontal launch speed depends on the item kind in itemTable column 3:
                    // kind 0 goes left, kind 1 right, kind 27 gets a random speed, and any other
                    // kind rises straight up. The landing line targetY lies jumpHeight along y
                    // from the start.
                    if (Level.itemTable[attributes[5]][3] == 0) {
                        velX = -moveStep;
                    } else if (Level.itemTable[attributes[5]][3] == 1) {
                        velX = moveStep;
                    } else if (Level.itemTable[attributes[5]][3] == 27) {
                        velX = GLLib.random(-moveStep + Level.toFixed(1), moveStep - Level.toFixed(1) + 1);
                    } else {
                        velX = 0;
                    }
                    velY = -jumpSpeed;
                    targetY = this.worldY + jumpHeight;
                }
                if (phase == 2) {
                    // In units of toFixed(1), velY starts at -30 and gains 20 per update, so y
                    // runs -30, -40, -30, 0, 50, 120. At 120, past the line at 80 with velY now
                    // 90, the speed halves to 45 and the pickup bounces back. Once a halved speed
                    // is 20 or less it stops and waits in state 33.
                    this.worldX += velX;
                    this.worldY += velY;
                    velY += accel;
                    if (this.worldY > targetY && velY > 0) {
                        velY >>= 1;
                        if (velY > accel) {
                            velY = -velY;
                            break;
                        }
                        velX = 0;
                        velY = 0;
                        changeState(33);
                    }
                }
                break;
            case 33:
                if (phase == 0) {
                    // The pickup lies for 5 to 8 seconds; the type-21 update counts moveTimerMs
                    // down, and overlay mode collects it at once.
                    moveTimerMs = GLLib.random(5000, 8000);
                }
                if (phase == 2 && (moveTimerMs <= 0 || Level.isOverlayMode())) {
                    // collectPickup switches to state 34 through startMove, so this branch does
                    // not run again for this pickup.
                    collectPickup();
                    interactable = false;
                }
                break;
            case 34:
                if (phase == 2) {
                    // The flight homes in: on every update the velocity is re-aimed from the
                    // current screen position at the HUD target, which also re-enters state 34 and
                    // clears stateTicks. Within 50 pixels on both axes the item is applied, except
                    // kind 20, and state 31 lets the type-21 update unlink it.
                    applyVelocity();
                    startMove(true, targetX, targetY, dashSpeed, 34);
                    if (Level.abs(screenX - targetX) < 50 && Level.abs(screenY - targetY) < 50) {
                        if (Level.itemTable[attributes[5]][3] != 20) {
                            applyPickup();
                        }
                        changeState(31);
                    }
                }
                break;
            case 40:
                if (phase == 0) {
                    playStateAnimation(40);
                }
                if (phase == 2) {
                    // Each wandering state keeps its fade running on every update, and selecting
                    // the creature holds it in state 44.
                    updateFade();
                    if (this == Level.selectedActor) {
                        changeState(44);
                    }
                }
                break;
            case 41:
                if (phase == 0) {
                    // An attackDelay left over from a duel shows the idle pose first and switches
                    // to the walk once it runs out; only after that does followWanderPath move the
                    // creature.
                    playStateAnimation(attackDelay > 0 ? 40 : 41);
                }
                if (phase == 2) {
                    updateFade();
                    if (this == Level.selectedActor) {
                        changeState(44);
                        break;
                    }
                    if (attackDelay > 0) {
                        attackDelay -= GLLib.frameMillis;
                        if (attackDelay <= 0) {
                            playStateAnimation(41);
                        }
                        break;
                    }
                    followWanderPath(41);
                }
                break;
            case 42:
                if (phase == 0) {
                    playStateAnimation(42);
                }
                if (phase == 2) {
                    updateFade();
                    if (this == Level.selectedActor) {
                        changeState(44);
                        break;
                    }
                    followWanderPath(42);
                }
                break;
            case 43:
                if (phase == 0) {
                    playStateAnimation(43);
                }
                if (phase == 2) {
                    updateFade();
                    if (this == Level.selectedActor) {
                        changeState(44);
                        // Selecting either duellist puts both into state 44; the rest of this
                        // update still runs, with the counters changeState has just cleared.
                        target.changeState(44);
                    }
                    // Once idle longer than duelLengthMs, both partners resume wandering facing
                    // each other, this one after a 500 ms attackDelay.
                    if (idleMs > duelLengthMs) {
                        attackDelay = 500;
                        faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 8);
                        changeState(41);
                        target.faceTowards(target.worldX, target.worldY, this.worldX, this.worldY, 8);
                        target.changeState(41);
                        break;
                    }
                    // The partners take turns: the preparing one shows its effect while the
                    // other's is hidden. The limit GLLib.random(1000, 2000) is evaluated afresh on
                    // every update.
                    if (preparing) {
                        elapsedMs += GLLib.frameMillis;
                        if (elapsedMs < GLLib.random(1000, 2000)) {
                            if (effectActor != null) {
                                effectActor.visible = true;
                            }
                            if (target.effectActor != null) {
                                target.effectActor.visible = false;
                            }
                            break;
                        }
                        elapsedMs = 0;
                        preparing = false;
                        target.preparing = true;
                    }
                }
                break;
            case 44:
                if (phase == 0) {
                    playStateAnimation(44);
                }
                // A held creature is released once it is neither the active nor the selected actor
                // and input is enabled: kind-1 creatures go back to wandering on 70 of 100 rolls
                // and idle otherwise, and other kinds idle.
                if (phase == 2 && this != Level.activeActor && this != Level.selectedActor && Level.inputEnabled) {
                    if (attributes[13] == 1) {
                        if (GLLib.random(0, 100) < 70) {
                            changeState(41);
                            wanderTo(wanderRadius, wanderSpeedSlow, 41);
                            break;
                        }
                        changeState(40);
                        break;
                    }
                    changeState(40);
                }
                break;
            case 50:
                if (phase == 0) {
                    velX = 0;
                    velY = 0;
                    // Idle unit: stands still in its directional idle pose, and its update does
                    // nothing.
                    int animation = directionalAnimation(0);
                    if (animation != -1) {
                        sprite.setAnimation(animation, -1);
                    }
                }
                break;
            case 100:
                if (phase == 2) {
                    // On the next update the unit faces its zone's position (or plays animation 1
                    // without a zone) and goes to state 102 to look for a target. While no target
                    // is found, 102 sends it back here, so the two states alternate on every
                    // update.
                    if (this.zone != null) {
                        faceTowards(this.worldX, this.worldY, this.zone.posX, this.zone.posY, 8);
                        int animation = directionalAnimation(0);
                        sprite.setAnimation(animation, -1);
                    } else {
                        sprite.setAnimation(1, -1);
                    }
                    changeState(102);
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 101:
                if (phase == 0) {
                    target = null;
                    pathSteps = null;
                    // State 101 walks the unit to targetX and targetY, which must already be set;
                    // clearing target makes state 102 choose afresh on arrival.
                    Level.pixelToTile(Level.fromFixed(this.worldX), Level.fromFixed(this.worldY), Level.tmp);
                    boolean startBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
                    Level.pixelToTile(Level.fromFixed(targetX), Level.fromFixed(targetY), Level.tmp);
                    boolean endBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
                    // A blocked start or end tile leaves pathSteps null, and the update then walks
                    // in a straight line with GameUnit.tryMove.
                    if (startBlocked || endBlocked) {
                        break;
                    }
                    computePath(this.worldX, this.worldY, targetX, targetY);
                }
                if (phase == 2) {
                    // Path following, repeated in states 103, 107, 111, 114 and 117. Load the
                    // stored path, take waypoint pathIndex (the exact target once the index
                    // reaches 0, instead of that tile's point), face the waypoint or the target,
                    // move with GameUnit.stepToward by up to toFixed(12), and count the index down
                    // when the step reaches the waypoint.
                    if (pathSteps != null) {
                        Level.pathFinder.setPath(pathSteps, pathSteps.length);
                        Level.fillPoint(Level.pathFinder.getX(pathIndex), Level.pathFinder.getY(pathIndex), Level.tmp);
                        int[] position = {this.worldX, this.worldY};
                        int[] waypoint = {Level.toFixed(Level.tmp[0]), Level.toFixed(Level.tmp[1])};
                        if (pathIndex == 0) {
                            waypoint[0] = targetX;
                            waypoint[1] = targetY;
                        }
                        faceTowards(this.worldX, this.worldY, waypoint[0], waypoint[1], 8);
                        int animation = directionalAnimation(5);
                        if (animation != sprite.animation) {
                            sprite.setAnimation(animation, -1);
                        }
                        boolean reached = GameUnit.stepToward(position, Level.toFixed(12), waypoint);
                        setPosition(position[0], position[1], true);
                        if (reached) {
                            pathIndex--;
                        }
                        if (pathIndex < 0) {
                            // Arrival faces the zone's position and hands over to target
                            // selection.
                            faceTowards(this.worldX, this.worldY, this.zone.posX, this.zone.posY, 8);
                            int idleAnimation = directionalAnimation(0);
                            sprite.setAnimation(idleAnimation, -1);
                            changeState(102);
                            break;
                        }
                    } else if (GameUnit.tryMove(this, targetX, targetY, 10, 12)) {
                        faceTowards(this.worldX, this.worldY, this.zone.posX, this.zone.posY, 8);
                        int animation = directionalAnimation(0);
                        sprite.setAnimation(animation, -1);
                        changeState(102);
                        break;
                    }
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 102:
                if (phase == 0) {
                    // A living target is kept. Otherwise the first opponent in slots 0 to 4 that
                    // is alive and has no target of its own is preferred, then any living one, so
                    // attackers tend to spread over the opponents.
                    if (target != null && !target.isDead()) {
                        break;
                    }
                    GameUnit ownZone = this.zone;
                    Actor[] opponents;
                    if (ownZone.isAlly(this)) {
                        opponents = ownZone.enemyUnits;
                    } else {
                        opponents = ownZone.allyUnits;
                    }
                    Actor chosen = null;
                    for (int k = 0; k < 5; k++) {
                        if (opponents[k] != null && opponents[k].target == null && !opponents[k].isDead()) {
                            chosen = opponents[k];
                            break;
                        }
                    }
                    if (chosen == null) {
                        for (int k = 0; k < 5; k++) {
                            if (opponents[k] != null && !opponents[k].isDead()) {
                                chosen = opponents[k];
                                break;
                            }
                        }
                    }
                    target = chosen;
                    // The chosen opponent takes this unit as its target when it has none yet.
                    if (target != null && target.target == null) {
                        target.target = this;
                    }
                }
                if (phase == 2) {
                    // With no target the unit goes back to 100; a target in state 116 is
                    // surrounded (117); any other target is approached (103).
                    if (target == null) {
                        changeState(100);
                    } else if (target.state == 116) {
                        changeState(117);
                    } else {
                        changeState(103);
                    }
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 103:
                if (phase == 0) {
                    // Ranged units (rangeType 1) attack from where they stand, except class 7 when
                    // no opponent is 120 pixels or more away, which closes in like a melee unit.
                    // Units that close in plan a path to the target's position at entry.
                    int range = rangeType();
                    if (!(findDistantEnemy() == null && unitClass() == 7) && range == 1) {
                        targetX = this.worldX;
                        targetY = this.worldY;
                        changeState(104);
                        break;
                    }
                    targetX = target.worldX;
                    targetY = target.worldY;
                    pathSteps = null;
                    Level.pixelToTile(Level.fromFixed(this.worldX), Level.fromFixed(this.worldY), Level.tmp);
                    boolean startBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
                    Level.pixelToTile(Level.fromFixed(targetX), Level.fromFixed(targetY), Level.tmp);
                    boolean endBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
                    if (startBlocked || endBlocked) {
                        break;
                    }
                    computePath(this.worldX, this.worldY, targetX, targetY);
                }
                if (phase == 2) {
                    // The goal follows the moving target on every update, while the path leads to
                    // where the target stood at entry; once that path runs out, a new one is
                    // planned from the current position.
                    targetX = target.worldX;
                    targetY = target.worldY;
                    // Arrival means within 32 pixels, a squared pixel distance of at most 1024:
                    // offsets of 20 and 24 give 400 + 576 = 976.
                    boolean arrived = 1024 >= Level.fromFixed(this.worldX - targetX) * Level.fromFixed(this.worldX - targetX)
                            + Level.fromFixed(this.worldY - targetY) * Level.fromFixed(this.worldY - targetY);
                    if (!arrived) {
                        if (pathSteps != null) {
                            Level.pathFinder.setPath(pathSteps, pathSteps.length);
                            Level.fillPoint(Level.pathFinder.getX(pathIndex), Level.pathFinder.getY(pathIndex), Level.tmp);
                            int[] position = {this.worldX, this.worldY};
                            int[] waypoint = {Level.toFixed(Level.tmp[0]), Level.toFixed(Level.tmp[1])};
                            if (pathIndex == 0) {
                                waypoint[0] = targetX;
                                waypoint[1] = targetY;
                            }
                            faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 8);
                            int animation = directionalAnimation(5);
                            if (animation != sprite.animation) {
                                sprite.setAnimation(animation, -1);
                            }
                            boolean reached = GameUnit.stepToward(position, Level.toFixed(12), waypoint);
                            setPosition(position[0], position[1], true);
                            if (reached) {
                                pathIndex--;
                            }
                            if (pathIndex < 0) {
                                pathSteps = null;
                                Level.pixelToTile(Level.fromFixed(this.worldX), Level.fromFixed(this.worldY), Level.tmp);
                                boolean startBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
                                Level.pixelToTile(Level.fromFixed(targetX), Level.fromFixed(targetY), Level.tmp);
                                boolean endBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
                                if (!startBlocked && !endBlocked) {
                                    computePath(this.worldX, this.worldY, targetX, targetY);
                                }
                            }
                        } else if (GameUnit.tryMove(this, targetX, targetY, 10, 12)) {
                            arrived = true;
                            changeState(104);
                        }
                    }
                    if (arrived) {
                        faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 8);
                        int animation = directionalAnimation(0);
                        sprite.setAnimation(animation, -1);
                        changeState(104);
                        Level.pixelToTile(Level.fromFixed(this.worldX), Level.fromFixed(this.worldY), Level.tmp);
                        // The tile reached is stored in the zone's path values 0 and 1, around
                        // which state 107 later repositions.
                        this.zone.setPathPoint(this, 0, Level.tmp[0]);
                        this.zone.setPathPoint(this, 1, Level.tmp[1]);
                    }
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 104:
                onAttackState(phase);
                break;
            case 105:
                if (phase == 0) {
                    boolean inReserve;
                    reserve: {
                        if (this.zone != null) {
                            // Members in zone slots 30 to 34, and enemy actors on sheet 51
                            // with palette variant 3, walk to the exit (114) instead of playing
                            // the death animation.
                            for (int k = 30; k <= 34; k++) {
                                if (this.zone.slots[k] == this) {
                                    inReserve = true;
                                    break reserve;
                                }
                            }
                        }
                        inReserve = false;
                    }
                    if (inReserve || Level.playerZone.isEnemy(this) && sprite.sheet == Level.sprites[51] && paletteVariant == 3) {
                        changeState(114);
                        break;
                    }
                    if (target != null) {
                        // With a target, mode 2 gives a two-way facing, so directionalAnimation
                        // returns 94 and 95 unchanged; 94 plays once, then 95 once, and then the
                        // unit is hidden.
                        faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 2);
                    }
                    int animation = directionalAnimation(94);
                    sprite.setAnimation(animation, 1);
                    Level.playSound(42);
                }
                if (phase == 2 && sprite.isAnimationDone()) {
                    // baseAnimation strips any facing offset, so the check matches 94 whichever
                    // way the unit faces.
                    if (baseAnimation() == 94) {
                        int animation = directionalAnimation(95);
                        sprite.setAnimation(animation, 1);
                        break;
                    }
                    visible = false;
                }
                break;
            case 106:
                if (phase == 0) {
                    int row = unitTableRow();
                    // Pause between blows: waits a random number of ticks between unitTable
                    // columns 3 and 4 of the unit's row, for class 3 random(2, 7), then attacks
                    // again. Ticks count handleEvent calls, not frames.
                    waitTicks = GLLib.random(unitTable[row * 10 + 3], unitTable[row * 10 + 4]);
                    faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 8);
                    int animation = directionalAnimation(0);
                    sprite.setAnimation(animation, -1);
                }
                if (phase == 2 && stateTicks >= waitTicks) {
                    changeState(104);
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 107:
                if (phase == 0) {
                    // Repositions around the tile stored on arrival. A random neighbouring tile is
                    // tried first; if either side occupies it, it is blocked or the line to it is
                    // blocked, the 3 by 3 block is scanned column by column for the first usable
                    // tile, the unit's own tile included. If no tile is usable, the unit waits in
                    // 106.
                    int[] spot = {this.zone.getPathValue(this, 0), this.zone.getPathValue(this, 1)};
                    int tileX = spot[0] + GLLib.random(-1, 2);
                    int tileY = spot[1] + GLLib.random(-1, 2);
                    if (GameUnit.isCellTaken(tileX, tileY, this.zone.allyUnits) || GameUnit.isCellTaken(tileX, tileY, this.zone.enemyUnits)
                            || Level.isTileBlocked(tileX, tileY) || GameUnit.lineBlocked(spot[0], spot[1], tileX, tileY)) {
                        boolean found = false;
                        for (int offX = -1; offX <= 1; offX++) {
                            for (int offY = -1; offY <= 1; offY++) {
                                tileX = spot[0] + offX;
                                tileY = spot[1] + offY;
                                if (!Level.isTileBlocked(tileX, tileY) && !GameUnit.isCellTaken(tileX, tileY, this.zone.allyUnits)
                                        && !GameUnit.isCellTaken(tileX, tileY, this.zone.enemyUnits)
                                        && !GameUnit.lineBlocked(spot[0], spot[1], tileX, tileY)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                        if (found) {
                            // fillPoint turns the chosen tile into a point, which is then
                            // converted to fixed point to match worldX.
                            Level.fillPoint(tileX, tileY, spot);
                            spot[0] = Level.toFixed(spot[0]);
                            spot[1] = Level.toFixed(spot[1]);
                        } else {
                            spot = null;
                        }
                    } else {
                        Level.fillPoint(tileX, tileY, spot);
                        spot[0] = Level.toFixed(spot[0]);
                        spot[1] = Level.toFixed(spot[1]);
                    }
                    if (spot == null) {
                        changeState(106);
                        break;
                    }
                    targetX = spot[0];
                    targetY = spot[1];
                    pathSteps = null;
                    Level.pixelToTile(Level.fromFixed(this.worldX), Level.fromFixed(this.worldY), Level.tmp);
                    boolean startBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
                    Level.pixelToTile(Level.fromFixed(targetX), Level.fromFixed(targetY), Level.tmp);
                    boolean endBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
                    if (startBlocked || endBlocked) {
                        break;
                    }
                    computePath(this.worldX, this.worldY, targetX, targetY);
                }
                if (phase == 2) {
                    if (pathSteps != null) {
                        Level.pathFinder.setPath(pathSteps, pathSteps.length);
                        Level.fillPoint(Level.pathFinder.getX(pathIndex), Level.pathFinder.getY(pathIndex), Level.tmp);
                        int[] position = {this.worldX, this.worldY};
                        int[] waypoint = {Level.toFixed(Level.tmp[0]), Level.toFixed(Level.tmp[1])};
                        if (pathIndex == 0) {
                            waypoint[0] = targetX;
                            waypoint[1] = targetY;
                        }
                        faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 8);
                        int animation = directionalAnimation(5);
                        if (animation != sprite.animation) {
                            sprite.setAnimation(animation, -1);
                        }
                        boolean reached = GameUnit.stepToward(position, Level.toFixed(12), waypoint);
                        setPosition(position[0], position[1], true);
                        if (reached) {
                            pathIndex--;
                        }
                        if (pathIndex < 0) {
                            changeState(106);
                            break;
                        }
                    } else if (GameUnit.tryMove(this, targetX, targetY, 10, 12)) {
                        changeState(106);
                        break;
                    }
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 108:
                if (phase == 0) {
                    faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 8);
                    int animation = directionalAnimation(0);
                    sprite.setAnimation(animation, -1);
                }
                if (phase == 2) {
                    // Approach wait: when both units wait here, the tie is broken by approaching
                    // (103), and within 32 pixels the unit attacks.
                    int distanceSq = Level.fromFixed(this.worldX - target.worldX) * Level.fromFixed(this.worldX - target.worldX)
                            + Level.fromFixed(this.worldY - target.worldY) * Level.fromFixed(this.worldY - target.worldY);
                    if (target.state == 108) {
                        changeState(103);
                    }
                    if (1024 >= distanceSq) {
                        changeState(104);
                    }
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 109:
                if (phase == 0) {
                    // Fade-in: alpha climbs from 1 by 16 per update, reaching 257 after 16
                    // updates, and is then set to -1, the opaque value, before the unit walks in
                    // (101).
                    alpha = 1;
                }
                if (phase == 2) {
                    alpha += 16;
                    if (alpha >= 255) {
                        alpha = -1;
                        changeState(101);
                    }
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 110:
                if (phase == 0) {
                    // Stunned: the unit stands facing its target and attacks again after more than
                    // 72 ticks; without a living target it returns to 100 at once.
                    if (target != null && !target.isDead()) {
                        faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 8);
                    } else {
                        changeState(100);
                    }
                    int animation = directionalAnimation(0);
                    sprite.setAnimation(animation, -1);
                }
                if (phase == 2 && stateTicks > 72) {
                    changeState(104);
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 111:
                if (phase == 0) {
                    // Short advance after three ranged hits: the unit walks towards the target for
                    // at most 10 ticks or until the path ends, then attacks from there and records
                    // the tile.
                    targetX = target.worldX;
                    targetY = target.worldY;
                    computePath(this.worldX, this.worldY, targetX, targetY);
                }
                if (phase == 2) {
                    boolean arrived;
                    if (pathSteps != null) {
                        Level.pathFinder.setPath(pathSteps, pathSteps.length);
                        Level.fillPoint(Level.pathFinder.getX(pathIndex), Level.pathFinder.getY(pathIndex), Level.tmp);
                        int[] position = {this.worldX, this.worldY};
                        int[] waypoint = {Level.toFixed(Level.tmp[0]), Level.toFixed(Level.tmp[1])};
                        if (pathIndex == 0) {
                            waypoint[0] = targetX;
                            waypoint[1] = targetY;
                        }
                        faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 8);
                        int animation = directionalAnimation(5);
                        if (animation != sprite.animation) {
                            sprite.setAnimation(animation, -1);
                        }
                        boolean reached = GameUnit.stepToward(position, Level.toFixed(12), waypoint);
                        setPosition(position[0], position[1], true);
                        if (reached) {
                            pathIndex--;
                        }
                        arrived = pathIndex < 0;
                    } else {
                        arrived = GameUnit.tryMove(this, targetX, targetY, 10, 12);
                    }
                    if (stateTicks > 10 || arrived) {
                        faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 8);
                        int animation = directionalAnimation(0);
                        sprite.setAnimation(animation, -1);
                        changeState(104);
                        Level.pixelToTile(Level.fromFixed(this.worldX), Level.fromFixed(this.worldY), Level.tmp);
                        this.zone.setPathPoint(this, 0, Level.tmp[0]);
                        this.zone.setPathPoint(this, 1, Level.tmp[1]);
                    }
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 112:
            case 113:
                if (phase == 0) {
                    Level.playSound(49);
                    // lastEnemyPosition returns the last living enemy's position, or (0, 0) when
                    // none is alive, in which case the cast is skipped and the unit simply
                    // attacks.
                    int[] aim = lastEnemyPosition();
                    if (aim[0] == aim[1] && aim[0] == 0) {
                        changeState(104);
                        break;
                    }
                    faceTowards(this.worldX, this.worldY, aim[0], aim[1], 8);
                    int animation = directionalAnimation(63);
                    sprite.setAnimation(animation, 1);
                }
                if (phase == 2 && sprite.isAnimationDone()) {
                    Level.playSound(44);
                    // When the cast animation ends, a pooled projectile (type 26) starts
                    // toFixed(70) above the caster. Its kind goes in extraData[0] (0 for cast 112,
                    // 1 for cast 113), and an arc start toFixed(40) above the caster goes in
                    // extraData[1] and [2].
                    Actor projectile = obtainFromPool();
                    projectile.typeId = 26;
                    projectile.depthClass = 1;
                    insertIntoLayer(projectile, 0);
                    projectile.sprite.setSpriteSheet(Level.sprites[36]);
                    if (forState == 112) {
                        projectile.sprite.setAnimation(32, -1);
                    } else {
                        projectile.sprite.setAnimation(33, 1);
                    }
                    int[] aim = lastEnemyPosition();
                    projectile.setPosition(this.worldX, this.worldY - Level.toFixed(70), true);
                    projectile.targetX = aim[0];
                    projectile.targetY = aim[1];
                    projectile.extraData[0] = forState == 112 ? 0 : 1;
                    projectile.extraData[1] = this.worldX;
                    projectile.extraData[2] = this.worldY - Level.toFixed(40);
                    changeState(104);
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 114:
                if (phase == 0) {
                    // The exit actor sits in member slot 35 for zone group 53 and in slot 76
                    // otherwise.
                    int exitSlot = this.zone.currentGroup == 53 ? 35 : 76;
                    Actor exit = this.zone.slots[exitSlot];
                    targetX = exit.worldX;
                    targetY = exit.worldY;
                    // Walks to the exit along a planned path; a blocked start or end tile, or no
                    // path at all, skips straight to fading out in 115.
                    pathSteps = null;
                    Level.pixelToTile(Level.fromFixed(this.worldX), Level.fromFixed(this.worldY), Level.tmp);
                    boolean startBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
                    Level.pixelToTile(Level.fromFixed(targetX), Level.fromFixed(targetY), Level.tmp);
                    boolean endBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
                    if (startBlocked || endBlocked) {
                        changeState(115);
                        break;
                    }
                    computePath(this.worldX, this.worldY, targetX, targetY);
                    if (pathSteps == null) {
                        changeState(115);
                        break;
                    }
                }
                if (phase == 2 && pathSteps != null) {
                    Level.pathFinder.setPath(pathSteps, pathSteps.length);
                    Level.fillPoint(Level.pathFinder.getX(pathIndex), Level.pathFinder.getY(pathIndex), Level.tmp);
                    int[] position = {this.worldX, this.worldY};
                    int[] waypoint = {Level.toFixed(Level.tmp[0]), Level.toFixed(Level.tmp[1])};
                    if (pathIndex == 0) {
                        waypoint[0] = targetX;
                        waypoint[1] = targetY;
                    }
                    faceTowards(this.worldX, this.worldY, targetX, targetY, 8);
                    int animation = directionalAnimation(5);
                    if (animation != sprite.animation) {
                        sprite.setAnimation(animation, -1);
                    }
                    boolean reached = GameUnit.stepToward(position, Level.toFixed(12), waypoint);
                    setPosition(position[0], position[1], true);
                    if (reached) {
                        pathIndex--;
                    }
                    if (pathIndex < 0) {
                        changeState(115);
                    }
                }
                break;
            case 115:
                if (phase == 0) {
                    int animation = directionalAnimation(0);
                    sprite.setAnimation(animation, -1);
                    // Alpha -1 means opaque, so it becomes 255 before the fade. At 16 per update
                    // the value reaches -1 after 16 updates, which clamps to 0 and hides the
                    // actor.
                    if (alpha == -1) {
                        alpha = 255;
                    }
                }
                if (phase == 2) {
                    alpha -= 16;
                    if (alpha <= 0) {
                        alpha = 0;
                        visible = false;
                    }
                }
                break;
            case 116:
                if (phase == 0) {
                    // State 116 only faces the target and draws the gauge; other states react to
                    // it: attackers surround such a unit (117, 119), and damageEnemies and
                    // stunEnemies skip it.
                    faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 8);
                    int animation = directionalAnimation(0);
                    sprite.setAnimation(animation, -1);
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 117:
                onSurroundState(phase);
                break;
            case 118:
                if (phase == 0) {
                    faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 8);
                    int animation = directionalAnimation(15);
                    sprite.setAnimation(animation, -1);
                }
                // After Level.battleEndTime the unit returns to battle idle, clears the shown
                // result and sends a target still in state 116 to fade out.
                if (phase == 2 && System.currentTimeMillis() > Level.battleEndTime) {
                    changeState(100);
                    if (Level.battleResultShown) {
                        Level.setBattleResultShown(false);
                    }
                    if (target != null && target.state == 116) {
                        target.changeState(115);
                    }
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            case 119:
                if (phase == 0) {
                    faceTowards(this.worldX, this.worldY, target.worldX, target.worldY, 8);
                    int animation = directionalAnimation(0);
                    sprite.setAnimation(animation, -1);
                    // Waiting around a target: the first unit to enter starts the shared 3-second
                    // timer. When the timer runs out, or every living ally waits in 118 or 119,
                    // the unit holds in 118, and the battle result is shown once with an end time
                    // 5 seconds later.
                    if (!timerStarted) {
                        timerExpired = false;
                        timerStarted = true;
                        timerDeadline = System.currentTimeMillis() + 3000L;
                    }
                }
                if (phase == 2) {
                    if (timerStarted && System.currentTimeMillis() >= timerDeadline) {
                        timerDeadline = 0L;
                        timerStarted = false;
                        timerExpired = true;
                    }
                    Actor[] allies = this.zone.allyUnits;
                    boolean allWaiting = true;
                    for (int k = 0; k < 5; k++) {
                        if (allies[k] != null && !allies[k].isDead() && allies[k].state != 119 && allies[k].state != 118) {
                            allWaiting = false;
                            break;
                        }
                    }
                    if (timerExpired || allWaiting) {
                        changeState(118);
                        if (!Level.battleResultShown) {
                            Level.showBattleResult(target);
                            Level.battleEndTime = System.currentTimeMillis() + 5000L;
                        }
                    }
                }
                if (phase == 3) {
                    drawHealthGauge();
                }
                break;
            default:
                break;
        }
    }

    public static int defaultIndex() {
        return 0;
    }

    /**
     * Decides draw order between two on-screen actors: 1 means second is drawn after first, while
     * -1 and 0 mean it is not. A higher depthClass always comes later, so classes 1 and 2 return 1
     * at once. With equal classes the tile footprints in screenBounds are compared along the axis
     * where their centres differ more, and worldY settles the cases where neither footprint
     * extends past the other; equal worldY gives 0.
     */
    private static int compareDepth(Actor first, Actor second) {
        int result = 1;
        if (second.depthClass <= first.depthClass) {
            if (second.depthClass < first.depthClass) {
                result = -1;
            } else {
                // Centres of both footprints; the axis with the larger centre distance decides
                // which footprint edges are compared.
                int secondCenterX = second.screenBounds[0] + second.screenBounds[2] >> 1;
                int secondCenterY = second.screenBounds[1] + second.screenBounds[3] >> 1;
                int firstCenterX = first.screenBounds[0] + first.screenBounds[2] >> 1;
                int firstCenterY = first.screenBounds[1] + first.screenBounds[3] >> 1;
                int deltaX = Math.abs(firstCenterX - secondCenterX);
                if (Math.abs(firstCenterY - secondCenterY) >= deltaX) {
                    if (first.screenBounds[3] > second.screenBounds[1]) {
                        result = -1;
                    } else if (second.screenBounds[3] <= first.screenBounds[1] && second.worldY <= first.worldY) {
                        result = second.worldY < first.worldY ? -1 : 0;
                    }
                } else if (first.screenBounds[2] < second.screenBounds[0]) {
                    result = -1;
                } else if (second.screenBounds[2] >= first.screenBounds[0] && second.worldY <= first.worldY) {
                    result = second.worldY < first.worldY ? -1 : 0;
                }
            }
        }
        return result;
    }

    /**
     * Puts the marker at the top centre of its actor measured in world pixels; setPosition
     * converts the point to fixed point.
     */
    public static void syncMarkerPosition(Actor actor) {
        Actor marker = actor.marker;
        actor.getTopCenter(Level.tmp, false);
        marker.setPosition(Level.tmp[0], Level.tmp[1], false);
    }

    /**
     * Starts a straight leg: faces the destination, enters newState, aims the velocity using the
     * GLLib angle and fixed-point trigonometry, and sets moveTimerMs to the time the leg takes at
     * that speed. fromScreen measures from the screen position, which suits HUD targets given in
     * screen space.
     */
    private void startMove(boolean fromScreen, int destX, int destY, int speed, int newState) {
        int startX;
        if (fromScreen) {
            startX = this.screenX;
        } else {
            startX = worldX;
        }
        int startY;
        if (fromScreen) {
            startY = this.screenY;
        } else {
            startY = worldY;
        }
        faceTowards(startX, startY, destX, destY, 8);
        changeState(newState);
        onStateEvent(newState, 0);
        this.targetX = destX;
        this.targetY = destY;
        int deltaX = destX - startX;
        int deltaY = destY - startY;
        int angle = GLLib.angleOf(deltaX, deltaY);
        velX = GLLib.fixedMul(speed, GLLib.cos(angle));
        velY = GLLib.fixedMul(speed, GLLib.sin(angle));
        // The leg time uses whichever velocity component is non-zero: a leg twice as long along x
        // as the speed takes 2000 ms. A zero speed leaves no timer, so followWanderPath starts a
        // new leg on the next update.
        if (velX != 0) {
            moveTimerMs = Level.abs(deltaX * 1000 / velX);
        } else if (velY != 0) {
            moveTimerMs = Level.abs(deltaY * 1000 / velY);
        } else {
            moveTimerMs = 0;
        }
    }

    /**
     * Hit test against one frame's modules: type-16 modules are nested frames, tested recursively
     * with the point shifted by the module offset, and every other module is an image box at its
     * offset from the screen position. With FLIP_X set on the actor, x offsets are mirrored about
     * the anchor, so a module at 10 with width 20 is tested at -30.
     */
    private boolean hitTestSprite(int x, int y, SpriteSheet sheet, int frame) {
        int moduleCount = sheet.getModuleCount(frame) & 0xff;
        for (int k = 0; k < moduleCount; k++) {
            if (sheet.getModuleType(frame, k) == 16) {
                int subFrame = sheet.getModuleId(frame, k);
                if (hitTestSprite(x - sheet.getModuleX(frame, k), y - sheet.getModuleY(frame, k), sheet, subFrame)) {
                    return true;
                }
            } else {
                int moduleX = sheet.getModuleX(frame, k);
                int moduleY = sheet.getModuleY(frame, k);
                int width = sheet.getImageWidth(sheet.getModuleId(frame, k));
                int height = sheet.getImageHeight(sheet.getModuleId(frame, k));
                if ((flipFlags & SpriteSheet.FLIP_X) != 0) {
                    moduleX = -moduleX - width;
                }
                // isInBox takes left, top, right and bottom, so width and height are added to the
                // module's screen position.
                if (Level.isInBox(x, y, screenX + moduleX, screenY + moduleY, width + (moduleX + screenX), height + (screenY + moduleY))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills box with four x,y collision points relative to the actor's anchor, taken from its
     * fixed frame or its current animation frame. Returns false when the actor has no sheet or a
     * lookup throws, and in the throwing case also sets Level.dirty.
     */
    private static boolean fillHitBox(Actor actor, int[] box, int flags) {
        boolean hasSprite;
        if (actor.sprite != null && actor.sprite.sheet != null) {
            SpriteSheet sheet = actor.sprite.sheet;
            boolean found = false;
            if (actor.hasFixedFrame()) {
                int[] points;
                try {
                    points = sheet.getCollisionPoints(actor.frameId, box, 0, -1);
                    found = points != null;
                } catch (Exception e) {
                    Level.dirty = true;
                    return false;
                }
                // Kind-2 buildings carry more than four points: the first three go into box and
                // the rest into Level.extraHitPoints.
                if (found && actor.typeId == 62 && actor.attributes[18] == 2) {
                    Level.extraHitPoints = new int[points.length - 6];
                    for (int k = 0; k < points.length / 2; k++) {
                        if (k < 3) {
                            box[k << 1] = points[k << 1];
                            box[(k << 1) + 1] = points[(k << 1) + 1];
                        } else {
                            Level.extraHitPoints[k - 3 << 1] = points[k << 1];
                            Level.extraHitPoints[(k - 3 << 1) + 1] = points[(k << 1) + 1];
                        }
                    }
                }
                // A mirrored actor shifts each x by the difference between the right and left
                // extents of its bounds around screenX: a frame reaching 10 pixels left and 30
                // right of the anchor moves each x by 20.
                if (found && (flags & SpriteSheet.FLIP_X) != 0) {
                    actor.getBounds(Level.tmp, true);
                    for (int k = 0; k < 4; k++) {
                        box[k << 1] = box[k << 1] + (Level.tmp[2] - actor.screenX) - (actor.screenX - Level.tmp[0]);
                    }
                }
            } else if (actor.sprite.animation >= 0) {
                int[] points;
                try {
                    int animation = actor.sprite.animation;
                    int frame = actor.sprite.frame;
                    int frameIndex = sheet.getAnimFrame(animation, frame);
                    points = sheet.getCollisionPoints(frameIndex, box, 0, -1);
                    if (points != null) {
                        int pointCount = sheet.getCollisionPointCount(frameIndex, -1);
                        // Animation frames carry their own flip in the low four bits; after the
                        // frame offset is added, a flipped coordinate becomes offset minus its
                        // original value.
                        int frameFlags = sheet.animFrameFlags[sheet.animFrameStart[animation] + frame] & 0xf;
                        int offsetX = sheet.getAnimOffsetX(animation, frame);
                        int offsetY = sheet.getAnimOffsetY(animation, frame);
                        int index = 0;
                        for (int k = 0; k < pointCount; k++) {
                            points[index] += offsetX;
                            points[index + 1] += offsetY;
                            if ((frameFlags & SpriteSheet.FLIP_X) != 0) {
                                points[index] = -points[index];
                                points[index] += offsetX << 1;
                            }
                            if ((frameFlags & SpriteSheet.FLIP_Y) != 0) {
                                int yIndex = index + 1;
                                points[yIndex] = -points[yIndex];
                                points[index + 1] += offsetY << 1;
                            }
                            index += 2;
                        }
                    }
                } catch (Exception e) {
                    Level.dirty = true;
                    return false;
                }
                found = points != null;
                if (found && (flags & SpriteSheet.FLIP_X) != 0) {
                    actor.getBounds(Level.tmp, true);
                    for (int k = 0; k < 4; k++) {
                        box[k << 1] = box[k << 1] + (Level.tmp[2] - actor.screenX) - (actor.screenX - Level.tmp[0]);
                    }
                }
            }
            // Without collision data all eight values are zero, so the footprint collapses onto
            // the anchor tile.
            if (!found) {
                for (int k = 0; k < 4; k++) {
                    box[(k << 1) + 1] = 0;
                    box[k << 1] = 0;
                }
            }
            hasSprite = true;
        } else {
            hasSprite = false;
        }
        return hasSprite;
    }

    /**
     * Replaces both sort buffers with empty arrays of the same sizes, dropping references to
     * earlier actors; sortForDrawing needs them present.
     */
    public static void resetSortBuffers() {
        sortBuffer = new Actor[3512];
        markerBuffer = new Actor[128];
    }

    /**
     * Runs one update for every active actor in layer 0. A fully transparent actor is skipped
     * unless it is fading, faded out for the overlay mode or near an enemy, so a faded-out
     * creature keeps updating until it can fade back in. next is read before the update because an update may unlink the actor.
     */
    static void updateAll() {
        Level.profileMark();
        Actor actor = layerHeads[0];
        visibleCount = 0;
        Actor next;
        for (; actor != null; actor = next) {
            Level.setTraceId(actor.uid);
            Level.profileStep();
            next = actor.nextActor;
            if (actor.active && (actor.alpha != 0 || actor.fadeStep != 0 || actor.hasNearbyEnemy || actor.overlayFaded)) {
                Level.profileStep();
                if (visibleCount < 32 && actor.usesSpecialSheet()) {
                    visibleActors[visibleCount] = actor;
                    visibleCount++;
                }
                Level.profileStep();
                // Actors with a zone, and placeholders, only advance their animation outside
                // battle states 100 to 140, except types 25 and 26, which always get the full
                // update.
                if (actor.zone != null || actor.isPlaceholder) {
                    int actorState = actor.state;
                    if (!(actorState >= 100 && actorState <= 140) && actor.typeId != 26 && actor.typeId != 25) {
                        Level.profileStep();
                        actor.updateAnimation();
                    } else {
                        Level.profileStep();
                        actor.handleEvent(2, Level.sceneId);
                        Level.profileStep();
                    }
                } else {
                    Level.profileStep();
                    actor.handleEvent(2, Level.sceneId);
                    Level.profileStep();
                }
            }
            Level.profileStep();
        }
        Level.setTraceId(0);
        Level.profileMark();
    }

    /**
     * Returns the first visible cell whose tile lies within 5 tiles of the pending touch on both
     * axes, comparing in tile coordinates. Hidden cells (attributes[7] equal to 1) never match,
     * and with no touch pending the result is null.
     */
    public static Actor findTappedGridCell() {
        for (int k = 0; k < gridCells.length; k++) {
            Actor cell = gridCells[k];
            if (cell != null) {
                boolean tapped;
                if (!cell.isHidden() && Level.isTouchPending()) {
                    Level.screenToTile(Level.touchScreenX(), Level.touchScreenY(), Level.tmp);
                    int touchX = Level.tmp[0];
                    int touchY = Level.tmp[1];
                    Level.pixelToTile(Level.fromFixed(cell.worldX), Level.fromFixed(cell.worldY), Level.tmp);
                    tapped = GLLib.rectsOverlap(touchX, touchY, touchX, touchY, Level.tmp[0] - 5, Level.tmp[1] - 5, Level.tmp[0] + 5, Level.tmp[1] + 5);
                } else {
                    tapped = false;
                }
                if (tapped) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * Lowers health through setHealth, which clamps at zero; a type-20 unit that survives plays
     * sound 54 on 15 of 100 rolls. At zero health the unit enters 105 and drops any target lock.
     * For other types, if GameUnit.allSettled(zone.enemyUnits) holds afterwards, the unit goes on
     * to 116 and the defeat handlers run; for type 20, allSettled on the allies clears flags 71 to
     * 73.
     */
    private void applyDamage(int damage) {
        int index = 0;
        setHealth(getHealth() - damage);
        if (typeId == 20 && getHealth() > 0 && GLLib.random(0, 100) < 15) {
            Level.playSound(54);
        }
        if (getHealth() <= 0) {
            if (this == lockedActor) {
                targetLocked = false;
                Level.setFlag(83, false);
            }
            changeState(105);
            if (typeId != 20) {
                if (GameUnit.allSettled(zone.enemyUnits)) {
                    changeState(116);
                    Level.onEnemiesDefeated();
                    Level.setAnimationFlag(51, 40, false);
                    Level.setAnimationFlag(51, 3, false);
                    Level.setAnimationFlag(51, 4, false);
                    Level.setAnimationFlag(51, 16, false);
                    Level.setAnimationFlag(51, 28, false);
                }
            } else {
                if (GameUnit.allSettled(zone.allyUnits)) {
                    Level.setFlag(71, false);
                    Level.setFlag(72, false);
                    Level.setFlag(73, false);
                    Level.setAnimationFlag(51, 40, false);
                    Level.setAnimationFlag(51, 3, false);
                    Level.setAnimationFlag(51, 4, false);
                    Level.setAnimationFlag(51, 16, false);
                    Level.setAnimationFlag(51, 28, false);
                }
                // For a hero other than heroes[0], attributes[12] equal to 2 calls
                // Level.onHeroDown; attributes[12] then ends as 1 when the actor is in
                // Level.heroes and 0 otherwise.
                if (this != Level.heroes[0]) {
                    if (attributes[12] != 1 && attributes[12] == 2) {
                        Level.onHeroDown(this);
                    }
                    attributes[12] = 0;
                    for (; index < Level.heroes.length; index++) {
                        if (this == Level.heroes[index]) {
                            attributes[12] = 1;
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Fills the pool with 128 actors whose uids, 10000 to 10127, stay with them. Every slot is
     * filled, so firstEmptySlot starts at -1.
     */
    public static void initPool() {
        actorPool = new Actor[128];
        for (int k = 0; k < 128; k++) {
            Actor actor = new Actor();
            actor.extraData = new int[4];
            actor.uid = k + 10000;
            actor.sprite = new AnimatedSprite();
            actorPool[k] = actor;
        }
        firstFreeSlot = 0;
        firstEmptySlot = -1;
        poolReady = true;
    }

    /**
     * Allocates 64 slots of 8 entries; spawn and updateSpawnSlots use these arrays without
     * checking for null.
     */
    static void initSpawnSlots() {
        slotTypeIds = new short[64][8];
        slotCooldownMax = new int[64][8];
        slotCooldowns = new int[64][8];
        slotCounts = new byte[64];
        slotMinEnergy = new byte[64][8];
        slotMaxEnergy = new byte[64][8];
        slotZones = new GameUnit[64];
        slotChoice = new int[64];
    }

    /**
     * The next link is read before each reload, because a reload can run a state handler that
     * unlinks the actor.
     */
    static void reloadLayer(int layer) {
        Actor next;
        for (Actor actor = layerHeads[layer]; actor != null; actor = next) {
            next = actor.nextActor;
            actor.reload();
        }
    }

    /**
     * Runs once per frame over the spawn grid. Cooldowns fall by the frame time. A slot whose
     * group has finished puts the entry it used on full cooldown and frees itself. A free slot
     * picks a random entry; if that entry is not ready it takes the last ready one instead, then
     * spawns a pooled GameUnit for its unit type.
     */
    static void updateSpawnSlots() {
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int slot = (row << 3) + col;
                byte count = slotCounts[slot];
                for (int k = 0; k < count; k++) {
                    slotCooldowns[slot][k] -= GLLib.frameMillis;
                    if (slotCooldowns[slot][k] < 0) {
                        slotCooldowns[slot][k] = 0;
                    }
                }
                if (slotZones[slot] != null && slotZones[slot].finished) {
                    slotZones[slot] = null;
                    int choice = slotChoice[slot];
                    slotCooldowns[slot][choice] = slotCooldownMax[slot][choice];
                    slotChoice[slot] = -1;
                } else if (slotZones[slot] == null || slotZones[slot].finished) {
                    byte entries = slotCounts[slot];
                    if (entries > 0) {
                        int choice = GLLib.random(0, entries);
                        if (!isSlotReady(slot, choice)) {
                            for (int k = 0; k < entries; k++) {
                                if (isSlotReady(slot, k)) {
                                    choice = k;
                                }
                            }
                        }
                        // When no entry is ready nothing spawns, and the slot tries again on a
                        // later frame.
                        if (isSlotReady(slot, choice)) {
                            short unitType = slotTypeIds[slot][choice];
                            GameUnit spawned;
                            if (unitType < 0) {
                                spawned = null;
                            } else {
                                spawned = GameUnit.popFromPool();
                                spawned.stop();
                                spawned.placed = true;
                                spawned.enter(Level.unitTypes[unitType][13], Level.unitTypes[unitType][16]);
                            }
                            slotZones[slot] = spawned;
                            slotChoice[slot] = choice;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the unitTable row for this unit's class by scanning column 0, and uses row 0 (class 3)
     * for an unknown class. Class 7 is row 4: range type 1, a wait of random(20, 25) ticks, attack
     * animations 80, 98 and 98, and trigger tick 12.
     */
    private int unitTableRow() {
        int unitClass = unitClass();
        for (int row = 0; row < unitTable.length / 10; row++) {
            if (unitClass == unitTable[row * 10]) {
                return row;
            }
        }
        return 0;
    }

    /**
     * 0 for the melee rows (classes 3 and 4, and any unknown class) and 1 for the other four rows.
     */
    private int rangeType() {
        int row = unitTableRow();
        return unitTable[row * 10 + 1];
    }

    public static int defaultCount() {
        return 10;
    }

    /**
     * Returns attributes[5] of the first layer-4 area containing the world point at the centre of
     * the view, or -1 when no area contains it.
     */
    static int areaValueAtScreenCenter() {
        int centerX = (Level.viewWidth >> 1) + Level.cameraX;
        int centerY = (Level.viewHeight >> 1) + Level.cameraY;
        for (Actor area = layerHeads[4]; area != null; area = area.nextActor) {
            if (area.containsPoint(centerX, centerY)) {
                return area.attributes[5];
            }
        }
        return -1;
    }

    /**
     * Walks past the first skip actors of layer 0, then reloads up to count of the following ones,
     * reading each next link before the reload.
     */
    static void reloadRange(int skip, int count) {
        Actor actor = layerHeads[0];
        for (int k = 0; k < skip && actor != null; actor = actor.nextActor, k++) {
        }
        Actor next;
        for (int k = 0; k < count && actor != null; k++, actor = next) {
            next = actor.nextActor;
            actor.reload();
        }
    }

    /**
     * Same search as areaValueAtScreenCenter, but returns the area's uid.
     */
    static int areaIdAtScreenCenter() {
        int centerX = (Level.viewWidth >> 1) + Level.cameraX;
        int centerY = (Level.viewHeight >> 1) + Level.cameraY;
        for (Actor area = layerHeads[4]; area != null; area = area.nextActor) {
            if (area.containsPoint(centerX, centerY)) {
                return area.uid;
            }
        }
        return -1;
    }

    /**
     * An entry listed in Level.guaranteedSpawns is always ready and has its cooldown cleared.
     * Otherwise it must be off cooldown, and getStat(4) * 100 / getStat(5) must lie within its
     * inclusive bounds: 30 of 120 gives 25, which is ready for bounds 20 to 50.
     */
    private static boolean isSlotReady(int slot, int entry) {
        boolean ready = false;
        for (int k = 0; k < Level.guaranteedSpawns.length; k++) {
            if (Level.guaranteedSpawns[k] == slotTypeIds[slot][entry]) {
                slotCooldowns[slot][entry] = 0;
                ready = true;
                return ready;
            }
        }
        if (slotCooldowns[slot][entry] <= 0) {
            int percent = Level.getStat(4) * 100 / Level.getStat(5);
            if (percent >= slotMinEnergy[slot][entry] && percent <= slotMaxEnergy[slot][entry]) {
                ready = true;
            }
        }
        return ready;
    }

    /**
     * Sends the first living member in player-zone slots 6 to 10 into cast state 112; nothing
     * happens when all of them are missing or dead.
     */
    public static void castDamageSkill() {
        Actor[] members = Level.playerZone.slots;
        for (int k = 6; k <= 10; k++) {
            if (members[k] != null && !members[k].isDead()) {
                members[k].changeState(112);
                break;
            }
        }
    }

    /**
     * Same as castDamageSkill, but with cast state 113.
     */
    public static void castStunSkill() {
        Actor[] members = Level.playerZone.slots;
        for (int k = 6; k <= 10; k++) {
            if (members[k] != null && !members[k].isDead()) {
                members[k].changeState(113);
                break;
            }
        }
    }

    public static void resetCollected() {
        collectedAmountA = 0;
        collectedAmountB = 0;
        collectedTensA = 0;
        collectedTensB = 0;
    }

    /**
     * Class used for unitTable lookups: attributes[18] for type 64 (init clamps it to 3 to 7),
     * itemTable column 3 of the held item for a type-20 unit with an item in attributes[19], and 3
     * otherwise.
     */
    private int unitClass() {
        int result = 3;
        if (typeId == 64) {
            result = attributes[18];
        } else if (typeId == 20) {
            int item = attributes[19];
            if (item >= 0) {
                result = Level.itemTable[item][3];
            }
        }
        return result;
    }

    /**
     * Paints each on-screen overlay actor that intersects the given world rectangle into layer 0,
     * with its palette, fixed frame and flip. Bonus buildings (type 62, kind 1) at their maximum
     * level also get a badge, and kinds 1 and 2 outside state 12 get a plaque showing text 3220
     * followed by attributes[13].
     */
    static void drawOverlays(int layer, int left, int top, int right, int bottom, boolean flag) {
        for (Actor actor = layerHeads[0]; actor != null && actor.drawOrder != Integer.MAX_VALUE; actor = actor.nextActor) {
            if (actor.hasOverlay && actor.intersects(false, left, top, right, bottom)) {
                actor.sprite.sheet.setPalette(actor.paletteSlot);
                actor.sprite.sheet.setPaletteVariant(actor.paletteVariant);
                Level.drawToLayer(0, actor.sprite.sheet, actor.frameId, Level.fromFixed(actor.worldX), Level.fromFixed(actor.worldY), actor.flipFlags, flag);
                if (actor.typeId == 62) {
                    if (actor.attributes[18] == 1 && actor.state != 12 && actor.state != 13) {
                        int building = actor.attributes[19];
                        int level = Level.buildingLevel(building);
                        if (Level.buildingMaxLevel(building) == level) {
                            int[] rect = Level.tmp;
                            actor.getBounds(rect, true);
                            // The badge sits 25 pixels right of the bounds' centre and 20 pixels
                            // above the point a quarter of the height up from the bottom.
                            rect[0] = (rect[0] + rect[2] >> 1) + 25;
                            rect[1] = rect[3] - (rect[3] - rect[1] >> 2) - 20;
                            Level.toLayerCoords(Level.tmp[0], Level.tmp[1], Level.tmp);
                            Level.drawToLayer(0, Level.sprites[31], 3, Level.tmp[0], Level.tmp[1], actor.flipFlags, flag);
                        }
                    }
                    if ((actor.attributes[18] == 1 || actor.attributes[18] == 2) && actor.state != 12) {
                        actor.getLabelAnchor(Level.tmp);
                        Level.toLayerCoords(Level.tmp[0], Level.tmp[1], Level.tmp);
                        int labelX = Level.tmp[0];
                        int labelY = Level.tmp[1];
                        Level.drawToLayer(0, Level.sprites[9], 66, labelX, labelY, actor.flipFlags, flag);
                        Level.font.setPalette(1);
                        char[] chars = new StringBuffer().append(Level.getText(3220)).append(actor.attributes[13]).toString().toCharArray();
                        // Glyphs are spaced at a third of their frame width, and the string is
                        // centred on the anchor: widths 30, 24 and 27 give 10, 8 and 9, a total of
                        // 27, so drawing starts 13 pixels left of labelX.
                        int[] widths = new int[chars.length];
                        int totalWidth = 0;
                        for (int c = 0; c < chars.length; c++) {
                            int glyph = Level.font.getCharFrame(chars[c]);
                            widths[c] = Level.font.getFrameWidth(glyph) / 3;
                            totalWidth += widths[c];
                        }
                        if (Level.language == 16) {
                            labelY += 5;
                        }
                        int offset = 0;
                        for (int c = 0; c < chars.length; c++) {
                            int glyph = Level.font.getCharFrame(chars[c]);
                            Level.drawToLayer(0, Level.font, glyph, labelX - totalWidth / 2 + offset, labelY + 5, actor.flipFlags, flag);
                            offset = widths[c] + offset;
                        }
                    }
                }
            }
        }
    }

    /**
     * A kind-0 building highlights every on-screen kind-1 building whose footprint touches its own
     * footprint grown by 2 tiles on each side; a kind-1 building highlights only itself.
     */
    static void highlightNeighbors(Actor building) {
        if (building.attributes[18] == 0) {
            int[] rect = footprintRect(building);
            for (Actor other = layerHeads[0]; other != null && other.drawOrder != Integer.MAX_VALUE; other = other.nextActor) {
                if (other.typeId == 62 && other.attributes[18] == 1) {
                    int[] otherRect = footprintRect(other);
                    if (GLLib.rectsOverlap(otherRect[0], otherRect[1], otherRect[2], otherRect[3], rect[0] - 2, rect[1] - 2, rect[2] + 2, rect[3] + 2)) {
                        other.highlighted = true;
                    }
                }
            }
        } else if (building.attributes[18] == 1) {
            building.highlighted = true;
        }
    }

    /**
     * Unlinks the actor first if it is linked, then inserts it before the first actor whose
     * drawOrder is not smaller: with orders 1, 3, 3, 5 an actor of order 3 goes between the 1 and
     * the first 3. savedDrawOrder keeps the key that was used.
     */
    static void insertIntoLayer(Actor actor, int layer) {
        if (actor.layerIndex != -1) {
            actor.unlink();
        }
        actor.layerIndex = layer;
        actor.savedDrawOrder = actor.drawOrder;
        Actor previous = null;
        Actor current;
        Actor next;
        for (current = layerHeads[layer]; current != null && actor.savedDrawOrder > current.drawOrder; current = next) {
            next = current.nextActor;
            previous = current;
        }
        actor.prevActor = previous;
        actor.nextActor = current;
        if (previous == null) {
            layerHeads[layer] = actor;
        } else {
            previous.nextActor = actor;
        }
        if (current != null) {
            current.prevActor = actor;
        } else {
            layerTails[layer] = actor;
        }
    }

    /**
     * Links actor directly after anchor in layer 0 and moves the tail when anchor was last; actor
     * must not be linked anywhere yet.
     */
    private static void insertAfter(Actor actor, Actor anchor, int layer) {
        actor.layerIndex = 0;
        if (anchor.nextActor != null) {
            anchor.nextActor.prevActor = actor;
        }
        actor.nextActor = anchor.nextActor;
        actor.prevActor = anchor;
        anchor.nextActor = actor;
        if (actor.nextActor == null) {
            layerTails[0] = actor;
        }
    }

    /**
     * Keeps the adjacency bonuses of on-screen bonus buildings (type 62, kind 1) in step with a
     * building being placed or removed. While placing, a newly adjacent building gains one and is
     * highlighted, and a highlighted one no longer adjacent loses it, so repeated calls while the
     * building moves count each neighbour once. Removing takes one from every adjacent building.
     */
    static void updateNeighborBonus(Actor building, boolean removing) {
        int[] rect = footprintRect(building);
        for (Actor other = layerHeads[0]; other != null && other.drawOrder != Integer.MAX_VALUE; other = other.nextActor) {
            if (other.typeId == 62 && other.attributes[18] == 1) {
                int[] otherRect = footprintRect(other);
                boolean adjacent = GLLib.rectsOverlap(otherRect[0], otherRect[1], otherRect[2], otherRect[3], rect[0] - 2, rect[1] - 2, rect[2] + 2, rect[3] + 2);
                if (!removing) {
                    if (adjacent) {
                        if (!other.highlighted) {
                            other.highlighted = true;
                            other.bonusCount++;
                        }
                    } else if (other.highlighted) {
                        other.highlighted = false;
                        other.bonusCount--;
                    }
                } else if (adjacent) {
                    other.bonusCount--;
                }
            }
        }
    }

    private boolean hasFixedFrame() {
        return frameId >= 0;
    }

    /**
     * Type-20 units choose the sound from their item's weapon kind (itemTable column 2) when its
     * group (column 1) is 26; other units choose from their class. Anything unmatched plays 29.
     */
    private int attackSound() {
        int sound = 29;
        if (typeId == 20) {
            int item = attributes[19];
            if (item >= 0) {
                int itemGroup = Level.itemTable[item][1];
                int weaponKind = Level.itemTable[item][2];
                if (26 == itemGroup) {
                    switch (weaponKind) {
                        case 18:
                            sound = 60;
                            break;
                        case 21:
                            sound = 50;
                            break;
                        case 22:
                        case 23:
                            sound = 62;
                            break;
                        case 30:
                            sound = 53;
                            break;
                        case 31:
                            sound = 74;
                            break;
                        case 35:
                            sound = 71;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            int unitClass = unitClass();
            if (unitClass >= 0) {
                switch (unitClass) {
                    case 5:
                        sound = 50;
                        break;
                    case 6:
                        sound = 62;
                        break;
                    case 7:
                        sound = 71;
                        break;
                    case 8:
                        sound = 74;
                        break;
                    default:
                        break;
                }
            }
        }
        return sound;
    }

    /**
     * Undoes the facing offset of directionalAnimation for the current animation and clears
     * FLIP_X. For facings 2 to 7 the offsets 2, 3 and 4 are subtracted, so facing 6 playing 99
     * gives 95; the listed animations come back one lower; facings 0 and 1 and facings 8 and 9
     * leave the id unchanged.
     */
    private int baseAnimation() {
        int animation = sprite.animation;
        flipFlags &= ~SpriteSheet.FLIP_X;
        if (facing <= 7) {
            switch (animation) {
                case 16:
                case 19:
                case 64:
                case 120:
                case 131:
                    animation--;
                    break;
                case 70:
                case 125:
                    break;
                default:
                    switch (facing) {
                        case 2:
                        case 3:
                            animation -= 2;
                            break;
                        case 4:
                        case 5:
                            animation -= 3;
                            break;
                        case 6:
                        case 7:
                            animation -= 4;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        return animation;
    }

    /**
     * Starts a pickup's flight. The item kind selects a HUD rectangle whose centre becomes the
     * target, along with a label and an active boost; other kinds stay where they are and play
     * sound 55. With a boost, the amount grows by the boost item's percentage (itemTable column 8)
     * through roundValue and is written back: 40 with a boost of 25 becomes 40 + 10 = 50. A
     * floating line then shows the boost.
     */
    private void collectPickup() {
        int itemId = attributes[5];
        int amount = attributes[6];
        int boost;
        String label;
        switch (Level.itemTable[itemId][3]) {
            case 0:
                Level.getHudRect(Level.tmp, 23);
                targetX = Level.tmp[0] + Level.tmp[2] >> 1;
                targetY = Level.tmp[1] + Level.tmp[3] >> 1;
                label = Level.getText(99);
                boost = Level.findBoost(13);
                break;
            case 1:
                Level.getHudRect(Level.tmp, 10);
                targetX = Level.tmp[0] + Level.tmp[2] >> 1;
                targetY = Level.tmp[1] + Level.tmp[3] >> 1;
                label = Level.getText(100);
                boost = Level.findBoost(14);
                break;
            case 27:
                Level.getHudRect(Level.tmp, 14);
                targetX = Level.tmp[0] + Level.tmp[2] >> 1;
                targetY = Level.tmp[1] + Level.tmp[3] >> 1;
                label = Level.getText(444);
                boost = -1;
                break;
            default:
                targetX = screenX;
                targetY = screenY;
                label = Level.getText(Level.itemTable[itemId][4]);
                Level.playSound(55);
                boost = -1;
                break;
        }
        startMove(true, targetX, targetY, dashSpeed, 34);
        int bonus;
        if (boost >= 0) {
            int boostItem = Level.activeBoosts[boost][0];
            bonus = Level.roundValue(Level.itemTable[boostItem][8] * amount / 100);
            amount += bonus;
            attributes[6] = amount;
            // The boost line is built per language: language 2 adds spaces around the sign and the
            // number, language 11 puts the percent sign before the number, and every other
            // language puts it after.
            String title = new StringBuffer().append("").append(Level.getText(112)).toString();
            String spaced = Level.language == 2 ? new StringBuffer().append(title).append(" ").toString() : title;
            String withColon = new StringBuffer().append(spaced).append(":").toString();
            String withSpace = new StringBuffer().append(withColon).append(" ").toString();
            String withPlus = new StringBuffer().append(withSpace).append("+").toString();
            if (Level.language == 2) {
                withPlus = new StringBuffer().append(withPlus).append(" ").toString();
            }
            String prefixed = Level.language == 11 ? new StringBuffer().append(withPlus).append("%").toString() : withPlus;
            String text = new StringBuffer().append(prefixed).append(Level.formatNumber(Level.itemTable[boostItem][8])).toString();
            if (Level.language == 2) {
                text = new StringBuffer().append(text).append(" ").toString();
            }
            Level.showFloatingText(Level.language != 11 ? new StringBuffer().append(text).append("%").toString() : text,
                    worldX + Level.textOffsetX, worldY + Level.textOffsetY, Level.textColor, 5);
        } else {
            bonus = 0;
        }
        Level.showPickupText(worldX, worldY, label, amount, bonus, true);
    }

    /**
     * Attack state. On entry it checks the target again: a target in 116 is surrounded (117) when
     * more than 32 pixels away and waited on (119) otherwise; a dead or missing target sends the
     * unit to 102; a melee unit beyond 32 pixels approaches again (103). Otherwise the unit faces
     * the target and starts an attack. On update, damage lands when the animation ends. The loop
     * lets a retreating ally rerun the entry step within the same call.
     */
    private void onAttackState(int phase) {
        while (true) {
            if (phase == 0) {
                if (this.target != null && this.target.state == 116) {
                    if (1024 < Level.fromFixed(worldX - this.target.worldX) * Level.fromFixed(worldX - this.target.worldX)
                            + Level.fromFixed(worldY - this.target.worldY) * Level.fromFixed(worldY - this.target.worldY)) {
                        changeState(117);
                        return;
                    }
                    changeState(119);
                    return;
                }
                if (this.target == null || this.target.isDead()) {
                    changeState(102);
                    return;
                }
                if (rangeType() == 0 && 1024
                        < Level.fromFixed(worldX - this.target.worldX) * Level.fromFixed(worldX - this.target.worldX)
                        + Level.fromFixed(worldY - this.target.worldY) * Level.fromFixed(worldY - this.target.worldY)) {
                    changeState(103);
                    return;
                }
                faceTowards(worldX, worldY, this.target.worldX, this.target.worldY, 8);
                // Class 7 with no opponent 120 pixels or more away fights in melee with animation
                // 18, approaching first when out of reach; every other unit plays the unitTable
                // column chosen by random(5, 8).
                if (findDistantEnemy() == null && unitClass() == 7) {
                    Actor enemy = this.target;
                    int distanceXSq = Level.fromFixed(worldX - enemy.worldX) * Level.fromFixed(worldX - enemy.worldX);
                    int distanceY = Level.fromFixed(worldY - enemy.worldY);
                    if (!(1024 >= Level.fromFixed(worldY - enemy.worldY) * distanceY + distanceXSq)) {
                        changeState(103);
                        return;
                    }
                    int animation = directionalAnimation(18);
                    sprite.setAnimation(animation, 1);
                    Level.playSound(29);
                } else {
                    int row = unitTableRow();
                    int animation = directionalAnimation(unitTable[row * 10 + GLLib.random(5, 8)]);
                    sprite.setAnimation(animation, 1);
                    Level.playSound(attackSound());
                }
                // Lock for type-20 attackers while nothing is locked or armed: the very first one
                // always locks and shows tip 474, and later ones lock when a roll falls under
                // unitTable column 9, which is 20 in every row. stateTicks restarts so the trigger
                // tick counts from this attack.
                if (!targetLocked && !criticalArmed && typeId == 20) {
                    if (firstTrigger) {
                        firstTrigger = false;
                        targetLocked = true;
                        Level.setFlag(83, true);
                        lockedActor = this;
                        Level.showTip(474, 10, 277, false);
                        lockTipShown = true;
                    } else {
                        int roll = GLLib.random(0, 100);
                        int chance;
                        if (typeId == 20) {
                            int row = unitTableRow();
                            chance = unitTable[row * 10 + 9];
                        } else {
                            chance = 0;
                        }
                        if (roll < chance) {
                            targetLocked = true;
                            Level.setFlag(83, true);
                            lockedActor = this;
                        }
                    }
                    this.stateTicks = 0;
                }
            }
            if (phase != 2) {
                break;
            }
            if (this.target != null && this.target.state == 116) {
                if (1024 < Level.fromFixed(worldX - this.target.worldX) * Level.fromFixed(worldX - this.target.worldX)
                        + Level.fromFixed(worldY - this.target.worldY) * Level.fromFixed(worldY - this.target.worldY)) {
                    changeState(117);
                    return;
                }
                changeState(119);
                return;
            }
            if (this == lockedActor) {
                int ticks = this.stateTicks;
                int triggerTick;
                if (typeId == 20) {
                    int row = unitTableRow();
                    triggerTick = unitTable[row * 10 + 8];
                } else {
                    triggerTick = 0;
                }
                // The locked attacker marks a critical hit on the trigger tick from unitTable
                // column 8, provided criticalArmed has been set meanwhile.
                if (ticks == triggerTick && criticalArmed) {
                    Level.showCriticalHit(this.target);
                    Level.showFloatingText(Level.getText(102), this.target.worldX, this.target.worldY - 50, Level.textColor, 5);
                }
            }
            if (this.target.isDead()) {
                changeState(102);
                return;
            }
            if (!sprite.isAnimationDone()) {
                break;
            }
            if (unitClass() == 7 && baseAnimation() != 18) {
                Actor effect = obtainFromPool();
                effect.typeId = 25;
                effect.depthClass = 1;
                insertIntoLayer(effect, 0);
                effect.sprite.setSpriteSheet(Level.sprites[36]);
                effect.sprite.setAnimation(23, 1);
                Level.playSound(44);
                effect.setPosition(this.target.worldX, this.target.worldY, true);
            }
            Actor enemy = this.target;
            // Damage is attack * 200 / (defense + 200), each side raised by its boost percentage
            // for type-20 units: attack 50 against defense 50 gives 10000 / 250 = 40, and a
            // critical adds half of that for 60.
            int attack;
            if (typeId == 64) {
                attack = attributes[16];
            } else if (typeId == 20) {
                attack = attributes[23];
                int boost = Level.findBoost(11);
                if (boost >= 0) {
                    int boostItem = Level.activeBoosts[boost][0];
                    attack += Level.itemTable[boostItem][8] * attack / 100;
                }
            } else {
                attack = 0;
            }
            int defense;
            if (enemy.typeId == 64) {
                defense = enemy.attributes[17];
            } else if (enemy.typeId == 20) {
                defense = enemy.attributes[24];
                int boost = Level.findBoost(12);
                if (boost >= 0) {
                    int boostItem = Level.activeBoosts[boost][0];
                    defense += Level.itemTable[boostItem][8] * defense / 100;
                }
            } else {
                defense = 0;
            }
            defense += 200;
            int damage = attack * 200 / defense;
            if (criticalArmed && this == lockedActor) {
                criticalArmed = false;
                damage += damage >> 1;
                lockedActor = null;
            }
            if (enemy != null && !enemy.isDead()) {
                enemy.applyDamage(damage);
            }
            // Kills count only targets that are not type 20 and are at zero health after this hit.
            if (this.target.typeId != 20 && this.target.getHealth() <= 0) {
                kills++;
            }
            if (this.target.isDead()) {
                changeState(102);
                return;
            }
            // Zone path value 2 counts hits since the last move. Ranged units advance (111) on
            // their third hit. When a retreat is requested, an ally other than class 7 attacks
            // again at once on its second hit, and every other ranged unit repositions (107).
            // Melee units pause in 106.
            int hits = zone.getPathValue(this, 2);
            zone.setPathPoint(this, 2, hits + 1);
            if (rangeType() != 0) {
                if (3 <= hits + 1) {
                    zone.setPathPoint(this, 2, 0);
                    changeState(111);
                    return;
                }
                if (Level.retreatRequested) {
                    if (zone.isAlly(this) && unitClass() != 7 && hits == 1) {
                        phase = 0;
                        continue;
                    }
                    changeState(107);
                    return;
                }
                changeState(107);
                return;
            }
            changeState(106);
            return;
        }
        if (phase == 3) {
            drawHealthGauge();
        }
    }

    /**
     * Surround state: the unit heads for a point offset from the target by random(-64, 64) fixed
     * units on each axis, following the target on every update. Once there it waits in 119,
     * restarts the target's stateTicks and records its tile.
     */
    private void onSurroundState(int phase) {
        if (phase == 0) {
            jitterX = GLLib.random(-64, 64);
            jitterY = GLLib.random(-64, 64);
            targetX = target.worldX + jitterX;
            targetY = target.worldY + jitterY;
            pathSteps = null;
            Level.pixelToTile(Level.fromFixed(worldX), Level.fromFixed(worldY), Level.tmp);
            boolean startBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
            Level.pixelToTile(Level.fromFixed(targetX), Level.fromFixed(targetY), Level.tmp);
            boolean endBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
            if (startBlocked || endBlocked) {
                return;
            }
            computePath(worldX, worldY, targetX, targetY);
        }
        if (phase == 2) {
            targetX = target.worldX + jitterX;
            targetY = target.worldY + jitterY;
            boolean arrived = 1024 >= Level.fromFixed(worldX - targetX) * Level.fromFixed(worldX - targetX)
                    + Level.fromFixed(worldY - targetY) * Level.fromFixed(worldY - targetY);
            if (!arrived) {
                if (pathSteps != null) {
                    Level.pathFinder.setPath(pathSteps, pathSteps.length);
                    Level.fillPoint(Level.pathFinder.getX(pathIndex), Level.pathFinder.getY(pathIndex), Level.tmp);
                    int[] position = {worldX, worldY};
                    int[] waypoint = {Level.toFixed(Level.tmp[0]), Level.toFixed(Level.tmp[1])};
                    if (pathIndex == 0) {
                        waypoint[0] = targetX;
                        waypoint[1] = targetY;
                    }
                    faceTowards(worldX, worldY, target.worldX, target.worldY, 8);
                    int animation = directionalAnimation(10);
                    if (animation != sprite.animation) {
                        sprite.setAnimation(animation, -1);
                    }
                    boolean reached = GameUnit.stepToward(position, Level.toFixed(12), waypoint);
                    setPosition(position[0], position[1], true);
                    if (reached) {
                        pathIndex--;
                    }
                    if (pathIndex < 0) {
                        worldX += jitterX;
                        worldY += jitterY;
                        faceTowards(worldX, worldY, target.worldX, target.worldY, 8);
                        int walkAnimation = directionalAnimation(5);
                        if (walkAnimation != sprite.animation) {
                            sprite.setAnimation(walkAnimation, -1);
                        }
                        changeState(119);
                        arrived = true;
                    }
                } else if (GameUnit.tryMove(this, targetX, targetY, 10, 12)) {
                    changeState(119);
                    arrived = true;
                }
            }
            if (arrived) {
                faceTowards(worldX, worldY, target.worldX, target.worldY, 8);
                int animation = directionalAnimation(0);
                sprite.setAnimation(animation, -1);
                changeState(119);
                target.stateTicks = 0;
                Level.pixelToTile(Level.fromFixed(worldX), Level.fromFixed(worldY), Level.tmp);
                zone.setPathPoint(this, 0, Level.tmp[0]);
                zone.setPathPoint(this, 1, Level.tmp[1]);
            }
        }
        if (phase == 3) {
            drawHealthGauge();
        }
    }

    /**
     * True when any enemy of the player's zone in slots 0 to 4 is in state 116.
     */
    public static boolean anyEnemySurrendered() {
        boolean surrendered = false;
        Actor[] enemies = Level.playerZone.enemyUnits;
        for (int k = 0; k < 5; k++) {
            if (enemies[k] != null && enemies[k].state == 116) {
                surrendered = true;
                break;
            }
        }
        return surrendered;
    }

    /**
     * Restores every living ally of the player's zone to its maximum health.
     */
    public static void healTeam() {
        Actor[] allies = Level.playerZone.allyUnits;
        for (int k = 0; k < 5; k++) {
            if (allies[k] != null && !allies[k].isDead()) {
                allies[k].setHealth(allies[k].getMaxHealth());
            }
        }
    }

    /**
     * Clears the whole lock, so the next type-20 attack locks again and shows the tip.
     */
    public static void resetTargetLock() {
        firstTrigger = true;
        criticalArmed = false;
        targetLocked = false;
        lockedActor = null;
        lockTipShown = false;
    }

    /**
     * Recomputes bonusCount for each on-screen bonus building from its neighbours and stores the
     * same value as the backup.
     */
    static void recountBonuses() {
        for (Actor actor = layerHeads[0]; actor != null && actor.drawOrder != Integer.MAX_VALUE; actor = actor.nextActor) {
            if (actor.typeId == 62 && actor.attributes[18] == 1) {
                actor.bonusCount = countAdjacentBonusBuildings(actor);
                actor.savedBonusCount = actor.bonusCount;
            }
        }
    }

    /**
     * Multiplying before dividing keeps small velocities from truncating to zero; velX * GLLib.frameMillis
     * must stay within int range.
     */
    private void applyVelocity() {
        // At velX = 600 and a 50 ms frame the step is 600 * 50 / 1000 = 30.
        worldX += velX * GLLib.frameMillis / 1000;
        worldY += velY * GLLib.frameMillis / 1000;
    }

    /**
     * Draws a battle unit. The zone's slot-6 member gets the health bar, anchored to its bounds
     * while animation 96 plays; every unit except heroes[0] inside a zone gets a shadow. The
     * sprite is painted with its palette, then the state's draw step runs, and sounds fire on set
     * frames of animations 116 to 118.
     */
    private void drawUnit() {
        if (visible) {
            int drawAlpha;
            if (alpha >= 255) {
                drawAlpha = -1;
            } else {
                drawAlpha = alpha;
            }
            if (zone != null && zone.slots[6] == this) {
                if (sprite.animation == 96) {
                    getBounds(Level.tmp, true);
                    drawHealthBar(Level.tmp[0] + Level.tmp[2] >> 1, Level.tmp[3], drawAlpha);
                } else {
                    drawHealthBar(screenX, screenY, drawAlpha);
                }
            }
            if (this != Level.heroes[0] || zone == null) {
                drawShadow(screenX, screenY);
            }
            sprite.sheet.setPaletteVariant(paletteVariant);
            sprite.sheet.setPalette(paletteSlot);
            sprite.setAlpha(drawAlpha);
            sprite.setPosition(screenX, screenY);
            sprite.paint();
            onStateEvent(state, 3);
            if (sprite.animation == 117 && sprite.frame == 7) {
                Level.playSound(45);
            }
            if (sprite.animation == 118 && sprite.frame == 4) {
                Level.playSound(45);
            }
            if (sprite.animation == 116 && sprite.frame == 4) {
                Level.playSound(22);
            }
        }
    }

    /**
     * Builds a marker that does not come from the pool, with typeId 25, for parent: kind 0 uses
     * sheet 31 and uid -10000, kind 1 uses sheet 7 and uid -20000, and those uids let
     * sortForDrawing keep markers after their parent in scene type 3. The marker is placed at the
     * parent's top centre and linked into layer 0.
     */
    public static Actor createMarker(int kind, Actor parent) {
        Actor marker = new Actor();
        marker.parentActor = parent;
        marker.typeId = 25;
        marker.nextActor = null;
        marker.prevActor = null;
        marker.visible = true;
        marker.frameId = -1;
        marker.sprite = null;
        marker.sprite = new AnimatedSprite();
        switch (kind) {
            case 0:
                marker.uid = -10000;
                marker.sprite.setSpriteSheet(Level.sprites[31]);
                marker.sprite.setAnimation(0, -1);
                break;
            case 1:
                marker.uid = -20000;
                marker.sprite.setSpriteSheet(Level.sprites[7]);
                marker.sprite.setAnimation(0, -1);
                break;
            default:
                break;
        }
        marker.paletteVariant = -1;
        marker.changeState(0);
        marker.paletteSlot = 0;
        marker.alpha = -1;
        marker.hasOverlay = false;
        marker.released = false;
        marker.active = true;
        marker.depthClass = 1;
        parent.getTopCenter(Level.tmp, false);
        marker.setPosition(Level.tmp[0], Level.tmp[1], false);
        insertIntoLayer(marker, 0);
        return marker;
    }

    /**
     * Makes the actor the new head of layer 0, whatever layer is passed.
     */
    private static void pushFront(Actor actor, int layer) {
        actor.layerIndex = 0;
        if (layerHeads[0] == null) {
            layerHeads[0] = actor;
            layerTails[0] = actor;
            actor.nextActor = null;
            actor.prevActor = null;
        } else {
            layerHeads[0].prevActor = actor;
            actor.nextActor = layerHeads[0];
            actor.prevActor = null;
            layerHeads[0] = actor;
        }
    }

    /**
     * Keeps the tiles under a type-22 actor set to 3 while it stands on them. Each call first puts
     * back the tiles saved last time, unless the footprint is unchanged, then saves the tiles
     * under the new footprint and overwrites them with 3. restoreOnly only puts the old tiles
     * back, which event 1 does before dropping the saved copy.
     */
    private void updateTileBlocking(boolean restoreOnly) {
        int index = 4;
        if (savedTileData != null) {
            int fromX = savedTileData[0] & 0xff;
            int fromY = savedTileData[1] & 0xff;
            int toX = savedTileData[2] & 0xff;
            int toY = savedTileData[3] & 0xff;
            // The saved rectangle is compared in the same corner order it was stored in; an exact
            // match skips both the restore and the re-marking.
            if (!restoreOnly && fromX == screenBounds[0] && fromY == screenBounds[3] && toX == screenBounds[2] && toY == screenBounds[1]) {
                return;
            }
            int dataIndex = 4;
            for (; fromX <= toX; fromX++) {
                for (int tileY = fromY; tileY <= toY; tileY++) {
                    Level.setTile(fromX, tileY, savedTileData[dataIndex]);
                    dataIndex++;
                }
            }
        }
        if (!restoreOnly) {
            short fromX = screenBounds[0];
            short fromY = screenBounds[3];
            short toX = screenBounds[2];
            short toY = screenBounds[1];
            if (fromX != toX || fromY != toY) {
                // The 64-byte buffer holds 4 header bytes and then one value per tile of the
                // inclusive rectangle, so the footprint must cover at most 60 tiles.
                if (savedTileData == null) {
                    savedTileData = new byte[64];
                }
                savedTileData[0] = (byte) fromX;
                savedTileData[1] = (byte) fromY;
                savedTileData[2] = (byte) toX;
                savedTileData[3] = (byte) toY;
                for (int tileX = fromX; tileX <= toX; tileX++) {
                    for (int tileY = fromY; tileY <= toY; tileY++) {
                        savedTileData[index] = (byte) Level.tileAt(tileX, tileY);
                        Level.setTile(tileX, tileY, (byte) 3);
                        index++;
                    }
                }
            }
        }
    }

    /**
     * A wandering creature (type 64, kind 1) outside any zone and outside battle states may duel
     * or fade only when its unit type has a negative value in Level.unitTypes column 13.
     */
    private boolean canWanderFight() {
        if (typeId == 64 && attributes[13] == 1 && zone == null && !isInCombatState()) {
            int unitType = getProperty(1);
            if (unitType >= 0 && Level.unitTypes[unitType][13] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a 16-pixel gauge whose left edge is 8 pixels left of the unit and 70 pixels above it:
     * a black frame, a grey track, then a fill in colour 255 for enemies of its zone and 65280
     * otherwise. The fill width is health * 16 / max, so 30 of 90 gives 5, and a living unit whose
     * fill rounds to 0 still shows 1 pixel.
     */
    private void drawHealthGauge() {
        int left = screenX - 8;
        int top = screenY - 70;
        int color = zone.isEnemy(this) ? 255 : 65280;
        int filled = getHealth() * 16 / getMaxHealth();
        int width = filled == 0 && getHealth() > 0 ? 1 : filled;
        GLLib.setColor(0);
        GLLib.fillRect(left - 1, top - 1, 18, 4);
        GLLib.setColor(10329501);
        GLLib.fillRect(left, top, 16, 2);
        GLLib.setColor(color);
        GLLib.fillRect(left, top, width, 2);
    }

    /**
     * Each enemy not in state 116 loses half its maximum, so a maximum of 90 loses 45. Kills are
     * credited to allyUnits[0].
     */
    private static void damageEnemies() {
        Actor[] enemies = Level.playerZone.enemyUnits;
        for (int k = 0; k < 5; k++) {
            if (enemies[k] != null && !enemies[k].isDead() && enemies[k].state != 116) {
                enemies[k].applyDamage(enemies[k].getMaxHealth() * 50 / 100);
                if (enemies[k].getHealth() <= 0) {
                    Level.playerZone.allyUnits[0].kills++;
                }
            }
        }
    }

    /**
     * Every living enemy of the player's zone not in state 116 is sent into the stunned state 110.
     */
    private static void stunEnemies() {
        Actor[] enemies = Level.playerZone.enemyUnits;
        for (int k = 0; k < 5; k++) {
            if (enemies[k] != null && !enemies[k].isDead() && enemies[k].state != 116) {
                enemies[k].changeState(110);
            }
        }
    }

    /**
     * Pairs this wandering creature with another one within 20 pixels (400 squared) that can also
     * duel; the current partner qualifies again only after more than 10 seconds idle. Both take
     * each other as target even when the 90-in-100 roll declines, and a declined pairing after
     * more than 10 idle seconds resets both idle timers.
     */
    private boolean findDuelPartner() {
        if (attributes[13] == 1 && state != 43 && isFullyVisible()) {
            for (Actor other = layerHeads[0]; other != null; other = other.nextActor) {
                if (other.uid != uid && other.state != 43 && other.isFullyVisible() && other.canWanderFight()) {
                    int myX = Level.fromFixed(worldX);
                    int myY = Level.fromFixed(worldY);
                    int otherX = Level.fromFixed(other.worldX);
                    int otherY = Level.fromFixed(other.worldY);
                    if ((otherX - myX) * (otherX - myX) + (otherY - myY) * (otherY - myY) <= 400
                            && (target != other || target == other && idleMs > 10000)) {
                        target = other;
                        other.target = this;
                        if (GLLib.random(0, 100) < 90) {
                            return true;
                        }
                        if (target == other && idleMs > 10000) {
                            idleMs = 0;
                            other.idleMs = 0;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets hasNearbyEnemy when a fully visible type-64 unit in a battle state is within 100 pixels
     * (10000 squared) while the player's zone has combatants. Once the flag is set the scan is
     * skipped and the flag stays.
     */
    private boolean detectNearbyThreat() {
        if (Level.playerZone != null && !Level.playerZone.hasNoCombatants() && !hasNearbyEnemy && isFullyVisible()) {
            for (Actor other = layerHeads[0]; other != null; other = other.nextActor) {
                if (other.uid != uid && other.typeId == 64 && other.isInCombatState() && other.isFullyVisible()) {
                    int myX = Level.fromFixed(worldX);
                    int myY = Level.fromFixed(worldY);
                    int otherX = Level.fromFixed(other.worldX);
                    int otherY = Level.fromFixed(other.worldY);
                    if ((otherX - myX) * (otherX - myX) + (otherY - myY) * (otherY - myY) <= 10000) {
                        hasNearbyEnemy = true;
                        break;
                    }
                }
            }
        }
        return hasNearbyEnemy;
    }

    private void updateAnimation() {
        if (sprite != null) {
            sprite.update(GLLib.frameMillis);
        }
    }

    /**
     * Stores this actor's state under its uid in Level.stateRecords, allocating a record the first
     * time; init for type 63 reads it back.
     */
    private void saveStateRecord() {
        int record = Level.findStateRecord(uid);
        if (record >= 0) {
            Level.stateRecords[record][1] = state;
        } else {
            int newRecord = Level.allocStateRecord();
            Level.stateRecords[newRecord][0] = uid;
            Level.stateRecords[newRecord][1] = state;
        }
    }

    /**
     * Finds the type-23 arrow whose animation divided by two equals index; animation 3 answers
     * index 1.
     */
    static Actor findArrow(int index) {
        for (Actor actor = layerHeads[0]; actor != null; actor = actor.nextActor) {
            if (actor.typeId == 23 && actor.sprite.animation >> 1 == index) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Treats -1 as opaque 255, then moves alpha by fadeStep and ends the fade at 0 or 255.
     */
    private void updateFade() {
        if (alpha == -1) {
            alpha = 255;
        }
        if (fadeStep != 0) {
            alpha += fadeStep;
            if (alpha > 255) {
                alpha = 255;
                fadeStep = 0;
            } else if (alpha < 0) {
                alpha = 0;
                fadeStep = 0;
            }
        }
    }

    /**
     * Creates an actor from a spawn record in which data[0] is the type, data[1] the uid and
     * data[2], data[3] the pixel position. Type-54 records only add an entry to a spawn slot and
     * return null.
     */
    public static Actor spawn(int[] data) {
        int layer = 1;
        if (50 != data[0]) {
            if (51 != data[0] && 52 != data[0]) {
                if (53 == data[0]) {
                    layer = 3;
                } else if (55 == data[0]) {
                    layer = 4;
                } else {
                    if (54 == data[0]) {
                        int pixelX = data[2];
                        int pixelY = data[3];
                        int unitType = Level.unitTypeIndex(data[5]);
                        int cooldownSeconds = data[6];
                        int minChance = data[7];
                        int maxChance = data[8];
                        if (unitType < 0) {
                            return null;
                        }
                        int[] tile = new int[2];
                        Level.pixelToTile(pixelX, pixelY, tile);
                        int mapWidth = Level.mapWidth();
                        int mapHeight = Level.mapHeight();
                        // The slot comes from the tile's share of the map on each axis: with
                        // mapWidth() 64 and mapHeight() 48, tile (40, 30) gives column 40 * 8 / 64
                        // = 5, row 30 * 8 / 48 = 5, and slot 45.
                        int slot = ((tile[1] << 3) / mapHeight << 3) + (tile[0] << 3) / mapWidth;
                        byte entry = slotCounts[slot];
                        slotTypeIds[slot][entry] = (short) unitType;
                        slotCooldownMax[slot][entry] = cooldownSeconds * 1000;
                        slotMinEnergy[slot][entry] = (byte) minChance;
                        slotMaxEnergy[slot][entry] = (byte) maxChance;
                        slotCounts[slot]++;
                        return null;
                    }
                    layer = 0;
                }
            } else {
                layer = 2;
            }
        }
        Actor actor = new Actor();
        actor.init(data);
        insertIntoLayer(actor, layer);
        return actor;
    }

    /**
     * Puts the actor into the lowest empty pool slot, lowers firstFreeSlot to that slot when
     * needed, and searches upward for the next empty slot. firstEmptySlot must not be -1, so only
     * actors taken with obtainFromPool belong here.
     */
    public static void releaseToPool(Actor actor) {
        actorPool[firstEmptySlot] = actor;
        if (firstFreeSlot == -1 || firstFreeSlot > firstEmptySlot) {
            firstFreeSlot = firstEmptySlot;
        }
        for (int k = firstEmptySlot + 1; k < actorPool.length; k++) {
            if (actorPool[k] == null) {
                firstEmptySlot = k;
                return;
            }
        }
        firstEmptySlot = -1;
    }

    /**
     * A paused tutorial freezes battle states only.
     */
    private boolean isCombatPaused() {
        return Level.isTutorial() && Level.tutorialPaused && state >= 100 && state <= 140;
    }

    private boolean isInCombatState() {
        return state >= 100 && state <= 140;
    }

    /**
     * Top centre of the steady frame from getFrameBounds: x becomes the middle and y stays at the
     * top.
     */
    private void getFrameTopCenter(int[] rect) {
        getFrameBounds(rect, true);
        rect[0] = rect[0] + rect[2] >> 1;
    }

    /**
     * Orders layer 0 for drawing, once per frame. Pass 1 refreshes screen positions, unlinks
     * on-screen actors into sortBuffer (or into markerBuffer in scene type 3) with drawOrder 0,
     * and marks the others Integer.MAX_VALUE so they stay linked behind. Pass 2 turns each actor's
     * collision points into a tile footprint in screenBounds. Pass 3 relinks the on-screen actors
     * in front of the culled ones, reusing the last order when its head is present and selection
     * sorting otherwise; markers then follow their parents.
     */
    static void sortForDrawing() {
        Level.profileMark();
        Actor actor = layerHeads[0];
        sortedCount = 0;
        markerCount = 0;
        int marginX = Level.cullMarginX;
        int marginY = Level.cullMarginY;
        Actor next;
        for (; actor != null; actor = next) {
            Level.setTraceId(actor.uid);
            Level.profileStep();
            next = actor.nextActor;
            actor.updateScreenPosition();
            Level.profileStep();
            // The test box extends the screen by cullMarginX and cullMarginY on every side.
            if (actor.visible && actor.intersects(true, -marginX, -marginY, GLLib.getScreenWidth() + (marginX << 1), GLLib.getScreenHeight() + (marginY << 1))) {
                Level.profileStep();
                actor.unlink();
                Level.profileStep();
                if (Level.sceneType == 3 && (actor.uid == -10000 || actor.uid == -20000)) {
                    Level.profileStep();
                    markerBuffer[markerCount] = actor;
                    actor.drawOrder = 0;
                    markerCount++;
                    Level.profileStep();
                } else {
                    Level.profileStep();
                    sortBuffer[sortedCount] = actor;
                    actor.drawOrder = 0;
                    sortedCount++;
                    Level.profileStep();
                }
            } else {
                Level.profileStep();
                actor.drawOrder = Integer.MAX_VALUE;
            }
            Level.profileStep();
        }
        Level.setTraceId(0);
        Level.profileMark();
        for (int k = 0; k < sortedCount; k++) {
            Actor sorted = sortBuffer[k];
            if (!fillHitBox(sorted, cornerBuffer, sorted.flipFlags)) {
                for (int c = 0; c < cornerBuffer.length; c++) {
                    cornerBuffer[c] = 0;
                }
            }
            // Points are pixel offsets from the anchor, and each becomes a tile: the first gives x
            // and y, the second only y, the third only x.
            int baseX = Level.fromFixed(sorted.worldX);
            int baseY = Level.fromFixed(sorted.worldY);
            int firstX = cornerBuffer[0] + baseX;
            int firstY = cornerBuffer[1] + baseY;
            int secondX = cornerBuffer[2] + baseX;
            int secondY = cornerBuffer[3] + baseY;
            int thirdX = baseX + cornerBuffer[4];
            int thirdY = baseY + cornerBuffer[5];
            Level.pixelToTile(firstX, firstY, cornerBuffer);
            sorted.screenBounds[0] = (short) cornerBuffer[0];
            sorted.screenBounds[1] = (short) cornerBuffer[1];
            Level.pixelToTile(secondX, secondY, cornerBuffer);
            sorted.screenBounds[3] = (short) cornerBuffer[1];
            Level.pixelToTile(thirdX, thirdY, cornerBuffer);
            sorted.screenBounds[2] = (short) cornerBuffer[0];
        }
        Level.profileMark();
        sorted: {
            if (previousFirstActor != null) {
                int index = 0;
                while (true) {
                    // Looks for the old head among this frame's actors; when it is not found,
                    // control falls through to the full sort.
                    if (index < sortedCount) {
                        if (sortBuffer[index] != previousFirstActor) {
                            index++;
                            continue;
                        }
                    } else {
                        index = -1;
                    }
                    if (index != -1) {
                        // Reuse the previous order: chain the actors that still follow in sequence, insert the rest
                        Actor chainEnd = sortBuffer[index];
                        // The old head starts the chain and is removed from sortBuffer; each later
                        // entry joins only when compareDepth puts it after the current end of the
                        // chain.
                        pushFront(chainEnd, 0);
                        sortBuffer[index] = null;
                        index++;
                        for (; index < sortedCount; index++) {
                            Actor candidate = sortBuffer[index];
                            if (compareDepth(chainEnd, candidate) == 1) {
                                insertAfter(candidate, chainEnd, 0);
                                sortBuffer[index] = null;
                                chainEnd = candidate;
                            }
                        }
                        // Actors that broke the chain, including any that came before the old head
                        // in sortBuffer, are inserted one at a time before the first linked actor
                        // that compareDepth puts in front of them, or after the last sorted one.
                        for (int k = 0; k < sortedCount; k++) {
                            Actor pending = sortBuffer[k];
                            if (pending != null) {
                                Actor before;
                                Actor after;
                                // The scan stops at the first culled actor, so pending actors
                                // never land behind culled ones; reaching the end of the list
                                // appends at the tail.
                                for (before = layerHeads[0]; before != null && before.drawOrder != Integer.MAX_VALUE; before = after) {
                                    after = before.nextActor;
                                    if (compareDepth(pending, before) == 1) {
                                        break;
                                    }
                                }
                                if (before == null) {
                                    insertAfter(pending, layerTails[0], 0);
                                    continue;
                                }
                                pending.layerIndex = 0;
                                pending.nextActor = before;
                                pending.prevActor = before.prevActor;
                                if (before.prevActor != null) {
                                    before.prevActor.nextActor = pending;
                                }
                                before.prevActor = pending;
                                if (pending.prevActor == null) {
                                    layerHeads[0] = pending;
                                }
                            }
                        }
                        break sorted;
                    }
                    break;
                }
            }
            // Selection sort from the back: position k receives the actor that wins the
            // compareDepth comparisons over indices 0 to k, so index 0 ends up drawn first.
            for (int k = sortedCount - 1; k >= 0; k--) {
                Actor current = sortBuffer[k];
                int best = k;
                for (int m = k - 1; m >= 0; m--) {
                    Actor candidate = sortBuffer[m];
                    if (compareDepth(sortBuffer[best], candidate) == 1) {
                        best = m;
                    }
                }
                if (k != best) {
                    sortBuffer[k] = sortBuffer[best];
                    sortBuffer[best] = current;
                }
            }
            // Pushing from back to front leaves sortBuffer[0] at the head, each actor carrying its
            // index as drawOrder.
            for (int k = sortedCount - 1; k >= 0; k--) {
                Actor current = sortBuffer[k];
                current.drawOrder = k;
                pushFront(current, 0);
            }
        }
        Level.profileMark();
        if (Level.sceneType == 3) {
            for (int k = 0; k < markerCount; k++) {
                // Each marker with a parent is linked directly after that parent, so it draws over
                // it.
                if (markerBuffer[k] != null && markerBuffer[k].parentActor != null) {
                    insertAfter(markerBuffer[k], markerBuffer[k].parentActor, 0);
                }
            }
        }
        previousFirstActor = layerHeads[0];
        Level.profileMark();
    }

    /**
     * Counts every actor in layer 0, culled ones included.
     */
    static int countActors() {
        int count = 0;
        Actor actor = layerHeads[0];
        while (actor != null) {
            actor = actor.nextActor;
            count++;
        }
        return count;
    }

    /**
     * Draws the sorted on-screen part of layer 0 in order. Overlay actors are pre-painted into a
     * background layer, so an actor painted later can cover one that should stand in front. For
     * the listed types that are neither overlays nor remote, each later overlay actor overlapping
     * the bounds is painted again, clipped near the actor, with hasOverlay cleared for that call
     * so its own draw handler paints it.
     */
    static void drawOverlapped() {
        for (Actor actor = layerHeads[0]; actor != null && actor.drawOrder != Integer.MAX_VALUE; actor = actor.nextActor) {
            if (actor.visible && (actor.alpha != 0 || actor.showAlways)) {
                actor.sprite.flipFlags = actor.flipFlags & SpriteSheet.FLIP_X;
                actor.handleEvent(3, Level.sceneId);
                boolean redrawCovered = !actor.hasOverlay && !actor.isRemote
                        ? actor.active && (actor.typeId == 25 || actor.typeId == 60 || actor.typeId == 61 || actor.typeId == 62 || actor.typeId == 64
                        || actor.typeId == 20 || actor.typeId == 22) : false;
                if (redrawCovered && actor.visible && actor.intersects(true, 0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight())) {
                    actor.getBounds(Level.tmp, true);
                    int left = Level.tmp[0];
                    int top = Level.tmp[1];
                    int right = Level.tmp[2];
                    int bottom = Level.tmp[3];
                    int clipX = GLLib.getClipX();
                    int clipY = GLLib.getClipY();
                    int clipWidth = GLLib.getClipWidth();
                    int clipHeight = GLLib.getClipHeight();
                    boolean enemyFighter = false;
                    if (actor.state >= 100 && actor.state <= 140 && actor.zone != null && actor.zone.isEnemy(actor)) {
                        enemyFighter = true;
                    }
                    // Clip margins: 16 and 8 pixels for heroes[0] and enemy fighters, 4 pixels for
                    // most actors, and for the building being placed a clip ending 3 pixels below
                    // the screen point of its placement tile shifted by its depth.
                    if (actor != Level.heroes[0] && !enemyFighter) {
                        if (actor == Level.placingActor) {
                            int depth = Level.buildingDepth(actor.attributes[19]);
                            Level.tileToScreen(Level.placeTileX, depth + Level.placeTileY, Level.tmp);
                            GLLib.setClip(left, top, right - left + 3, Level.tmp[1] - top + 3);
                        } else {
                            GLLib.setClip(left - 4, top, right - left + 8, bottom - top + 4);
                        }
                    } else {
                        GLLib.setClip(left - 16, top - 8, right - left + 32, bottom - top + 16);
                    }
                    for (Actor later = actor.nextActor; later != null && later.drawOrder != Integer.MAX_VALUE; later = later.nextActor) {
                        if (later.hasOverlay && later.intersects(true, left, top, right, bottom)) {
                            later.hasOverlay = false;
                            later.handleEvent(3, Level.sceneId);
                            later.hasOverlay = true;
                        }
                    }
                    GLLib.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }
    }

    /**
     * First on-screen cell with a free orthogonal neighbour, or null when there is none.
     */
    public static Actor findOpenGridCell() {
        for (int k = 0; k < gridCells.length; k++) {
            Actor cell = gridCells[k];
            if (cell != null && cell.hasFreeNeighbor() && cell.isOnScreen()) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Takes the lowest-index pooled actor. firstFreeSlot is the lowest slot still holding an actor
     * (-1 when none) and firstEmptySlot the lowest empty slot, where releaseToPool puts the next
     * actor back. At most 128 pooled actors can be out at once. The actor keeps its pool uid, and
     * callers set typeId and link it.
     */
    public static Actor obtainFromPool() {
        if (!poolReady) {
            initPool();
        }
        Actor actor = actorPool[firstFreeSlot];
        actorPool[firstFreeSlot] = null;
        if (firstEmptySlot == -1 || firstEmptySlot > firstFreeSlot) {
            firstEmptySlot = firstFreeSlot;
        }
        int k = firstFreeSlot + 1;
        while (true) {
            if (k >= actorPool.length) {
                firstFreeSlot = -1;
                break;
            }
            if (actorPool[k] != null) {
                firstFreeSlot = k;
                break;
            }
            k++;
        }
        // Resets the actor to a fresh, visible, unlinked one in state 0 with a new sprite;
        // changeState(0) runs the old state's exit step first.
        actor.nextActor = null;
        actor.prevActor = null;
        actor.visible = true;
        actor.frameId = -1;
        actor.sprite = new AnimatedSprite();
        actor.paletteVariant = -1;
        actor.changeState(0);
        actor.paletteSlot = 0;
        actor.alpha = -1;
        actor.hasOverlay = false;
        actor.released = false;
        actor.active = true;
        actor.depthClass = 1;
        return actor;
    }

    /**
     * First living opponent in slots 0 to 4 of the other side that is at least 120 pixels away
     * (14400 squared), or null.
     */
    private Actor findDistantEnemy() {
        Actor[] opponents;
        if (zone.isAlly(this)) {
            opponents = zone.enemyUnits;
        } else {
            opponents = zone.allyUnits;
        }
        for (int k = 0; k < 5; k++) {
            if (opponents[k] != null && !opponents[k].isDead()) {
                Actor other = opponents[k];
                int myX = Level.fromFixed(worldX);
                int myY = Level.fromFixed(worldY);
                int otherX = Level.fromFixed(other.worldX);
                int otherY = Level.fromFixed(other.worldY);
                if ((otherY - myY) * (otherY - myY) + (otherX - myX) * (otherX - myX) >= 14400) {
                    return opponents[k];
                }
            }
        }
        return null;
    }

    /**
     * Position of the living enemy with the highest slot index among 0 to 4, or (0, 0) when no
     * enemy is alive.
     */
    private static int[] lastEnemyPosition() {
        int[] position = new int[2];
        Actor[] enemies = Level.playerZone.enemyUnits;
        for (int k = 0; k < 5; k++) {
            if (enemies[k] != null && !enemies[k].isDead()) {
                position[0] = enemies[k].worldX;
                position[1] = enemies[k].worldY;
            }
        }
        return position;
    }

    /**
     * Mirrors on rolls below 50, clears the mirror otherwise, and returns the animation unchanged.
     */
    private int randomFlip(int roll, int animation) {
        if (roll < 50) {
            flipFlags |= SpriteSheet.FLIP_X;
        } else {
            flipFlags &= ~SpriteSheet.FLIP_X;
        }
        return animation;
    }

    /**
     * x becomes the bounds' centre, and y lies a quarter of the height above the bottom: a top of
     * 100 and a bottom of 180 give 160.
     */
    private void getLabelAnchor(int[] rect) {
        getBounds(rect, true);
        rect[0] = rect[0] + rect[2] >> 1;
        rect[1] = rect[3] - (rect[3] - rect[1] >> 2);
    }

    /**
     * Counts on-screen kind-0 buildings whose footprint, grown by 2 tiles on each side, overlaps
     * this building's footprint.
     */
    static int countAdjacentBonusBuildings(Actor building) {
        int[] rect = footprintRect(building);
        Actor other = layerHeads[0];
        int count = 0;
        for (; other != null && other.drawOrder != Integer.MAX_VALUE; other = other.nextActor) {
            if (other.typeId == 62 && other.attributes[18] == 0) {
                int[] otherRect = footprintRect(other);
                if (GLLib.rectsOverlap(rect[0], rect[1], rect[2], rect[3], otherRect[0] - 2, otherRect[1] - 2, otherRect[2] + 2, otherRect[3] + 2)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Inclusive tile rectangle a building covers, from its anchor tile and size. Unflipped, anchor
     * (10, 4) with width 3 and depth 2 covers 10 to 12 by 4 to 5; flipped, the same building
     * extends backwards and covers 7 to 9 by 2 to 3.
     */
    private static int[] footprintRect(Actor building) {
        int buildingIndex = building.attributes[19];
        int width = Level.buildingWidth(buildingIndex);
        int depth = Level.buildingDepth(buildingIndex);
        Level.pixelToTile(Level.fromFixed(building.worldX), Level.fromFixed(building.worldY), Level.tmp);
        int right = Level.tmp[0];
        int bottom = Level.tmp[1];
        int left;
        int top;
        if (Level.isBuildingFlipped(buildingIndex)) {
            left = right - width;
            top = bottom - depth;
        } else {
            top = bottom;
            bottom += depth;
            left = right;
            right = width + right;
        }
        int[] rect = new int[4];
        rect[0] = left;
        rect[1] = top;
        right--;
        rect[2] = right;
        bottom--;
        rect[3] = bottom;
        return rect;
    }

    /**
     * Fills the shadow 12 pixels left of and 5 pixels above the anchor in colour 6250335.
     */
    private static void drawShadow(int x, int y) {
        GLLib.setColor(6250335);
        GLLib.fillShadow(x - 12, y - 5);
    }

    /**
     * Linear search of one layer by uid; null when no actor matches.
     */
    static Actor findById(int id, int layer) {
        for (Actor actor = layerHeads[layer]; actor != null; actor = actor.nextActor) {
            if (actor.uid == id) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Sends a wandering actor towards a random point between radius / 2 and radius away, doing
     * nothing on a no-wander tile. Otherwise it keeps drawing points until the path finder returns
     * at least two points. Index length - 1 is skipped, the next index becomes the first leg
     * through startMove, and the remaining index is kept in attributes[23] (attributes[25] for
     * type 20).
     */
    private void wanderTo(int radius, int speed, int moveState) {
        Level.pixelToTile(Level.fromFixed(this.worldX), Level.fromFixed(this.worldY), Level.tmp);
        if (!Level.isNoWanderTile(Level.tmp[0], Level.tmp[1])) {
            boolean moved;
            do {
                Level.randomPointNear(this.worldX, this.worldY, GLLib.random(radius >> 1, radius), Level.tmp);
                Level.fillPoint(Level.tmp[0], Level.tmp[1], Level.tmp);
                int fromX = this.worldX;
                int fromY = this.worldY;
                int toX = Level.toFixed(Level.tmp[0]);
                int toY = Level.toFixed(Level.tmp[1]);
                Level.pixelToTile(Level.fromFixed(fromX), Level.fromFixed(fromY), Level.tmp);
                int startTileX = Level.tmp[0];
                int startTileY = Level.tmp[1];
                Level.pixelToTile(Level.fromFixed(toX), Level.fromFixed(toY), Level.tmp);
                int endTileX = Level.tmp[0];
                int endTileY = Level.tmp[1];
                faceTowards(startTileX, startTileY, endTileX, endTileY, 8);
                // Type 20 uses block mask 2, as computePath does; other types use 5.
                int blockMask = 5;
                int stepSlot = 23;
                if (typeId == 20) {
                    blockMask = 2;
                    stepSlot = 25;
                }
                Level.pathFinder.blockMask = blockMask;
                Level.pathFinder.findPath(startTileX, startTileY, facing, endTileX, endTileY);
                short[] steps = Level.pathFinder.path;
                pathSteps = new short[Level.pathFinder.getPathLength()];
                System.arraycopy(steps, 0, pathSteps, 0, Level.pathFinder.getPathLength());
                attributes[stepSlot] = Level.pathFinder.getPathLength() - 1;
                if (attributes[stepSlot] > 0) {
                    attributes[stepSlot]--;
                    Level.fillPoint(Level.pathFinder.getX(attributes[stepSlot]), Level.pathFinder.getY(attributes[stepSlot]), Level.tmp);
                    startMove(false, Level.toFixed(Level.tmp[0]), Level.toFixed(Level.tmp[1]), speed, moveState);
                    moved = true;
                } else {
                    moved = false;
                }
            } while (!moved);
        }
    }

    /**
     * True when the point falls inside the current frame of the interaction icon above this actor;
     * the selected actor never matches.
     */
    final boolean hitTestInteractIcon(int x, int y) {
        boolean hit = false;
        if (interactable && Level.selectedActor != this) {
            getFrameTopCenter(Level.tmp);
            Level.sprites[7].getAnimFrameRect(Level.tmp, 4, Level.frameCounter % Level.sprites[7].getAnimFrameCount(4), Level.tmp[0], Level.tmp[1], 0);
            if (Level.isInRect(x, y, Level.tmp)) {
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Removes the actor from its layer, moving the head or tail when the actor was first or last;
     * an actor with layerIndex -1 is left untouched.
     */
    final void unlink() {
        if (layerIndex != -1) {
            if (nextActor == null) {
                layerTails[layerIndex] = prevActor;
            }
            if (prevActor != null) {
                prevActor.nextActor = nextActor;
            } else {
                layerHeads[layerIndex] = nextActor;
            }
            if (nextActor != null) {
                nextActor.prevActor = prevActor;
            }
            layerIndex = -1;
            nextActor = null;
            prevActor = null;
        }
    }

    /**
     * Rebuilds the sprite and restarts behaviour from the stored attributes, per type, then
     * refreshes the screen position; an unknown type is retired with typeId -1.
     */
    public final void reload() {
        switch (typeId) {
            case 20:
                sprite = new AnimatedSprite(Level.sprites[attributes[5]], screenX, screenY);
                sprite.setAnimation(attributes[6], -1);
                changeState(50);
                break;
            case 21:
                sprite = new AnimatedSprite();
                changeState(31);
                break;
            case 50:
            case 51:
            case 52:
            case 55:
                break;
            case 60:
                sprite = new AnimatedSprite(Level.sprites[attributes[5]], screenX, screenY);
                if (!hasFixedFrame()) {
                    try {
                        sprite.setAnimation(attributes[7], -1);
                    } catch (Exception e) {
                        Level.reportErrorBegin();
                        Level.reportState();
                        Level.reportErrorEnd();
                    }
                }
                break;
            case 61:
                sprite = new AnimatedSprite(Level.sprites[attributes[5]], screenX, screenY);
                if (!hasFixedFrame()) {
                    int animation = attributes[7];
                    try {
                        sprite.setAnimation(animation, -1);
                    } catch (RuntimeException e) {
                        // an invalid animation id leaves the sprite unchanged
                    }
                }
                break;
            case 62:
                sprite = new AnimatedSprite(Level.sprites[attributes[5]], screenX, screenY);
                if (!hasFixedFrame()) {
                    sprite.setAnimation(attributes[7], -1);
                }
                changeState(state);
                break;
            case 63:
                sprite = new AnimatedSprite(Level.sprites[50], screenX, screenY);
                changeState(state);
                break;
            case 64:
                sprite = new AnimatedSprite(Level.sprites[Level.resolveSpriteId(attributes[5])], screenX, screenY);
                // An animation index beyond the sheet's count falls back to 0 before use.
                if (attributes[7] >= sprite.sheet.getAnimationCount()) {
                    attributes[7] = 0;
                }
                sprite.setAnimation(attributes[7], -1);
                // Kind 1 wanders at the slow speed, kind 2 at four times it, and other kinds idle
                // in state 40.
                if (attributes[13] == 1) {
                    wanderTo(wanderRadius, wanderSpeedSlow, 41);
                    break;
                }
                if (attributes[13] == 2) {
                    wanderTo(wanderRadius, wanderSpeedSlowMax, 42);
                    break;
                }
                changeState(40);
                break;
            default:
                typeId = -1;
                break;
        }
        updateScreenPosition();
    }

    final void setState(int newState) {
        changeState(newState);
    }

    /**
     * Re-entering the current state reruns only its entry step. A real change runs the old state's
     * exit step (skipped while the state is negative), records prevState and enters the new state.
     * The counters are cleared after the entry step, so they read zero even when that step changed
     * the state again.
     */
    public final void changeState(int newState) {
        if (this.state == newState) {
            onStateEvent(this.state, 0);
            stateTicks = 0;
            idleMs = 0;
        } else {
            if (this.state >= 0) {
                onStateEvent(this.state, 1);
            }
            prevState = this.state;
            this.state = newState;
            onStateEvent(this.state, 0);
            stateTicks = 0;
            idleMs = 0;
        }
    }

    /**
     * Credits a pickup that has reached its target, by item kind: kinds 0 and 1 add to the
     * collected totals and pulse their HUD icon, kind 10 goes to heroes[0].attributes[21], kind 27
     * adds to resource 3, and any other kind goes into the inventory and is logged.
     */
    final void applyPickup() {
        int itemId = attributes[5];
        switch (Level.itemTable[itemId][3]) {
            case 0:
                Level.playSound(43);
                // A total of 7 gives 1, 47 gives 4 + 1 = 5 because the units digit is 5 or more,
                // and 123 gives 12.
                if ((collectedAmountA += attributes[6]) < 10) {
                    collectedTensA = 1;
                } else if (collectedAmountA < 100) {
                    int tens = collectedAmountA / 10;
                    collectedTensA = (collectedAmountA % 10 >= 5 ? 1 : 0) + tens;
                } else {
                    collectedTensA = collectedAmountA / 10;
                }
                Level.animateHudIcon(4, 23, 15, 0, 512);
                Level.flashHudIcon(4, 23, 8, 1);
                break;
            case 1:
                Level.playSound(67);
                if ((collectedAmountB += attributes[6]) < 10) {
                    collectedTensB = 1;
                } else if (collectedAmountB < 100) {
                    int tens = collectedAmountB / 10;
                    collectedTensB = (collectedAmountB % 10 >= 5 ? 1 : 0) + tens;
                } else {
                    collectedTensB = collectedAmountB / 10;
                }
                Level.animateHudIcon(4, 10, 15, 0, 514);
                Level.flashHudIcon(4, 10, 8, 1);
                if (attributes[7] == 1) {
                    Level.logEvent(30, itemId);
                }
                break;
            case 10:
                Level.heroes[0].attributes[21] = itemId;
                break;
            case 27:
                Level.playSound(67);
                Level.addResource(3, attributes[6]);
                Level.animateHudIcon(4, 14, 15, 0, 513);
                Level.flashHudIcon(4, 14, 8, 1);
                break;
            default:
                // With the inventory shown it is opened and closed around the change, and items
                // whose kind maps to 3 in Level.itemKinds become the pending item instead of being
                // added.
                if (Level.inventoryVisible) {
                    Level.openInventory();
                    if (Level.itemKinds[Level.itemTable[itemId][3]] == 3) {
                        Level.pendingItem[0] = itemId;
                    } else {
                        Level.addItem(itemId, 1);
                    }
                    Level.closeInventory();
                } else {
                    Level.addItem(itemId, 1);
                }
                Level.logEvent(1, itemId);
                break;
        }
    }

    /**
     * Clamps to the range 0 to the maximum; only types 64 and 20 have health, and other types
     * ignore the call.
     */
    public final void setHealth(int health) {
        int clamped = Math.max(0, health);
        if (typeId == 64) {
            attributes[24] = Math.min(clamped, getMaxHealth());
        } else if (typeId == 20) {
            attributes[22] = Math.min(clamped, getMaxHealth());
        }
    }

    /**
     * Hit test for taps. Arrows use a fixed frame per direction, shifted 45 pixels left or right
     * for the side arrows. Other actors must be fully visible unless they are type 61 or 62, and
     * are tested against their bounds, grown by 6 pixels for creatures. Props and buildings not
     * drawn from sheets 54 to 57 must also have the point inside their raised footprint and on one
     * of the frame's modules.
     */
    public final boolean hitTest(int x, int y) {
        if (typeId == 23) {
            int direction;
            switch (sprite.animation) {
                case 1:
                case 16:
                    direction = 1;
                    break;
                case 3:
                case 18:
                    direction = 0;
                    break;
                case 8:
                case 23:
                    direction = 2;
                    break;
                default:
                    direction = -1;
                    break;
            }
            if (direction != -1) {
                int shift;
                if (direction == 0) {
                    shift = -45;
                } else if (direction == 1) {
                    shift = 45;
                } else {
                    shift = 0;
                }
                int frame;
                if (direction == 0) {
                    frame = 8;
                } else if (direction == 1) {
                    frame = 9;
                } else {
                    frame = 17;
                }
                int frameLeft = sprite.sheet.getFrameLeft(frame);
                int frameTop = sprite.sheet.getFrameTop(frame);
                int width = sprite.sheet.getFrameWidth(frame);
                int height = sprite.sheet.getFrameHeight(frame);
                if (Level.isInBox(x, y, screenX + shift + frameLeft, screenY + frameTop, shift + screenX + frameLeft + width, screenY + frameTop + height)) {
                    return true;
                }
            }
        } else {
            if (sprite != null && sprite.sheet != null && (isFullyVisible() || typeId == 61 || typeId == 62)) {
                getBounds(Level.tmp, true);
                if (typeId == 64) {
                    int[] rect = Level.tmp;
                    rect[0] -= 6;
                    rect[1] -= 6;
                    rect[2] += 6;
                    rect[3] += 6;
                }
                if (Level.isInRect(x, y, Level.tmp)) {
                    if (usesSpecialSheet() || typeId != 61 && typeId != 62) {
                        return true;
                    }
                    // A footprint only one tile wide or deep counts as a hit on the bounds alone.
                    short cornerX = screenBounds[2];
                    short cornerY = screenBounds[1];
                    if (screenBounds[2] == screenBounds[0] || screenBounds[1] == screenBounds[3]) {
                        return true;
                    }
                    int[] point = new int[2];
                    Level.tileToScreenBase(cornerX, cornerY, point);
                    // Each 24 pixels between the screen point of the footprint corner and the top
                    // of the bounds adds one level; the tapped tile must fall inside the footprint
                    // shifted that many tiles along the diagonal, so a 72-pixel rise tests shifts
                    // 0, 1 and 2.
                    int levels = (point[1] - Level.tmp[1]) / 24;
                    Level.screenToTile(x, y, point);
                    int level = 0;
                    boolean inside;
                    while (true) {
                        if (level >= levels) {
                            inside = false;
                            break;
                        }
                        int minX = screenBounds[0] + level;
                        int minY = screenBounds[3] - level;
                        int maxX = screenBounds[2] + level;
                        int maxY = screenBounds[1] - level;
                        if (point[0] >= minX && point[0] <= maxX && point[1] >= minY && point[1] <= maxY) {
                            inside = true;
                            break;
                        }
                        level++;
                    }
                    if (!inside) {
                        return false;
                    }
                    SpriteSheet sheet = sprite.sheet;
                    if (hasFixedFrame()) {
                        if (hitTestSprite(x, y, sheet, frameId)) {
                            return true;
                        }
                    } else {
                        if (sprite.animation < 0) {
                            return false;
                        }
                        if (hitTestSprite(x, y, sheet, sheet.getAnimFrame(sprite.animation, sprite.frame))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Plans a tile path between two fixed-point positions, storing it in pathSteps with pathIndex
     * at its last point. A blocked start or end tile leaves pathSteps null and pathIndex
     * unchanged; an empty path leaves pathSteps null and pathIndex at -1.
     */
    public final void computePath(int fromX, int fromY, int toX, int toY) {
        pathSteps = null;
        Level.pixelToTile(Level.fromFixed(fromX), Level.fromFixed(fromY), Level.tmp);
        boolean startBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
        Level.pixelToTile(Level.fromFixed(toX), Level.fromFixed(toY), Level.tmp);
        boolean endBlocked = Level.isTileBlocked(Level.tmp[0], Level.tmp[1]);
        if (!startBlocked && !endBlocked) {
            Level.pixelToTile(Level.fromFixed(fromX), Level.fromFixed(fromY), Level.tmp);
            int startTileX = Level.tmp[0];
            int startTileY = Level.tmp[1];
            Level.pixelToTile(Level.fromFixed(toX), Level.fromFixed(toY), Level.tmp);
            int endTileX = Level.tmp[0];
            int endTileY = Level.tmp[1];
            faceTowards(startTileX, startTileY, endTileX, endTileY, 8);
            Level.pathFinder.blockMask = 2;
            Level.pathFinder.findPath(startTileX, startTileY, facing, endTileX, endTileY);
            short[] steps = Level.pathFinder.path;
            int length = Level.pathFinder.getPathLength();
            if (length > 0) {
                pathSteps = new short[length];
                System.arraycopy(steps, 0, pathSteps, 0, length);
            }
            pathIndex = (short) (length - 1);
        }
    }

    /**
     * With fixedPoint false, x and y are pixels and are converted first.
     */
    final void setPosition(int x, int y, boolean fixedPoint) {
        worldX = !fixedPoint ? Level.toFixed(x) : x;
        worldY = !fixedPoint ? Level.toFixed(y) : y;
        updateScreenPosition();
    }

    final boolean isOnScreen() {
        return intersects(true, 0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight());
    }

    /**
     * Tests the building's footprint against the coarse grid of Level.isAreaFree, 4 tiles per
     * cell. Left and top move in by 2 and right and bottom out by 1 before the shift, so anchor
     * (10, 4) with width 3 and depth 2 becomes 12 to 14 by 6 to 7, which is cell 3 by 1.
     */
    public final boolean isPlacementBlocked() {
        int buildingIndex = attributes[19];
        int width = Level.buildingWidth(buildingIndex);
        int depth = Level.buildingDepth(buildingIndex);
        Level.pixelToTile(Level.fromFixed(worldX), Level.fromFixed(worldY), Level.tmp);
        int right = Level.tmp[0];
        int bottom = Level.tmp[1];
        int left;
        int top;
        if (Level.isBuildingFlipped(buildingIndex)) {
            left = right - width;
            top = bottom - depth;
        } else {
            top = bottom;
            bottom += depth;
            left = right;
            right = width + right;
        }
        left += 2;
        top += 2;
        right++;
        bottom++;
        return !Level.isAreaFree(left >> 2, top >> 2, right >> 2, bottom >> 2);
    }

    /**
     * True unless the cell is leaving (state 21) or every neighbour inside the 6 by 6 grid is
     * occupied; neighbours are checked left, up, right, then down.
     */
    public final boolean hasFreeNeighbor() {
        boolean free = false;
        if (state != 21) {
            Actor left = leftNeighbor();
            Actor right = rightNeighbor();
            Actor up = upNeighbor();
            Actor down = downNeighbor();
            int cell = attributes[6];
            int column = cell % 6;
            int row = cell / 6;
            if (column > 0 && left == null) {
                free = true;
            } else if (row > 0 && up == null) {
                free = true;
            } else if (column < 5 && right == null) {
                free = true;
            } else if (row < 5 && down == null) {
                free = true;
            }
        }
        return free;
    }

    /**
     * Zero health alone does not count: the unit must also be in 105, 114 or 115, so a unit with
     * zero health held in 116 is still counted as alive.
     */
    public final boolean isDead() {
        return getHealth() <= 0 && (state == 105 || state == 114 || state == 115);
    }

    /**
     * True when a touch is present and lies inside the actor's screen bounds.
     */
    public final boolean isTouched() {
        if (Level.hasTouch() && sprite != null) {
            getBounds(Level.tmp, true);
            if (Level.isInRect(Level.touchX(), Level.touchY(), Level.tmp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attached placeholders are always selectable. Otherwise the active actor is not; and apart
     * from uid -11 and placeholders, neither are player-zone units, actors with a marker, props of
     * type 61 outside sheets 54 to 57, creatures (64) or buildings (62).
     */
    public final boolean isSelectable() {
        boolean selectable = true;
        if (!isPlaceholder || !Level.isAttachedPlaceholder(this)) {
            if (this == Level.activeActor) {
                selectable = false;
            } else if (uid != -11 && !isPlaceholder && (zone == Level.playerZone || markerType != 0 || typeId == 61 && !usesSpecialSheet() || typeId == 64 || typeId == 62)) {
                selectable = false;
            }
        }
        return selectable;
    }

    final void updateScreenPosition() {
        screenX = Level.fromFixed(worldX) - Level.cameraX;
        screenY = Level.fromFixed(worldY) - Level.cameraY;
    }

    /**
     * Hit test for the marker a building shows while waiting in state 11 in scene 19.
     */
    final boolean hitTestCollectMarker(int x, int y) {
        boolean hit = false;
        if (Level.sceneId == 19 && state == 11) {
            switch (typeId) {
                case 62:
                    getTopCenter(Level.tmp, true);
                    Level.sprites[7].getAnimFrameRect(Level.tmp, 0, Level.frameCounter % Level.sprites[7].getAnimFrameCount(0), Level.tmp[0], Level.tmp[1], 0);
                    if (Level.isInRect(x, y, Level.tmp)) {
                        hit = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return hit;
    }

    /**
     * Centres the camera on the middle of the actor's bounds in world pixels.
     */
    final void centerCamera() {
        getBounds(Level.tmp, false);
        Level.centerCameraAt(Level.tmp[0] + Level.tmp[2] >> 1, Level.tmp[1] + Level.tmp[3] >> 1);
    }

    /**
     * Puts the label half the building's pixel width right of the anchor, or left of it when
     * flipped: width 96 at screenX 200 gives 248, or 152 when flipped.
     */
    public final int labelX() {
        int buildingIndex = attributes[19];
        int pixelWidth = Level.buildingPixelWidth(buildingIndex);
        int x = screenX + (pixelWidth >> 1);
        return Level.isBuildingFlipped(buildingIndex) ? x - pixelWidth : x;
    }

    public final int labelY() {
        return screenY;
    }

    public final int getAttackSound() {
        return attackSound();
    }

    public final int getUnitSpriteId() {
        int row = unitTableRow();
        return unitSpriteIds[row];
    }

    public final void resetProductionTimer() {
        int buildingIndex = attributes[19];
        Level.setBuildingData(buildingIndex, 5, Level.upgradeSeconds(buildingIndex) * 1000);
    }

    /**
     * Health and maximum health are attributes 24 and 15 for type 64 and 22 and 14 for type 20;
     * other types report 0.
     */
    public final int getHealth() {
        return typeId == 64 ? attributes[24] : typeId == 20 ? attributes[22] : 0;
    }

    public final int getMaxHealth() {
        return typeId == 64 ? attributes[15] : typeId == 20 ? attributes[14] : 0;
    }

    /**
     * Sets facing from the direction towards (toX, toY). Mode 2 only picks the two-way facings: 9
     * when toX is not left of fromX, 8 otherwise. Other modes split the normalised angle into 16
     * sectors, 15 - angle * 16 / 360, and map them to facings 0 to 7, with mode 4 giving some
     * in-between sectors to other facings. An angle of 0 gives sector 15 and facing 3, and 90
     * gives sector 11 and facing 1.
     */
    final void faceTowards(int fromX, int fromY, int toX, int toY, int mode) {
        if (mode == 2) {
            facing = toX >= fromX ? 9 : 8;
        } else {
            int direction = 3;
            switch (15 - (GLLib.normalizeAngle(GLLib.angleOf(toX - fromX, toY - fromY)) << 4) / 360) {
                case 0:
                case 15:
                    break;
                case 1:
                    facing = mode != 4 ? 5 : 3;
                    return;
                case 2:
                    facing = mode == 4 ? 0 : 5;
                    return;
                case 3:
                case 4:
                    direction = 0;
                    break;
                case 5:
                    facing = mode != 4 ? 4 : 0;
                    return;
                case 6:
                    facing = mode == 4 ? 2 : 4;
                    return;
                case 7:
                case 8:
                    direction = 2;
                    break;
                case 9:
                    facing = mode != 4 ? 6 : 2;
                    return;
                case 10:
                    facing = mode == 4 ? 1 : 6;
                    return;
                case 11:
                case 12:
                    direction = 1;
                    break;
                case 13:
                    facing = mode != 4 ? 7 : 1;
                    return;
                case 14:
                    if (mode != 4) {
                        direction = 7;
                    }
                    break;
                default:
                    return;
            }
            facing = direction;
        }
    }

    /**
     * Fills rect with left, top, right and bottom of the current frame at the screen or world
     * pixel position. Sheet 51 animation 95 is always measured on its first frame, and heroes[0]
     * is grown by 2 pixels on three sides. A lookup failure falls back to frame 0 and then to 0,
     * 0, 1, 1; without a sheet, rect is left as it was.
     */
    final void getBounds(int[] rect, boolean onScreen) {
        Level.profileBounds();
        if (sprite != null && sprite.sheet != null) {
            try {
                if (hasFixedFrame()) {
                    Level.profileBounds();
                    sprite.sheet.getFrameRect(rect, frameId, onScreen ? screenX : Level.fromFixed(worldX), onScreen ? screenY : Level.fromFixed(worldY), flipFlags);
                } else if (sprite.animation >= 0) {
                    if (sprite.sheet == Level.sprites[51] && sprite.animation == 95) {
                        Level.profileBounds();
                        sprite.sheet.getAnimFrameRect(rect, sprite.animation, 0, onScreen ? screenX : Level.fromFixed(worldX), onScreen ? screenY : Level.fromFixed(worldY), flipFlags);
                    } else {
                        Level.profileBounds();
                        sprite.sheet.getAnimFrameRect(rect, sprite.animation, sprite.frame, onScreen ? screenX : Level.fromFixed(worldX), onScreen ? screenY : Level.fromFixed(worldY), flipFlags);
                        if (this == Level.heroes[0]) {
                            rect[0] -= 2;
                            rect[2] += 2;
                            rect[3] += 2;
                        }
                    }
                } else {
                    Level.profileBounds();
                    sprite.sheet.getFrameRect(rect, 0, onScreen ? screenX : Level.fromFixed(worldX), onScreen ? screenY : Level.fromFixed(worldY), flipFlags);
                }
            } catch (Exception e) {
                try {
                    sprite.sheet.getFrameRect(rect, 0, onScreen ? screenX : Level.fromFixed(worldX), onScreen ? screenY : Level.fromFixed(worldY), flipFlags);
                } catch (Exception e2) {
                    rect[0] = 0;
                    rect[2] = 1;
                    rect[1] = 0;
                    rect[3] = 1;
                }
            }
        }
        Level.profileBounds();
    }

    /**
     * Overlap between the given rectangle and the actor's bounds; an actor without a sheet never
     * overlaps.
     */
    final boolean intersects(boolean onScreen, int left, int top, int right, int bottom) {
        boolean overlaps = false;
        if (sprite != null && sprite.sheet != null) {
            getBounds(Level.tmp, onScreen);
            overlaps = GLLib.rectsOverlap(left, top, right, bottom, Level.tmp[0], Level.tmp[1], Level.tmp[2], Level.tmp[3]);
        }
        return overlaps;
    }

    boolean isHidden() {
        return attributes[7] == 1;
    }

    /**
     * -1 counts as opaque just like 255.
     */
    public final boolean isFullyVisible() {
        return visible && (alpha == 255 || alpha == -1);
    }

    /**
     * Sets up an actor from a spawn record. Common fields are reset first. Each type then sizes
     * its attributes array (copying the record) and takes its sprite id, palette and flip from
     * fixed indices; attributes[8] equal to 1 makes most types active and visible. Finally the
     * sprite id and its palette and variant bits are marked as needed in Level.
     */
    public final void init(int[] data) {
        typeId = data[0];
        uid = data[1];
        worldX = Level.toFixed(data[2]);
        worldY = Level.toFixed(data[3]);
        depthClass = 1;
        hasOverlay = false;
        frameId = -1;
        paletteSlot = -1;
        paletteVariant = -1;
        state = 0;
        facing = 1;
        markerType = 0;
        active = true;
        visible = true;
        int spriteId;
        switch (typeId) {
            case 20:
                this.attributes = new int[27];
                System.arraycopy(data, 0, this.attributes, 0, data.length);
                spriteId = this.attributes[5];
                paletteSlot = this.attributes[8];
                paletteVariant = this.attributes[9];
                if (this.attributes[7] == 1) {
                    active = true;
                    visible = true;
                    break;
                }
                active = false;
                visible = false;
                break;
            case 21:
                this.attributes = new int[8];
                System.arraycopy(data, 0, this.attributes, 0, data.length);
                frameId = 0;
                depthClass = 2;
                spriteId = -1;
                break;
            case 50:
                this.attributes = new int[6];
                System.arraycopy(data, 0, this.attributes, 0, data.length);
                spriteId = -1;
                break;
            case 51:
                this.attributes = new int[8];
                System.arraycopy(data, 0, this.attributes, 0, data.length);
                spriteId = -1;
                break;
            case 52:
                this.attributes = new int[8];
                System.arraycopy(data, 0, this.attributes, 0, data.length);
                spriteId = -1;
                break;
            case 53:
                this.attributes = new int[10];
                System.arraycopy(data, 0, this.attributes, 0, data.length);
                spriteId = -1;
                break;
            case 55:
                this.attributes = new int[15];
                System.arraycopy(data, 0, this.attributes, 0, data.length);
                spriteId = -1;
                break;
            case 60:
                // Type 60 keeps the record array itself rather than a copy, so later writes to
                // attributes also change the record.
                this.attributes = data;
                spriteId = this.attributes[5];
                paletteSlot = this.attributes[9];
                paletteVariant = this.attributes[10];
                flipFlags = this.attributes[12];
                // In scene type 4 an attributes[13] of -1 or 0 shows the prop; elsewhere only -1
                // does.
                if (this.attributes[8] == 1) {
                    if (Level.sceneType == 4) {
                        if (this.attributes[13] == -1) {
                            active = true;
                            visible = true;
                        } else if (this.attributes[13] == 0) {
                            active = true;
                            visible = true;
                        } else {
                            active = false;
                            visible = false;
                        }
                    } else if (this.attributes[13] == -1) {
                        active = true;
                        visible = true;
                    } else {
                        active = false;
                        visible = false;
                    }
                } else {
                    active = false;
                    visible = false;
                }
                if (this.attributes[6] >= 0) {
                    hasOverlay = true;
                    frameId = this.attributes[6];
                }
                // attributes[11] equal to 1 puts the prop behind others (depthClass 0), and 2 puts
                // it in front (depthClass 3).
                switch (this.attributes[11]) {
                    case 1:
                        depthClass = 0;
                        break;
                    case 2:
                        depthClass = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 61:
                this.attributes = new int[19];
                System.arraycopy(data, 0, this.attributes, 0, data.length);
                spriteId = this.attributes[5];
                paletteSlot = this.attributes[9];
                paletteVariant = this.attributes[10];
                if (this.attributes[8] == 1) {
                    if (Level.sceneType == 4) {
                        if (this.attributes[13] == -1) {
                            active = true;
                            visible = true;
                            hasOverlay = true;
                        } else {
                            // Outside a restore, each prop with attributes[13] set is counted in
                            // Level.hiddenObjectCounts, and one with value 0 is shown and reported
                            // at once.
                            if (!Level.restoring) {
                                Level.hiddenObjectCounts[this.attributes[13]]++;
                            }
                            if (this.attributes[13] == 0) {
                                active = true;
                                visible = true;
                                hasOverlay = true;
                                Level.onHiddenObjectShown();
                            } else {
                                active = false;
                                visible = false;
                            }
                        }
                    } else if (this.attributes[13] == -1) {
                        active = true;
                        visible = true;
                        hasOverlay = true;
                    } else {
                        active = false;
                        visible = false;
                    }
                } else {
                    active = false;
                    visible = false;
                }
                if (this.attributes[6] >= 0) {
                    frameId = this.attributes[6];
                } else {
                    hasOverlay = false;
                }
                // attributes[12] becomes a unit type index, property slots 15 to 17 start at -1,
                // and slot 18 copies the enable flag.
                this.attributes[12] = Level.unitTypeIndex(this.attributes[12]);
                this.attributes[15] = -1;
                this.attributes[16] = -1;
                this.attributes[17] = -1;
                this.attributes[18] = this.attributes[8];
                break;
            case 62:
                this.attributes = new int[23];
                System.arraycopy(data, 0, this.attributes, 0, data.length);
                spriteId = this.attributes[5];
                paletteSlot = this.attributes[9];
                paletteVariant = this.attributes[10];
                flipFlags = this.attributes[14];
                if (this.attributes[8] == 1) {
                    active = true;
                    visible = true;
                } else {
                    active = false;
                    visible = false;
                }
                if (this.attributes[6] >= 0) {
                    frameId = this.attributes[6];
                }
                // A building from level data (uid above 0, not restoring) only registers itself
                // with Level, marks its footprint with 3 and is retired with typeId -1; while
                // restoring, one with a non-zero position is retired as well.
                if (uid > 0) {
                    if (!Level.restoring) {
                        if (frameId >= 0) {
                            hasOverlay = true;
                        }
                        this.attributes[19] = Level.nextBuildingIndex;
                        Level.pixelToTile(Level.fromFixed(worldX), Level.fromFixed(worldY), Level.tmp);
                        int tileX = Level.tmp[0];
                        int tileY = Level.tmp[1];
                        Level.registerBuilding(uid, tileX, tileY, this.attributes[12], this.attributes[13], 10, flipFlags);
                        int buildingIndex = this.attributes[19];
                        boolean flipped = Level.isBuildingFlipped(buildingIndex);
                        Level.markFootprint(tileX, tileY, Level.buildingWidth(buildingIndex), Level.buildingDepth(buildingIndex), 3, flipped);
                        typeId = -1;
                        break;
                    }
                    if (worldX != 0 && worldY != 0) {
                        typeId = -1;
                    }
                }
                break;
            case 63: {
                this.attributes = data;
                depthClass = 0;
                hasOverlay = true;
                paletteSlot = 0;
                spriteId = 50;
                frameId = this.attributes[5];
                // Grid cells start in state 20, which registers them in gridCells. When restoring,
                // the saved state (read before state 20 records its own) replaces it without
                // running that state's handler.
                int saved = Level.findStateRecord(uid) < 0 ? 20 : Level.stateRecords[Level.findStateRecord(uid)][1];
                changeState(20);
                if (Level.restoring) {
                    int record = Level.findStateRecord(uid);
                    if (record >= 0) {
                        state = saved;
                    }
                    break;
                }
                int record = Level.findStateRecord(uid);
                if (record >= 0) {
                    Level.stateRecords[record][1] = state;
                    break;
                }
                int newRecord = Level.allocStateRecord();
                Level.stateRecords[newRecord][0] = uid;
                Level.stateRecords[newRecord][1] = state;
                break;
            }
            case 64:
                this.attributes = new int[25];
                System.arraycopy(data, 0, this.attributes, 0, data.length);
                spriteId = this.attributes[5];
                paletteSlot = this.attributes[9];
                paletteVariant = this.attributes[10];
                if (this.attributes[8] == 1) {
                    active = true;
                    visible = true;
                } else {
                    active = false;
                    visible = false;
                }
                // Creatures start at full health, and their class is clamped to 3 to 7 for the
                // unitTable lookups; slots 19 to 21 start as empty property slots, and slot 22
                // copies the enable flag.
                this.attributes[24] = this.attributes[15];
                this.attributes[18] = Math.max(this.attributes[18], 3);
                this.attributes[18] = Math.min(this.attributes[18], 7);
                this.attributes[12] = Level.unitTypeIndex(this.attributes[12]);
                this.attributes[19] = -1;
                this.attributes[20] = -1;
                this.attributes[21] = -1;
                this.attributes[22] = this.attributes[8];
                break;
            default:
                typeId = -1;
                active = false;
                visible = false;
                spriteId = -1;
                break;
        }
        // Sprites in blockingTypes pass through setPalette, which turns -1 into 0 before the bits
        // are shifted; other sprites record only non-negative palette and variant values.
        if (spriteId >= 0) {
            if (Level.contains(spriteId, blockingTypes)) {
                Level.spriteNeeded[spriteId] = true;
                setPalette(paletteVariant, paletteSlot);
                Level.spritePalettes[spriteId] |= 1 << paletteSlot;
                Level.spriteVariants[spriteId] |= 1 << paletteVariant;
            } else {
                Level.spriteNeeded[spriteId] = true;
                if (paletteSlot >= 0) {
                    Level.spritePalettes[spriteId] |= 1 << paletteSlot;
                }
                if (paletteVariant >= 0) {
                    Level.spriteVariants[spriteId] |= 1 << paletteVariant;
                }
            }
        }
    }

    /**
     * Bounds of the fixed frame or of the first frame of the current animation, always at the
     * screen position whatever onScreen says.
     */
    final void getFrameBounds(int[] rect, boolean onScreen) {
        if (sprite != null && sprite.sheet != null) {
            try {
                if (hasFixedFrame()) {
                    sprite.sheet.getFrameRect(rect, frameId, screenX, screenY, flipFlags);
                } else if (sprite.animation >= 0) {
                    sprite.sheet.getAnimFrameRect(rect, sprite.animation, 0, screenX, screenY, flipFlags);
                } else {
                    sprite.sheet.getFrameRect(rect, 0, screenX, screenY, flipFlags);
                }
            } catch (Exception e) {
                sprite.sheet.getFrameRect(rect, 0, screenX, screenY, flipFlags);
            }
        }
    }

    public final boolean usesSpecialSheet() {
        if (sprite != null) {
            for (int k = 54; k <= 57; k++) {
                if (sprite.sheet == Level.sprites[k]) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Per-type event entry point. Event 3 draws and is skipped for invisible actors; event 2
     * updates and always advances the animation first. Actors other than types 20, 21, 22 and 26
     * that are off screen or invisible, and not in a battle state, stop there. The result is 0
     * when the actor takes the event and -1 otherwise; for visible actors, draw events finish by
     * adding marker icons and the interaction icon.
     */
    public final int handleEvent(int event, int param) {
        int result;
        if (event == 3 && !visible) {
            result = -1;
        } else {
            if (event == 2) {
                updateAnimation();
            }
            int type = this.typeId;
            if (type != 21 && type != 20 && type != 22 && type != 26 && !isInCombatState() && (!visible || !intersects(true, 0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight()))) {
                result = -1;
            } else {
                stateTicks++;
                switch (type) {
                    case -1:
                        if (event == 2) {
                            unlink();
                        }
                        result = -1;
                        break;
                    case 20:
                        // Battle units update only while active; a paused tutorial skips the state
                        // step, but the screen position is still refreshed.
                        unitPhase: {
                            if (event == 2) {
                                if (!active) {
                                    break unitPhase;
                                }
                                if (moveTimerMs > 0) {
                                    moveTimerMs -= GLLib.frameMillis;
                                }
                                if (!isCombatPaused()) {
                                    onStateEvent(state, 2);
                                }
                                updateScreenPosition();
                            }
                            if (event == 3) {
                                drawUnit();
                                onStateEvent(state, 3);
                            }
                        }
                        result = -1;
                        break;
                    case 21:
                        pickupPhase: {
                            if (event == 2) {
                                updateScreenPosition();
                                // State 31 means the pickup has been applied, so the next update
                                // removes it from its layer.
                                if (state == 31) {
                                    unlink();
                                    break pickupPhase;
                                }
                                if (moveTimerMs > 0) {
                                    moveTimerMs -= GLLib.frameMillis;
                                }
                                onStateEvent(state, 2);
                            }
                            if (event == 3 && state != 31) {
                                sprite.sheet.paintFrame(GLLib.canvas, frameId, this.screenX, this.screenY, 0);
                            }
                            // Tapping a pickup while it bounces or lies on the ground collects it,
                            // except in overlay mode or in scene 43.
                            if (event == 6 && (state == 32 || state == 33) && !Level.isOverlayMode() && Level.sceneId != 43) {
                                collectPickup();
                                result = 0;
                                break;
                            }
                            if (event == 8) {
                                result = 0;
                                break;
                            }
                        }
                        result = -1;
                        break;
                    case 22:
                        // Event 1 puts back the tiles under the actor before dropping the saved
                        // copy; each update marks the footprint again.
                        if (event == 1) {
                            updateTileBlocking(true);
                            savedTileData = null;
                        }
                        if (event == 2) {
                            onStateEvent(state, 2);
                            updateTileBlocking(false);
                            updateScreenPosition();
                        }
                        if (event == 3) {
                            sprite.sheet.setPaletteVariant(paletteVariant);
                            sprite.sheet.setPalette(paletteSlot);
                            sprite.setAlpha(alpha >= 255 ? -1 : alpha);
                            sprite.setPosition(this.screenX, this.screenY);
                            if (sprite.sheet == Level.sprites[51]) {
                                drawShadow(this.screenX, this.screenY);
                            }
                            sprite.paint();
                            onStateEvent(state, 3);
                        }
                        // A tap with param 16 on an enemy of the player's zone requests a retreat,
                        // which onAttackState reads.
                        if (event == 6 && param == 16 && Level.playerZone.isEnemy(this)) {
                            Level.retreatRequested = true;
                        }
                        result = -1;
                        break;
                    case 23:
                        arrowPhase: {
                            if (event == 3) {
                                // blink during the last seconds of the countdown
                                if (Level.countdownMs <= 7500 && Level.countdownMs / 500 % 2 == 0) {
                                    break arrowPhase;
                                }
                                sprite.setPosition(this.screenX, this.screenY);
                                int direction = -1;
                                switch (sprite.animation) {
                                    case 1:
                                        sprite.sheet.setPalette(0);
                                        sprite.sheet.paintFrame(GLLib.canvas, 1, this.screenX + 45, this.screenY, 0);
                                        direction = 1;
                                        break;
                                    case 3:
                                        sprite.sheet.setPalette(0);
                                        sprite.sheet.paintFrame(GLLib.canvas, 2, this.screenX - 45, this.screenY, 0);
                                        direction = 0;
                                        break;
                                    case 8:
                                        sprite.sheet.setPalette(0);
                                        sprite.sheet.paintFrame(GLLib.canvas, 16, this.screenX, this.screenY, 0);
                                        direction = 2;
                                        break;
                                    case 16:
                                        sprite.sheet.setPalette(1);
                                        sprite.sheet.paintFrame(GLLib.canvas, 21, this.screenX + 45, this.screenY, 0);
                                        direction = 1;
                                        break;
                                    case 18:
                                        sprite.sheet.setPalette(1);
                                        sprite.sheet.paintFrame(GLLib.canvas, 22, this.screenX - 45, this.screenY, 0);
                                        direction = 0;
                                        break;
                                    case 23:
                                        sprite.sheet.setPalette(1);
                                        sprite.sheet.paintFrame(GLLib.canvas, 28, this.screenX, this.screenY, 0);
                                        direction = 2;
                                        break;
                                    default:
                                        break;
                                }
                                getBounds(Level.tmp, true);
                                if (direction == 2) {
                                    Level.tmp[3] -= 10;
                                }
                                // The fill grows as the 30-second countdown runs down: a height of
                                // 60 with 15000 ms left fills 60 * 15000 / 30000 = 30 pixels, plus
                                // 4 more.
                                int fillHeight = (Level.tmp[3] - Level.tmp[1]) * (30000 - Level.countdownMs) / 30000;
                                int fillWidth = Level.tmp[2] - Level.tmp[0];
                                int clipX = GLLib.getClipX();
                                int clipY = GLLib.getClipY();
                                int clipWidth = GLLib.getClipWidth();
                                int clipHeight = GLLib.getClipHeight();
                                int shift;
                                if (direction == 0) {
                                    shift = -45;
                                } else if (direction == 1) {
                                    shift = 45;
                                } else {
                                    shift = 0;
                                }
                                int frame;
                                if (direction == 0) {
                                    frame = 8;
                                } else if (direction == 1) {
                                    frame = 9;
                                } else {
                                    frame = 17;
                                }
                                int frameLeft = sprite.sheet.getFrameLeft(frame);
                                int frameTop = sprite.sheet.getFrameTop(frame);
                                int fillX = frameLeft + (this.screenX + shift);
                                int fillY = frameTop + this.screenY - 2;
                                fillHeight += 4;
                                GLLib.setClip(fillX, fillY, fillWidth, fillHeight);
                                sprite.sheet.setPalette(0);
                                sprite.sheet.paintFrame(GLLib.canvas, frame, shift + this.screenX, this.screenY, 0);
                                GLLib.setClip(clipX, clipY, clipWidth, clipHeight);
                            }
                            // Event 8 switches to the highlighted set, 15 ids higher.
                            if (event == 8) {
                                int current = sprite.animation;
                                int highlightedAnimation = current < 15 ? current + 15 : current;
                                sprite.setAnimation(highlightedAnimation, -1);
                                sprite.setMode(1);
                                result = 0;
                                break;
                            }
                            // Event 9 restores the normal animation and acts unless a tutorial
                            // travel step rules out this arrow. Animation 3 costs twice the unit
                            // type's column 5 from stat 4 and opens screen 44 when that cannot be
                            // paid; animations 1 and 8 set direction 0 or 2, save the game and
                            // start travel unless the tutorial stops it.
                            if (event == 9) {
                                int requested = sprite.getRequestedAnimation();
                                int normal = requested > 15 ? requested - 15 : requested;
                                sprite.setAnimation(normal, -1);
                                sprite.setMode(0);
                                if (!Level.isTutorial() || !Level.tutorialStepActive[3] || Level.tutorialTravelTarget(sprite.getRequestedAnimation() >> 1) >= 0) {
                                    if (3 == sprite.getRequestedAnimation()) {
                                        int unitType = Level.unitTypeIndex(Level.playerZone.type);
                                        int cost = Level.unitTypes[unitType][5];
                                        Level.playerZone.flags[3] = (byte) Level.arrowIndexOf(this);
                                        Level.travelDirection = 1;
                                        if (!Level.trySpend(4, cost << 1)) {
                                            Level.playSound(30);
                                            Level.setReturnState(Level.getState());
                                            Level.openScreen(44);
                                            Level.popupTextId = 152;
                                            Level.popupReturnState = Level.getState();
                                            Level.popupPending = true;
                                            break arrowPhase;
                                        }
                                        Level.playSound(63);
                                        Level.startTravel();
                                    } else {
                                        Level.playSound(63);
                                        Level.playerZone.flags[3] = (byte) Level.arrowIndexOf(this);
                                        if (1 == sprite.getRequestedAnimation()) {
                                            Level.travelDirection = 0;
                                        } else if (8 == sprite.getRequestedAnimation()) {
                                            Level.travelDirection = 2;
                                        }
                                        Level.saveGame();
                                        if (Level.tutorialTravelPending && Level.isLastArea()) {
                                            Level.tutorialTravelPending = false;
                                        }
                                        if (Level.tutorialTravelPending) {
                                            if (1 == sprite.getRequestedAnimation()) {
                                                Level.travelAllowed = false;
                                                Level.messageTextId = 588;
                                                Level.setGameState(34);
                                                Level.tutorialTravelPending = false;
                                            } else if (8 == sprite.getRequestedAnimation()) {
                                                if (Level.playerZone.flags[5] != 1) {
                                                    Level.travelAllowed = false;
                                                    Level.messageTextId = 588;
                                                    Level.setGameState(34);
                                                    Level.tutorialTravelPending = false;
                                                } else {
                                                    Level.startTravel();
                                                }
                                            }
                                        } else {
                                            Level.startTravel();
                                        }
                                    }
                                    if (Level.isTutorial()) {
                                        int task = Level.tutorialTravelTarget(sprite.getRequestedAnimation() >> 1);
                                        if (task >= 0) {
                                            Level.tutorialTasks[task][4] = 1;
                                            interactable = false;
                                        }
                                    }
                                    result = 0;
                                    break;
                                }
                                Level.playSound(63);
                            }
                        }
                        result = -1;
                        break;
                    case 25:
                        // An effect returns itself to the pool once a one-shot animation ends or
                        // its owner has moved away from it.
                        if (event == 2 && (sprite.isAnimationDone() || ownerActor != null && (worldX != ownerActor.worldX || worldY != ownerActor.worldY))) {
                            ownerActor = null;
                            unlink();
                            releaseToPool(this);
                        }
                        if (event == 3) {
                            sprite.sheet.setPaletteVariant(paletteVariant);
                            sprite.sheet.setPalette(paletteSlot);
                            sprite.setAlpha(alpha >= 255 ? -1 : alpha);
                            sprite.setPosition(this.screenX, this.screenY);
                            sprite.paint();
                        }
                        result = -1;
                        break;
                    case 26:
                        // A projectile moves towards its target on each update. On arrival it
                        // spawns an impact, applies its skill (kind 0 damages, kind 1 stuns)
                        // unless allSettled holds for the player's allies, and goes back to the
                        // pool.
                        if (event == 2 && GameUnit.moveUnitTo(this, targetX, targetY)) {
                            Actor impact = obtainFromPool();
                            impact.typeId = 25;
                            impact.depthClass = 1;
                            insertIntoLayer(impact, 0);
                            zone = Level.playerZone;
                            impact.sprite.setSpriteSheet(Level.sprites[36]);
                            impact.setPosition(worldX, worldY, true);
                            if (extraData[0] == 0) {
                                impact.sprite.setAnimation(23, 1);
                                if (!GameUnit.allSettled(zone.allyUnits)) {
                                    damageEnemies();
                                    Level.setTeamEffect(0, true);
                                    Level.setTeamEffect(1, true);
                                }
                            } else if (extraData[0] == 1) {
                                impact.sprite.setAnimation(31, 1);
                                if (!GameUnit.allSettled(zone.allyUnits)) {
                                    stunEnemies();
                                    Level.setTeamEffect(0, true);
                                    Level.setTeamEffect(1, true);
                                }
                            }
                            unlink();
                            releaseToPool(this);
                        }
                        if (event == 3) {
                            int startX = extraData[1];
                            int startY = extraData[2];
                            // Distances are squared pixel sums; their square roots give the
                            // travelled fraction of the flight.
                            int traveledSq = Level.fromFixed(worldX - startX) * Level.fromFixed(worldX - startX) + Level.fromFixed(worldY - startY) * Level.fromFixed(worldY - startY);
                            int totalX = Level.fromFixed(startX - targetX);
                            int totalXSq = Level.fromFixed(startX - targetX) * totalX;
                            int totalY = Level.fromFixed(startY - targetY);
                            int totalSq = totalXSq + Level.fromFixed(startY - targetY) * totalY;
                            // arc height follows a sine of the travelled fraction
                            int lift = Level.fromFixed(GLLib.sin(GLLib.halfTurn * GLLib.sqrt(traveledSq) / GLLib.sqrt(totalSq)) * 60);
                            sprite.sheet.setPaletteVariant(paletteVariant);
                            sprite.sheet.setPalette(paletteSlot);
                            sprite.setAlpha(alpha >= 255 ? -1 : alpha);
                            sprite.setPosition(this.screenX, this.screenY - lift);
                            sprite.paint();
                        }
                        result = -1;
                        break;
                    case 53:
                        result = -1;
                        break;
                    case 60:
                        if (event == 2 && active) {
                            updateScreenPosition();
                        }
                        if (event == 3 && !hasOverlay && visible) {
                            sprite.sheet.setPalette(paletteSlot);
                            sprite.sheet.setPaletteVariant(paletteVariant);
                            if (hasFixedFrame()) {
                                sprite.sheet.paintFrame(GLLib.canvas, frameId, this.screenX, this.screenY, 0);
                            } else {
                                sprite.setPosition(this.screenX, this.screenY);
                                sprite.paint();
                            }
                        }
                        result = -1;
                        break;
                    case 61:
                        if (event == 2 && active) {
                            updateScreenPosition();
                        }
                        if (event == 3 && !hasOverlay && visible) {
                            sprite.sheet.setPalette(paletteSlot);
                            sprite.sheet.setPaletteVariant(paletteVariant);
                            sprite.setAlpha(alpha);
                            if (hasFixedFrame()) {
                                sprite.sheet.paintFrame(GLLib.canvas, frameId, this.screenX, this.screenY, flipFlags);
                            } else if (Level.selectedActor == this && this.typeId == 61 && !usesSpecialSheet()) {
                                int frame = sprite.sheet.getAnimFrame(sprite.getRequestedAnimation(), 0);
                                sprite.sheet.paintFrame(GLLib.canvas, frame, this.screenX, this.screenY, flipFlags);
                            } else {
                                sprite.flipFlags = flipFlags;
                                sprite.setPosition(this.screenX, this.screenY);
                                sprite.paint();
                            }
                        }
                        // A tap on an active prop opens screen 18 for param 13 or the details view
                        // for param 18, unless the tutorial limits taps to other targets.
                        if (event == 6 && active && Level.inputEnabled && Level.canInteractWith(this)) {
                            if (Level.isTutorial() && Level.tutorialStepActive[0] && Level.tutorialTapTarget(uid) < 0) {
                                result = -1;
                                break;
                            }
                            Level.activeActor = this;
                            if (param == 13) {
                                Level.openScreen(18);
                            } else if (param == 18) {
                                Level.openDetails();
                            }
                            result = 0;
                            break;
                        }
                        result = event == 8 && (param == 13 || param == 18) ? 0 : -1;
                        break;
                    case 62:
                        buildingPhase: {
                            // An inactive building retires itself on its first update.
                            if (event == 2) {
                                if (!active) {
                                    this.typeId = -1;
                                    break buildingPhase;
                                }
                                onStateEvent(state, 2);
                                updateScreenPosition();
                            }
                            if (event == 3 && visible) {
                                if (!hasOverlay) {
                                    sprite.sheet.setPalette(paletteSlot);
                                    sprite.sheet.setPaletteVariant(paletteVariant);
                                    // The building being placed gets a doubled diamond outline in
                                    // colour 65280 or 16711680, chosen by Level.placementValid.
                                    // Corners step 24 pixels across and 12 down per tile, so width
                                    // 3 and depth 2 put the top corner 72 right and 36 up and the
                                    // bottom corner 48 right and 24 down. Flipped buildings shift
                                    // the origin so the outline still covers the footprint.
                                    if (this == Level.placingActor) {
                                        int buildingIndex = attributes[19];
                                        int width = Level.buildingWidth(buildingIndex);
                                        int depth = Level.buildingDepth(buildingIndex);
                                        int originX = this.screenX;
                                        int originY = this.screenY;
                                        if (Level.isBuildingFlipped(buildingIndex)) {
                                            originX -= Level.buildingShiftX(buildingIndex) + (width - depth) * 24;
                                            originY -= (depth - width) * 12;
                                        }
                                        int topX = originX + width * 24;
                                        int topY = originY + width * -12;
                                        int bottomX = originX + depth * 24;
                                        int bottomY = originY + depth * 12;
                                        int farX = topX + bottomX - originX;
                                        int farY = topY + bottomY - originY;
                                        int color = Level.placementValid ? 65280 : 16711680;
                                        int insetX = Level.fromFixed(0);
                                        int insetY = Level.fromFixed(0);
                                        int leftX = originX + insetX;
                                        int rightX = farX - insetX;
                                        int upperY = topY + insetY;
                                        int lowerY = bottomY - insetY;
                                        GLLib.setColor(color);
                                        GLLib.drawLine(leftX, originY, topX, upperY);
                                        GLLib.drawLine(topX, upperY, rightX, farY);
                                        GLLib.drawLine(rightX, farY, bottomX, lowerY);
                                        GLLib.drawLine(bottomX, lowerY, leftX, originY);
                                        GLLib.drawLine(leftX + 1, originY, topX, upperY + 1);
                                        GLLib.drawLine(topX, upperY + 1, rightX - 1, farY);
                                        GLLib.drawLine(rightX - 1, farY, bottomX, lowerY - 1);
                                        GLLib.drawLine(bottomX, lowerY - 1, leftX + 1, originY);
                                    }
                                    if (hasFixedFrame()) {
                                        sprite.sheet.paintFrame(GLLib.canvas, frameId, this.screenX, this.screenY, flipFlags);
                                    } else {
                                        sprite.flipFlags = flipFlags;
                                        sprite.setPosition(this.screenX, this.screenY);
                                        sprite.paint();
                                    }
                                }
                                if (state == 12) {
                                    int clipX = GLLib.getClipX();
                                    int clipY = GLLib.getClipY();
                                    int clipWidth = GLLib.getClipWidth();
                                    int clipHeight = GLLib.getClipHeight();
                                    int buildingIndex = attributes[19];
                                    int remaining = Level.getBuildingData(buildingIndex, 5);
                                    int total = Level.upgradeSeconds(buildingIndex) * 1000;
                                    getTopCenter(Level.tmp, true);
                                    int barWidth = Level.sprites[1].getFrameWidth(0);
                                    int barHeight = Level.sprites[1].getFrameHeight(0);
                                    int barX = Level.tmp[0] - (barWidth >> 1);
                                    int barY = Level.tmp[1] - 20;
                                    Level.sprites[1].paintFrame(GLLib.canvas, 0, barX, barY, 0);
                                    // Upgrade progress: the elapsed share of upgradeSeconds *
                                    // 1000, clamped to 0 to 100, sets the clip over the full bar;
                                    // 15000 ms left of 60000 shows 75 percent.
                                    GLLib.setClip(barX, barY, Level.clamp((total - remaining) * 100 / total, 0, 100) * barWidth / 100, barHeight);
                                    Level.sprites[1].paintFrame(GLLib.canvas, 1, barX, barY, 0);
                                    GLLib.setClip(clipX, clipY, clipWidth, clipHeight);
                                }
                                if ((attributes[18] == 1 || attributes[18] == 2) && state != 12 && highlighted) {
                                    getLabelAnchor(Level.tmp);
                                    // Bonus label: twice bonusCount as a percentage, with the
                                    // per-language layout that collectPickup also uses.
                                    String label = new StringBuffer("+").append(bonusCount << 1).append("%").toString();
                                    String localized = Level.language == 11 ? new StringBuffer("+%").append(bonusCount << 1).toString() : label;
                                    String text = Level.language == 2
                                            ? new StringBuffer("+ ").append(bonusCount << 1).append(" %").toString() : localized;
                                    Level.sprites[9].paintFrame(GLLib.canvas, 66, Level.tmp[0], Level.tmp[1] - 50, 0);
                                    Level.font.setPalette(0);
                                    Level.font.drawString(GLLib.canvas, text, Level.tmp[0], Level.tmp[1] - 50, 3);
                                }
                            }
                            // Taps in scenes 19 and 24 on a building that is not being placed; the
                            // long tutorial condition lets a tap through only for the current
                            // task's target.
                            if (event == 6 && (Level.sceneId == 19 || Level.sceneId == 24) && this != Level.placingActor) {
                                if (!isPlacementBlocked() && (!Level.isTutorial() || !Level.tutorialStepActive[1] && (!Level.tutorialStepActive[2] || attributes[18] != 2) || Level.tutorialBuildTarget(uid) >= 0
                                        || Level.tutorialCollectTarget(uid) >= 0 || Level.tutorialUpgradeTarget(uid) >= 0)) {
                                    Level.playSound(34);
                                    if (isSpecial) {
                                        Level.openScreen(31);
                                        Level.popupId = 155;
                                        Level.popupText = Level.getText(155);
                                        int productItem = Level.itemForProduct(Level.getBuildingData(attributes[19], 3));
                                        int nameId = Level.itemTable[productItem][4];
                                        Level.popupText = GLLib.fillTemplate(Level.popupText, Level.getText(nameId));
                                        result = 0;
                                        break;
                                    }
                                    switch (Level.sceneId) {
                                        case 19:
                                            switch (state) {
                                                case 10:
                                                case 14:
                                                    Level.activeActor = this;
                                                    if (attributes[18] == 2) {
                                                        int product = Level.activeActor.getProperty(2);
                                                        if (product >= 0) {
                                                            Level.tradeItem = Level.itemIndexOf(product);
                                                            Level.tradeAmount = Level.activeActor.getProperty(3);
                                                        }
                                                        Level.openScreen(59);
                                                    } else if (attributes[18] == 0) {
                                                        Level.openScreen(51);
                                                    } else {
                                                        Level.openScreen(50);
                                                    }
                                                    if (Level.isTutorial()) {
                                                        int task = Level.tutorialUpgradeTarget(uid);
                                                        if (task >= 0) {
                                                            Level.tutorialTasks[task][4] = 1;
                                                            interactable = false;
                                                        }
                                                    }
                                                    break;
                                                case 11:
                                                    // Collecting costs 1 of stat 4: the product drops at
                                                    // the top centre of the bounds, the building
                                                    // restarts production in state 10, and its marker is
                                                    // removed. When the cost cannot be paid, screen 44
                                                    // opens with text 152.
                                                    if (Level.trySpend(4, 1)) {
                                                        getBounds(Level.tmp, false);
                                                        int centerX = Level.tmp[0] + Level.tmp[2] >> 1;
                                                        int top = Level.tmp[1];
                                                        int buildingIndex = attributes[19];
                                                        int product = Level.getBuildingData(buildingIndex, 3);
                                                        int productId = Level.buildingYield(buildingIndex);
                                                        int seconds = Level.productionSeconds(buildingIndex);
                                                        Level.spawnItemDrop(Level.itemForProduct(3), productId, 1, Level.toFixed(centerX), Level.toFixed(top));
                                                        Level.logEvent(29, Level.itemForProduct(product));
                                                        setState(10);
                                                        Level.setBuildingData(buildingIndex, 5, seconds * 1000);
                                                        Level.refreshProduction();
                                                        marker.unlink();
                                                        marker = null;
                                                        break;
                                                    }
                                                    Level.setReturnState(Level.getState());
                                                    Level.openScreen(44);
                                                    Level.playSound(30);
                                                    Level.popupTitleId = 146;
                                                    Level.popupTextId = 152;
                                                    Level.popupReturnState = Level.getState();
                                                    break;
                                                case 12:
                                                    Level.activeActor = this;
                                                    if (attributes[18] == 2) {
                                                        Level.openScreen(63);
                                                        break;
                                                    }
                                                    Level.openScreen(52);
                                                    break;
                                                case 16: {
                                                    Level.activeActor = this;
                                                    Level.openScreen(34);
                                                    Level.messageTextId = 142;
                                                    Level.messageText = Level.getText(142);
                                                    int bonus = Level.upgradeBonus(attributes[19]);
                                                    Level.messageText = GLLib.fillTemplate(Level.messageText,
                                                            new StringBuffer().append(Level.formatNumber(bonus)).append(" ")
                                                                    .append(Level.getText(541)).toString());
                                                    if (Level.isTutorial()) {
                                                        int task = Level.tutorialUpgradeTarget(uid);
                                                        if (task >= 0) {
                                                            Level.tutorialTasks[task][4] = 1;
                                                            interactable = false;
                                                        }
                                                    }
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 24:
                                            if (attributes[18] == 1) {
                                                Level.activeActor = this;
                                                Level.openScreen(42);
                                                Level.setQuestState(75, false, true);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (Level.isTutorial()) {
                                        int task = Level.tutorialBuildTarget(uid);
                                        if (task < 0) {
                                            task = Level.tutorialCollectTarget(uid);
                                        }
                                        if (task >= 0) {
                                            Level.tutorialTasks[task][4] = 1;
                                            interactable = false;
                                        }
                                    }
                                    result = 0;
                                    break;
                                }
                            } else if (event == 8 && (param == 19 || param == 24)) {
                                result = 0;
                                break;
                            }
                        }
                        result = -1;
                        break;
                    case 63:
                        if (event == 2) {
                            updateScreenPosition();
                        }
                        if (event == 3) {
                            if (!hasOverlay) {
                                if (hasFixedFrame()) {
                                    sprite.sheet.paintFrame(GLLib.canvas, frameId, this.screenX, this.screenY, 0);
                                } else {
                                    sprite.setPosition(this.screenX, this.screenY);
                                    sprite.paint();
                                }
                            }
                            if (state == 22) {
                                sprite.setPosition(this.screenX, this.screenY);
                                sprite.paint();
                            }
                        }
                        result = -1;
                        break;
                    case 64:
                        creaturePhase: {
                            if (event == 2) {
                                if (!active) {
                                    break creaturePhase;
                                }
                                if (moveTimerMs > 0) {
                                    moveTimerMs -= GLLib.frameMillis;
                                }
                                idleMs += GLLib.frameMillis;
                                if (!isCombatPaused()) {
                                    onStateEvent(state, 2);
                                    // Free creatures handle fading, duels and idle walking here,
                                    // after their state step has run.
                                    if (canWanderFight()) {
                                        // The overlay mode fades a visible on-screen creature out
                                        // at 16 per update, and it fades back in when the mode
                                        // ends. A nearby threat does the same while the player's
                                        // zone has battle units.
                                        if (Level.isOverlayMode() && !overlayFaded && isFullyVisible() && isOnScreen()) {
                                            overlayFaded = true;
                                        }
                                        boolean releaseEffect;
                                        if (overlayFaded) {
                                            if (Level.isOverlayMode()) {
                                                if (alpha == 255) {
                                                    fadeStep = -16;
                                                }
                                            } else if (alpha == 0) {
                                                fadeStep = 16;
                                                overlayFaded = false;
                                            }
                                            releaseEffect = true;
                                        } else if (detectNearbyThreat()) {
                                            if (Level.playerZone != null && !Level.playerZone.hasNoCombatants()) {
                                                if (alpha == 255) {
                                                    fadeStep = -16;
                                                }
                                            } else if (alpha == 0) {
                                                fadeStep = 16;
                                                hasNearbyEnemy = false;
                                            }
                                            releaseEffect = true;
                                        } else {
                                            if (isFullyVisible() && attackDelay <= 0) {
                                                if (findDuelPartner()) {
                                                    faceTowards(worldX, worldY, target.worldX, target.worldY, 2);
                                                    setState(43);
                                                    target.faceTowards(target.worldX, target.worldY, worldX, worldY, 2);
                                                    target.setState(43);
                                                    // Sheets 51, 59 and 60 count as strong. Evenly
                                                    // matched pairs use effect 0 for 4 s (70 of 100
                                                    // rolls) or effects 0 and 4 for 3 s. Mismatched
                                                    // pairs use effect 0 for 4 s on half the rolls;
                                                    // otherwise strong creatures show 2 and weak ones 0
                                                    // for 6 s, or strong ones 2 and weak ones 4 for 3 s.
                                                    boolean ownStrong = !(attributes[5] != 51 && attributes[5] != 59 && attributes[5] != 60);
                                                    boolean targetStrong = !(target.attributes[5] != 51 && target.attributes[5] != 59 && target.attributes[5] != 60);
                                                    int roll = GLLib.random(0, 100);
                                                    int ownEffect;
                                                    int targetEffect;
                                                    if (ownStrong == targetStrong) {
                                                        if (GLLib.random(0, 100) < 70) {
                                                            ownEffect = 0;
                                                            targetEffect = 0;
                                                            duelLengthMs = 4000;
                                                            target.duelLengthMs = 4000;
                                                        } else {
                                                            ownEffect = 0;
                                                            targetEffect = 4;
                                                            duelLengthMs = 3000;
                                                            target.duelLengthMs = 3000;
                                                        }
                                                    } else if (roll < 50) {
                                                        ownEffect = 0;
                                                        targetEffect = 0;
                                                        duelLengthMs = 4000;
                                                        target.duelLengthMs = 4000;
                                                    } else if (GLLib.random(0, 100) < 70) {
                                                        ownEffect = ownStrong ? 2 : 0;
                                                        targetEffect = targetStrong ? 2 : 0;
                                                        duelLengthMs = 6000;
                                                        target.duelLengthMs = 6000;
                                                    } else {
                                                        if (ownStrong) {
                                                            ownEffect = 2;
                                                        } else {
                                                            ownEffect = 4;
                                                        }
                                                        if (targetStrong) {
                                                            targetEffect = 2;
                                                        } else {
                                                            targetEffect = 4;
                                                        }
                                                        duelLengthMs = 3000;
                                                        target.duelLengthMs = 3000;
                                                    }
                                                    preparing = true;
                                                    elapsedMs = 0;
                                                    target.preparing = false;
                                                    target.elapsedMs = 0;
                                                    effectActor = obtainFromPool();
                                                    if (effectActor != null) {
                                                        effectActor.typeId = 25;
                                                        effectActor.depthClass = 1;
                                                        insertIntoLayer(effectActor, 0);
                                                        effectActor.sprite.setSpriteSheet(Level.sprites[30]);
                                                        effectActor.sprite.setAnimation(directionalAnimation(ownEffect), -1);
                                                        effectActor.setPosition(worldX, worldY, true);
                                                        effectActor.ownerActor = this;
                                                    }
                                                    target.effectActor = obtainFromPool();
                                                    if (target.effectActor != null) {
                                                        target.effectActor.typeId = 25;
                                                        target.effectActor.depthClass = 1;
                                                        insertIntoLayer(target.effectActor, 0);
                                                        target.effectActor.sprite.setSpriteSheet(Level.sprites[30]);
                                                        target.effectActor.sprite.setAnimation(target.directionalAnimation(targetEffect), -1);
                                                        target.effectActor.setPosition(target.worldX, target.worldY, true);
                                                        target.effectActor.ownerActor = target;
                                                    }
                                                } else {
                                                    int roll = -1;
                                                    switch (state) {
                                                        case 40:
                                                            if (idleMs > 5000) {
                                                                roll = GLLib.random(0, 100);
                                                            }
                                                            break;
                                                        case 41:
                                                            if (attributes[23] == 1) {
                                                                roll = GLLib.random(0, 100);
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    if (roll != -1) {
                                                        int nextState;
                                                        if (roll < 20) {
                                                            nextState = 40;
                                                        } else {
                                                            nextState = 41;
                                                        }
                                                        if (nextState != state) {
                                                            setState(nextState);
                                                            if (nextState == 40) {
                                                                int animation = -1;
                                                                int pick = GLLib.random(0, 100);
                                                                switch (attributes[5]) {
                                                                    case 51:
                                                                    case 59:
                                                                    case 60:
                                                                        if (pick < 33) {
                                                                            animation = directionalAnimation(0);
                                                                            break;
                                                                        }
                                                                        if (pick < 66) {
                                                                            animation = randomFlip(GLLib.random(0, 100), 68);
                                                                            break;
                                                                        }
                                                                        animation = randomFlip(GLLib.random(0, 100), 67);
                                                                        break;
                                                                    case 52:
                                                                        animation = directionalAnimation(0);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                if (animation != -1) {
                                                                    sprite.setAnimation(animation, -1);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            releaseEffect = state != 43;
                                        }
                                        if (releaseEffect && effectActor != null) {
                                            effectActor.ownerActor = null;
                                            effectActor.unlink();
                                            releaseToPool(effectActor);
                                            effectActor = null;
                                        }
                                    }
                                }
                                updateScreenPosition();
                            }
                            if (event == 3) {
                                if (visible) {
                                    sprite.sheet.setPaletteVariant(paletteVariant);
                                    sprite.sheet.setPalette(paletteSlot);
                                    sprite.setAlpha(alpha >= 255 ? -1 : alpha);
                                    sprite.setPosition(this.screenX, this.screenY);
                                    if (sprite.sheet != Level.sprites[62]) {
                                        drawShadow(this.screenX, this.screenY);
                                        sprite.paint();
                                    }
                                    onStateEvent(state, 3);
                                }
                                onStateEvent(state, 3);
                            }
                            if (event == 6) {
                                if (param == 16) {
                                    if (Level.playerZone.isEnemy(this)) {
                                        Level.retreatRequested = true;
                                    }
                                    result = -1;
                                    break;
                                }
                                if (active && visible && alpha != 0 && Level.inputEnabled && Level.canInteractWith(this)) {
                                    if (Level.isTutorial() && Level.tutorialStepActive[0] && Level.tutorialTapTarget(uid) < 0) {
                                        result = -1;
                                        break;
                                    }
                                    Level.activeActor = this;
                                    if (!isRemote) {
                                        if (param != 13 && param != 19) {
                                            if (param == 18) {
                                                Level.openDetails();
                                            }
                                        } else {
                                            Level.openScreen(18);
                                        }
                                        result = 0;
                                        break;
                                    }
                                    break creaturePhase;
                                }
                            }
                            if (event == 8 && (param == 13 || param == 18)) {
                                result = 0;
                                break;
                            }
                        }
                        result = -1;
                        break;
                    default:
                        result = -1;
                        break;
                }
            }
            if (event == 3) {
                if (!Level.isOverlayMode()) {
                    if (Level.selectedActor != this && sprite != null && sprite.sheet == Level.sprites[51] && this.typeId == 64 && attributes[13] == 3 && zone != null
                            && zone.currentGroup != 24) {
                        getFrameTopCenter(Level.tmp);
                        Level.sprites[22].paintAnimFrame(GLLib.canvas, 15, Level.frameCounter % Level.sprites[22].getAnimFrameCount(15), Level.tmp[0], Level.tmp[1], 0);
                    } else if ((!Level.isTutorial() || !Level.markersHidden) && markerType != 0 && Level.selectedActor != this) {
                        switch (this.typeId) {
                            case 61:
                            case 64: {
                                getFrameTopCenter(Level.tmp);
                                int icon = 1;
                                switch (markerType) {
                                    case 1:
                                        icon = 1;
                                        break;
                                    case 3:
                                        icon = 2;
                                        break;
                                    case 4:
                                        icon = 3;
                                        break;
                                    case 5:
                                        icon = 4;
                                        break;
                                    case 6:
                                        icon = 6;
                                        break;
                                    default:
                                        break;
                                }
                                Level.sprites[22].paintAnimFrame(GLLib.canvas, icon, Level.frameCounter % Level.sprites[22].getAnimFrameCount(icon), Level.tmp[0], Level.tmp[1], 0);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                if (Level.sceneId != 16 && interactable) {
                    switch (this.typeId) {
                        case 21:
                        case 23:
                        case 61:
                        case 62:
                        case 64: {
                            int screenWidth = GLLib.getScreenWidth();
                            int screenHeight = GLLib.getScreenHeight();
                            boolean onScreen;
                            if (sprite != null && sprite.sheet != null) {
                                getFrameBounds(Level.tmp, true);
                                onScreen = GLLib.rectsOverlap(0, 0, screenWidth, screenHeight, Level.tmp[0], Level.tmp[1], Level.tmp[2], Level.tmp[3]);
                            } else {
                                onScreen = false;
                            }
                            if (onScreen) {
                                getFrameTopCenter(Level.tmp);
                                Level.sprites[7].paintAnimFrame(GLLib.canvas, 4, Level.frameCounter % Level.sprites[7].getAnimFrameCount(4), Level.tmp[0], Level.tmp[1], 0);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        return result;
    }

    final void getTopCenter(int[] rect, boolean onScreen) {
        getBounds(rect, onScreen);
        rect[0] = rect[0] + rect[2] >> 1;
    }

    Actor leftNeighbor() {
        int cell = attributes[6];
        int column = cell % 6;
        int row = cell / 6;
        Actor neighbor;
        if (column > 0) {
            column--;
            neighbor = gridCells[row * 6 + column];
        } else {
            neighbor = null;
        }
        return neighbor;
    }

    Actor upNeighbor() {
        int cell = attributes[6];
        int column = cell % 6;
        int row = cell / 6;
        Actor neighbor;
        if (row > 0) {
            row--;
            neighbor = gridCells[row * 6 + column];
        } else {
            neighbor = null;
        }
        return neighbor;
    }

    Actor rightNeighbor() {
        int cell = attributes[6];
        int column = cell % 6;
        int row = cell / 6;
        Actor neighbor;
        if (column < 5) {
            column++;
            neighbor = gridCells[row * 6 + column];
        } else {
            neighbor = null;
        }
        return neighbor;
    }

    Actor downNeighbor() {
        int cell = attributes[6];
        int column = cell % 6;
        int row = cell / 6;
        Actor neighbor;
        if (row < 5) {
            row++;
            neighbor = gridCells[row * 6 + column];
        } else {
            neighbor = null;
        }
        return neighbor;
    }

    public final void setPalette(int variant, int slot) {
        this.paletteVariant = variant;
        this.paletteSlot = slot;
        switch (this.paletteVariant) {
            case -1:
                this.paletteVariant = 0;
                this.paletteSlot = this.paletteVariant;
                break;
            case 3:
                this.paletteSlot = 3;
                break;
            default:
                break;
        }
        if (this.paletteSlot == -1) {
            this.paletteSlot = this.paletteVariant;
        }
    }

    final int directionalAnimation(int base) {
        if (facing > 7) {
            flipFlags = facing - 8 == 1 ? flipFlags | SpriteSheet.FLIP_X : flipFlags & ~SpriteSheet.FLIP_X;
        } else {
            int combined = facing + base;
            if (facing != 3 && facing != 5 && facing != 7) {
                flipFlags &= ~SpriteSheet.FLIP_X;
            } else {
                flipFlags |= SpriteSheet.FLIP_X;
            }
            switch (base) {
                case 15:
                case 18:
                case 63:
                case 130:
                    break;
                case 70:
                case 125:
                    return base;
                case 119:
                    if (paletteVariant == 5) {
                        paletteVariant = 4;
                    }
                    break;
                default:
                    switch (facing) {
                        case 2:
                        case 3:
                            base += 2;
                            return base;
                        case 4:
                        case 5:
                            base += 3;
                            return base;
                        case 6:
                        case 7:
                            base += 4;
                            return base;
                        default:
                            base = combined;
                            return base;
                    }
            }
            switch (facing) {
                case 0:
                case 4:
                case 5:
                    break;
                default:
                    base++;
                    break;
            }
        }
        return base;
    }

    public final void setProperty(int key, int value) {
        switch (typeId) {
            case 61:
                switch (key) {
                    case 0:
                        attributes[11] = value;
                        break;
                    case 1:
                        attributes[12] = value;
                        break;
                    case 2:
                        attributes[15] = value;
                        break;
                    case 3:
                        attributes[16] = value;
                        break;
                    case 4:
                        attributes[17] = value;
                        break;
                    case 5:
                        attributes[18] = value;
                        break;
                    default:
                        break;
                }
                break;
            case 62:
                if (attributes[18] == 2) {
                    switch (key) {
                        case 2:
                            attributes[20] = value;
                            break;
                        case 3:
                            attributes[21] = value;
                            break;
                        case 4:
                            attributes[22] = value;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 64:
                switch (key) {
                    case 0:
                        attributes[11] = value;
                        break;
                    case 1:
                        attributes[12] = value;
                        break;
                    case 2:
                        attributes[19] = value;
                        break;
                    case 3:
                        attributes[20] = value;
                        break;
                    case 4:
                        attributes[21] = value;
                        break;
                    case 5:
                        attributes[22] = value;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public final int getProperty(int key) {
        int value = -1;
        switch (typeId) {
            case 61:
                switch (key) {
                    case 0:
                        value = attributes[11];
                        break;
                    case 1:
                        value = attributes[12];
                        break;
                    case 2:
                        value = attributes[15];
                        break;
                    case 3:
                        value = attributes[16];
                        break;
                    case 4:
                        value = attributes[17];
                        break;
                    case 5:
                        value = attributes[18];
                        break;
                    default:
                        break;
                }
                break;
            case 62:
                if (attributes[18] == 2) {
                    switch (key) {
                        case 2:
                            value = attributes[20];
                            break;
                        case 3:
                            value = attributes[21];
                            break;
                        case 4:
                            value = attributes[22];
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 64:
                switch (key) {
                    case 0:
                        value = attributes[11];
                        break;
                    case 1:
                        value = attributes[12];
                        break;
                    case 2:
                        value = attributes[19];
                        break;
                    case 3:
                        value = attributes[20];
                        break;
                    case 4:
                        value = attributes[21];
                        break;
                    case 5:
                        value = attributes[22];
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return value;
    }

    final boolean hitTestIcon(int x, int y) {
        if (Level.selectedActor != this && sprite != null && sprite.sheet == Level.sprites[51] && typeId == 64 && attributes[13] == 3 && zone != null && zone.currentGroup != 24) {
            getFrameTopCenter(Level.tmp);
            Level.sprites[22].getAnimFrameRect(Level.tmp, 15, Level.frameCounter % Level.sprites[22].getAnimFrameCount(15), Level.tmp[0], Level.tmp[1], 0);
            if (Level.isInRect(x, y, Level.tmp)) {
                return true;
            }
        }
        if (markerType != 0 && Level.selectedActor != this) {
            switch (typeId) {
                case 61:
                case 64: {
                    getTopCenter(Level.tmp, true);
                    int icon;
                    switch (markerType) {
                        case 1:
                            icon = 1;
                            break;
                        case 3:
                            icon = 2;
                            break;
                        case 4:
                            icon = 3;
                            break;
                        case 5:
                            icon = 4;
                            break;
                        case 6:
                            icon = 6;
                            break;
                        default:
                            icon = 1;
                            break;
                    }
                    Level.sprites[22].getAnimFrameRect(Level.tmp, icon, Level.frameCounter % Level.sprites[22].getAnimFrameCount(icon), Level.tmp[0], Level.tmp[1], 0);
                    if (Level.isInRect(x, y, Level.tmp)) {
                        return true;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return false;
    }
}
