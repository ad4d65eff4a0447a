/*
 * Tests travel between areas, the encounter cut scene and its battle, and the script reader, all
 * through static game state. start seeds GLLib with 5, sets up a game, loads an area and runs one
 * frame. frames steps the game without painting. framesUntil waits on a condition for at most 3000
 * frames and fails if it still does not hold, so a stuck battle ends the test instead of hanging
 * it. The script reader is checked on the bundled data and on a small table built in the test.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Travel, the encounter script and its battle, driven on the game's statics frame by frame. */
@RunWith(RobolectricTestRunner.class)
public class TravelTest {
    static void start(int area) {
        GLLib.screenWidth = 800;
        GLLib.screenHeight = 480;
        GLLib.frameMillis = 33;
        GLLib.setSeed(5);
        GameCore.setUpGame();
        Level.loadArea(area);
        frames(1);
    }

    /** Runs frames like GameCore.frame without painting; the victory pose is cut short. */
    static void frames(int n) {
        for (int k = 0; k < n; k++) {
            // The frame counter is advanced here because these frames do not go through
            // GameCore.frame.
            Level.frameCounter++;
            Level.applyPendingState();
            GameCore.update();
            Actor.sortForDrawing();
            Level.battleEndTime = 0;
        }
    }

    private static void framesUntil(java.util.function.BooleanSupplier done) {
        // 3000 frames at 33 ms is 99 s of game time.
        for (int k = 0; k < 3000 && !done.getAsBoolean(); k++) {
            frames(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Sums the health of the enemy units in the player's zone, counting empty slots as 0.
     */
    private static int enemyHealth() {
        int health = 0;
        for (Actor enemy : Level.playerZone.enemyUnits) {
            health += enemy == null ? 0 : enemy.getHealth();
        }
        return health;
    }

    /**
     * Packs each int as a big-endian 16-bit word, keeping only its low 16 bits: 0x0102 becomes
     * bytes 1, 2.
     */
    private static byte[] words(int... words) {
        byte[] data = new byte[words.length * 2];
        for (int k = 0; k < words.length; k++) {
            data[2 * k] = (byte) (words[k] >> 8);
            data[2 * k + 1] = (byte) words[k];
        }
        return data;
    }

    @Test
    public void scriptReaderReadsTheGroupsAndEachExtraTableByItsLength() throws Exception {
        // The bundled script has 2 sequences, the first with 9 entries.
        GameUnit.loadData(GameCore.readResource("/data/script.bin"));
        assertEquals(2, GameUnit.sequences.length);
        assertEquals(9, GameUnit.sequences[0].length);
        assertEquals(2, GameUnit.sequences[1][0][0]);
        GameUnit.loadData(words(0, 0, 2, 0, 2, 5, 6));
        // extraTable is private, so reflection reads it; its entry 1 must hold the last two words,
        // 5 and 6.
        Field extra = GameUnit.class.getDeclaredField("extraTable");
        extra.setAccessible(true);
        assertArrayEquals(new short[]{5, 6}, ((short[][]) extra.get(null))[1]);
    }

    @Test
    public void paidArrowIsRefusedWithoutEnergyAndTravelsOnceTheCountdownGaveSome() {
        start(0);
        Actor arrow = Actor.findArrow(1);
        Level.playerStats[4] = 19;
        // Events 8 and 9 are the press and the release on the arrow.
        arrow.handleEvent(8, 19);
        arrow.handleEvent(9, 19);
        // With 19 energy no area is queued; the refusal is queued as state 44 with text 152, and
        // the energy is untouched.
        assertEquals(-1, Level.pendingArea);
        assertEquals(44, Level.pendingState);
        assertEquals(152, Level.popupTextId);
        assertEquals(19, Level.getStat(4));
        frames(1);
        Level.closeScreen();
        // A single updateTravel with 30000 ms per frame moves the countdown on by 30 s in one
        // call; 33 ms is restored at once so later frames run normally.
        GLLib.frameMillis = 30000;
        Level.updateTravel();
        GLLib.frameMillis = 33;
        arrow.handleEvent(8, 19);
        arrow.handleEvent(9, 19);
        assertEquals(1, Level.pendingArea);
        // Now the move is accepted: area 1 is queued and energy is left at 0.
        assertEquals(0, Level.getStat(4));
    }

    @Test
    public void fightPlaysTheCutSceneThenABattleWhoseWinIsCounted() {
        start(1);
        // The counter in stats[18] goes from 2 to 3 with the win.
        GameCore.stats[18] = 2;
        Level.startEncounter(Actor.findById(201, 0));
        frames(1);
        // During the cut scene input is off and message 760 shows; scene 16 turns it back on.
        assertFalse(Level.inputEnabled);
        assertEquals(760, Level.messageTextId);
        framesUntil(() -> Level.sceneId == 16);
        assertTrue(Level.inputEnabled);
        int before = enemyHealth();
        assertTrue(Level.onBattleHudTap(735, 262));
        assertFalse(Level.battleFlags[71]);
        // Waits until the enemies have lost at least 3 × 45 = 135 health in total.
        framesUntil(() -> enemyHealth() <= before - 3 * 45);
        framesUntil(() -> Level.battleFlags[83]);
        // Once flag 83 is set, this tap arms the critical.
        assertTrue(Level.onBattleHudTap(100, 300));
        assertTrue(Actor.criticalArmed);
        // The battle is over once the player's zone is the area's zone again.
        framesUntil(() -> Level.playerZone == Level.areaZone);
        assertEquals(1, Level.resultPanel);
        assertEquals(1, GameCore.stats[0]);
        assertEquals(3, GameCore.stats[18]);
        assertEquals(3, GameCore.stats[2]);
        // The tap on the result panel closes it; after one frame scene 19 is back and arrow 0
        // shows.
        assertTrue(Level.onBattleHudTap(400, 330));
        frames(1);
        assertEquals(19, Level.sceneId);
        assertTrue(Actor.findArrow(0).visible);
    }

    @Test
    public void lostBattleEndsTheStreakAndThePartyReturnsWithOneHealth() {
        start(1);
        GameCore.stats[18] = 2;
        for (Actor hero : Level.heroes) {
            // Health 1 and nothing in slot 23 make the party lose.
            hero.attributes[22] = 1;
            hero.attributes[23] = 0;
        }
        Level.startEncounter(Actor.findById(201, 0));
        framesUntil(() -> Level.playerZone == Level.areaZone);
        assertEquals(1, GameCore.stats[1]);
        // The loss adds 1 to stats[1], sets the counter in stats[18] back to 0, and shows no
        // result panel.
        assertEquals(0, GameCore.stats[18]);
        assertEquals(100, GameCore.hpPercent);
        assertEquals(-1, Level.resultPanel);
        for (Actor hero : Level.heroes) {
            assertEquals(1, hero.getHealth());
        }
        assertTrue(Level.heroes[0].visible);
    }
}
