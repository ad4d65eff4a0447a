/*
 * Plays the tutorial's tasks, the hidden-object scene in area 2 and the board in area 3 through
 * simulated taps. step is one unpainted frame. It also loads an area queued in pendingArea and
 * processes input, so pointer events take effect. tap presses and releases at one point, then runs
 * two steps. Tests read task progress, visibility and grid cells from statics. The last test saves
 * the game and loads it back through the activity's files.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import game.engine.app.GameState;

/** The tutorial's tasks, the hidden-object scene and the board, played with taps frame by frame. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    @Before
    public void setUp() {
        GLLib.screenWidth = 800;
        GLLib.screenHeight = 480;
        GLLib.frameMillis = 33;
        GameCore.setUpGame();
        // Clears the tutorial, sets scene 19 and clears both pending values, so the first step
        // loads nothing.
        Level.tutorialTask = -1;
        Level.sceneId = 19;
        Level.pendingState = Level.pendingArea = -1;
    }

    /** One frame of the game without its painting. */
    private static void step() {
        if (Level.pendingArea >= 0) {
            // pendingArea is cleared before loading, so an area queued during the load is kept for
            // the next step.
            int area = Level.pendingArea;
            Level.pendingArea = -1;
            Level.loadArea(area);
        }
        Level.applyPendingState();
        Level.processInput();
        GameCore.update();
        Actor.sortForDrawing();
    }

    private static void tap(int x, int y) {
        // Pointer events 0 and 1 are the press and the release.
        Level.onPointer(0, x, y);
        Level.onPointer(1, x, y);
        step();
        step();
    }

    private static void tap(Actor actor) {
        // getBounds fills tmp; the tap goes to the midpoint of tmp[0]/tmp[2] and of tmp[1]/tmp[3].
        actor.getBounds(Level.tmp, true);
        tap((Level.tmp[0] + Level.tmp[2]) / 2, (Level.tmp[1] + Level.tmp[3]) / 2);
    }

    /** Brings a travel arrow on screen (Actor handles no actor off it), then presses and releases it where Actor paints it. */
    private static void tapArrow(Actor arrow) {
        Level.centerCameraAt(Level.fromFixed(arrow.worldX), Level.fromFixed(arrow.worldY));
        step();
        int anim = arrow.sprite.animation;
        // Animation 1 shifts the tap 45 px right, animation 3 shifts it 45 px left, and any other
        // animation keeps it centred; the tap is always 20 px above screenY.
        tap(arrow.screenX + (anim == 1 ? 45 : anim == 3 ? -45 : 0), arrow.screenY - 20);
    }

    @Test
    public void eachKindOfTaskLeadsToTheNextUntilTheTutorialEnds() {
        Level.startTutorial();
        Level.loadArea(0);
        step();
        assertTrue(Level.isTutorial());
        assertTrue(Level.tutorialStepActive[1]);
        Actor farm = Level.tutorialTarget();
        assertTrue(farm.interactable);
        // Tapping a building other than the target leaves task 0 as it is.
        tap(Level.buildingActor(2));
        assertEquals(19, Level.sceneId);
        assertEquals(0, Level.tutorialTask);
        tap(farm);
        assertEquals(50, Level.sceneId);
        assertEquals(1, Level.tutorialTask);
        Level.closeScreen();
        // The collect target stays -1 until field 5 of the farm's data is zeroed and two steps
        // have run.
        assertEquals(-1, Level.tutorialCollectTarget(1));
        Level.setBuildingData(farm.attributes[19], 5, 0);
        step();
        step();
        assertEquals(1, Level.tutorialCollectTarget(1));
        int energy = Level.getStat(4);
        tap(farm);
        // The collecting tap costs one energy and moves the tutorial to task 2.
        assertEquals(energy - 1, Level.getStat(4));
        assertEquals(2, Level.tutorialTask);
        tap(farm);
        assertEquals(3, Level.tutorialTask);
        assertTrue(Level.questActive[43]);
        Level.closeScreen();
        assertTrue(Level.tutorialStepActive[3]);
        tapArrow(Level.tutorialTarget());
        assertEquals(4, Level.tutorialTask);
        // The arrow has queued a travel; clearing it and loading the area directly keeps step from
        // loading it a second time.
        Level.pendingArea = -1;
        Level.loadArea(1);
        step();
        // Arrow 0 is not the target, so task 4 stays.
        tapArrow(Actor.findArrow(0));
        assertEquals(4, Level.tutorialTask);
        tapArrow(Level.tutorialTarget());
        assertEquals(5, Level.tutorialTask);
        Level.pendingArea = -1;
        Level.loadArea(2);
        step();
        assertTrue(Level.tutorialStepActive[0]);
        // Object 302 is not the target either; only the target's tap ends the tutorial and opens
        // scene 34.
        tap(Actor.findById(302, 0));
        assertEquals(5, Level.tutorialTask);
        tap(Level.tutorialTarget());
        assertFalse(Level.isTutorial());
        assertEquals(34, Level.sceneId);
        assertFalse(Level.tutorialTravelPending);
    }

    @Test
    public void hiddenObjectsAreFoundGroupByGroupUntilTheSceneEnds() {
        Level.loadArea(2);
        step();
        // Both groups hold 3 objects; object 304 of the second group stays hidden until the first
        // group is found.
        assertEquals(3, Level.hiddenObjectCounts[0]);
        assertEquals(3, Level.hiddenObjectCounts[1]);
        Actor ring = Actor.findById(304, 0);
        assertFalse(ring.visible);
        for (int uid = 301; uid <= 303; uid++) {
            // Each find opens a screen, which must be closed before the next tap.
            Level.closeScreen();
            tap(Actor.findById(uid, 0));
        }
        step();
        assertEquals(3, Level.hiddenFound);
        assertTrue(ring.visible);
        assertTrue(Actor.findById(311, 0).visible);
        // After leaving and reloading the area, found objects stay hidden and the count stays at
        // 3.
        Level.loadArea(1);
        Level.loadArea(2);
        step();
        assertFalse(Actor.findById(301, 0).visible);
        assertEquals(3, Level.hiddenFound);
        for (int uid = 304; uid <= 306; uid++) {
            Level.closeScreen();
            tap(Actor.findById(uid, 0));
        }
        assertEquals(6, Level.hiddenFound);
        // The sixth find opens scene 34; closing it queues area 1.
        assertEquals(34, Level.sceneId);
        Level.closeScreen();
        step();
        assertEquals(1, Level.pendingArea);
    }

    @Test
    public void aBoardCellGoesOnlyNextToClearedLandAndStaysGoneAfterAReload() {
        Level.loadArea(3);
        step();
        // Cell 0 is already gone when the board loads.
        assertNull(Actor.gridCells[0]);
        Actor inner = Actor.gridCells[7];
        // Cell 7 is not next to cleared land yet, so the tap leaves it.
        tap(inner.screenX, inner.screenY);
        assertNotNull(Actor.gridCells[7]);
        assertEquals(22, Actor.gridCells[1].state);
        tap(Actor.gridCells[1].screenX, Actor.gridCells[1].screenY);
        assertNull(Actor.gridCells[1]);
        // Clearing cell 1 stores 21 in state record 401, and this is what keeps the cell gone
        // after the reload.
        assertEquals(21, Level.stateRecords[Level.findStateRecord(401)][1]);
        Level.loadArea(2);
        Level.loadArea(3);
        step();
        assertNull(Actor.gridCells[1]);
        inner = Actor.gridCells[7];
        tap(inner.screenX, inner.screenY);
        // After cell 1 is cleared, cell 7 can go too.
        assertNull(Actor.gridCells[7]);
    }

    @Test
    public void theTutorialAndTheBoardComeBackAtTheNextStart() {
        // The save needs the activity's file store.
        GameState.activity = Robolectric.buildActivity(Activity.class).get();
        Level.startTutorial();
        Level.loadArea(3);
        step();
        tap(Actor.gridCells[1].screenX, Actor.gridCells[1].screenY);
        // Setting field 4 of task 0 to 1 lets the next step move the tutorial to task 1.
        Level.tutorialTasks[0][4] = 1;
        step();
        assertEquals(1, Level.tutorialTask);

        Level.startTutorial();
        GameCore.newGame();
        // loadGame returns the saved area, 3, and then restores the task, the tutorial step and
        // the board's cells.
        assertEquals(3, Level.loadGame());
        Level.loadArea(3);
        assertEquals(1, Level.tutorialTask);
        assertTrue(Level.tutorialStepActive[2]);
        assertNull(Actor.gridCells[1]);
        assertNotNull(Actor.gridCells[7]);
    }
}
