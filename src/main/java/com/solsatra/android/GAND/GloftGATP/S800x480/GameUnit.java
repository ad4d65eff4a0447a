/*
 * Runs scripted scenes. loadData parses one shared byte script into static tables of sequence
 * groups, frame lists and group transition tables, and each pooled instance plays one of those
 * groups against its 105 actor slots. Instances sit on two doubly linked lists through prev and
 * next: a free list filled by initPool, and an active list fed by popFromPool and drained by
 * updateAll and flushActive. enter sets the group and flags, clears slots, applies presets and
 * calls startGroup, whose loadGroup fills the frame's slots through getSlotUnit and runs the first
 * update. Each update runs the sequences' due records and holds the frame while any command is
 * unfinished; at the group's frame limit the unit finishes or follows the first matching
 * transition to the next group.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

public final class GameUnit {
    /**
     * Raw script bytes kept by loadData; readNextShort reads them two bytes at a time starting
     * from dataPosition.
     */
    private static byte[] scriptData;
    /**
     * Number of group records read in loadData; it sizes groupIndexTable, groupMembers,
     * groupAutoFlags and groupKinds.
     */
    private static int groupCount;
    /**
     * True only while flushActive runs, so that releaseUnit skips putting back each actor's
     * savedState during a full flush.
     */
    private static boolean releasing;
    /**
     * Number of sequence groups, taken from the first short of the script; it sizes sequences,
     * groupFrameLimits and frameTable.
     */
    private static int sequenceCount;
    /**
     * One byte per group read in loadData; isAutoGroup is true only when this is 1 and the unit is
     * not static.
     */
    private static byte[] groupAutoFlags;
    /**
     * Per sequence group, the frame count at which update stops moving to the next frame and
     * instead finishes or switches groups. For a limit of 3, frames 0, 1 and 2 run, and reaching
     * frameTime 3 ends the group.
     */
    private static short[] groupFrameLimits;
    /**
     * Byte offset of the next read in scriptData; readNextShort adds 2 after each read and
     * loadData resets it to 0.
     */
    private static int dataPosition;
    /**
     * One byte per group, read in loadData right after the group's auto flag.
     */
    static byte[] groupKinds;
    /**
     * Per sequence group, three shorts per frame entry; getFrameId takes the first of each triple
     * as a slot id and getFrameCount divides the length by 3.
     */
    private static short[][] frameTable;
    private static boolean simulating;
    /**
     * Per extra record, the shorts that follow its length; loadData fills it last.
     */
    private static short[][] extraTable;
    /**
     * Per group, the transition table read in loadData. At an entry position p, element p is the
     * sequence group to load, p + 1 a flag id, p + 2 the flag value, p + 3 a successor count, and
     * p + 4 onward the successor positions, each shifted right by one before use.
     */
    private static short[][] groupIndexTable;
    /**
     * Indexed by sequence group, then sequence, then short. Element 0 of a sequence is its slot
     * id. After it come records made of a time, a command count, a byte length and that many bytes
     * of commands; seekFrame walks these records and update runs them.
     */
    public static short[][][] sequences;
    /**
     * Per group, the slot ids checked by isMember; getSlotUnit leaves several of these slots
     * empty, and loadGroup and update skip them without stalling when they are empty.
     */
    private static short[][] groupMembers;
    /**
     * Head of the free list; popFromPool takes from it and unlink pushes onto it.
     */
    private static GameUnit freeHead;
    /**
     * Head of the active list; popFromPool pushes to its front, and updateAll and flushActive walk
     * it.
     */
    public static GameUnit activeHead;
    /**
     * Text id most recently shown by command 68, or -1 before any; with difficulty 1 it is 4256.
     */
    public static int lastMessageId = -1;
    // triples of (min, max, sheet index)
    private static int[] levelSheetRanges = {0, 30, 55, 31, 60, 54};
    /**
     * Per slot id, whether getSlotUnit has already tried this slot during the current load, so a
     * slot that came out empty is not rebuilt on later lookups. It is shared by all instances, and
     * each loadGroup clears all 105 entries.
     */
    private static boolean[] resolved;
    /**
     * update sets this to false before each command and to true for command 80, so after a record
     * runs it tells whether the record's last command was 80.
     */
    public static boolean holdFlag;
    /**
     * Two ints per enemy: the world x and y that addUnit saw when the enemy was added. After a won
     * battle, command 57 puts each enemy back there. Because the array is static, the unit that
     * most recently added enemies owns the values.
     */
    private static int[] spawnPoints;
    /**
     * Read in order as (dx, dy) pairs by slots 17 to 20 of getSlotUnit; dx is negated when the
     * leader stands to the right of the reference actor.
     */
    private static int[] neighborOffsets;
    /**
     * When set, update fades every selectable slot actor instead of running sequences, and sets
     * finished once all of them reach alpha 0.
     */
    public boolean fading;
    /**
     * Sequence group now playing; getSequence, getSequenceCount and groupFrameLimits are indexed
     * by it.
     */
    public int currentGroup;
    /**
     * Set by loadGroup when a listed slot that is neither 0 nor a member came out empty. update
     * then runs no sequences and ends the group on its next call.
     */
    private boolean stalled;
    /**
     * Current frame of the playing group; records whose time equals it are due.
     */
    public int frameTime;
    public int type;
    public int posX;
    /**
     * Updates spent on the current frame: 0 on the first one, counting up while the frame holds.
     * Commands 10 and 67 act only when it is 0, so a held frame does not repeat their sounds and
     * effects.
     */
    private int waitCount;
    public boolean paused;
    /**
     * Per enemy index, three ints written by storeSlotPath: target tile x, target tile y and 0.
     * Command 57 sets it up and clearUnits nulls it.
     */
    private int[][] enemyPaths;
    public boolean finished;
    /**
     * Ally counterpart of enemyPaths, also filled by addAlly.
     */
    private int[][] allyPaths;
    /**
     * Position in groupIndexTable[groupId] of the entry now playing; startGroup begins at 0, and
     * each transition moves it to the chosen successor.
     */
    private int groupStep;
    /**
     * Number of entries filled in allyUnits by addUnit; hasNoCombatants reads it and clearUnits
     * resets it.
     */
    private int allyCount;
    /**
     * Number of entries filled in enemyUnits, capped at 5 by addUnit.
     */
    private int enemyCount;
    public int posY;
    /**
     * True when initGroupAndFlags saw no bit of 0xc00 in the group reference. Such a unit plays
     * sequence group groupId once and then finishes, with no members, no auto flag and no
     * transitions.
     */
    boolean isStatic;
    /**
     * Previous node in whichever list, free or active, holds this unit; null at the head.
     */
    private GameUnit prev;
    /**
     * Actor set by attachTo; slot 1 resolves to it, and several slot placements start from its
     * position or bounds.
     */
    public Actor leader;
    /**
     * Set and consumed within the same update when the frame limit is reached.
     */
    private boolean endPending;
    /**
     * Group index, the low ten bits of the reference given to initGroupAndFlags; for a static unit
     * it is also the sequence group.
     */
    public int groupId;
    public GameUnit next;
    /**
     * Scratch rectangle filled by findSafeSpot: minX, minY, maxX, maxY, then two edge cells.
     * Command 57 centres posX and posY on its first four values.
     */
    private int[] bounds = new int[8];
    /**
     * When set, update runs sequences only if a due actor is on screen, and updateAll(true)
     * updates only placed units; clearSlots and stop reset it.
     */
    boolean placed = false;
    /**
     * Unit that gets control back when this one finishes: updateAll unpauses it, clears its
     * fading, resets its paths and points its slot actors' zone back at it.
     */
    GameUnit overlay = null;
    /**
     * Frame requested by command 0; seekFrame applies it at the end of update, after any frame
     * advance, and it is then reset to -1.
     */
    private int pendingFrame = -1;
    /**
     * Up to five actors from slots 6 to 10, registered by addUnit or addAlly; command 57 treats
     * them as one side of a battle.
     */
    public Actor[] allyUnits = new Actor[5];
    /**
     * Up to five actors from the other slots, registered by addUnit; they form the other side in
     * command 57.
     */
    public Actor[] enemyUnits = new Actor[5];
    /**
     * Battle state for command 57: 0 sets up targets and health, and 1 waits until one side is
     * gone. clearUnits puts it back to 0.
     */
    private int phase = 0;
    /**
     * Six script flags, set by initGroupAndFlags, type-52 presets and command 53; transitions
     * compare them through flagIs.
     */
    public byte[] flags = new byte[6];
    /**
     * Actors by slot id, filled by loadPresets, setSlot, addAlly and getSlotUnit; scripts address
     * every actor through these indices.
     */
    public Actor[] slots = new Actor[105];
    /**
     * One entry per slot, so it has the same 105 length as slots.
     */
    private short[] slotPathNodes = new short[105];
    /**
     * Per sequence, the index of its first record whose time is at or above frameTime, as found by
     * seekFrame.
     */
    public int[] seqCursors = new int[32];

    static {
        // One entry per slot id, matching the 105 slots each instance holds.
        resolved = new boolean[105];
        holdFlag = false;
        spawnPoints = new int[10];
        // neighborOffsets.length >> 1 gives the number of pairs read by slots 17 to 20, which is
        // 16 here.
        neighborOffsets = new int[]{-1, -1, 1, 0, 0, 1, 0, 2, 1, 1, 2, 0, 2, 1, 1, 2, 2, 2, 1, -1, 2, -1, 1, -2, 2, -2, 0, -2, -1, 0,
                2, -1, -2};
    }

    /**
     * Starts with no path for any slot; command 56 treats -1 as no path computed yet.
     */
    public GameUnit() {
        fillMinusOne(slotPathNodes);
    }

    /**
     * Searches rings of growing radius for a tile-13 run cell that passes isCornerBlock and has
     * the shortest path back to the centre. A ring's best is returned when the next ring starts,
     * and the last ring's (radius 11) when the loop reaches 12, so a nearer ring always wins. A
     * best path longer than 32 gives null.
     */
    private int[] findPathNear(int x, int y) {
        int px = GameCore.fromFixed(x);
        int py = GameCore.fromFixed(y);
        int[] center = new int[2];
        GameCore.pixelToTile(px, py, center);
        int cx = center[0];
        int cy = center[1];
        // If the centre tile is blocked, step down one row at a time until a free tile is found or
        // the bottom of the map is reached.
        while (GameCore.isTileBlocked(cx, cy)) {
            cy++;
            if (cy >= GameCore.mapHeight()) {
                break;
            }
        }
        int bestX = 0;
        int bestY = 0;
        int bestResult = Integer.MAX_VALUE;
        for (int r = 0; r <= 12; r++) {
            if (bestResult != Integer.MAX_VALUE || r == 12) {
                // When no cell scored, bestResult is still MAX_VALUE at r = 12, so that case also
                // returns null here.
                if (bestResult > 32) {
                    return null;
                }
                // The best cell is converted in place into the returned center array.
                GameCore.fillPoint(bestX, bestY, center);
                return center;
            }
            int left = cx - r;
            int top = cy - r;
            int right = cx + r;
            int bottom = cy + r;
            int topRow = cy - r;
            int bottomRow = cy + r;
            // Left column, bottom to top. The trace is bounded to the left half of the ring
            // square: origin (cx - r, cy - r), r + 1 wide and 2r + 1 tall. For r = 2 that is a 3
            // by 5 block.
            for (int y0 = bottomRow; y0 >= top; y0--) {
                int result;
                if (isCornerBlock(left, y0, 13)
                        && (result = tryTrace(left, y0, cx, cy, left, cy - r, r + 1, (r << 1) + 1)) > 0
                        && result < bestResult) {
                    bestResult = result;
                    bestX = left;
                    bestY = y0;
                }
            }
            // Bottom row, left to right, traced within the lower half: origin (cx - r, cy), 2r + 1
            // wide and r + 1 tall.
            for (int x0 = cx - r; x0 <= right; x0++) {
                int result;
                if (isCornerBlock(x0, bottomRow, 13)
                        && (result = tryTrace(x0, bottomRow, cx, cy, cx - r, cy, (r << 1) + 1, r + 1)) > 0
                        && result < bestResult) {
                    bestResult = result;
                    bestX = x0;
                    bestY = bottomRow;
                }
            }
            // Top row, left to right, traced within the upper half: origin (cx - r, topRow), 2r +
            // 1 wide and r + 1 tall.
            for (; left <= cx + r; left++) {
                int result;
                if (isCornerBlock(left, topRow, 13)
                        && (result = tryTrace(left, topRow, cx, cy, cx - r, topRow, (r << 1) + 1, r + 1)) > 0
                        && result < bestResult) {
                    bestResult = result;
                    bestX = left;
                    bestY = topRow;
                }
            }
            // Right column, bottom to top, traced within the right half: origin (cx, cy - r), r +
            // 1 wide and 2r + 1 tall. Ties keep the cell found first, because only a strictly
            // smaller length replaces the best.
            for (; bottom >= topRow; bottom--) {
                int result;
                if (isCornerBlock(right, bottom, 13)
                        && (result = tryTrace(right, bottom, cx, cy, cx, cy - r, r + 1, (r << 1) + 1)) > 0
                        && result < bestResult) {
                    bestResult = result;
                    bestX = right;
                    bestY = bottom;
                }
            }
        }
        return null;
    }

    /**
     * Finds, from the tile under (x, y), the ring cell whose tile has its low two bits clear and
     * whose traceCost path back to the centre is shortest, scanning rings from radius 4 inward. A
     * ring's best is returned when the next ring is about to start, so an outer ring's find beats
     * any inner one. Unlike findPathNear, it has no length limit and no bounding rectangle.
     */
    private static int[] findPathFar(int x, int y) {
        int px = GameCore.fromFixed(x);
        int py = GameCore.fromFixed(y);
        int[] center = new int[2];
        GameCore.pixelToTile(px, py, center);
        int cx = center[0];
        int cy = center[1];
        boolean flipDir = false;
        // Steps down past blocked tiles; only if that runs off the bottom of the map does it
        // restart at the original tile and step left instead.
        while (GameCore.isTileBlocked(cx, cy)) {
            cy++;
            if (cy >= GameCore.mapHeight()) {
                flipDir = true;
                break;
            }
        }
        if (flipDir) {
            cx = center[0];
            cy = center[1];
            while (GameCore.isTileBlocked(cx, cy)) {
                cx--;
                if (cx < 0) {
                    break;
                }
            }
        }
        int bestX = 0;
        int bestY = 0;
        int bestResult = Integer.MAX_VALUE;
        for (int r = 0; r < 5; r++) {
            if (bestResult != Integer.MAX_VALUE) {
                GameCore.fillPoint(bestX, bestY, center);
                return center;
            }
            // band counts down from 4, so the outermost ring is scanned first.
            int band = 4 - r;
            int left = cx - band;
            int top = cy - band;
            int right = cx + band;
            int bottom = cy + band;
            int rightEdge = cx + band;
            int topRow = cy - band;
            int x0 = cx - band;
            int y0 = cy + band;
            // Bottom row first, then the left column from the bottom row up, then the top row,
            // then the right column from bottom to top; corner cells are tested twice.
            for (; x0 <= right; x0++) {
                int result;
                if ((GameCore.tileAt(x0, y0) & 3) == 0 && (result = traceCost(x0, y0, cx, cy)) > 0 && result < bestResult) {
                    bestResult = result;
                    bestX = x0;
                    bestY = y0;
                }
            }
            for (; y0 >= top; y0--) {
                int result;
                if ((GameCore.tileAt(left, y0) & 3) == 0 && (result = traceCost(left, y0, cx, cy)) > 0
                        && result < bestResult) {
                    bestResult = result;
                    bestX = left;
                    bestY = y0;
                }
            }
            for (; left <= rightEdge; left++) {
                int result;
                if ((GameCore.tileAt(left, topRow) & 3) == 0 && (result = traceCost(left, topRow, cx, cy)) > 0
                        && result < bestResult) {
                    bestResult = result;
                    bestX = left;
                    bestY = topRow;
                }
            }
            for (; bottom >= topRow; bottom--) {
                int result;
                if ((GameCore.tileAt(right, bottom) & 3) == 0 && (result = traceCost(right, bottom, cx, cy)) > 0
                        && result < bestResult) {
                    bestResult = result;
                    bestX = right;
                    bestY = bottom;
                }
            }
        }
        return null;
    }

    /**
     * Tests the single point (x, y), as a zero-size rectangle, against the screenBounds of each
     * actor in Actor.visibleActors; the first overlap gives true.
     */
    private static boolean isBlockedByUnit(int x, int y) {
        for (int n = 0; n < Actor.visibleCount; n++) {
            Actor a = Actor.visibleActors[n];
            if (GLLib.rectsOverlap(x, y, x, y, a.screenBounds[0], a.screenBounds[3], a.screenBounds[2], a.screenBounds[1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets frameTime and moves every sequence's cursor to its first record whose time is not below
     * the target, so that update can compare seq[cursor] with frameTime directly.
     */
    private void seekFrame(int target) {
        this.frameTime = target;
        waitCount = 0;
        // Each sequence keeps its cursor in seqCursors, so a sequence group may hold at most 32
        // sequences.
        for (int i = 0; i < getSequenceCount(); i++) {
            seqCursors[i] = 0;
        }
        for (int s = 0; s < getSequenceCount(); s++) {
            short[] seq = getSequence(s);
            int i = seqCursors[s];
            // Index 0 holds the slot id, so the record walk starts at 1; after the reset above,
            // every cursor starts here.
            if (i == 0) {
                i = 1;
            }
            while (i < seq.length && seq[i] < this.frameTime) {
                // i + 2 is the record's byte length; skipping half of it plus the length short
                // lands on the next record. A record at 1 with length 8 spans indices 1 to 7, and
                // the next record starts at 8.
                i += 2;
                i = i + (seq[i] >> 1) + 1;
                // A cursor at or past the end means the sequence has no more records due.
                if (i >= seq.length) {
                    break;
                }
            }
            seqCursors[s] = i;
        }
    }

    /**
     * Releases every active unit's slot actors and returns each unit to the free list. next is
     * read before unlink, because unlink rewires it into the free list. releasing stays true for
     * the whole walk, so releaseUnit keeps each actor's current state instead of restoring its
     * savedState.
     */
    public static void flushActive() {
        releasing = true;
        GameUnit nextUnit;
        for (GameUnit u = activeHead; u != null; u = nextUnit) {
            nextUnit = u.next;
            u.clearSlots();
            unlink(u);
        }
        releasing = false;
    }

    /**
     * Prepares sequence group groupIdx. It rewinds to frame 0, clears resolved so that getSlotUnit
     * builds each listed slot afresh, then fills and resets the slots named in the frame table,
     * and finally runs the first update at once.
     */
    private void loadGroup(int groupIdx) {
        seekFrame(0);
        for (int i = 0; i < resolved.length; i++) {
            resolved[i] = false;
        }
        int count = getFrameCount(groupIdx);
        stalled = false;
        for (int i = 0; i < count; i++) {
            int slot = getFrameId(groupIdx, i);
            // Recorded before getSlotUnit, so the visibility reset below applies only to actors
            // that getSlotUnit just created.
            boolean wasEmpty = slots[slot] == null;
            getSlotUnit(groupIdx, slot);
            // A slot that is still empty and is a member is skipped quietly; one that is empty,
            // not a member and not slot 0 sets stalled.
            if (slots[slot] != null || !isMember(slot)) {
                if (slots[slot] == null && slot != 0) {
                    stalled = true;
                } else if (slot != 0) {
                    // Actors of types 61, 64 and 20 are switched to active when they take part.
                    if (61 == slots[slot].typeId || 64 == slots[slot].typeId || 20 == slots[slot].typeId) {
                        slots[slot].active = true;
                    }
                    // Only actors created during this load are marked visible with alpha -1. Actors
                    // already in the slot keep theirs.
                    if (wasEmpty) {
                        slots[slot].visible = true;
                        slots[slot].alpha = -1;
                    }
                }
            }
            if (slots[slot] != null) {
                slots[slot].zone = this;
                // savedState keeps the state from before the scene; releaseUnit restores it when
                // the slot is released outside flushActive. Type 62 keeps its current state, while
                // every other type goes to state 0.
                slots[slot].savedState = slots[slot].state;
                if (slots[slot].typeId != 62) {
                    slots[slot].setState(0);
                }
            }
        }
        // GameCore.autoGroup mirrors this unit's auto flag for the group just loaded.
        GameCore.autoGroup = isAutoGroup();
        fillMinusOne(slotPathNodes);
        // Frame 0's due commands run here, without waiting for the next update call.
        update();
    }

    /**
     * Linear search of this group's member list for the slot id; static units have no member list
     * and always return false.
     */
    private boolean isMember(int slotId) {
        if (!isStatic) {
            int gid = this.groupId;
            int len = groupMembers[gid].length;
            for (int i = 0; i < len; i++) {
                if (groupMembers[gid][i] == slotId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Releases and empties all 105 slots, and resets the cursors, path nodes and placed flag so
     * the instance can be reused from the pool.
     */
    private void clearSlots() {
        for (int i = 0; i < 105; i++) {
            if (slots[i] != null) {
                releaseUnit(slots[i]);
                slots[i] = null;
            }
        }
        GameCore.clearInts(seqCursors);
        fillMinusOne(slotPathNodes);
        placed = false;
    }

    /**
     * Runs two passes, each bracketed by GameCore.beginWorld and endWorld: first every active unit
     * updates, placed or not, and then Actor.updateSpawnSlots runs.
     */
    public static void resetWorld() {
        GameCore.beginWorld();
        updateAll(false);
        GameCore.endWorld();
        GameCore.beginWorld();
        Actor.updateSpawnSlots();
        GameCore.endWorld();
    }

    private int getSequenceCount() {
        return sequences[currentGroup].length;
    }

    /**
     * Returns element base + offset; used to read an entry's fields relative to groupStep.
     */
    private static int readShortAt(short[] arr, int base, int offset) {
        return arr[base + offset];
    }

    /**
     * Removes the unit from the active list, moving activeHead on when the unit was first, and
     * pushes it onto the front of the free list. The unit must currently be on the active list.
     */
    private static void unlink(GameUnit unit) {
        if (unit.prev != null) {
            unit.prev.next = unit.next;
        } else {
            activeHead = unit.next;
        }
        if (unit.next != null) {
            unit.next.prev = unit.prev;
        }
        if (freeHead == null) {
            freeHead = unit;
            unit.next = null;
            unit.prev = null;
        } else {
            unit.next = freeHead;
            freeHead.prev = unit;
            unit.prev = null;
            freeHead = unit;
        }
    }

    /**
     * Allocates the unit's three-int path entry at index slot, taking the tile under its target
     * position and 0 in the third place. A type-64 actor whose attribute 13 is 3 is also passed to
     * GameCore.onSpecialCreated.
     */
    private static void storeSlotPath(Actor unit, int[][] outPaths, int slot) {
        outPaths[slot] = new int[3];
        int[] mapCoord = new int[2];
        GameCore.pixelToTile(GameCore.fromFixed(unit.targetX), GameCore.fromFixed(unit.targetY), mapCoord);
        outPaths[slot][0] = mapCoord[0];
        outPaths[slot][1] = mapCoord[1];
        outPaths[slot][2] = 0;
        if (unit.typeId == 64 && unit.attributes[13] == 3) {
            GameCore.onSpecialCreated(unit);
        }
    }

    /**
     * True when one of the five actors already targets this tile, or when any visible actor covers
     * it. Targets are checked first and return at once; for example, a group whose first actor
     * targets tile (4, 7) gives true for (4, 7) without scanning visible actors.
     */
    public static boolean isCellTaken(int cellX, int cellY, Actor[] units) {
        boolean occupied = true;
        int[] mapCoord = new int[2];
        for (int i = 0; i < 5; i++) {
            if (units[i] != null) {
                GameCore.pixelToTile(GameCore.fromFixed(units[i].targetX), GameCore.fromFixed(units[i].targetY), mapCoord);
                if (cellX == mapCoord[0] && cellY == mapCoord[1]) {
                    return occupied;
                }
            }
        }
        if (!isBlockedByUnit(cellX, cellY)) {
            occupied = false;
        }
        return occupied;
    }

    /**
     * Moves unit one step toward (targetX, targetY) at the given speed and returns true on
     * arrival. Units on the special sheet first pass two gates. An overlap with another actor
     * counts as arrival without moving. A layer-3 watcher that already holds another target makes
     * the call return false without moving.
     */
    public static boolean tryMove(Actor unit, int targetX, int targetY, int animSlot, int speed) {
        if (unit.usesSpecialSheet()) {
            boolean overlapping;
            overlap: {
                // Only placeholder units test overlaps; outside scene type 3 they test against
                // every visible actor except themselves.
                if (unit.isPlaceholder) {
                    if (GameCore.sceneType != 3) {
                        for (int n = 0; n < Actor.visibleCount; n++) {
                            Actor other = Actor.visibleActors[n];
                            if (other.uid != unit.uid && GLLib.rectsOverlap(unit.screenBounds[0], unit.screenBounds[3],
                                    unit.screenBounds[2], unit.screenBounds[1], other.screenBounds[0],
                                    other.screenBounds[3], other.screenBounds[2], other.screenBounds[1])) {
                                overlapping = true;
                                break overlap;
                            }
                        }
                        overlapping = false;
                    } else if (GLLib.rectsOverlap(unit.screenBounds[0], unit.screenBounds[3], unit.screenBounds[2],
                            unit.screenBounds[1], GameCore.heroes[0].screenBounds[0],
                            GameCore.heroes[0].screenBounds[3], GameCore.heroes[0].screenBounds[2],
                            GameCore.heroes[0].screenBounds[1])) {
                        overlapping = true;
                    } else {
                        Actor marker;
                        if (GameCore.playerZone != null && (marker = GameCore.playerZone.slots[26]) != null
                                && GLLib.rectsOverlap(unit.screenBounds[0], unit.screenBounds[3], unit.screenBounds[2],
                                        unit.screenBounds[1], marker.screenBounds[0], marker.screenBounds[3],
                                        marker.screenBounds[2], marker.screenBounds[1])) {
                            overlapping = true;
                        } else {
                            for (int row = 0; row < 10; row++) {
                                for (int col = 0; col < 5; col++) {
                                    if (GameCore.unitGrid[row][col] != null) {
                                        Actor u = GameCore.unitGrid[row][col];
                                        if (GLLib.rectsOverlap(unit.screenBounds[0], unit.screenBounds[3], unit.screenBounds[2],
                                                unit.screenBounds[1], u.screenBounds[0], u.screenBounds[3],
                                                u.screenBounds[2], u.screenBounds[1])) {
                                            overlapping = true;
                                            break overlap;
                                        }
                                    }
                                }
                            }
                            overlapping = false;
                        }
                    }
                } else {
                    overlapping = false;
                }
            }
            if (overlapping) {
                return true;
            }
            // The watcher check skips units on sheet 56 and units owned by the player zone.
            if (unit.sprite.sheet != GameCore.sprites[56] && unit.zone != GameCore.playerZone) {
                Actor watcher = Actor.layerHeads[3];
                boolean contested = false;
                // Walks layer 3 from its head. Each watcher first drops a target that has left its
                // zone or gone invisible. Its rectangle is its screen position offset by
                // attributes 5 and 6 and sized by attributes 7 and 8. A watcher not overlapping
                // the unit's frame-0 rectangle lets go of the unit and the walk goes on. The first
                // overlapping watcher claims the unit if it is free and stops the walk, reporting
                // contested when it already holds another target.
                while (watcher != null) {
                    watcher.updateScreenPosition();
                    if (watcher.target != null && (watcher.target.zone == null || !watcher.target.visible)) {
                        watcher.target = null;
                    }
                    int left = watcher.attributes[5] + watcher.screenX;
                    int top = watcher.attributes[6] + watcher.screenY;
                    int right = watcher.attributes[7] + left;
                    int bottom = watcher.attributes[8] + top;
                    unit.sprite.sheet.getAnimFrameRect(GameCore.tmp, unit.sprite.animation, 0, unit.screenX, unit.screenY,
                            unit.flipFlags);
                    if (!GLLib.rectsOverlap(left, top, right, bottom, GameCore.tmp[0], GameCore.tmp[1], GameCore.tmp[2],
                            GameCore.tmp[3])) {
                        if (watcher.target == unit) {
                            watcher.target = null;
                        }
                        watcher = watcher.nextActor;
                        continue;
                    }
                    if (watcher.target != null) {
                        contested = watcher.target != unit;
                    } else {
                        watcher.target = unit;
                    }
                    break;
                }
                if (contested) {
                    return false;
                }
            }
        }
        int[] current = {unit.worldX, unit.worldY};
        int[] target = {targetX, targetY};
        boolean arrived;
        if (current[0] == target[0] && current[1] == target[1]) {
            arrived = true;
        } else {
            // Facing is recomputed only when the pixel positions differ, so a move within one
            // pixel keeps the current direction.
            if (GameCore.fromFixed(unit.worldX) != GameCore.fromFixed(targetX)
                    || GameCore.fromFixed(unit.worldY) != GameCore.fromFixed(targetY)) {
                unit.faceTowards(unit.worldX, unit.worldY, targetX, targetY, 8);
            }
            int anim = unit.directionalAnimation(animSlot);
            if (anim != unit.sprite.animation) {
                unit.sprite.setAnimation(anim, -1);
            }
            // stepToward updates current in place, and its result is the arrival flag.
            arrived = stepToward(current, GameCore.toFixed(speed), target);
            unit.setPosition(current[0], current[1], true);
        }
        return arrived;
    }

    private static boolean tryMoveFrom(Actor unit, Actor target, int animSlot, int speed) {
        return tryMove(unit, target.worldX, target.worldY, animSlot, speed);
    }

    /**
     * Advances currentPos in place by speedFixed along the straight line to targetPos, and returns
     * true once both coordinates equal the target. Each axis goes through clampToward, so a step
     * never overshoots; a speed larger than the distance lands exactly on the target.
     */
    public static boolean stepToward(int[] currentPos, int speedFixed, int[] targetPos) {
        int[] delta = {GLLib.fixedSub(targetPos[0], currentPos[0]), GLLib.fixedSub(targetPos[1], currentPos[1])};
        int dist;
        // Axis-aligned moves take the length directly; only diagonal moves need the square root.
        if (delta[0] == 0) {
            dist = Math.abs(delta[1]);
        } else if (delta[1] == 0) {
            dist = Math.abs(delta[0]);
        } else {
            // integer square root of the squared length
            long remainder = (long) delta[0] * delta[0] + (long) delta[1] * delta[1];
            long root = 0L;
            // Bit-by-bit square root: bit starts at 2 to the 62nd and falls by a factor of four
            // each round, building the root one bit at a time. A delta of (3, 4) gives remainder
            // 25 and root 5. The long sum keeps the squares of full int deltas from overflowing.
            for (long bit = 4611686018427387904L; bit > 0L; bit >>= 2) {
                if (remainder >= root + bit) {
                    remainder -= root + bit;
                    root = (root >> 1) + bit;
                } else {
                    root >>= 1;
                }
            }
            dist = (int) root;
        }
        // Dividing by the length gives a unit direction; a zero length gives no movement.
        if (dist != 0) {
            delta[0] = GLLib.fixedDiv(delta[0], dist);
            delta[1] = GLLib.fixedDiv(delta[1], dist);
        } else {
            delta[0] = 0;
            delta[1] = 0;
        }
        delta[0] = GLLib.fixedMul(delta[0], speedFixed);
        delta[1] = GLLib.fixedMul(delta[1], speedFixed);
        int stepX = Math.abs(delta[0]);
        currentPos[0] = clampToward(currentPos[0], stepX, targetPos[0]);
        int stepY = Math.abs(delta[1]);
        currentPos[1] = clampToward(currentPos[1], stepY, targetPos[1]);
        return currentPos[0] == targetPos[0] && currentPos[1] == targetPos[1];
    }

    /**
     * True when every present actor is both dead and invisible; empty entries count as finished.
     * allSettled, by contrast, accepts either condition.
     */
    private static boolean allFinished(Actor[] actors) {
        for (int i = 0; i < 5; i++) {
            if (actors[i] != null && (!actors[i].isDead() || actors[i].visible)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches the row and column through the unit's tile, five tiles each way, and at each cell
     * tries a rectangle pointing up, down, right and left. The orientation whose rectangle holds
     * the most unblocked tiles wins, provided both of its edge cells lie on the map. It returns
     * the shared bounds array; when no candidate has a free tile, the array keeps whatever it held
     * before.
     */
    private int[] findSafeSpot(Actor unit, int rectW, int rectH) {
        int px = GameCore.fromFixed(unit.worldX);
        int py = GameCore.fromFixed(unit.worldY);
        int[] baseMap = new int[2];
        GameCore.pixelToTile(px, py, baseMap);
        int halfW = rectW >> 1;
        int bestFree = 0;
        int x = baseMap[0] - 5;
        int y1 = baseMap[1] - 5;
        int x2 = baseMap[0] + 5;
        int y2 = baseMap[1] + 5;
        for (; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                // Only cells on the cross through the base tile are tried: 21 cells, with the
                // centre counted once.
                if (x == baseMap[0] || y == baseMap[1]) {
                    for (int dir = 0; dir < 4; dir++) {
                        // Direction 0 rises rectH rows above the cell, centred on it; its edge
                        // cells are (x, y - 1) and (x, y - rectH + 1). The bounds are inclusive,
                        // so a 6 by 10 request counts up to 7 times 11, or 77, tiles.
                        int minX = x - halfW;
                        int minY = y - rectH;
                        int maxX = minX + rectW;
                        int maxY = minY + rectH;
                        int edgeY1 = maxY - 1;
                        int edgeY2 = minY + 1;
                        int edgeX2;
                        int edgeX1;
                        // Direction 1 hangs rectH rows below the cell; its edges are (x, y + 1)
                        // and (x, y + rectH - 1).
                        if (dir == 1) {
                            minX = x - halfW;
                            maxX = minX + rectW;
                            maxY = y + rectH;
                            edgeY1 = y + 1;
                            edgeY2 = maxY - 1;
                            edgeX2 = x;
                            edgeX1 = x;
                            minY = y;
                        } else {
                            edgeX2 = x;
                            edgeX1 = x;
                        }
                        // Direction 2 runs rectH columns to the right with height rectW; its edges
                        // are (x + 1, y) and (x + rectH - 1, y).
                        if (dir == 2) {
                            minY = y - halfW;
                            maxX = x + rectH;
                            maxY = minY + rectW;
                            edgeX1 = x + 1;
                            edgeX2 = maxX - 1;
                            edgeY2 = y;
                            edgeY1 = y;
                            minX = x;
                        }
                        // Direction 3 runs rectH columns to the left; its edges are (x - 1, y) and
                        // (x - rectH + 1, y). In every direction the second edge, stored at
                        // indices 6 and 7, is the far end of the rectangle.
                        if (dir == 3) {
                            minX = x - rectH;
                            minY = y - halfW;
                            maxX = minX + rectH;
                            edgeX2 = minX + 1;
                            edgeY1 = y;
                            edgeX1 = maxX - 1;
                            maxY = minY + rectW;
                            edgeY2 = y;
                        }
                        // Both edge cells must be on the map; the rest of the rectangle may hang
                        // off it.
                        if (edgeX1 >= 0 && edgeY1 >= 0 && edgeX2 >= 0 && edgeY2 >= 0 && edgeX1 < GameCore.mapWidth()
                                && edgeY1 < GameCore.mapHeight() && edgeX2 < GameCore.mapWidth()
                                && edgeY2 < GameCore.mapHeight()) {
                            int freeTiles = 0;
                            for (int tx = minX; tx <= maxX; tx++) {
                                for (int ty = minY; ty <= maxY; ty++) {
                                    if (!GameCore.isTileBlocked(tx, ty)) {
                                        freeTiles++;
                                    }
                                }
                            }
                            // The comparison is strictly greater, so ties keep the earlier cell
                            // and direction.
                            if (freeTiles > bestFree) {
                                bounds[0] = minX;
                                bounds[1] = minY;
                                bounds[2] = maxX;
                                bounds[3] = maxY;
                                bounds[4] = edgeX1;
                                bounds[5] = edgeY1;
                                bounds[6] = edgeX2;
                                bounds[7] = edgeY2;
                                bestFree = freeTiles;
                            }
                        }
                    }
                }
            }
        }
        return bounds;
    }

    /**
     * Picks the tile under target and, when leader and fallback are both given, nudges it toward
     * fallback. If target shares leader's row, it moves one row toward fallback; otherwise, if it
     * shares leader's column, it moves one column right or two columns left, toward fallback's
     * side. Example: target tile (5, 3), leader tile (9, 3) and fallback tile (5, 6) give tile (5,
     * 4), which fillPoint then converts in place.
     */
    private static int[] pathBetween(Actor leader, Actor target, Actor fallback) {
        int[] destCell;
        if (leader != null && fallback != null) {
            int lx = leader.worldX;
            int ly = leader.worldY;
            int tx = target.worldX;
            int ty = target.worldY;
            int fx = fallback.worldX;
            int fy = fallback.worldY;
            destCell = new int[2];
            GameCore.pixelToTile(GameCore.fromFixed(tx), GameCore.fromFixed(ty), destCell);
            int[] fallbackCell = new int[2];
            GameCore.pixelToTile(GameCore.fromFixed(fx), GameCore.fromFixed(fy), fallbackCell);
            int[] leaderCell = new int[2];
            GameCore.pixelToTile(GameCore.fromFixed(lx), GameCore.fromFixed(ly), leaderCell);
            if (destCell[1] == leaderCell[1]) {
                if (fallbackCell[1] > destCell[1]) {
                    destCell[1]++;
                } else if (fallbackCell[1] < destCell[1]) {
                    destCell[1]--;
                }
            } else if (destCell[0] == leaderCell[0]) {
                if (fallbackCell[0] > destCell[0]) {
                    destCell[0]++;
                } else if (fallbackCell[0] < destCell[0]) {
                    destCell[0] -= 2;
                }
            }
            GameCore.fillPoint(destCell[0], destCell[1], destCell);
        } else {
            int tx = target.worldX;
            int ty = target.worldY;
            destCell = new int[2];
            GameCore.pixelToTile(GameCore.fromFixed(tx), GameCore.fromFixed(ty), destCell);
            GameCore.fillPoint(destCell[0], destCell[1], destCell);
        }
        return destCell;
    }

    /**
     * A unit whose bounds have no width gives its world position through fromFixed. Otherwise the
     * point is the middle of the top edge when topMiddle is set, or else the middle of the left
     * edge, each passed through fillPoint.
     */
    private static int[] anchorPoint(Actor unit, boolean topMiddle) {
        short left = unit.screenBounds[0];
        short top = unit.screenBounds[1];
        short right = unit.screenBounds[2];
        short bottom = unit.screenBounds[3];
        int[] result;
        if (left == right) {
            result = new int[]{GameCore.fromFixed(unit.worldX), GameCore.fromFixed(unit.worldY)};
        } else if (topMiddle) {
            result = new int[2];
            GameCore.fillPoint(right + left >> 1, top, result);
        } else {
            result = new int[2];
            GameCore.fillPoint(left, top + bottom >> 1, result);
        }
        return result;
    }

    /**
     * Builds 32 new units on the free list and empties the active list; any units held before are
     * dropped from both lists. popFromPool can therefore hand out at most 32 of these units at
     * once.
     */
    public static void initPool() {
        freeHead = null;
        activeHead = null;
        for (int i = 0; i < 32; i++) {
            GameUnit newUnit = new GameUnit();
            if (freeHead == null) {
                freeHead = newUnit;
            } else {
                freeHead.prev = newUnit;
                newUnit.next = freeHead;
                freeHead = newUnit;
            }
        }
    }

    /**
     * Reads the short at dataPosition through GameCore.readShort and advances by two bytes;
     * loadData's whole parse depends on calls happening in exactly the order of the script layout.
     */
    private static short readNextShort() {
        short s = GameCore.readShort(scriptData, dataPosition);
        dataPosition += 2;
        return s;
    }

    /**
     * Moves the free list's head to the front of the active list and returns it. The free list
     * must not be empty, and popFromPool resets none of the unit's fields itself.
     */
    public static GameUnit popFromPool() {
        GameUnit unit = freeHead;
        freeHead = unit.next;
        if (freeHead != null) {
            freeHead.prev = null;
        }
        if (activeHead == null) {
            activeHead = unit;
            unit.prev = null;
            activeHead.next = null;
        } else {
            unit.next = activeHead;
            activeHead.prev = unit;
            unit.prev = null;
            activeHead = unit;
        }
        return unit;
    }

    private short[] getSequence(int i) {
        return sequences[currentGroup][i];
    }

    /**
     * Loads the sequence group stored at the current entry of the transition table; groupStep must
     * already point at the chosen entry.
     */
    private void advanceGroup() {
        GameCore.clearInts(seqCursors);
        loadGroup(currentGroup = groupIndexTable[groupId][groupStep]);
    }

    /**
     * Returns the path length from (startX, startY) to (targetX, targetY) inside the given
     * rectangle, or -1 when the destination is solid. Callers accept only positive lengths.
     */
    private static int tryTrace(int startX, int startY, int targetX, int targetY, int originX, int originY, int width, int height) {
        int res;
        if (GameCore.isTileBlocked(targetX, targetY)) {
            res = -1;
        } else {
            // The pathFinder reached through GameCore gets block mask 2 before each search, as in
            // traceCost and command 56.
            GameCore.pathFinder.blockMask = 2;
            GameCore.pathFinder.findPathFull(startX, startY, 0, targetX, targetY, originX, originY, width, height);
            res = GameCore.pathFinder.getPathLength();
        }
        return res;
    }

    /**
     * Slots 6 to 10 go to allyUnits; any other slot goes to enemyUnits, whose entries also record
     * the actor's start position in spawnPoints. A sixth enemy is ignored. Example: the third
     * enemy added fills enemyUnits[2] and spawnPoints[4] and [5].
     */
    private void addUnit(int slotId, Actor unit) {
        if (slotId != 6 && slotId != 7 && slotId != 8 && slotId != 9 && slotId != 10) {
            if (enemyCount < 5) {
                enemyUnits[enemyCount] = unit;
                spawnPoints[enemyCount << 1] = unit.worldX;
                spawnPoints[(enemyCount << 1) + 1] = unit.worldY;
                enemyCount++;
            }
        } else {
            allyUnits[allyCount] = unit;
            allyCount++;
        }
    }

    /**
     * Types 22, 23 and 24 are the ones taken from Actor's pool here, so they go back to it.
     * Other actors are only unlinked, and only when flagged released.
     */
    private static void releaseUnit(Actor unit) {
        // A savedState of 0 is not restored, and flushActive suppresses restoring altogether.
        if (!releasing && unit.savedState != 0) {
            unit.setState(unit.savedState);
        }
        unit.zone = null;
        if (unit.typeId != 22 && unit.typeId != 24 && unit.typeId != 23) {
            if (unit.released) {
                unit.unlink();
            }
        } else {
            unit.unlink();
            Actor.releaseToPool(unit);
        }
    }

    private static void fillMinusOne(short[] dst) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = -1;
        }
    }

    /**
     * Takes one step toward the destination at speed 36 through stepToward; a unit already there
     * is not moved and reports true.
     */
    public static boolean moveUnitTo(Actor unit, int destX, int destY) {
        boolean atTarget = true;
        int[] currentPos = {unit.worldX, unit.worldY};
        int[] targetPos = {destX, destY};
        if (currentPos[0] != targetPos[0] || currentPos[1] != targetPos[1]) {
            atTarget = stepToward(currentPos, GameCore.toFixed(36), targetPos);
            unit.setPosition(currentPos[0], currentPos[1], true);
        }
        return atTarget;
    }

    /**
     * True when no present actor is both visible and alive.
     */
    public static boolean allSettled(Actor[] unitList) {
        for (int i = 0; i < 5; i++) {
            if (unitList[i] != null && unitList[i].visible && !unitList[i].isDead()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlinks or pools the actor as releaseUnit does, but without touching its state. It then
     * clears every slot of the actor's old zone that still points at it, so that zone no longer
     * drives it.
     */
    private static void removeUnit(Actor unit) {
        if (unit.typeId != 22 && unit.typeId != 24 && unit.typeId != 23) {
            if (unit.released) {
                unit.unlink();
            }
        } else {
            unit.unlink();
            Actor.releaseToPool(unit);
        }
        if (unit.zone != null) {
            for (int i = 0; i < 105; i++) {
                if (unit.zone.slots[i] == unit) {
                    unit.zone.slots[i] = null;
                }
            }
            unit.zone = null;
        }
    }

    /**
     * Updates each active unit from front to back, then walks back from the last node and retires
     * finished units. Retiring happens only in the second pass, so no unit is unlinked while the
     * first pass is walking the list.
     */
    public static void updateAll(boolean placedOnly) {
        GameUnit n = activeHead;
        GameUnit last = null;
        GameUnit following;
        for (; n != null; n = following) {
            // placedOnly limits updates to placed units, but removal checks every unit.
            if (!placedOnly || n.placed) {
                n.update();
            }
            following = n.next;
            last = n;
        }
        GameUnit previous;
        // The reverse walk reads prev before unlink, because unlink moves the unit to the free
        // list and rewires its links.
        for (n = last; n != null; n = previous) {
            previous = n.prev;
            if (n.finished) {
                n.clearSlots();
                unlink(n);
                // A finished unit hands control back to the unit in overlay: that unit runs again,
                // stops fading, recomputes its paths and owns its slot actors once more.
                if (n.overlay != null) {
                    n.overlay.paused = false;
                    n.overlay.fading = false;
                    fillMinusOne(n.overlay.slotPathNodes);
                    for (int i = 0; i < n.overlay.slots.length; i++) {
                        if (n.overlay.slots[i] != null) {
                            n.overlay.slots[i].zone = n.overlay;
                        }
                    }
                    n.overlay = null;
                }
            }
        }
    }

    /**
     * Parses the whole script into the static tables, replacing earlier data for every instance.
     * The layout is read strictly in order: sequence groups, then groups, then extra records.
     * Lengths of sequences and transition tables are in bytes and get halved, while frame counts,
     * member counts and extra lengths are counted in shorts.
     */
    public static void loadData(byte[] rawData) {
        dataPosition = 0;
        scriptData = rawData;
        sequences = new short[sequenceCount = readNextShort()][][];
        groupFrameLimits = new short[sequenceCount];
        frameTable = new short[sequenceCount][];
        for (int g = 0; g < sequenceCount; g++) {
            // The first short of each sequence group record is read and dropped.
            readNextShort();
            short frameCount = readNextShort();
            frameTable[g] = new short[frameCount * 3];
            for (int i = 0; i < frameCount * 3; i++) {
                frameTable[g][i] = readNextShort();
            }
            groupFrameLimits[g] = readNextShort();
            short seqCount = readNextShort();
            sequences[g] = new short[seqCount][];
            for (int s = 0; s < seqCount; s++) {
                // A stored byte length of 10 gives a sequence of 5 shorts.
                int len = readNextShort() >> 1;
                sequences[g][s] = new short[len];
                for (int i = 0; i < len; i++) {
                    sequences[g][s][i] = readNextShort();
                }
            }
        }
        groupIndexTable = new short[groupCount = readNextShort()][];
        groupMembers = new short[groupCount][];
        groupAutoFlags = new byte[groupCount];
        groupKinds = new byte[groupCount];
        for (int g = 0; g < groupCount; g++) {
            // Each group record also opens with a short that is read and dropped.
            readNextShort();
            short memberCount = readNextShort();
            groupMembers[g] = new short[memberCount];
            for (int i = 0; i < memberCount; i++) {
                groupMembers[g][i] = readNextShort();
            }
            groupAutoFlags[g] = (byte) readNextShort();
            groupKinds[g] = (byte) readNextShort();
            short tableSize = readNextShort();
            groupIndexTable[g] = new short[tableSize];
            // tableSize is a byte count: the array gets tableSize entries, and the first tableSize
            // / 2 are read. For a size of 12, six shorts are read into a 12-entry array.
            int half = tableSize >> 1;
            for (int i = 0; i < half; i++) {
                groupIndexTable[g][i] = readNextShort();
            }
        }
        short extraCount = readNextShort();
        extraTable = new short[extraCount][];
        for (int e = 0; e < extraCount; e++) {
            // Extra record lengths count shorts, not bytes.
            short len = readNextShort();
            extraTable[e] = new short[len];
            for (int i = 0; i < len; i++) {
                extraTable[e][i] = readNextShort();
            }
        }
    }

    /**
     * True when the cell is tile 13, no visible actor touches the widened spans four cells to each
     * side horizontally or vertically, and nine consecutive tile-13 cells run through the cell
     * along x or along y. The horizontal run is tested first.
     */
    private static boolean isCornerBlock(int cx, int cy, int tileId) {
        if (GameCore.tileAt(cx, cy) == 13 && !isBlockedRect(cx - 4, cy, cx + 4, cy)
                && !isBlockedRect(cx, cy - 4, cx, cy + 4)) {
            for (int axis = 0; axis < 2; axis++) {
                int stepY;
                int stepX;
                if (axis == 1) {
                    stepY = 1;
                    stepX = 0;
                } else {
                    stepY = 0;
                    stepX = 1;
                }
                boolean fullRun = true;
                for (int i = -4; i <= 4; i++) {
                    if (GameCore.tileAt(stepX * i + cx, stepY * i + cy) != 13) {
                        fullRun = false;
                        break;
                    }
                }
                if (fullRun) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Slot id of frame entry index: the first short of its triple.
     */
    private static int getFrameId(int group, int index) {
        return frameTable[group][index * 3];
    }

    /**
     * Scans square rings around the tile under (worldX, worldY), from radius ringLimit - 1 inward
     * to the centre, and returns as a point the first cell whose tile has its low two bits clear.
     * Each ring is scanned as the bottom row left to right, the left column upward, the top row
     * left to right and the right column upward. With ringLimit 8 the radius-7 ring is tried
     * first. The result is null when no cell qualifies.
     */
    public static int[] findRingCell(int worldX, int worldY, int ringLimit) {
        int px = GameCore.fromFixed(worldX);
        int py = GameCore.fromFixed(worldY);
        int[] result = new int[2];
        GameCore.pixelToTile(px, py, result);
        int cx = result[0];
        int cy = result[1];
        for (int r = 0; r < ringLimit; r++) {
            int dist = ringLimit - 1 - r;
            int left = cx - dist;
            int top = cy - dist;
            int right = cx + dist;
            int bottom = cy + dist;
            int rightEdge = cx + dist;
            int topRow = cy - dist;
            int y0 = dist + cy;
            for (int x0 = cx - dist; x0 <= right; x0++) {
                if ((GameCore.tileAt(x0, y0) & 3) == 0) {
                    GameCore.fillPoint(x0, y0, result);
                    return result;
                }
            }
            for (; y0 >= top; y0--) {
                if ((GameCore.tileAt(left, y0) & 3) == 0) {
                    GameCore.fillPoint(left, y0, result);
                    return result;
                }
            }
            for (; left <= rightEdge; left++) {
                if ((GameCore.tileAt(left, topRow) & 3) == 0) {
                    GameCore.fillPoint(left, topRow, result);
                    return result;
                }
            }
            for (; bottom >= topRow; bottom--) {
                if ((GameCore.tileAt(right, bottom) & 3) == 0) {
                    GameCore.fillPoint(right, bottom, result);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * For each attempt t, starting t rows below the base tile, tries four diagonal cells at each
     * distance d from 1 to ringLimit - 1. The down-right and up-left cells need tile bit 1 clear,
     * and the same two cells one row lower need tile 0 exactly; all four also need no visible
     * actor on them. The first hit is returned as a point, else null. With ringLimit 3 and
     * attempts 2 there are 16 candidates; with 2 and 1, just 4.
     */
    private static int[] findStripCell(int worldX, int worldY, int ringLimit, int attempts) {
        int px = GameCore.fromFixed(worldX);
        int py = GameCore.fromFixed(worldY);
        int[] result = new int[2];
        GameCore.pixelToTile(px, py, result);
        for (int t = 0; t < attempts; t++) {
            int sx = result[0];
            int sy = result[1] + t;
            for (int d = 1; d < ringLimit; d++) {
                int x = sx + d;
                int y = sy + d;
                if ((GameCore.tileAt(x, y) & 2) == 0 && !isBlockedByUnit(x, y)) {
                    GameCore.fillPoint(x, y, result);
                    return result;
                }
                x = sx - d;
                y = sy - d;
                if ((GameCore.tileAt(x, y) & 2) == 0 && !isBlockedByUnit(x, y)) {
                    GameCore.fillPoint(x, y, result);
                    return result;
                }
                x = sx + d;
                y = sy + d + 1;
                if (GameCore.tileAt(x, y) == 0 && !isBlockedByUnit(x, y)) {
                    GameCore.fillPoint(x, y, result);
                    return result;
                }
                x = sx - d;
                y = sy - d + 1;
                if (GameCore.tileAt(x, y) == 0 && !isBlockedByUnit(x, y)) {
                    GameCore.fillPoint(x, y, result);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Moves current by |delta| toward target, stopping on target rather than passing it. Current
     * 10, delta 4 and target 12 give 12; current 10, delta 4 and target 20 give 14.
     */
    private static int clampToward(int current, int delta, int target) {
        if (current == target) {
            return current;
        } else {
            boolean moveUp = current < target;
            int step = Math.abs(delta);
            int next = current + (moveUp ? step : -step);
            if (moveUp) {
                if (next >= target) {
                    next = target;
                }
            } else if (next <= target) {
                next = target;
            }
            return next;
        }
    }

    /**
     * Like tryTrace, but uses the pathFinder's unbounded findPath. It returns -1 when the target
     * tile is blocked and otherwise the path length, which callers accept only when positive.
     */
    private static int traceCost(int startX, int startY, int targetX, int targetY) {
        int res;
        if (GameCore.isTileBlocked(targetX, targetY)) {
            res = -1;
        } else {
            GameCore.pathFinder.blockMask = 2;
            GameCore.pathFinder.findPath(startX, startY, 0, targetX, targetY);
            res = GameCore.pathFinder.getPathLength();
        }
        return res;
    }

    /**
     * Checks whether any visible actor overlaps the span between two cells. A single-row span
     * grows by up to two tile-13 cells above and below. A single-column span grows by up to two
     * tile-13 cells to each side. Growth stops at 0 and at the limits taken from map layer 1.
     */
    private static boolean isBlockedRect(int ax, int ay, int bx, int by) {
        int maxX;
        int minX;
        // Corners are sorted so that min and max hold the right values whatever order the caller
        // used.
        if (ax > bx) {
            maxX = ax;
            minX = bx;
        } else {
            maxX = bx;
            minX = ax;
        }
        int maxY = ay;
        int minY = by;
        if (ay <= by) {
            maxY = by;
            minY = ay;
        }
        // Growth is capped at four times layer 1's column and row counts.
        int limitX = GameCore.getLayerColumns(1) << 2;
        int limitY = GameCore.getLayerRows(1) << 2;
        int top;
        int bottom;
        if (minY == maxY) {
            // Upward growth lowers top by at most two rows while column minX holds tile 13, then
            // steps back to the last accepted row. From minY 5, with tile 13 at rows 4 and 3, top
            // ends at 3.
            top = minY;
            while (--top >= 0 && minY - top <= 2 && GameCore.tileAt(minX, top) == 13) {
                // extend upward through wall tiles
            }
            top++;
            bottom = maxY;
            while (++bottom <= limitY && bottom - maxY <= 2 && GameCore.tileAt(maxX, bottom) == 13) {
                // extend downward through wall tiles
            }
            bottom--;
        } else {
            bottom = maxY;
            top = minY;
        }
        // Sideways growth checks row top on the left and row bottom on the right, after any
        // vertical growth.
        if (minX == maxX) {
            int left = minX;
            while (--left >= 0 && minX - left <= 2 && GameCore.tileAt(left, top) == 13) {
                // extend left through wall tiles
            }
            minX = left + 1;
            int right = maxX;
            while (++right <= limitX && right - maxX <= 2 && GameCore.tileAt(right, bottom) == 13) {
                // extend right through wall tiles
            }
            maxX = right - 1;
        }
        for (int i = 0; i < Actor.visibleCount; i++) {
            Actor other = Actor.visibleActors[i];
            if (GLLib.rectsOverlap(minX, top, maxX, bottom, other.screenBounds[0], other.screenBounds[3], other.screenBounds[2],
                    other.screenBounds[1])) {
                return true;
            }
        }
        return false;
    }

    // returns true when a solid tile lies on the row or column between the points
    public static boolean lineBlocked(int startX, int startY, int targetX, int targetY) {
        // The row tested is startY and the column tested is startX, forming an L through the start
        // cell. From (2, 2) to (4, 5), it checks cells (2..4, 2) and (2, 2..5).
        for (int x = Math.min(startX, targetX); x <= Math.max(startX, targetX); x++) {
            if (GameCore.isTileBlocked(x, startY)) {
                return true;
            }
        }
        for (int y = Math.min(startY, targetY); y <= Math.max(startY, targetY); y++) {
            if (GameCore.isTileBlocked(startX, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Number of frame entries for the group, three shorts each.
     */
    private static int getFrameCount(int id) {
        return frameTable[id].length / 3;
    }

    private int getSequenceSlot(int n) {
        return sequences[currentGroup][n][0];
    }

    private boolean flagIs(int n, int value) {
        return flags[n] == value;
    }

    /**
     * Returns the actor for slotId, building it on the first request in this load. Many slots are
     * placed relative to another slot, which is resolved first by a recursive call, so asking for
     * one slot can build a chain: slot 11 pulls in 28, which pulls in 21, which reads the leader.
     * The result, even null, is stored and marked resolved, so each slot is tried only once per
     * load.
     */
    private Actor getSlotUnit(int groupIdx, int slotId) {
        Actor unit;
        if (slots[slotId] != null) {
            unit = slots[slotId];
        } else if (resolved[slotId]) {
            unit = null;
        } else {
            unit = null;
            // freeLeader is false only when the leader exists and is type 61; it narrows the strip
            // searches for slots 16 and 40.
            boolean freeLeader = !(this.leader != null && this.leader.typeId == 61);
            switch (slotId) {
                case 1:
                    if (this.leader != null) {
                        unit = this.leader;
                        unit.zone = this;
                        // A leader on the special sheet playing animation 5 to 9 is switched to
                        // the matching animation 0 to 4, so animation 7 becomes 2.
                        if (unit.usesSpecialSheet()) {
                            int anim = unit.sprite.animation;
                            if (anim >= 5 && anim <= 9) {
                                AnimatedSprite sprite = unit.sprite;
                                anim -= 5;
                                sprite.setAnimation(anim, -1);
                            }
                        }
                    }
                    break;
                case 6: {
                    // Slot 6 takes its position from slot 11, so slot 11 is resolved first.
                    getSlotUnit(groupIdx, 11);
                    Actor anchor = slots[11];
                    unit = GameCore.heroes[0];
                    if (unit != null) {
                        // Hero 0 is taken out of whatever zone and layer held it, then put on slot
                        // 11's position. released follows the layer, so releaseUnit later unlinks
                        // only heroes not in layer 0.
                        removeUnit(unit);
                        unit.released = unit.layerIndex != 0;
                        unit.setPosition(anchor.worldX, anchor.worldY, true);
                        Actor.insertIntoLayer(unit, 0);
                        break;
                    }
                    // Without hero 0, a member slot stays empty; otherwise a pooled type-22
                    // placeholder on sheet 51 stands in at slot 11's position.
                    if (!isMember(slotId)) {
                        unit = Actor.obtainFromPool();
                        unit.typeId = 22;
                        unit.sprite.setSpriteSheet(GameCore.sprites[51]);
                        unit.sprite.setAnimation(0, -1);
                        unit.paletteSlot = -1;
                        unit.setPalette(-1, -1);
                        unit.sprite.frame = -1;
                        unit.setPosition(anchor.worldX, anchor.worldY, true);
                        Actor.insertIntoLayer(unit, 0);
                    }
                    break;
                }
                case 7:
                case 8:
                case 9:
                case 10: {
                    getSlotUnit(groupIdx, 6);
                    Actor anchor = slots[6];
                    // Slot 7 takes hero 1, and so on up to slot 10 and hero 4; getSlotPoint places
                    // each one around slot 6 while avoiding the heroes' target cells.
                    unit = GameCore.heroes[slotId - 6];
                    if (unit != null) {
                        removeUnit(unit);
                        unit.released = unit.layerIndex != 0;
                        int[] spot = getSlotPoint(anchor, GameCore.heroes);
                        unit.setPosition(spot[0], spot[1], true);
                        Actor.insertIntoLayer(unit, 0);
                        if (unit.sprite == null) {
                            unit.sprite = new AnimatedSprite();
                        }
                        // A hero with no sprite sheet gets sheet 51 with palette 4 and is put on
                        // slot 6's position instead of the spot from getSlotPoint.
                        if (unit.sprite.sheet == null) {
                            unit.sprite.setSpriteSheet(GameCore.sprites[51]);
                            unit.sprite.setAnimation(0, -1);
                            unit.setPalette(4, -1);
                            unit.sprite.frame = -1;
                            unit.setPosition(anchor.worldX, anchor.worldY, true);
                        }
                        break;
                    }
                    // Without that hero, a non-member slot gets a type-22 placeholder with palette
                    // 4 on slot 6's position.
                    if (!isMember(slotId)) {
                        unit = Actor.obtainFromPool();
                        unit.typeId = 22;
                        unit.sprite.setSpriteSheet(GameCore.sprites[51]);
                        unit.sprite.setAnimation(0, -1);
                        unit.setPalette(4, -1);
                        unit.sprite.frame = -1;
                        unit.setPosition(anchor.worldX, anchor.worldY, true);
                        Actor.insertIntoLayer(unit, 0);
                    }
                    break;
                }
                case 11: {
                    getSlotUnit(groupIdx, 28);
                    Actor ref = slots[28];
                    // Slot 28 is used only when flag 1 is 1, which initGroupAndFlags sets from
                    // hero 0's attribute 21; otherwise slot 21 is the reference.
                    if (flags[1] != 1) {
                        ref = null;
                    }
                    if (ref == null) {
                        getSlotUnit(groupIdx, 21);
                        ref = slots[21];
                    }
                    if (ref != null) {
                        int[] point;
                        // With slot 28 as the reference, the point comes from pathBetween with
                        // slot 27 as leader and slot 21 as fallback. Otherwise it comes from
                        // findPathFar around the reference, then around the leader's left-edge
                        // anchor.
                        if (slots[28] == ref && flags[1] == 1) {
                            Actor other = slots[21];
                            getSlotUnit(groupIdx, 27);
                            point = pathBetween(slots[27], ref, other);
                        } else {
                            point = findPathFar(ref.worldX, ref.worldY);
                            if (point == null) {
                                int[] anchor = anchorPoint(this.leader, false);
                                point = findPathFar(GameCore.toFixed(anchor[0]), GameCore.toFixed(anchor[1]));
                            }
                        }
                        if (point != null) {
                            unit = Actor.obtainFromPool();
                            unit.typeId = 24;
                            unit.setPosition(point[0], point[1], false);
                        }
                    }
                    break;
                }
                case 16: {
                    getSlotUnit(groupIdx, 21);
                    Actor ref = slots[21];
                    if (ref != null) {
                        // The default search uses ringLimit 3 with 2 attempts. With a free leader
                        // in a group without the auto flag, it narrows to 2 and 1 and searches
                        // from the leader instead of slot 21.
                        int ringLimit = 3;
                        int attempts = 2;
                        if (freeLeader && !isAutoGroup()) {
                            ringLimit = 2;
                            attempts = 1;
                            ref = this.leader;
                        }
                        int[] point = findStripCell(ref.worldX, ref.worldY, ringLimit, attempts);
                        // With a free leader, only the side of the found cell is kept: the point
                        // is 24 to the left or right of the reference's fromFixed x, at the
                        // reference's height. A reference at x 100 with a cell to its right gives
                        // x 124.
                        if (freeLeader && point != null) {
                            if (GameCore.toFixed(point[0]) > ref.worldX) {
                                point[0] = GameCore.fromFixed(ref.worldX) + 24;
                            } else {
                                point[0] = GameCore.fromFixed(ref.worldX) - 24;
                            }
                            point[1] = GameCore.fromFixed(ref.worldY);
                        }
                        if (point == null) {
                            int[] anchor = anchorPoint(this.leader, false);
                            point = findStripCell(GameCore.toFixed(anchor[0]), GameCore.toFixed(anchor[1]), ringLimit,
                                    attempts);
                        }
                        // The last fallback is 48 to the right of and 24 below the reference, so
                        // this slot is always built when slot 21 exists.
                        if (point == null) {
                            point = new int[]{GameCore.fromFixed(ref.worldX) + 48, GameCore.fromFixed(ref.worldY) + 24};
                        }
                        if (point != null) {
                            unit = Actor.obtainFromPool();
                            unit.typeId = 24;
                            unit.setPosition(point[0], point[1], false);
                        }
                    }
                    break;
                }
                case 17:
                case 18:
                case 19:
                case 20: {
                    getSlotUnit(groupIdx, 16);
                    Actor ref = slots[16];
                    if (ref != null) {
                        Actor lead = this.leader;
                        int[] point = new int[2];
                        GameCore.pixelToTile(GameCore.fromFixed(ref.worldX), GameCore.fromFixed(ref.worldY), point);
                        // Tries each offset pair in turn, skipping a cell that
                        // GameCore.isCellOccupied reports or that already holds one of slots 17 to
                        // 19. If every pair is rejected, the unit goes on the reference's own
                        // position.
                        int pairs = neighborOffsets.length >> 1;
                        int n = 0;
                        while (true) {
                            if (n >= pairs) {
                                point[0] = GameCore.fromFixed(ref.worldX);
                                point[1] = GameCore.fromFixed(ref.worldY);
                                break;
                            }
                            int nx = point[0] + (lead.worldX > ref.worldX ? -1 : 1) * neighborOffsets[n << 1];
                            int ny = point[1] + neighborOffsets[(n << 1) + 1];
                            if (!GameCore.isCellOccupied(nx, ny)) {
                                boolean free = true;
                                for (int k = 17; k < 20; k++) {
                                    if (slots[k] != null) {
                                        GameCore.pixelToTile(GameCore.fromFixed(slots[k].worldX),
                                                GameCore.fromFixed(slots[k].worldY), GameCore.tmp);
                                        if (GameCore.tmp[0] == nx && GameCore.tmp[1] == ny) {
                                            free = false;
                                        }
                                    }
                                }
                                if (free) {
                                    GameCore.fillPoint(nx, ny, point);
                                    break;
                                }
                            }
                            n++;
                        }
                        unit = Actor.obtainFromPool();
                        unit.typeId = 24;
                        unit.setPosition(point[0], point[1], false);
                    }
                    break;
                }
                case 21:
                case 45:
                    if (this.leader != null) {
                        int[] point;
                        // In auto groups the point is the far edge cell of findSafeSpot's best
                        // rectangle, 6 by 10 for slot 21 and 3 by 3 for slot 45. In other groups
                        // it is the middle of the leader's top edge.
                        if (isAutoGroup()) {
                            int rectW = 6;
                            int rectH = 10;
                            if (45 == slotId) {
                                rectW = 3;
                                rectH = 3;
                            }
                            Actor lead = this.leader;
                            int[] rect;
                            // A type-61 leader that is not on the special sheet makes the search
                            // start from slot 104 instead; if slot 104 is empty, this slot stays
                            // empty.
                            if (lead.typeId == 61 && !lead.usesSpecialSheet()) {
                                Actor alt = getSlotUnit(groupIdx, 104);
                                if (alt == null) {
                                    break;
                                }
                                rect = findSafeSpot(alt, rectW, rectH);
                            } else {
                                rect = findSafeSpot(lead, rectW, rectH);
                            }
                            point = new int[]{rect[6], rect[7]};
                            GameCore.fillPoint(point[0], point[1], point);
                        } else {
                            point = anchorPoint(this.leader, true);
                        }
                        unit = Actor.obtainFromPool();
                        unit.typeId = 24;
                        unit.setPosition(point[0], point[1], false);
                    }
                    break;
                case 26: {
                    getSlotUnit(groupIdx, 27);
                    Actor ref = slots[27];
                    if (ref != null) {
                        if (ref != null) {
                            unit = Actor.obtainFromPool();
                            AnimatedSprite sprite = unit.sprite;
                            SpriteSheet[] sheets = GameCore.sprites;
                            // The sheet is chosen from stat 0 through levelSheetRanges.
                            int ranges = levelSheetRanges.length / 3;
                            int level = GameCore.getStat(0);
                            int n = 0;
                            int sheetIndex;
                            while (true) {
                                if (n >= ranges) {
                                    sheetIndex = 57;
                                    break;
                                }
                                int base = n * 3;
                                int min = levelSheetRanges[base];
                                int max = levelSheetRanges[base + 1];
                                sheetIndex = levelSheetRanges[base + 2];
                                if (level >= min && level <= max) {
                                    break;
                                }
                                n++;
                            }
                            sprite.setSpriteSheet(sheets[sheetIndex]);
                            unit.sprite.setAnimation(0, -1);
                            unit.paletteSlot = 0;
                            unit.paletteVariant = -1;
                            unit.sprite.frame = -1;
                            unit.typeId = 22;
                            unit.setPosition(ref.worldX, ref.worldY, true);
                            Actor.insertIntoLayer(unit, 0);
                            break;
                        }
                        unit = null;
                    }
                    break;
                }
                case 27: {
                    getSlotUnit(groupIdx, 28);
                    Actor ref = slots[28];
                    if (ref != null && ref != null) {
                        int[] point = findEdge(ref.worldX, ref.worldY);
                        if (point != null) {
                            unit = Actor.obtainFromPool();
                            unit.typeId = 24;
                            unit.setPosition(point[0], point[1], false);
                        }
                    }
                    break;
                }
                case 28: {
                    getSlotUnit(groupIdx, 21);
                    Actor ref = slots[21];
                    if (ref != null && ref != null) {
                        int[] point = findPathNear(ref.worldX, ref.worldY);
                        if (point != null) {
                            unit = Actor.obtainFromPool();
                            unit.typeId = 24;
                            unit.setPosition(point[0], point[1], false);
                        }
                    }
                    break;
                }
                case 29: {
                    getSlotUnit(groupIdx, 27);
                    Actor ref = slots[27];
                    if (ref != null) {
                        unit = Actor.obtainFromPool();
                        unit.typeId = 24;
                        unit.setPosition(ref.worldX, ref.worldY, true);
                    }
                    break;
                }
                case 30: {
                    getSlotUnit(groupIdx, 35);
                    Actor ref = slots[35];
                    // Slot 30 spawns a fresh actor of this unit's type on slot 35's position;
                    // released is set, so releaseUnit later unlinks it.
                    unit = GameCore.spawnActor(this.type);
                    unit.released = true;
                    unit.setPosition(ref.worldX, ref.worldY, true);
                    Actor.insertIntoLayer(unit, 0);
                    break;
                }
                case 35: {
                    getSlotUnit(groupIdx, 48);
                    Actor ref = slots[48];
                    if (ref == null) {
                        getSlotUnit(groupIdx, 45);
                        ref = slots[45];
                    }
                    if (ref != null) {
                        int[] point;
                        // As with slot 11: with slot 48 as the reference, pathBetween uses slot 47
                        // as leader and slot 1 as fallback; with slot 45, findRingCell searches
                        // rings of radius 7 inward.
                        if (slots[48] == ref) {
                            Actor other = slots[1];
                            getSlotUnit(groupIdx, 47);
                            point = pathBetween(slots[47], ref, other);
                        } else {
                            point = findRingCell(ref.worldX, ref.worldY, 8);
                        }
                        if (point != null) {
                            unit = Actor.obtainFromPool();
                            unit.typeId = 24;
                            unit.setPosition(point[0], point[1], false);
                        }
                    }
                    break;
                }
                case 40: {
                    getSlotUnit(groupIdx, 45);
                    Actor ref = slots[45];
                    if (ref != null) {
                        int ringLimit = 3;
                        int attempts = 2;
                        // A free leader narrows the search to ringLimit 2 with 1 attempt; if
                        // nothing is found, the unit stands on slot 45 itself.
                        if (freeLeader) {
                            ringLimit = 2;
                            attempts = 1;
                        }
                        int[] point = findStripCell(ref.worldX, ref.worldY, ringLimit, attempts);
                        if (point == null) {
                            point = new int[]{GameCore.fromFixed(ref.worldX), GameCore.fromFixed(ref.worldY)};
                        }
                        unit = Actor.obtainFromPool();
                        unit.typeId = 24;
                        unit.setPosition(point[0], point[1], false);
                    }
                    break;
                }
                case 41:
                case 42:
                case 43:
                case 44: {
                    getSlotUnit(groupIdx, 40);
                    Actor ref = slots[40];
                    if (ref != null) {
                        unit = Actor.obtainFromPool();
                        unit.typeId = 24;
                        // Slots 40 to 44 and slot 6 form the group whose target cells getSlotPoint
                        // avoids; the unit first stands on slot 40 so that the search is centred
                        // there.
                        Actor[] group = new Actor[6];
                        for (int k = 40; k <= 44; k++) {
                            group[k - 40] = slots[k];
                        }
                        group[5] = slots[6];
                        unit.setPosition(ref.worldX, ref.worldY, true);
                        int[] spot = getSlotPoint(unit, group);
                        unit.setPosition(spot[0], spot[1], true);
                    }
                    break;
                }
                case 46:
                    unit = Actor.obtainFromPool();
                    unit.typeId = 22;
                    unit.sprite.setSpriteSheet(GameCore.sprites[56]);
                    unit.sprite.setAnimation(0, -1);
                    unit.paletteSlot = 0;
                    unit.paletteVariant = -1;
                    unit.sprite.frame = -1;
                    unit.setPosition(0, 0, true);
                    Actor.insertIntoLayer(unit, 0);
                    break;
                case 47: {
                    getSlotUnit(groupIdx, 48);
                    Actor ref = slots[48];
                    if (ref != null && ref != null) {
                        int[] point = findEdge(ref.worldX, ref.worldY);
                        if (point != null) {
                            unit = Actor.obtainFromPool();
                            unit.typeId = 24;
                            unit.setPosition(point[0], point[1], false);
                        }
                    }
                    break;
                }
                case 48: {
                    getSlotUnit(groupIdx, 45);
                    Actor ref = slots[45];
                    if (ref != null && ref != null) {
                        int[] point = findPathNear(ref.worldX, ref.worldY);
                        if (point != null) {
                            unit = Actor.obtainFromPool();
                            unit.typeId = 24;
                            unit.setPosition(point[0], point[1], false);
                        }
                    }
                    break;
                }
                case 49: {
                    getSlotUnit(groupIdx, 47);
                    Actor ref = slots[47];
                    if (ref != null) {
                        unit = Actor.obtainFromPool();
                        unit.typeId = 24;
                        unit.setPosition(ref.worldX, ref.worldY, true);
                    }
                    break;
                }
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                    unit = Actor.obtainFromPool();
                    unit.typeId = 22;
                    unit.sprite.setSpriteSheet(GameCore.sprites[51]);
                    unit.sprite.setAnimation(0, -1);
                    unit.setPalette(8, -1);
                    unit.sprite.frame = -1;
                    unit.setPosition(0, 0, true);
                    Actor.insertIntoLayer(unit, 0);
                    break;
                case 71:
                case 72:
                case 73:
                case 74:
                case 75: {
                    getSlotUnit(groupIdx, 1);
                    Actor ref = slots[1];
                    // Member slots stay empty; the other slots spawn a hero of this unit's type on
                    // slot 1.
                    if (!isMember(slotId)) {
                        unit = GameCore.spawnHero(this.type);
                        unit.setPosition(ref.worldX, ref.worldY, true);
                        Actor.insertIntoLayer(unit, 0);
                    }
                    break;
                }
                case 76:
                case 77:
                case 78:
                case 79:
                case 80: {
                    // Slots 76 to 80 mirror slots 71 to 75, so slot 78 follows slot 73. When the
                    // source is empty, the unit goes to the first free ring cell around slot 1,
                    // searching from radius 15 inward.
                    int source = slotId + 71 - 76;
                    getSlotUnit(groupIdx, source);
                    Actor ref = slots[source];
                    if (ref == null) {
                        getSlotUnit(groupIdx, 1);
                        Actor lead = slots[1];
                        if (lead != null) {
                            int[] point = findRingCell(lead.worldX, lead.worldY, 16);
                            if (point != null) {
                                unit = Actor.obtainFromPool();
                                unit.typeId = 24;
                                unit.setPosition(point[0], point[1], false);
                            }
                        }
                        break;
                    }
                    unit = Actor.obtainFromPool();
                    unit.typeId = 24;
                    unit.setPosition(ref.worldX, ref.worldY, true);
                    break;
                }
                case 92: {
                    getSlotUnit(groupIdx, 91);
                    Actor ref = slots[91];
                    unit = Actor.obtainFromPool();
                    unit.typeId = 24;
                    unit.setPosition(ref.worldX, ref.worldY, true);
                    break;
                }
                case 95:
                case 96:
                    unit = Actor.obtainFromPool();
                    unit.typeId = 22;
                    unit.sprite.setSpriteSheet(GameCore.sprites[51]);
                    unit.sprite.setAnimation(0, -1);
                    unit.setPalette(3, -1);
                    unit.sprite.frame = -1;
                    unit.setPosition(0, 0, true);
                    Actor.insertIntoLayer(unit, 0);
                    break;
                case 97:
                case 98:
                case 99:
                case 100:
                case 101:
                    unit = Actor.obtainFromPool();
                    unit.typeId = 22;
                    unit.sprite.setSpriteSheet(GameCore.sprites[36]);
                    unit.sprite.setAnimation(0, -1);
                    unit.paletteSlot = 0;
                    unit.paletteVariant = -1;
                    unit.sprite.frame = -1;
                    unit.setPosition(0, 0, true);
                    Actor.insertIntoLayer(unit, 0);
                    break;
                case 103: {
                    getSlotUnit(groupIdx, 1);
                    Actor ref = slots[1];
                    if (ref != null && ref != null) {
                        int[] point = findEdge(ref.worldX, ref.worldY);
                        if (point != null) {
                            unit = Actor.obtainFromPool();
                            unit.typeId = 24;
                            unit.setPosition(point[0], point[1], false);
                        }
                    }
                    break;
                }
                case 104: {
                    getSlotUnit(groupIdx, 1);
                    Actor ref = slots[1];
                    if (ref != null) {
                        int[] corner = new int[2];
                        // Slot 104 starts from slot 1's first bounds corner; if the strip search
                        // fails, the corner itself, through fromFixed, is used, so the slot is
                        // always built when slot 1 exists.
                        GameCore.fillPoint(ref.screenBounds[0], ref.screenBounds[1], corner);
                        int[] point = findStripCell(GameCore.toFixed(corner[0]), GameCore.toFixed(corner[1]), 3, 2);
                        if (point == null) {
                            point = new int[]{GameCore.fromFixed(corner[0]), GameCore.fromFixed(corner[1])};
                        }
                        if (point != null) {
                            unit = Actor.obtainFromPool();
                            unit.typeId = 24;
                            unit.setPosition(point[0], point[1], false);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Stored even when null, so a failed slot is not rebuilt until the next loadGroup
            // clears resolved.
            slots[slotId] = unit;
            resolved[slotId] = true;
        }
        return unit;
    }

    /**
     * From the tile under (x, y), walks each of four directions (right, left, down, up) while the
     * cells are tile 13 and the span to them is clear of visible actors. It returns as a point the
     * end cell of the longest walk, with ties keeping the earlier direction. When the start cell
     * and the next three pass and the fourth fails, len stops at 4 and the point is three tiles
     * along. A start cell that fails gives -1 in every direction and a null result.
     */
    private static int[] findEdge(int x, int y) {
        int px = GameCore.fromFixed(x);
        int py = GameCore.fromFixed(y);
        int[] result = new int[2];
        GameCore.pixelToTile(px, py, result);
        int bestLen = -1;
        int bestDir = -1;
        for (int dir = 0; dir < 4; dir++) {
            int stepX = 1;
            int stepY = 0;
            switch (dir) {
                case 1:
                    stepX = -1;
                    stepY = 0;
                    break;
                case 2:
                    stepX = 0;
                    stepY = 1;
                    break;
                case 3:
                    stepX = 0;
                    stepY = -1;
                    break;
                default:
                    break;
            }
            int len = 0;
            while (len < 16) {
                int cellX = result[0] + len * stepX;
                int cellY = result[1] + len * stepY;
                // len 15 always fails the test, which caps a walk at 14 cells beyond the start.
                if (15 != len && GameCore.tileAt(cellX, cellY) == 13
                        && (stepX == 0 || !isBlockedRect(result[0] - 4, result[1], cellX + 4, cellY))) {
                    if (stepY == 0) {
                        len++;
                        continue;
                    }
                    int fromX = result[0];
                    int fromY = result[1] - 4;
                    cellY += 4;
                    if (!isBlockedRect(fromX, fromY, cellX, cellY)) {
                        len++;
                        continue;
                    }
                }
                if (len - 1 > bestLen) {
                    bestLen = len - 1;
                    bestDir = dir;
                }
                break;
            }
        }
        switch (bestDir) {
            case 0:
                GameCore.fillPoint(result[0] + bestLen, result[1], result);
                break;
            case 1:
                GameCore.fillPoint(result[0] - bestLen, result[1], result);
                break;
            case 2:
                GameCore.fillPoint(result[0], result[1] + bestLen, result);
                break;
            case 3:
                GameCore.fillPoint(result[0], result[1] - bestLen, result);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Fast-forwards with simulating set. update then treats every record as done, so each call
     * that is neither paused nor fading advances at least one frame, and the music, resource,
     * level-advance and script commands are skipped. The loop stops when the unit finishes or
     * frameTime reaches targetFrame, and GameCore.uiLocked is cleared after each step.
     */
    public final void simulateUntil(int targetFrame) {
        simulating = true;
        while (!finished && frameTime < targetFrame) {
            update();
            GameCore.uiLocked = false;
        }
        simulating = false;
    }

    /**
     * Clears finished, fading and placed; the slots and the frame position stay as they are.
     */
    public final void stop() {
        finished = false;
        fading = false;
        placed = false;
    }

    /**
     * Claims the slot actors for this unit and loads the first group. A static unit loads sequence
     * group groupId directly. Otherwise, entry 0 of the transition table lists successors, and the
     * first whose flag id is 0 or whose flag equals the stored value is loaded; if none matches,
     * nothing is loaded.
     */
    public final void startGroup() {
        for (int n = 0; n < 105; n++) {
            if (slots[n] != null) {
                slots[n].zone = this;
            }
        }
        groupStep = 0;
        GameCore.clearInts(seqCursors);
        if (!isStatic) {
            short[] table = groupIndexTable[groupId];
            short count = table[groupStep + 3];
            for (int i = 0; i < count; i++) {
                // A stored successor value is shifted right by one to give the entry's index, so a
                // stored 20 names the entry at 10.
                int entry = table[groupStep + (i + 4)] >> 1;
                short flagId = table[entry + 1];
                short value = table[entry + 2];
                if (flagId == 0 || flagIs(flagId, value)) {
                    groupStep = entry;
                    advanceGroup();
                    return;
                }
            }
            return;
        }
        currentGroup = groupId;
        loadGroup(groupId);
    }

    /**
     * Follows a chain of preset actors found with Actor.findById(id, 2), each naming the next
     * through attribute 7. Type 51 places an actor in a slot, releasing the previous occupant: the
     * actor whose id is attribute 5, or the preset itself when attribute 5 is -1. Type 52 writes
     * attribute 5 into the flag numbered by attribute 6. Any other type, or a negative next id,
     * ends the chain.
     */
    void loadPresets(int presetId) {
        if (presetId != -1) {
            int nextId;
            for (Actor preset = Actor.findById(presetId, 2); preset != null; preset = Actor.findById(nextId, 2)) {
                if (preset.typeId == 51) {
                    int unitId = preset.attributes[5];
                    int slotId = preset.attributes[6];
                    nextId = preset.attributes[7];
                    if (slots[slotId] != null) {
                        releaseUnit(slots[slotId]);
                    }
                    if (unitId != -1) {
                        preset = Actor.findById(unitId, 0);
                    }
                    slots[slotId] = preset;
                    slots[slotId].active = true;
                    slots[slotId].visible = true;
                    slots[slotId].alpha = -1;
                } else if (preset.typeId == 52) {
                    int value = preset.attributes[5];
                    int flagId = preset.attributes[6];
                    nextId = preset.attributes[7];
                    flags[flagId] = (byte) value;
                } else {
                    nextId = -1;
                }
                if (nextId < 0) {
                    return;
                }
            }
        }
    }

    /**
     * Looks the unit up on whichever side isAlly picks and returns that entry of its path, or -1
     * when the unit is not on that side. The path arrays exist only between command 57's setup and
     * clearUnits.
     */
    public final int getPathValue(Actor unit, int index) {
        boolean ally = isAlly(unit);
        Actor[] group = ally ? allyUnits : enemyUnits;
        int[][] paths = ally ? allyPaths : enemyPaths;
        for (int i = 0; i < 5; i++) {
            if (group[i] == unit) {
                return paths[i][index];
            }
        }
        return -1;
    }

    /**
     * Puts unit in the slot, releasing any previous occupant, and shows it with alpha -1. released
     * is cleared, so a later releaseUnit unlinks it only if it is pooled type 22, 23 or 24. A null
     * unit leaves the slot as it is.
     */
    public final void setSlot(int slotId, Actor unit) {
        if (unit != null) {
            if (slots[slotId] != null) {
                releaseUnit(slots[slotId]);
            }
            slots[slotId] = unit;
            slots[slotId].active = true;
            slots[slotId].visible = true;
            slots[slotId].alpha = -1;
            slots[slotId].released = false;
        }
    }

    /**
     * type comes from column 0 of unitTypes for the leader's slot 1 item, or its slot 4 item when
     * slot 2 is set. It is -1 when the chosen slot is negative.
     */
    public final void attachTo(Actor leader) {
        this.leader = leader;
        int secondary = this.leader.getProperty(2);
        int primary = this.leader.getProperty(1);
        if (secondary >= 0) {
            primary = this.leader.getProperty(4);
        }
        if (primary >= 0) {
            type = GameCore.unitTypes[primary][0];
        } else {
            type = -1;
        }
    }

    /**
     * Picks a random cell near the unit using GLLib.random(-2, 3) on each axis. If that cell is taken,
     * solid, or lineBlocked reports a solid cell on the way, the first usable cell of the 5 by 5
     * block around the unit is used instead, scanning columns outer and rows inner. If none is
     * usable, the last scanned cell (+2, +2) is used. The result is in fixed point.
     */
    public final int[] getSlotPoint(Actor unit, Actor[] group) {
        int[] cell = new int[2];
        GameCore.pixelToTile(GameCore.fromFixed(unit.worldX), GameCore.fromFixed(unit.worldY), cell);
        int x = GLLib.random(-2, 3) + cell[0];
        int y = cell[1] + GLLib.random(-2, 3);
        if (isCellTaken(x, y, group) || GameCore.isTileBlocked(x, y) || lineBlocked(cell[0], cell[1], x, y)) {
            boolean found = false;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    x = cell[0] + dx;
                    y = cell[1] + dy;
                    if (!GameCore.isTileBlocked(x, y) && !isCellTaken(x, y, group) && !lineBlocked(cell[0], cell[1], x, y)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            GameCore.fillPoint(x, y, cell);
            cell[0] = GameCore.toFixed(cell[0]);
            cell[1] = GameCore.toFixed(cell[1]);
            return cell;
        }
        GameCore.fillPoint(x, y, cell);
        cell[0] = GameCore.toFixed(cell[0]);
        cell[1] = GameCore.toFixed(cell[1]);
        return cell;
    }

    /**
     * Static units never count as auto.
     */
    public final boolean isAutoGroup() {
        return !isStatic && groupAutoFlags[groupId] == 1;
    }

    public final Actor getLeader() {
        return leader;
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * True from the last clearUnits until the first addUnit.
     */
    public final boolean hasNoCombatants() {
        return allyCount == 0 && enemyCount == 0;
    }

    /**
     * True as soon as one of the first GameCore.heroCount ally entries is empty, or is invisible
     * and dead; false while all of them are present and either visible or alive.
     */
    public final boolean allAlliesDone() {
        for (int i = 0; i < 5; i++) {
            if (i < GameCore.heroCount && (allyUnits[i] == null || !allyUnits[i].visible && allyUnits[i].isDead())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one tick. A paused unit does nothing, and a fading unit only fades its actors.
     * Otherwise each due record of a sequence runs all of its commands; any unfinished command
     * keeps the frame for the next update, where the same commands run again from the start. When
     * all are done, or stalled is set, the frame advances, and at the group's limit the unit
     * finishes or moves to the next group.
     */
    public final void update() {
        if (!paused) {
            if (fading) {
                boolean allGone = true;
                for (int i = 0; i < 105; i++) {
                    if (slots[i] != null && slots[i].isSelectable()) {
                        // Alpha -1 counts as fully opaque, 255. At 32 per update, 255 reaches 0 on
                        // the eighth update: after seven updates it is 31, and the next gives -1,
                        // which clamps to 0. With no selectable actors, finished is set on the
                        // first call.
                        if (slots[i].alpha == -1) {
                            slots[i].alpha = 255;
                        }
                        slots[i].alpha -= 32;
                        if (slots[i].alpha <= 0) {
                            slots[i].alpha = 0;
                        } else {
                            allGone = false;
                        }
                    }
                }
                if (allGone) {
                    finished = true;
                }
            } else {
                boolean done = true;
                boolean noneDue = true;
                if (!stalled) {
                    int seqCount = getSequenceCount();
                    // when placed, skip running while none of the acting units is on screen
                    boolean skipRun = false;
                    // For placed units, this pre-scan looks for due records whose actor intersects
                    // the screen rectangle. If none is on screen, no commands run: the frame
                    // advances when nothing is due at all, and holds while some due actor is off
                    // screen.
                    if (placed) {
                        noneDue = true;
                        boolean visible = false;
                        for (int s = 0; s < seqCount; s++) {
                            short[] seq = getSequence(s);
                            int slotId = getSequenceSlot(s);
                            // A sequence runs when its slot has an actor, or when it is slot 0 and
                            // slot 0 is not a member.
                            if ((slots[slotId] != null || !isMember(slotId)) && (slots[slotId] != null || slotId == 0)) {
                                int pos = this.seqCursors[s];
                                if (pos < seq.length && seq[pos] == frameTime && slots[slotId] != null) {
                                    noneDue = false;
                                    // Visibility is tested against the rectangle from 0,0 to
                                    // GLLib.getScreenWidth(), GLLib.getScreenHeight().
                                    if (slots[slotId].intersects(true, 0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight())) {
                                        visible = true;
                                        break;
                                    }
                                    noneDue = false;
                                }
                            }
                        }
                        skipRun = !visible;
                    }
                    if (skipRun) {
                        done = noneDue;
                    } else {
                        for (int s = 0; s < seqCount; s++) {
                            short[] seq = getSequence(s);
                            int slotId = getSequenceSlot(s);
                            if ((slots[slotId] != null || !isMember(slotId)) && (slots[slotId] != null || slotId == 0)) {
                                int pos = this.seqCursors[s];
                                // The cursor is not moved here; seekFrame moves it when the frame
                                // advances, so a held frame reruns the whole record.
                                if (pos < seq.length && seq[pos] == frameTime) {
                                    pos++;
                                    Actor actor = slots[slotId];
                                    boolean stepDone;
                                    // An empty non-zero slot counts as done without its commands
                                    // being read.
                                    if (actor == null && slotId != 0) {
                                        stepDone = true;
                                    } else {
                                        stepDone = true;
                                        short cmdCount = seq[pos];
                                        pos++;
                                        // pos now points at the byte-length short, which is
                                        // skipped; the commands start after it.
                                        int p = pos + 1;
                                        GameCore.timerStarted = false;
                                        // Each case advances p past its own opcode and arguments,
                                        // so the size of a command is fixed by its opcode.
                                        for (int c = 0; c < cmdCount; c++) {
                                            short cmd = seq[p];
                                            holdFlag = false;
                                            if (cmd == 80) {
                                                holdFlag = true;
                                            }
                                            switch (cmd) {
                                                case 0: {
                                                    // Command 0 jumps: it holds this frame so that no
                                                    // advance happens, and seekFrame applies the target
                                                    // at the end of update.
                                                    short target = seq[p + 1];
                                                    p += 2;
                                                    pendingFrame = target;
                                                    stepDone = false;
                                                    break;
                                                }
                                                case 2: {
                                                    // Turns the actor toward the reference slot among
                                                    // eight directions and plays the directional
                                                    // animation for animSlot; when both stand on the
                                                    // same spot, an actor not on the special sheet faces
                                                    // direction 0.
                                                    short animSlot = seq[p + 2];
                                                    short refSlot = seq[p + 1];
                                                    short loops = seq[p + 3];
                                                    p += 4;
                                                    Actor ref = slots[refSlot];
                                                    if (actor.worldX == ref.worldX && actor.worldY == ref.worldY) {
                                                        if (!actor.usesSpecialSheet()) {
                                                            actor.facing = 0;
                                                        }
                                                    } else {
                                                        actor.faceTowards(actor.worldX, actor.worldY, ref.worldX, ref.worldY, 8);
                                                    }
                                                    int anim = actor.directionalAnimation(animSlot);
                                                    if (anim != actor.sprite.getRequestedAnimation()) {
                                                        actor.sprite.setAnimation(anim, loops);
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 3:
                                                    p++;
                                                    GameCore.openScreen(53);
                                                    stepDone &= true;
                                                    break;
                                                case 4: {
                                                    short id = seq[p + 1];
                                                    p += 2;
                                                    Actor found = Actor.findById(id, 0);
                                                    if (found != null) {
                                                        found.getBounds(GameCore.tmp, false);
                                                        GameCore.centerCameraAt(GameCore.tmp[0] + GameCore.tmp[2] >> 1,
                                                                GameCore.tmp[1] + GameCore.tmp[3] >> 1);
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 5: {
                                                    short cellX = seq[p + 1];
                                                    short cellY = seq[p + 2];
                                                    p += 3;
                                                    // Centres the camera on the point that
                                                    // GameCore.cameraAt gives for the cell.
                                                    GameCore.cameraAt(cellX, cellY, GameCore.tmp);
                                                    GameCore.centerCameraAt(GameCore.tmp[0], GameCore.tmp[1]);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 6:
                                                    p++;
                                                    GameCore.cameraFollow = false;
                                                    stepDone &= true;
                                                    break;
                                                case 7: {
                                                    short paletteSlot = seq[p + 1];
                                                    p += 2;
                                                    actor.paletteSlot = paletteSlot;
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 9: {
                                                    short flip = seq[p + 3];
                                                    short anim = seq[p + 1];
                                                    short loops = seq[p + 2];
                                                    p += 5;
                                                    GameCore.setPlayerAnim(flip, anim, loops);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 10: {
                                                    short eventId = seq[p + 1];
                                                    // Plays sound eventId on the first update of a frame
                                                    // only. Scenes 16 and 61, and event 22, play
                                                    // nothing; events 19 to 21 go to triggerEventAlt
                                                    // instead. Either way the step completes at once.
                                                    p += 3;
                                                    if (waitCount > 0) {
                                                        stepDone &= true;
                                                        break;
                                                    }
                                                    if (16 == GameCore.sceneId || 61 == GameCore.sceneId) {
                                                        eventId = -1;
                                                    }
                                                    if (eventId == 22) {
                                                        eventId = -1;
                                                    }
                                                    if (eventId < 0) {
                                                        stepDone &= true;
                                                        break;
                                                    }
                                                    if (eventId != 19 && eventId != 20 && eventId != 21) {
                                                        GameCore.playSound(eventId);
                                                    } else {
                                                        GameCore.triggerEventAlt(eventId);
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 11:
                                                    p++;
                                                    GameCore.cameraLocked = false;
                                                    stepDone &= true;
                                                    break;
                                                case 12:
                                                    p++;
                                                    GameCore.cameraLocked = true;
                                                    stepDone &= true;
                                                    break;
                                                case 13:
                                                    p++;
                                                    GameCore.inputEnabled = false;
                                                    GameCore.resetSelection();
                                                    stepDone &= true;
                                                    break;
                                                case 14:
                                                    p++;
                                                    GameCore.inputEnabled = true;
                                                    stepDone &= true;
                                                    break;
                                                case 15:
                                                    p++;
                                                    GameCore.soundMuted = true;
                                                    stepDone &= true;
                                                    break;
                                                case 16:
                                                    p++;
                                                    GameCore.soundMuted = false;
                                                    stepDone &= true;
                                                    break;
                                                case 17:
                                                    p++;
                                                    GameCore.hudHidden = false;
                                                    stepDone &= true;
                                                    break;
                                                case 18:
                                                    p++;
                                                    GameCore.hudHidden = true;
                                                    stepDone &= true;
                                                    break;
                                                case 19: {
                                                    short messageId = seq[p + 1];
                                                    p += 2;
                                                    GameCore.showMessage(messageId);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 20:
                                                    p++;
                                                    GameCore.menuLocked = false;
                                                    stepDone &= true;
                                                    break;
                                                case 21:
                                                    p++;
                                                    GameCore.menuLocked = true;
                                                    stepDone &= true;
                                                    break;
                                                case 22:
                                                    p++;
                                                    GameCore.slowMotion = true;
                                                    stepDone &= true;
                                                    break;
                                                case 23:
                                                    p++;
                                                    GameCore.slowMotion = false;
                                                    stepDone &= true;
                                                    break;
                                                case 24:
                                                    p++;
                                                    GameCore.pauseMenu = false;
                                                    stepDone &= true;
                                                    break;
                                                case 25:
                                                    p++;
                                                    GameCore.pauseMenu = true;
                                                    stepDone &= true;
                                                    break;
                                                case 26:
                                                    p++;
                                                    GameCore.ghostMode = true;
                                                    stepDone &= true;
                                                    break;
                                                case 27:
                                                    p++;
                                                    GameCore.ghostMode = false;
                                                    stepDone &= true;
                                                    break;
                                                case 28:
                                                    p++;
                                                    GameCore.showGrid = false;
                                                    GameCore.showPath = false;
                                                    break;
                                                case 29:
                                                    // Leaves stepDone untouched; the level counts as won
                                                    // when levelIndex equals the length of levelData.
                                                    p++;
                                                    GameCore.showGrid = false;
                                                    GameCore.showPath = true;
                                                    GameCore.placeUnit(10, 12, false);
                                                    GameCore.placeUnit(10, 13, false);
                                                    GameCore.placeUnit(10, 14, false);
                                                    GameCore.clearCell(10, 19, false);
                                                    GameCore.placeUnit(10, 15, false);
                                                    GameCore.placeUnit(10, 1, false);
                                                    GameCore.clearCell(10, 18, false);
                                                    GameCore.placeSpawn(10, 14, 14, 39, -1);
                                                    GameCore.setQuestState(26, false, true);
                                                    GameCore.showHud();
                                                    GameCore.cursorHidden = false;
                                                    if (GameCore.popupOpen) {
                                                        GameCore.mainUnit.paused = false;
                                                        GameCore.popupOpen = false;
                                                        if (GameCore.popupPending) {
                                                            GameCore.popupPending = false;
                                                            GameCore.menuTarget = GameCore.selectedActor;
                                                            GameCore.menu.setIndex(0);
                                                            GameCore.closeMenu();
                                                            GameCore.menuTarget = null;
                                                        }
                                                    }
                                                    if (GameCore.levelIndex == GameCore.levelData.length) {
                                                        GameCore.levelWon = true;
                                                        GameCore.openScreen(31);
                                                        GameCore.levelWonTextId = 551;
                                                    }
                                                    GameCore.refreshScreen();
                                                    GameCore.redraw = false;
                                                    GameCore.drawFrame();
                                                    break;
                                                case 30:
                                                    p++;
                                                    GameCore.hintShown = false;
                                                    stepDone &= true;
                                                    break;
                                                case 31:
                                                    p++;
                                                    GameCore.hintShown = true;
                                                    stepDone &= true;
                                                    break;
                                                case 32:
                                                    p++;
                                                    stepDone &= true;
                                                    break;
                                                case 33:
                                                    p++;
                                                    GameCore.overlayShown = false;
                                                    GameCore.resetSelection();
                                                    GameCore.refreshView();
                                                    stepDone &= true;
                                                    break;
                                                case 34: {
                                                    // Plays animation anim directly, without direction,
                                                    // and sets FLIP_X when flip is 1 or clears it
                                                    // otherwise.
                                                    short anim = seq[p + 1];
                                                    short loops = seq[p + 2];
                                                    short flip = seq[p + 3];
                                                    p += 4;
                                                    if (anim != actor.sprite.getRequestedAnimation()) {
                                                        actor.sprite.setAnimation(anim, loops);
                                                    }
                                                    if (flip != 1) {
                                                        actor.flipFlags &= ~SpriteSheet.FLIP_X;
                                                    } else {
                                                        actor.flipFlags |= SpriteSheet.FLIP_X;
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 35:
                                                    // Hides and deactivates the actor; command 40
                                                    // reverses this.
                                                    actor.active = false;
                                                    actor.visible = false;
                                                    stepDone &= true;
                                                    p++;
                                                    break;
                                                case 37: {
                                                    short cameraMode = seq[p + 1];
                                                    p += 2;
                                                    GameCore.cameraMode = cameraMode;
                                                    GameCore.openScreen(58);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 38:
                                                    p++;
                                                    GameCore.nextTurn();
                                                    stepDone &= true;
                                                    break;
                                                case 39: {
                                                    // Spawns a type-23 effect on sheet 23 with animation
                                                    // anim times 3 and depth class 3, and links it to
                                                    // the reference slot's actor; a missing reference
                                                    // spawns nothing.
                                                    short anim = seq[p + 2];
                                                    short link = seq[p + 3];
                                                    short refSlot = seq[p + 1];
                                                    p += 4;
                                                    if (slots[refSlot] != null) {
                                                        Actor effect = Actor.obtainFromPool();
                                                        effect.typeId = 23;
                                                        effect.sprite.setSpriteSheet(GameCore.sprites[23]);
                                                        effect.sprite.setAnimation(anim * 3, -1);
                                                        effect.depthClass = 3;
                                                        GameCore.linkUnits(slots[refSlot], effect, link);
                                                        Actor.insertIntoLayer(effect, 0);
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 40:
                                                    actor.active = true;
                                                    actor.visible = true;
                                                    stepDone &= true;
                                                    p++;
                                                    break;
                                                case 41: {
                                                    short refSlot = seq[p + 1];
                                                    p += 2;
                                                    Actor ref = slots[refSlot];
                                                    // Moves the actor onto the reference slot's position
                                                    // at once.
                                                    actor.setPosition(ref.worldX, ref.worldY, true);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 42: {
                                                    short music = seq[p + 1];
                                                    p += 2;
                                                    // This step completes only on the update where the
                                                    // music is set while GameCore.sceneType is not 3 and
                                                    // GameCore.canAct() holds. Otherwise musicQueued is
                                                    // set and the step holds the frame. While
                                                    // simulating, or once music is queued, it never
                                                    // completes here, but simulation moves the frame on
                                                    // regardless.
                                                    if (!simulating && !GameCore.musicQueued) {
                                                        GameCore.pendingMusic = music;
                                                        if (GameCore.sceneType != 3 && GameCore.canAct()) {
                                                            GameCore.pendingTimer = 0;
                                                            stepDone &= true;
                                                            break;
                                                        }
                                                        GameCore.musicQueued = true;
                                                    }
                                                    stepDone = false;
                                                    break;
                                                }
                                                case 43:
                                                    p++;
                                                    GameCore.endTurn();
                                                    stepDone &= true;
                                                    break;
                                                case 44:
                                                    // Fades the actor out by 16 per update, starting
                                                    // from 255 when alpha is -1, and holds until alpha
                                                    // is 0. From 255 this takes 16 updates: after
                                                    // fifteen updates it is 15, and the next gives -1,
                                                    // which clamps to 0.
                                                    if (actor.alpha == -1) {
                                                        actor.alpha = 255;
                                                    }
                                                    actor.alpha -= 16;
                                                    if (actor.alpha < 0) {
                                                        actor.alpha = 0;
                                                    }
                                                    stepDone = actor.alpha == 0 & stepDone;
                                                    p++;
                                                    break;
                                                case 45:
                                                    // Holds while GameCore.dialogOpen is set.
                                                    stepDone = !GameCore.dialogOpen & stepDone;
                                                    p++;
                                                    break;
                                                case 48:
                                                    p++;
                                                    if (GameCore.menuOwner == this) {
                                                        GameCore.refreshUnits();
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                case 49: {
                                                    // Every condition must hold. Each condition takes
                                                    // seven shorts, of which the first four go to
                                                    // checkCondition, so two conditions advance p by 14
                                                    // after the count.
                                                    if (GameCore.pendingSelect) {
                                                        GameCore.pendingSelect = false;
                                                        GameCore.hasNearbyEnemy = true;
                                                    }
                                                    short condCount = seq[p + 1];
                                                    p += 2;
                                                    boolean all = true;
                                                    for (int k = 0; k < condCount; k++) {
                                                        short kind = seq[p];
                                                        short arg1 = seq[p + 1];
                                                        short arg2 = seq[p + 2];
                                                        short arg3 = seq[p + 3];
                                                        p += 7;
                                                        all = GameCore.checkCondition(kind, arg1, arg2, arg3) & all;
                                                        if (kind == 5 && arg1 == 767) {
                                                            GameCore.tutorialHint = true;
                                                        }
                                                        if (kind == 0 && arg1 == 34) {
                                                            GameCore.timerStarted = true;
                                                        }
                                                    }
                                                    stepDone &= all;
                                                    // Once the conditions are satisfied, or when the
                                                    // unit is stalled, the nearby-enemy and timer
                                                    // markers are cleared.
                                                    if (stepDone || stalled) {
                                                        GameCore.hasNearbyEnemy = false;
                                                        GameCore.timerStarted = false;
                                                    }
                                                    // Only GameCore.focusUnit, outside simulation,
                                                    // counts a level advance.
                                                    if (stepDone && !simulating && this == GameCore.focusUnit) {
                                                        GameCore.advanceCount++;
                                                        GameCore.onLevelAdvance();
                                                    }
                                                    break;
                                                }
                                                case 50: {
                                                    short sheetId = seq[p + 1];
                                                    short loops = seq[p + 3];
                                                    short anim = seq[p + 2];
                                                    p += 4;
                                                    // Swaps the sheet and animation only when either
                                                    // differs from what the actor already requests, so a
                                                    // held frame does not restart the animation. The
                                                    // sheet is cleared to null before the new one is
                                                    // set.
                                                    if (GameCore.sprites[sheetId] != actor.sprite.sheet
                                                            || anim != actor.sprite.getRequestedAnimation()) {
                                                        actor.sprite.setSpriteSheet(null);
                                                        actor.sprite.setSpriteSheet(GameCore.sprites[sheetId]);
                                                        actor.sprite.setAnimation(anim, loops);
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 51:
                                                    // Never completes, so it holds the frame for every
                                                    // sequence; only a pending command 0 jump or
                                                    // simulation moves on.
                                                    p++;
                                                    stepDone = false;
                                                    break;
                                                case 52:
                                                    // Waits for the animation to end, but only for an
                                                    // actor with a frame of 0 or more that is fully
                                                    // visible; otherwise it completes at once.
                                                    if (actor.sprite.frame >= 0 && actor.isFullyVisible()) {
                                                        stepDone = actor.sprite.isAnimationDone() & stepDone;
                                                    } else {
                                                        stepDone &= true;
                                                    }
                                                    p++;
                                                    break;
                                                case 53: {
                                                    short flagId = seq[p + 1];
                                                    // Writes value into flags[flagId]; the short between
                                                    // the two arguments is not read.
                                                    short value = seq[p + 3];
                                                    p += 4;
                                                    flags[flagId] = (byte) value;
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 54: {
                                                    short anim = seq[p + 2];
                                                    short refSlot = seq[p + 1];
                                                    short loops = seq[p + 3];
                                                    p += 4;
                                                    Actor ref = slots[refSlot];
                                                    // Faces the reference using the two directions 8 and
                                                    // 9, and in group 86 the leader's facing is swapped.
                                                    // Facing 8 clears FLIP_X and any other facing sets
                                                    // it. When both stand on the same spot, the facing
                                                    // stays as it was.
                                                    if (actor.worldX != ref.worldX || actor.worldY != ref.worldY) {
                                                        actor.faceTowards(actor.worldX, actor.worldY, ref.worldX, ref.worldY, 2);
                                                        if (this.currentGroup == 86 && actor == leader) {
                                                            if (actor.facing == 8) {
                                                                actor.facing = 9;
                                                            } else {
                                                                actor.facing = 8;
                                                            }
                                                        }
                                                    }
                                                    actor.flipFlags = actor.facing == 8 ? actor.flipFlags & ~SpriteSheet.FLIP_X : actor.flipFlags | SpriteSheet.FLIP_X;
                                                    if (anim != actor.sprite.getRequestedAnimation()) {
                                                        actor.sprite.setAnimation(anim, loops);
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 55: {
                                                    int iconSlot = actor.getUnitSpriteId();
                                                    p += 3;
                                                    short left = leader.screenBounds[0];
                                                    short right = leader.screenBounds[2];
                                                    short top = leader.screenBounds[1];
                                                    short bottom = leader.screenBounds[3];
                                                    GameCore.fillCellPoint((left + right) / 2, (top + bottom) / 2, GameCore.tmp);
                                                    int lookX = GameCore.toFixed(GameCore.tmp[0]);
                                                    int lookY = GameCore.toFixed(GameCore.tmp[1]);
                                                    actor.faceTowards(actor.worldX, actor.worldY, lookX, lookY, 8);
                                                    int anim = actor.directionalAnimation(iconSlot);
                                                    if (anim != actor.sprite.getRequestedAnimation()) {
                                                        actor.sprite.setAnimation(anim, 1);
                                                        GameCore.playSound(actor.getAttackSound());
                                                    }
                                                    // When the animation runs out it restarts and the
                                                    // attack sound plays again, except for sound
                                                    // 62. The first start always plays it.
                                                    if (actor.sprite.isAnimationDone()) {
                                                        actor.sprite.setAnimation(anim, 1);
                                                        int attackSound = actor.getAttackSound();
                                                        if (attackSound != 62) {
                                                            GameCore.playSound(attackSound);
                                                        }
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 56: {
                                                    short refSlot = seq[p + 1];
                                                    // The speed argument is in hundredths, with a floor
                                                    // of 1, and is then scaled by 9/5 through fixed
                                                    // point: 500 gives 5, which becomes 9.
                                                    int speed = seq[p + 3] / 100;
                                                    if (speed <= 0) {
                                                        speed = 1;
                                                    }
                                                    short animSlot = seq[p + 2];
                                                    int scaledSpeed = GameCore.fromFixed(GameCore.toFixed(speed) * 9 / 5);
                                                    p += 4;
                                                    Actor ref = slots[refSlot];
                                                    if (ref != null && actor != null) {
                                                        GameCore.pixelToTile(GameCore.fromFixed(ref.worldX), GameCore.fromFixed(ref.worldY),
                                                                GameCore.tmp);
                                                        boolean refBlocked = GameCore.isTileBlocked(GameCore.tmp[0], GameCore.tmp[1]);
                                                        GameCore.pixelToTile(GameCore.fromFixed(actor.worldX),
                                                                GameCore.fromFixed(actor.worldY), GameCore.tmp);
                                                        // When either the actor's tile or the reference's
                                                        // tile is blocked, no path is used and tryMove walks
                                                        // straight at the reference.
                                                        if (!GameCore.isTileBlocked(GameCore.tmp[0], GameCore.tmp[1]) && !refBlocked) {
                                                            // slotPathNodes holds, per actor slot, the index of the
                                                            // next path node, and -1 means no path yet. A path
                                                            // is computed once and reused on later updates.
                                                            // loadGroup, clearSlots and the overlay hand-back in
                                                            // updateAll reset it.
                                                            if (slotPathNodes[slotId] < 0) {
                                                                int ax = actor.worldX;
                                                                int ay = actor.worldY;
                                                                int rx = ref.worldX;
                                                                int ry = ref.worldY;
                                                                Actor mover = slots[slotId];
                                                                GameCore.pixelToTile(GameCore.fromFixed(ax), GameCore.fromFixed(ay),
                                                                        GameCore.tmp);
                                                                int fromX = GameCore.tmp[0];
                                                                int fromY = GameCore.tmp[1];
                                                                GameCore.pixelToTile(GameCore.fromFixed(rx), GameCore.fromFixed(ry),
                                                                        GameCore.tmp);
                                                                int toX = GameCore.tmp[0];
                                                                int toY = GameCore.tmp[1];
                                                                mover.faceTowards(fromX, fromY, toX, toY, 8);
                                                                GameCore.pathFinder.setBlockMask(2);
                                                                // The search starts from the mover's new facing. The
                                                                // nodes are copied into the actor's pathSteps, and
                                                                // the last index, length - 1, is the first node to
                                                                // walk to; with no path the index stays -1.
                                                                GameCore.pathFinder.findPath(fromX, fromY, mover.facing, toX, toY);
                                                                short[] nodes = GameCore.pathFinder.getPath();
                                                                int length = GameCore.pathFinder.getPathLength();
                                                                if (length > 0) {
                                                                    mover.pathSteps = new short[length];
                                                                    System.arraycopy(nodes, 0, mover.pathSteps, 0, length);
                                                                }
                                                                slotPathNodes[slotId] = (short) (length - 1);
                                                            }
                                                            // Actors on the special sheet, and actors with no
                                                            // path, move straight at the reference through
                                                            // tryMove.
                                                            if (actor.usesSpecialSheet()) {
                                                                stepDone = tryMoveFrom(actor, ref, animSlot, scaledSpeed) & stepDone;
                                                                break;
                                                            }
                                                            if (slotPathNodes[slotId] < 0) {
                                                                stepDone = tryMoveFrom(actor, ref, animSlot, scaledSpeed) & stepDone;
                                                                break;
                                                            }
                                                            // setPath loads this actor's saved nodes back into
                                                            // the pathFinder that all callers reach through
                                                            // GameCore, so getX and getY read this actor's path.
                                                            GameCore.pathFinder.setPath(actor.pathSteps, actor.pathSteps.length);
                                                            GameCore.fillPoint(GameCore.pathFinder.getX(slotPathNodes[slotId]),
                                                                    GameCore.pathFinder.getY(slotPathNodes[slotId]), GameCore.tmp);
                                                            int[] current = {actor.worldX, actor.worldY};
                                                            int[] target = {GameCore.toFixed(GameCore.tmp[0]),
                                                                    GameCore.toFixed(GameCore.tmp[1])};
                                                            actor.directionalAnimation(animSlot);
                                                            boolean reached = stepToward(current, GameCore.toFixed(scaledSpeed), target);
                                                            actor.setPosition(current[0], current[1], true);
                                                            // Nodes are walked from the last index down to 0.
                                                            // Reaching a node moves on to the next lower index,
                                                            // and the step completes once the index drops below
                                                            // 0.
                                                            if (reached) {
                                                                slotPathNodes[slotId]--;
                                                            }
                                                            stepDone &= slotPathNodes[slotId] < 0;
                                                            // On completion the actor turns toward slot 6, if
                                                            // present, and plays its direction's animation 0.
                                                            // While walking, it faces the current node whenever
                                                            // the pixel positions differ.
                                                            if (stepDone) {
                                                                Actor.resetTargetLock();
                                                                Actor lookAt = slots[6];
                                                                if (lookAt != null) {
                                                                    actor.faceTowards(actor.worldX, actor.worldY, lookAt.worldX,
                                                                            lookAt.worldY, 8);
                                                                }
                                                                int anim = actor.directionalAnimation(0);
                                                                if (anim != actor.sprite.getRequestedAnimation()) {
                                                                    actor.sprite.setAnimation(anim, -1);
                                                                }
                                                            } else {
                                                                if (GameCore.fromFixed(actor.worldX) != GameCore.fromFixed(target[0])
                                                                        || GameCore.fromFixed(actor.worldY) != GameCore.fromFixed(target[1])) {
                                                                    actor.faceTowards(actor.worldX, actor.worldY, target[0], target[1], 8);
                                                                }
                                                                int anim = actor.directionalAnimation(animSlot);
                                                                if (anim != actor.sprite.getRequestedAnimation()) {
                                                                    actor.sprite.setAnimation(anim, -1);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        stepDone = tryMoveFrom(actor, ref, animSlot, scaledSpeed) & stepDone;
                                                        break;
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 57: {
                                                    p++;
                                                    // On first use slot 71 falls back to slot 1's actor.
                                                    // That actor joins the battle through addUnit only
                                                    // if slot 71 is listed in this group's frame table,
                                                    // and slot 76 moves onto it.
                                                    if (slots[71] == null) {
                                                        slots[71] = slots[1];
                                                        int group = this.currentGroup;
                                                        int frameCount = getFrameCount(group);
                                                        boolean listed = false;
                                                        for (int k = 0; k < frameCount; k++) {
                                                            if (getFrameId(group, k) == 71) {
                                                                listed = true;
                                                                break;
                                                            }
                                                        }
                                                        if (listed) {
                                                            addUnit(71, slots[71]);
                                                        }
                                                        if (slots[76] != null) {
                                                            Actor hero = slots[71];
                                                            slots[76].setPosition(hero.worldX, hero.worldY, true);
                                                        }
                                                    }
                                                    boolean battleOver;
                                                    // Phase 0 sets up both sides. posX and posY go to
                                                    // the centre of the bounds rectangle. Each combatant
                                                    // gets a target from getSlotPoint, state 101 and a
                                                    // fresh path entry, and enemies start at full
                                                    // health, summed into GameCore.totalEnemyHealth.
                                                    if (phase == 0) {
                                                        int leaderX = getLeader().worldX;
                                                        int leaderY = getLeader().worldY;
                                                        int midX = bounds[0] + bounds[2] >> 1;
                                                        int midY = bounds[1] + bounds[3] >> 1;
                                                        int[] mid = new int[2];
                                                        GameCore.fillPoint(midX, midY, mid);
                                                        this.posX = GameCore.toFixed(mid[0]);
                                                        this.posY = GameCore.toFixed(mid[1]);
                                                        allyPaths = new int[5][];
                                                        enemyPaths = new int[5][];
                                                        for (int k = 0; k < 5; k++) {
                                                            if (allyUnits[k] != null) {
                                                                int[] spot = getSlotPoint(allyUnits[k], allyUnits);
                                                                allyUnits[k].targetX = spot[0];
                                                                allyUnits[k].targetY = spot[1];
                                                                allyUnits[k].setState(101);
                                                                allyUnits[k].visible = true;
                                                                allyUnits[k].active = true;
                                                                storeSlotPath(allyUnits[k], allyPaths, k);
                                                                allyUnits[k].kills = 0;
                                                            }
                                                        }
                                                        GameCore.totalEnemyHealth = 0;
                                                        for (int k = 0; k < 5; k++) {
                                                            if (enemyUnits[k] != null) {
                                                                int[] spot = getSlotPoint(enemyUnits[k], enemyUnits);
                                                                enemyUnits[k].targetX = spot[0];
                                                                enemyUnits[k].targetY = spot[1];
                                                                enemyUnits[k].setState(101);
                                                                enemyUnits[k].visible = true;
                                                                enemyUnits[k].active = true;
                                                                enemyUnits[k].alpha = -1;
                                                                storeSlotPath(enemyUnits[k], enemyPaths, k);
                                                                enemyUnits[k].kills = 0;
                                                                enemyUnits[k].setHealth(enemyUnits[k].getMaxHealth());
                                                                GameCore.totalEnemyHealth += enemyUnits[k].getMaxHealth();
                                                            }
                                                        }
                                                        phase = 1;
                                                        battleOver = false;
                                                    } else if (1 == phase) {
                                                        // Phase 1 ends the battle when one side is fully
                                                        // finished, checking enemies first. A win raises
                                                        // stats 18 (capped at 99), 0 and 2, moves enemies
                                                        // back to spawnPoints and sets flag 2 to 1. A loss
                                                        // zeroes stat 18, raises stats 1 and 2, and sets
                                                        // flag 2 to -1.
                                                        if (allFinished(enemyUnits)) {
                                                            GameCore.stats[18]++;
                                                            if (GameCore.stats[18] > 99) {
                                                                GameCore.stats[18] = 99;
                                                            }
                                                            GameCore.stats[0]++;
                                                            for (int k = 0; k < 5; k++) {
                                                                if (enemyUnits[k] != null && enemyUnits[k].isDead()) {
                                                                    GameCore.stats[2]++;
                                                                }
                                                            }
                                                            for (int k = 0; k < 5; k++) {
                                                                if (enemyUnits[k] != null) {
                                                                    AnimatedSprite sprite = enemyUnits[k].sprite;
                                                                    Actor.resetTargetLock();
                                                                    sprite.setAnimation(1, -1);
                                                                    enemyUnits[k].setPosition(spawnPoints[k << 1], spawnPoints[(k << 1) + 1], true);
                                                                }
                                                            }
                                                            if (!GameCore.hasUnlock(11) && GameCore.stats[0] == 50) {
                                                                GameCore.unlock(11);
                                                            }
                                                            flags[2] = 1;
                                                            GameCore.battleResult = 1;
                                                            clearUnits();
                                                            battleOver = true;
                                                        } else if (allFinished(allyUnits)) {
                                                            GameCore.stats[18] = 0;
                                                            GameCore.stats[1]++;
                                                            for (int k = 0; k < 5; k++) {
                                                                if (enemyUnits[k] != null && enemyUnits[k].isDead()) {
                                                                    GameCore.stats[2]++;
                                                                }
                                                            }
                                                            int remaining = 0;
                                                            for (int k = 0; k < 5; k++) {
                                                                if (enemyUnits[k] != null) {
                                                                    remaining += enemyUnits[k].getHealth();
                                                                }
                                                            }
                                                            // Remaining enemy health as a percentage of the
                                                            // total from setup: 30 left out of 120 gives 25.
                                                            GameCore.hpPercent = remaining * 100 / GameCore.totalEnemyHealth;
                                                            flags[2] = -1;
                                                            GameCore.battleResult = -1;
                                                            clearUnits();
                                                            battleOver = true;
                                                        } else {
                                                            battleOver = false;
                                                        }
                                                    } else {
                                                        battleOver = false;
                                                    }
                                                    if (battleOver) {
                                                        clearUnits();
                                                    }
                                                    // Screen 16 is opened on every update of this
                                                    // command while it is not the current scene.
                                                    if (GameCore.sceneId != 16) {
                                                        GameCore.openScreen(16);
                                                    }
                                                    // The step completes only on the update where one
                                                    // side was found finished.
                                                    stepDone = battleOver & stepDone;
                                                    break;
                                                }
                                                case 58: {
                                                    short arg0 = seq[p + 1];
                                                    short arg1 = seq[p + 2];
                                                    short arg2 = seq[p + 3];
                                                    p += 5;
                                                    GameCore.shake(arg0, arg1, arg2);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 59: {
                                                    short hudIndex = seq[p + 1];
                                                    p += 2;
                                                    GameCore.hudIndex = hudIndex;
                                                    GameCore.openScreen(17);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 61:
                                                    p += 2;
                                                    stepDone &= true;
                                                    break;
                                                case 62: {
                                                    short hudMode = seq[p + 1];
                                                    p += 2;
                                                    GameCore.setHudMode(hudMode);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 63:
                                                    if (actor.alpha == -1) {
                                                        actor.alpha = 255;
                                                    }
                                                    actor.alpha += 16;
                                                    if (actor.alpha > 255) {
                                                        actor.alpha = 255;
                                                    }
                                                    stepDone = actor.alpha >= 255 & stepDone;
                                                    p++;
                                                    break;
                                                case 64: {
                                                    short itemId = seq[p + 1];
                                                    p += 2;
                                                    // itemIndexOf maps the script's item id to a row of
                                                    // itemTable; for a result below 0, nothing is
                                                    // equipped.
                                                    int upgrade = GameCore.itemIndexOf(itemId);
                                                    if (upgrade >= 0) {
                                                        int equipSlot = -1;
                                                        // Column 3 of itemTable picks the equip attribute:
                                                        // 3 to 8 use 19, 9 uses 20 and 10 uses 21. Other
                                                        // values equip nothing.
                                                        switch (GameCore.itemTable[upgrade][3]) {
                                                            case 3:
                                                            case 4:
                                                            case 5:
                                                            case 6:
                                                            case 7:
                                                            case 8:
                                                                equipSlot = 19;
                                                                break;
                                                            case 9:
                                                                equipSlot = 20;
                                                                break;
                                                            case 10:
                                                                equipSlot = 21;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        if (equipSlot >= 0) {
                                                            int previous = GameCore.heroes[0].attributes[equipSlot];
                                                            // Equipping the same upgrade again changes nothing.
                                                            // Otherwise the old item's columns 8 and 9 are taken
                                                            // off attributes 23 and 24, and addItem gets it
                                                            // back, before the new one is applied.
                                                            if (previous != upgrade) {
                                                                GameCore.heroes[0].attributes[equipSlot] = upgrade;
                                                                if (previous >= 0) {
                                                                    GameCore.addItem(previous, 1);
                                                                    GameCore.heroes[0].attributes[23] -= GameCore.itemTable[previous][8];
                                                                    GameCore.heroes[0].attributes[24] -= GameCore.itemTable[previous][9];
                                                                }
                                                                if (upgrade >= 0) {
                                                                    GameCore.addItem(upgrade, -1);
                                                                    GameCore.heroes[0].attributes[23] += GameCore.itemTable[upgrade][8];
                                                                    GameCore.heroes[0].attributes[24] += GameCore.itemTable[upgrade][9];
                                                                }
                                                            }
                                                        }
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 65: {
                                                    short duration = seq[p + 1];
                                                    p += 2;
                                                    // GameCore.timer is shared by every unit. A
                                                    // non-positive value starts a new countdown and
                                                    // holds this update, and each later update subtracts
                                                    // GLLib.frameMillis. With a duration of 300 and a decrement
                                                    // of 100, the step finishes on the third update
                                                    // after the one that set it.
                                                    if (GameCore.timer <= 0) {
                                                        GameCore.timer = duration;
                                                        stepDone = false;
                                                        break;
                                                    }
                                                    GameCore.timer -= GLLib.frameMillis;
                                                    stepDone = GameCore.timer <= 0 & stepDone;
                                                    break;
                                                }
                                                case 66: {
                                                    short points = seq[p + 1];
                                                    p += 2;
                                                    if (!simulating) {
                                                        GameCore.addResource(3, points);
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 67: {
                                                    short sheetId = seq[p + 2];
                                                    short loops = seq[p + 4];
                                                    short anim = seq[p + 3];
                                                    short offsetX = seq[p + 5];
                                                    short offsetY = seq[p + 6];
                                                    short refSlot = seq[p + 1];
                                                    short depth = seq[p + 7];
                                                    p += 8;
                                                    // Spawns a type-25 effect at the reference slot's
                                                    // position plus the offsets, on the first update of
                                                    // the frame only; later updates of a held frame
                                                    // spawn nothing.
                                                    if (waitCount > 0) {
                                                        stepDone &= true;
                                                        break;
                                                    }
                                                    Actor ref = slots[refSlot];
                                                    Actor effect = Actor.obtainFromPool();
                                                    effect.typeId = 25;
                                                    effect.depthClass = depth;
                                                    Actor.insertIntoLayer(effect, 0);
                                                    effect.sprite.setSpriteSheet(GameCore.sprites[sheetId]);
                                                    effect.sprite.setAnimation(anim, loops);
                                                    effect.setPosition(ref.worldX + GameCore.toFixed(offsetX),
                                                            ref.worldY + GameCore.toFixed(offsetY), true);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 68:
                                                    // Shown only when no dialog is open and the player
                                                    // zone has a leader. The text sits at the leader's
                                                    // position, or, when the player zone's slot 6
                                                    // exists, at that actor's centre moved up by its
                                                    // height. Difficulty 1 always shows text 4256;
                                                    // otherwise the text comes from column 9 of the
                                                    // player type's row, and there is none when that
                                                    // value is negative.
                                                    if (!GameCore.dialogOpen && GameCore.playerZone.getLeader() != null) {
                                                        int textX = GameCore.fromFixed(GameCore.playerZone.getLeader().worldX);
                                                        int textY = GameCore.fromFixed(GameCore.playerZone.getLeader().worldY);
                                                        Actor marker = GameCore.playerZone.slots[6];
                                                        if (marker != null) {
                                                            marker.getBounds(GameCore.tmp, false);
                                                            textX = GameCore.tmp[0] + GameCore.tmp[2] >> 1;
                                                            textY = (GameCore.tmp[1] + GameCore.tmp[3] >> 1)
                                                                    - (GameCore.tmp[3] - GameCore.tmp[1]);
                                                        }
                                                        int typeIdx = GameCore.unitTypeIndex(GameCore.playerZone.type);
                                                        int textId = GameCore.unitTypes[typeIdx][9];
                                                        String text;
                                                        if (GameCore.difficulty == 1) {
                                                            text = GameCore.getText(4256);
                                                            textId = 4256;
                                                        } else {
                                                            text = textId >= 0 ? GameCore.getText(textId) : null;
                                                        }
                                                        GameCore.showText(textX, textY, text);
                                                        lastMessageId = textId;
                                                    }
                                                    stepDone &= true;
                                                    p++;
                                                    break;
                                                case 69: {
                                                    short arg0 = seq[p + 1];
                                                    short arg1 = seq[p + 2];
                                                    short arg2 = seq[p + 3];
                                                    p += 5;
                                                    GameCore.flashScreen(arg0, arg1, arg2);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 70:
                                                    // Runs the script only when not simulating, when the
                                                    // UI is unlocked and when the scene is none of those
                                                    // listed; otherwise it holds the frame and tries
                                                    // again on the next update. The arguments are read
                                                    // as preset, leader uid, script id and repeat flag.
                                                    if (!simulating && !GameCore.uiLocked && GameCore.sceneId != 10
                                                            && GameCore.sceneId != 25 && GameCore.sceneId != 28
                                                            && GameCore.sceneId != 65 && GameCore.sceneId != 29
                                                            && GameCore.sceneId != 64 && GameCore.sceneId != 34
                                                            && GameCore.sceneId != 66 && GameCore.sceneId != 68
                                                            && GameCore.sceneId != 31 && GameCore.sceneId != 67) {
                                                        short scriptId = seq[p + 3];
                                                        short presetId = seq[p + 1];
                                                        short leaderUid = seq[p + 2];
                                                        boolean repeat = seq[p + 4] != 0;
                                                        p += 5;
                                                        GameCore.runScript(scriptId, presetId, leaderUid, repeat);
                                                        stepDone &= true;
                                                        break;
                                                    }
                                                    p += 5;
                                                    stepDone = false;
                                                    break;
                                                case 71:
                                                    p++;
                                                    // Claims GameCore.menuOwner only when nobody holds
                                                    // it; command 48 refreshes units only for the owner.
                                                    if (GameCore.menuOwner == null) {
                                                        GameCore.menuOwner = this;
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                case 72:
                                                    p++;
                                                    GameCore.overlayShown = true;
                                                    stepDone &= true;
                                                    break;
                                                case 73:
                                                    p++;
                                                    GameCore.cameraFollow = true;
                                                    stepDone &= true;
                                                    break;
                                                case 74:
                                                    p++;
                                                    GameCore.toggleHud();
                                                    stepDone &= true;
                                                    break;
                                                case 75:
                                                    // With difficulty -1, every hero drops to 1 health
                                                    // and stat 4 is capped at 175 percent of column 5 of
                                                    // the player type's row: a base of 40 gives a cap of
                                                    // 70.
                                                    if (GameCore.difficulty == -1) {
                                                        for (int k = 0; k < GameCore.heroes.length; k++) {
                                                            if (GameCore.heroes[k] != null) {
                                                                GameCore.heroes[k].setHealth(1);
                                                            }
                                                        }
                                                        int typeIdx = GameCore.unitTypeIndex(GameCore.playerZone.type);
                                                        int cap = GameCore.fromFixed(GameCore.toFixed(GameCore.unitTypes[typeIdx][5]) * 175 / 100);
                                                        if (GameCore.getStat(4) >= cap) {
                                                            GameCore.setStat(4, cap);
                                                        } else {
                                                            GameCore.setStat(4, GameCore.getStat(4));
                                                        }
                                                    }
                                                    p++;
                                                    stepDone &= true;
                                                    break;
                                                case 76: {
                                                    short alpha = seq[p + 1];
                                                    p += 2;
                                                    actor.alpha = alpha;
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 78:
                                                    p++;
                                                    GameCore.bossMode = true;
                                                    stepDone &= true;
                                                    break;
                                                case 79:
                                                    p++;
                                                    GameCore.bossMode = false;
                                                    stepDone &= true;
                                                    break;
                                                case 80: {
                                                    // Completes when any condition holds, each condition
                                                    // taking seven shorts as in command 49; no markers
                                                    // are cleared here.
                                                    short condCount = seq[p + 1];
                                                    p += 2;
                                                    boolean any = false;
                                                    for (int k = 0; k < condCount; k++) {
                                                        any = GameCore.checkCondition(seq[p], seq[p + 1], seq[p + 2], seq[p + 3]) | any;
                                                        p += 7;
                                                    }
                                                    stepDone &= any;
                                                    if (stepDone && !simulating && this == GameCore.focusUnit) {
                                                        GameCore.advanceCount++;
                                                        GameCore.onLevelAdvance();
                                                    }
                                                    break;
                                                }
                                                case 81:
                                                    p++;
                                                    GameCore.clearMessages();
                                                    stepDone &= true;
                                                    break;
                                                case 82: {
                                                    short uid = seq[p + 9];
                                                    short x = seq[p + 3];
                                                    short y = seq[p + 4];
                                                    short spare = seq[p + 5];
                                                    short unitType = seq[p + 1];
                                                    short seconds = seq[p + 2];
                                                    short minPercent = seq[p + 7];
                                                    short maxPercent = seq[p + 8];
                                                    p += 10;
                                                    GameCore.placeSpawnFull(uid, x, y, spare, unitType, seconds, minPercent, maxPercent);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 83:
                                                    // Registers the actor as an ally or an enemy
                                                    // according to its slot id.
                                                    addUnit(slotId, actor);
                                                    p++;
                                                    stepDone &= true;
                                                    break;
                                                case 84: {
                                                    short id = seq[p + 1];
                                                    p += 2;
                                                    Actor found = Actor.findById(id, 0);
                                                    if (found != null) {
                                                        found.reload();
                                                    }
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 85: {
                                                    short tileIndex = seq[p + 1];
                                                    short tileKind = seq[p + 2];
                                                    p += 3;
                                                    GameCore.setBgTile(tileIndex, tileKind);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                case 86: {
                                                    short tipId = seq[p + 1];
                                                    p += 2;
                                                    GameCore.setTip(tipId);
                                                    stepDone &= true;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    done &= stepDone;
                                }
                            }
                        }
                    }
                    // Simulation treats every frame as done, so no waiting command holds it.
                    if (simulating) {
                        done = true;
                    }
                }
                // Counts this update for the current frame; it is reset below when the frame
                // advances, and also by seekFrame.
                waitCount++;
                if (done || stalled) {
                    frameTime++;
                    waitCount = 0;
                    // Below the limit, the cursors move to the new frame. At the limit, or when
                    // stalled, a static unit finishes and any other unit follows its entry's
                    // successors as startGroup does, finishing when no flag matches.
                    if (frameTime < groupFrameLimits[this.currentGroup] && !stalled) {
                        seekFrame(frameTime);
                    } else if (isStatic) {
                        finished = true;
                    } else {
                        endPending = true;
                        if (endPending) {
                            endPending = false;
                            boolean advanced = false;
                            short[] table = groupIndexTable[groupId];
                            int count = readShortAt(table, groupStep, 3);
                            for (int k = 0; k < count; k++) {
                                int entry = readShortAt(table, groupStep, k + 4) >> 1;
                                int flagId = readShortAt(table, entry, 1);
                                int value = readShortAt(table, entry, 2);
                                if (flagId == 0 || flagIs(flagId, value)) {
                                    groupStep = entry;
                                    advanceGroup();
                                    advanced = true;
                                    break;
                                }
                            }
                            if (!advanced) {
                                finished = true;
                            }
                        }
                    }
                }
                // Applied after the advance logic, so a jump overrides both a held frame and a
                // normal advance.
                if (pendingFrame != -1) {
                    seekFrame(pendingFrame);
                    pendingFrame = -1;
                }
            }
        }
    }

    /**
     * Decodes the group reference and resets the flags. With no bit of 0xc00 set the unit is
     * static, and the low ten bits give the group either way: 0x405 is group 5 with transitions,
     * and 0x005 is static group 5. Flag 0 becomes 1, flag 1 records whether hero 0's attribute 21
     * differs from -1, flag 2 becomes 0, flag 4 becomes -1, flag 5 is random, and flag 3 keeps its
     * old value.
     */
    public final void initGroupAndFlags(int groupRef) {
        if ((groupRef & 0xc00) == 0) {
            isStatic = true;
            groupId = groupRef & 0x3ff;
        } else {
            groupId = groupRef & 0x3ff;
            isStatic = false;
        }
        for (int i = 0; i < 6; i++) {
            switch (i) {
                case 0:
                    flags[i] = 1;
                    break;
                case 1:
                    flags[i] = (byte) (GameCore.heroes[0].attributes[21] != -1 ? 1 : 0);
                    break;
                case 2:
                    flags[i] = 0;
                    break;
                case 4:
                    flags[i] = -1;
                    break;
                case 5: {
                    int roll = GLLib.random(0, 100);
                    // Set to 1 when the roll from GLLib.random(0, 100) is 40 or less.
                    flags[i] = (byte) (roll <= 40 ? 1 : 0);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Ends a battle: both sides return to state 0 and are dropped, and the paths, counts and phase
     * are reset. Every GameCore unit with no health left gets 1 back, and GameCore.dirty is set.
     */
    public final void clearUnits() {
        for (int n = 0; n < 5; n++) {
            if (allyUnits[n] != null) {
                allyUnits[n].setState(0);
            }
            allyUnits[n] = null;
            if (enemyUnits[n] != null) {
                enemyUnits[n].setState(0);
            }
            enemyUnits[n] = null;
        }
        allyPaths = null;
        enemyPaths = null;
        allyCount = 0;
        enemyCount = 0;
        phase = 0;
        for (int i = 0; i < GameCore.unitCount; i++) {
            if (GameCore.units[i].getHealth() <= 0) {
                GameCore.units[i].setHealth(1);
            }
        }
        GameCore.dirty = true;
    }

    /**
     * Forgets every slot reference without releasing the actors and drops any pending jump; enter
     * runs it before presets fill the slots again.
     */
    void resetSlots() {
        pendingFrame = -1;
        for (int i = 0; i < 105; i++) {
            slots[i] = null;
        }
    }

    /**
     * Writes one value into the unit's path entry; a unit not found on the side that isAlly picks
     * changes nothing.
     */
    public final void setPathPoint(Actor unit, int index, int value) {
        boolean ally = isAlly(unit);
        Actor[] group = ally ? allyUnits : enemyUnits;
        int[][] paths = ally ? allyPaths : enemyPaths;
        for (int i = 0; i < 5; i++) {
            if (group[i] == unit) {
                paths[i][index] = value;
                break;
            }
        }
    }

    /**
     * Adds a hero to a running battle. It takes the first ally entry that is empty or holds an
     * invisible dead actor, and releases that old actor. The slot among 6 to 10 that matches the
     * entry, either empty for an empty entry or holding the old actor, then receives the new one.
     * The unit starts on slot 11, gets a target from getSlotPoint and a path, and goes to state
     * 109. allyPaths must already be built by command 57, and slot 11 must be filled.
     */
    public final void addAlly(Actor unit) {
        if (unit.sprite == null) {
            unit.sprite = new AnimatedSprite();
        }
        if (unit.sprite.sheet == null) {
            unit.sprite.setSpriteSheet(GameCore.sprites[51]);
            unit.sprite.setAnimation(0, -1);
            unit.sprite.frame = -1;
        }
        unit.setPalette(4, -1);
        for (int n = 0; n < 5; n++) {
            boolean free = allyUnits[n] == null;
            if (!free && !allyUnits[n].visible && allyUnits[n].isDead()) {
                free = true;
            }
            if (free) {
                if (allyUnits[n] != null) {
                    releaseUnit(allyUnits[n]);
                }
                for (int k = 6; k <= 10; k++) {
                    if (slots[k] == null && allyUnits[n] == null || slots[k] == allyUnits[n] && allyUnits[n] != null) {
                        slots[k] = unit;
                        allyUnits[n] = unit;
                        unit.zone = this;
                        unit.released = unit.layerIndex != 0;
                        Actor.insertIntoLayer(unit, 0);
                        Actor entry = slots[11];
                        unit.worldX = entry.worldX;
                        unit.worldY = entry.worldY;
                        int[] spot = getSlotPoint(allyUnits[n], allyUnits);
                        allyUnits[n].targetX = spot[0];
                        allyUnits[n].targetY = spot[1];
                        unit.active = true;
                        unit.visible = true;
                        storeSlotPath(allyUnits[n], allyPaths, n);
                        unit.setState(109);
                        unit.kills = 0;
                        return;
                    }
                }
            }
        }
    }

    public final boolean isAlly(Actor unit) {
        boolean found = false;
        for (int n = 0; n < 5; n++) {
            if (allyUnits[n] == unit) {
                found = true;
                break;
            }
        }
        return found;
    }

    public final boolean isEnemy(Actor unit) {
        boolean found = false;
        for (int n = 0; n < 5; n++) {
            if (enemyUnits[n] == unit) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Starts this unit on a group by running initGroupAndFlags, resetSlots, loadPresets and
     * startGroup in that order, so presets land in cleared slots and can overwrite the fresh flags
     * before the first group is chosen.
     */
    public final void enter(int groupRef, int presetId) {
        initGroupAndFlags(groupRef);
        resetSlots();
        loadPresets(presetId);
        startGroup();
    }
}
