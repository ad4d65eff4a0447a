/*
 * Builds script words by hand, packs them into bytes and loads them with GameUnit.loadData, then
 * steps frames and checks what each command changes in the town. group() lays out one sequence
 * group, and entry() and gate() build its entries and waits. play() joins the groups behind a
 * count, packs each word as two big-endian bytes, takes a unit from the pool, makes it the focus
 * unit and enters group 0. Each test starts from TravelTest.start(0). tearDown puts back the
 * statics that played commands set, such as slow motion, camera follow and lock, HUD mode and the
 * focus unit.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** GameUnit playing script bytes in the town, frame by frame, and what its commands change. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {
    @Before
    public void setUp() {
        // Starts every test in area 0 through TravelTest's set-up.
        TravelTest.start(0);
    }

    @After
    public void tearDown() {
        // Played commands set these statics, and nothing else in the class clears them, so they
        // would outlive the test.
        GameCore.slowMotion = false;
        GameCore.cameraFollow = false;
        Level.cameraLocked = false;
        Level.hudMode = 0;
        Level.turnEnded = false;
        Level.focusUnit = null;
    }

    /** A sequence group: its frame table of slots, its frame limit, and one sequence on slot with entries {frame, command count, words...}. */
    private static int[] group(int[] table, int limit, int slot, int[]... entries) {
        // Each entry becomes its frame, its command count, the byte length of its command words
        // (two bytes a word) and those words; entry(0, {28}) is {0, 1, 28} and gives 0, 1, 2, 28
        // after the slot word.
        ArrayList<Integer> w = new ArrayList<Integer>(), seq = new ArrayList<Integer>();
        seq.add(slot);
        for (int[] e : entries) {
            seq.add(e[0]);
            seq.add(e[1]);
            seq.add(2 * (e.length - 2));
            for (int k = 2; k < e.length; k++) {
                seq.add(e[k]);
            }
        }
        // The group is laid out as a word 0, the table length, three words per table slot (the
        // slot and two zeros), the frame limit, 1 for the single sequence, the sequence's length
        // in bytes and then the sequence; with an empty table, limit 5 and the entry above, that
        // is 0, 0, 5, 1, 10, 0, 0, 1, 2, 28.
        w.add(0);
        w.add(table.length);
        for (int s : table) {
            w.add(s);
            w.add(0);
            w.add(0);
        }
        w.add(limit);
        w.add(1);
        w.add(2 * seq.size());
        w.addAll(seq);
        return toArray(w);
    }

    private static int[] toArray(ArrayList<Integer> list) {
        int[] words = new int[list.size()];
        for (int k = 0; k < words.length; k++) {
            words[k] = list.get(k);
        }
        return words;
    }

    /** Plays sequence group 0 of the groups (no branching groups, no extra tables) as the focus unit. */
    private static GameUnit play(Actor leader, int[]... groups) {
        ArrayList<Integer> w = new ArrayList<Integer>();
        w.add(groups.length);
        for (int[] g : groups) {
            for (int word : g) {
                w.add(word);
            }
        }
        // These two zero words leave out branching groups and extra tables.
        w.add(0);
        w.add(0);
        // Each word is packed big-endian as its high then low byte, so 760 becomes 2 and 248, and
        // -1 becomes two 0xFF bytes.
        byte[] data = new byte[w.size() * 2];
        for (int k = 0; k < w.size(); k++) {
            data[2 * k] = (byte) (w.get(k) >> 8);
            data[2 * k + 1] = (byte) (int) w.get(k);
        }
        GameUnit.loadData(data);
        GameUnit unit = GameUnit.popFromPool();
        unit.stop();
        if (leader != null) {
            unit.attachTo(leader);
        }
        Level.focusUnit = unit;
        unit.enter(0, -1);
        return unit;
    }

    private static void frames(int n) {
        TravelTest.frames(n);
    }

    /** Paints a frame, as GameCore does, so that the screens' buttons have their places, then taps. */
    private static void tap(int x, int y) {
        // Paints into a throwaway 800 by 480 bitmap with a GameCore built from nulls; only the
        // layout of the buttons matters here.
        new GameCore(null, null).paint(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
        Level.onTap(x, y);
    }

    /** The player drags the view 100 pixels to the left. */
    private static void dragLeft() {
        // The action codes follow Android's down, move and up values: the pointer goes from x 400
        // to 300 on row 100, and processInput applies the drag.
        Level.onPointer(0, 400, 100);
        Level.onPointer(2, 300, 100);
        Level.onPointer(1, 300, 100);
        Level.processInput();
    }

    /** A wait (command 49) until quest q is on. */
    private static int[] gate(int q) {
        // Command 49 with one condition of seven words: kind 1, which checkCondition answers from
        // questActive, with q as its first argument and zeros after it.
        return new int[]{49, 1, 1, q, 0, 0, 0, 0, 0};
    }

    /**
     * Frame number and command count come first, then the commands' words back to back.
     */
    private static int[] entry(int frame, int[]... commands) {
        ArrayList<Integer> w = new ArrayList<Integer>();
        w.add(frame);
        w.add(commands.length);
        for (int[] c : commands) {
            for (int word : c) {
                w.add(word);
            }
        }
        return toArray(w);
    }

    @Test
    public void conditionKindsReadTheGameState() {
        Level.sceneId = 19;
        // Kind 0 compares the scene id.
        assertTrue(GameCore.checkCondition(0, 19, 0, 0));
        assertFalse(GameCore.checkCondition(0, 16, 0, 0));
        Level.questActive[5] = true;
        assertTrue(GameCore.checkCondition(1, 5, 0, 0));
        // Kind 1 asks whether the quest is active and kind 2 whether it is done; setQuestDone
        // turns the first false and the second true.
        assertFalse(GameCore.checkCondition(2, 5, 0, 0));
        Level.setQuestDone(5, false);
        assertTrue(GameCore.checkCondition(2, 5, 0, 0));
        assertFalse(GameCore.checkCondition(1, 5, 0, 0));
        // A new game has 500 coins and one bow (item 21).
        assertTrue(GameCore.checkCondition(3, 1, 500, 0));
        assertFalse(GameCore.checkCondition(3, 1, 501, 0));
        // Kind 4 holds while the item count is at least the amount, and an unknown item fails even
        // for 0.
        assertTrue(GameCore.checkCondition(4, 21, 1, 0));
        assertFalse(GameCore.checkCondition(4, 21, 2, 0));
        assertFalse(GameCore.checkCondition(4, 999, 0, 0));
        Level.showMessage(760);
        // Kind 5 holds only while a message with that text id is shown; once messageMs is 0 it
        // fails.
        assertTrue(GameCore.checkCondition(5, 760, 0, 0));
        assertFalse(GameCore.checkCondition(5, 761, 0, 0));
        Level.messageMs = 0;
        assertFalse(GameCore.checkCondition(5, 760, 0, 0));
        // An unknown kind is false.
        assertFalse(GameCore.checkCondition(9, 0, 0, 0));
    }

    @Test
    public void passedWaitsAdvanceTheLevelsAndTheEndCommandOpensTheWin() {
        Level.levelData = new int[]{1, 2};
        // Tile 3 reads as blocked, as the path test on the map shows; this checks that the end
        // command undoes it.
        Level.setTile(10, 12, (byte) 3);
        GameUnit unit = play(null, group(new int[0], 5, 0,
                // Either of two conditions (80), then both of two (49), then both, of which one waits.
                entry(0, new int[]{80, 2, 0, 16, 0, 0, 0, 0, 0, 0, 19, 0, 0, 0, 0, 0}),
                entry(1, new int[]{49, 2, 0, 19, 0, 0, 0, 0, 0, 3, 1, 100, 0, 0, 0, 0}),
                entry(2, new int[]{49, 2, 0, 19, 0, 0, 0, 0, 0, 5, 760, 0, 0, 0, 0, 0}),
                entry(3, new int[]{28}, new int[]{29}, new int[]{19, 761})));
        assertEquals(1, Level.levelIndex);
        // Frames 0 and 1 pass in the town with 500 coins, and the wait at frame 2 holds frameTime
        // at 2 because message 760 is not shown.
        frames(4);
        assertEquals(2, unit.frameTime);
        assertEquals(1, Level.advanceCount);
        Level.showMessage(760);
        // Showing 760 lets frame 2 pass, and frame 3's commands then move to level 2, open the win
        // screen and show message 761.
        frames(3);
        assertEquals(2, Level.levelIndex);
        assertTrue(Level.levelWon);
        assertEquals(31, Level.sceneId);
        assertEquals("You have won!", Level.screenBody(31));
        assertEquals(761, Level.messageTextId);
        // The end command gives the tiles it names their terrain back.
        assertEquals(Level.terrainAt(10, 12), Level.tileAt(10, 12));
    }

    @Test
    public void screensThatScriptsOpenHoldTheirScriptUntilClosed() {
        // A screen opens on one frame, and command 45 waits on the next while it is up.
        GameUnit unit = play(null, group(new int[0], 7, 0,
                entry(0, new int[]{19, 760}, new int[]{3}), entry(1, new int[]{45}),
                entry(2, new int[]{59, 2}), entry(3, new int[]{45}),
                entry(4, new int[]{37, 1}), entry(5, new int[]{45}),
                entry(6, new int[]{19, 761})));
        // Frame 0 opens screen 53, and command 45 on frame 1 holds frameTime at 1 while it stays
        // up.
        frames(3);
        assertEquals(53, Level.sceneId);
        assertEquals(1, unit.frameTime);
        assertEquals("A troll blocks the bridge!", Level.screenBody(53));
        // A tap at (400, 345) closes each of the three screens in turn, as the scene going back to
        // 19 shows, and command 45 then lets the script go on.
        tap(400, 345);
        assertEquals(19, Level.sceneId);
        frames(3);
        // Command 59 with 2 opens screen 17 with HUD index 2.
        assertEquals(17, Level.sceneId);
        assertEquals(2, Level.hudIndex);
        tap(400, 345);
        frames(3);
        // Command 37 with 1 opens screen 58.
        assertEquals(58, Level.sceneId);
        // Camera mode 1 lets the player drag the view while screen 58 is up.
        int cameraX = Level.cameraX;
        dragLeft();
        assertEquals(cameraX + 100, Level.cameraX);
        assertEquals(58, Level.sceneId);
        tap(400, 345);
        frames(2);
        assertEquals(19, Level.sceneId);
        assertEquals(761, Level.messageTextId);
    }

    @Test
    public void slowMotionMovesTheWorldOnEveryOtherFrame() {
        GameUnit unit = play(null, group(new int[0], 20, 0, entry(0, new int[]{22}), entry(3, new int[]{23})));
        // Command 22 on frame 0 runs as the unit enters, so slow motion is already on.
        assertTrue(GameCore.slowMotion);
        frames(4);
        // At half speed, four frames only bring frameTime to 3, where command 23 turns slow motion
        // off.
        assertEquals(3, unit.frameTime);
        frames(2);
        assertFalse(GameCore.slowMotion);
        int frameTime = unit.frameTime;
        frames(4);
        // Once slow motion is off, every frame adds one to frameTime.
        assertEquals(frameTime + 4, unit.frameTime);
    }

    @Test
    public void cameraFollowsTheAvatarAndALockedCameraIgnoresDrags() {
        Actor hero = Level.heroes[0];
        play(null, group(new int[0], 5, 0,
                entry(0, new int[]{73}, gate(60)),
                entry(1, new int[]{6}, new int[]{12}, gate(61)),
                entry(2, new int[]{11})));
        // Moves the hero 200 px right, in fixed point, after command 73 has run on frame 0.
        hero.setPosition(hero.worldX + Level.toFixed(200), hero.worldY, true);
        frames(1);
        // Following keeps the hero at the horizontal centre of the view: 400 is half the 800 px
        // screen.
        assertEquals(Level.fromFixed(hero.worldX) - 400, Level.cameraX);
        Level.questActive[60] = true;
        frames(2);
        // After commands 6 and 12, neither the hero's 100 px move nor the drag shifts the camera.
        hero.setPosition(hero.worldX - Level.toFixed(100), hero.worldY, true);
        int cameraX = Level.cameraX;
        dragLeft();
        frames(1);
        assertEquals(cameraX, Level.cameraX);
        Level.questActive[61] = true;
        frames(2);
        dragLeft();
        // Command 11 runs once quest 61 is on, and the drag moves the view again.
        assertEquals(cameraX + 100, Level.cameraX);
    }

    @Test
    public void effectAnimationTurnHudAndSubScriptCommands() {
        Actor creature = Actor.findById(101, 0);
        // Zeroed so that the count of 5 below comes from the commands alone.
        Level.unitCount = 0;
        // The tile index is y times mapW plus x, here x 4 and y 3, as the index split in the map
        // path check shows.
        int tile = 3 * Level.mapW + 4;
        GameUnit unit = play(creature, group(new int[]{1}, 6, 0,
                entry(0, new int[]{39, 1, 2, 50}, new int[]{9, 3, -1, 1, 0}, new int[]{62, 1}, new int[]{43}, new int[]{71},
                        new int[]{48}, new int[]{85, tile, 2}),
                entry(1, gate(62)),
                entry(2, new int[]{38}, new int[]{62, 0}, new int[]{70, -1, 101, 1, 0}, new int[]{70, -1, 101, 1, 0}),
                entry(3, gate(63)),
                entry(4, new int[]{70, -1, 101, 1, 1})), group(new int[0], 100, 0));
        // Command 39 put a type 23 actor in slot 50, and it follows the creature that leads the
        // unit.
        Actor effect = unit.slots[50];
        assertEquals(23, effect.typeId);
        creature.setPosition(creature.worldX + Level.toFixed(30), creature.worldY, true);
        frames(1);
        assertEquals(creature.worldX, effect.worldX);
        assertEquals(3, Level.heroes[0].sprite.getRequestedAnimation());
        assertEquals(1, Level.heroes[0].flipFlags & 1);
        assertEquals(0, Level.townButtons().length);
        assertEquals(5, Level.unitCount);
        // Command 85 set tile (4, 3) to 2, which blocks it.
        assertEquals(2, Level.tileAt(4, 3));
        assertTrue(Level.isTileBlocked(4, 3));
        // The player's turn is over: the battle HUD takes taps but uses no skill until the next turn.
        Level.sceneId = 16;
        Level.resultPanel = 0;
        Level.playerZone = unit;
        Level.battleHudShown[3] = Level.battleFlags[71] = true;
        // The tap is taken, but battleFlags[71] stays set until entry 2 has run.
        assertTrue(Level.onBattleHudTap(735, 262));
        assertTrue(Level.battleFlags[71]);
        Level.sceneId = 19;
        Level.questActive[62] = true;
        frames(2);
        Level.sceneId = 16;
        // After quest 62 lets entry 2 run, the same tap clears battleFlags[71].
        assertTrue(Level.onBattleHudTap(735, 262));
        assertFalse(Level.battleFlags[71]);
        Level.sceneId = 19;
        Level.playerZone = Level.areaZone;
        assertEquals(2, Level.townButtons().length);
        // The two identical 70 commands leave one copy of group 1, and the later one with last
        // word 1 adds a second.
        assertEquals(1, copiesOfGroup1(creature));
        Level.questActive[63] = true;
        frames(2);
        assertEquals(2, copiesOfGroup1(creature));
        // The group ends: its slots are cleared and the effect goes back to the pool.
        frames(2);
        assertNull(unit.slots[50]);
        assertNull(effect.zone);
        assertTrue(GameCore.links.isEmpty());
    }

    /**
     * Counts the static group 1 units still running, and checks that each one follows the given
     * leader.
     */
    private static int copiesOfGroup1(Actor leader) {
        int copies = 0;
        for (GameUnit u = GameUnit.activeHead; u != null; u = u.next) {
            if (u.isStatic && u.groupId == 1 && !u.finished) {
                assertSame(leader, u.leader);
                copies++;
            }
        }
        return copies;
    }

    @Test
    public void spawnEntryCommandRegistersASpawnThatPlaysItsUnitsScript() throws Exception {
        // Command 82: unit type 20 (the den's script group 1), no cooldown, at any energy, uid 9.
        play(null, group(new int[0], 2, 0, entry(0, new int[]{82, 20, 0, 600, 400, 0, 0, 0, 100, 9})), group(new int[0], 100, 0));
        frames(1);
        int copies = 0;
        // Only a placed static unit of group 1, which the spawn's unit type plays, counts.
        for (GameUnit u = GameUnit.activeHead; u != null; u = u.next) {
            copies += u.isStatic && u.groupId == 1 && u.placed ? 1 : 0;
        }
        assertEquals(1, copies);
    }
}
