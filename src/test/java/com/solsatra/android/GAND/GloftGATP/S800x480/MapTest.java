package com.solsatra.android.GAND.GloftGATP.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    static void loadTown() {
        GLLib.screenWidth = 800;
        GLLib.screenHeight = 480;
        GameCore.setUpGame();
        Level.loadArea(0);
    }

    @Test
    public void tileAndPixelConversionsInvertEachOtherAndStayOnTheMap() {
        loadTown();
        int[] out = new int[2];
        for (int[] tile : new int[][]{{0, 0}, {39, 0}, {0, 39}, {12, 30}}) {
            Level.fillPoint(tile[0], tile[1], out);
            int x = out[0], y = out[1];
            // The centre and points inside the diamond (up to 23 px across, 11 px up or down) map back.
            for (int[] d : new int[][]{{0, 0}, {23, 0}, {-23, 0}, {0, 11}, {0, -11}, {11, 5}}) {
                Level.pixelToTile(x + d[0], y + d[1], out);
                assertArrayEquals(tile, new int[]{out[0], out[1]});
            }
        }
        // +1 tile x is (+24, -12) px and +1 tile y is (+24, +12) px.
        Level.fillPoint(5, 5, out);
        int[] base = out.clone();
        Level.fillPoint(6, 5, out);
        assertArrayEquals(new int[]{base[0] + 24, base[1] - 12}, out);
        Level.centerCameraAt(base[0], base[1]);
        Level.tileToScreen(5, 5, out);
        Level.screenToTile(out[0], out[1], out);
        assertArrayEquals(new int[]{5, 5}, out);
        // Off the map every tile reads blocked, for units and creatures, and writes are ignored.
        assertEquals(3, Level.tileAt(-1, 5));
        assertTrue(Level.isTileBlocked(40, 0));
        assertTrue(Level.isNoWanderTile(0, -3));
        Level.setTile(-1, 5, (byte) 0);
        assertEquals(3, Level.tileAt(-1, 5));
        // The camera stays on the map.
        Level.centerCameraAt(-5000, 99999);
        assertEquals(0, Level.cameraX);
        assertEquals(Level.mapPixelsHigh() - Level.viewHeight, Level.cameraY);
    }

    @Test
    public void buildingsBlockPathsAndUnitsDrawInFrontOfOrBehindThemByDepth() {
        loadTown();
        // The producer registered at tile (12, 12) with a 3 by 2 footprint blocks it.
        assertTrue(Level.isTileBlocked(14, 13));
        assertFalse(Level.isTileBlocked(15, 13));
        Actor building = Level.buildingActor(0);
        Actor hero = Level.heroes[0];
        assertTrue(order(hero, 12, 15) > order(building, 0, 0));
        assertTrue(order(hero, 15, 11) < order(building, 0, 0));
        // A path from one side of the building to the other goes around it.
        hero.computePath(fixed(11, 13, 0), fixed(11, 13, 1), fixed(15, 13, 0), fixed(15, 13, 1));
        for (int k = 0; k < hero.pathSteps.length; k++) {
            assertFalse(Level.isTileBlocked(hero.pathSteps[k] % Level.mapW, hero.pathSteps[k] / Level.mapW));
        }
        assertTrue(hero.pathSteps.length > 5);
        // A row or column check runs toward either side of the start.
        assertTrue(GameUnit.lineBlocked(15, 13, 13, 13));
        assertTrue(GameUnit.lineBlocked(13, 15, 13, 13));
        assertFalse(GameUnit.lineBlocked(15, 13, 15, 15));
    }

    @Test
    public void aWalkThatStartsUpwardKeepsGoingUpBeforeItTurns() {
        loadTown();
        Level.setTile(5, 30, (byte) 3);
        PathFinder finder = Level.pathFinder;
        finder.setBlockMask(5);
        finder.findPath(7, 32, 0, 5, 29);
        // Up twice, then diagonally past the blocked tile and left: two turns, not three.
        int[][] steps = {{5, 29}, {6, 29}, {7, 30}, {7, 31}, {7, 32}};
        assertEquals(steps.length, finder.getPathLength());
        for (int k = 0; k < steps.length; k++) {
            assertArrayEquals(steps[k], new int[]{finder.getX(k), finder.getY(k)});
        }
    }

    @Test
    public void anActorAddedInFrontOfAllOthersJoinsTheReusedOrderAtItsEnd() {
        loadTown();
        // The board with every actor in view: the last frame's order is reused, and the hero comes
        // in at the head, as a newly linked actor does, on the tile drawn over all others.
        Level.loadArea(3);
        Level.cullMarginX = Level.cullMarginY = 5000;
        try {
            Actor.sortForDrawing();
            Actor hero = Level.heroes[0];
            hero.unlink();
            hero.drawOrder = 0;
            hero.setPosition(fixed(1, 64, 0), fixed(1, 64, 1), true);
            Actor.insertIntoLayer(hero, 0);
            Actor.sortForDrawing();
            assertSame(hero, Actor.layerTails[0]);
            assertNull(hero.nextActor);
        } finally {
            Level.cullMarginX = Level.cullMarginY = 96;
        }
    }

    private static int fixed(int tx, int ty, int axis) {
        int[] out = new int[2];
        Level.fillPoint(tx, ty, out);
        return Level.toFixed(out[axis]);
    }

    /** Places actor on a tile (when given), sorts, and answers its place in the draw order. */
    private static int order(Actor actor, int tx, int ty) {
        if (tx != 0) {
            actor.setPosition(fixed(tx, ty, 0), fixed(tx, ty, 1), true);
            Level.centerCameraAt(Level.fromFixed(actor.worldX), Level.fromFixed(actor.worldY));
        }
        Actor.sortForDrawing();
        int index = 0;
        for (Actor a = Actor.layerHeads[0]; a != actor; a = a.nextActor) {
            index++;
        }
        return index;
    }
}
