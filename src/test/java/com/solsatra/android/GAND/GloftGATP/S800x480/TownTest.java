/*
 * Drives the town rules straight through the static state of Level, Actor and GameCore under
 * Robolectric, with no painting. Each test starts from a newly set-up game with area 0 loaded and
 * two frames already run. It then calls game methods or frames() and checks the shared static
 * fields. A frame applies any queued pendingState before update, so a scene change caused by a tap
 * becomes visible only after the next frame. Tests share all of this state through statics, so
 * setUp has to reset what they depend on.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import game.engine.app.GameState;

/** The town's rules on Level's statics: area 0 of a new game, frames run without painting. */
@RunWith(RobolectricTestRunner.class)
public class TownTest {
    @Before
    public void setUp() {
        // The activity gives the game a file store; the save test deletes Level.SAVE_FILE through
        // it.
        GameState.activity = Robolectric.buildActivity(Activity.class).get();
        GLLib.screenWidth = 800;
        GLLib.screenHeight = 480;
        GLLib.frameMillis = 33;
        GameCore.setUpGame();
        // Clears any state change left queued from an earlier test, so the first frames apply
        // none.
        Level.pendingState = -1;
        Level.loadArea(0);
        // Two frames update and sort the area's actors before a test looks at them.
        frames(2);
    }

    /**
     * The order matters: the queued state is applied first, so a scene set during the previous
     * frame is live while update runs.
     */
    static void frames(int n) {
        for (int k = 0; k < n; k++) {
            Level.applyPendingState();
            GameCore.update();
            Actor.sortForDrawing();
        }
    }

    @Test
    public void collectingSpendsEnergyOrOpensTheNotEnoughPopup() {
        Actor farm = Level.buildingActor(0);
        // Zeroing field 5 of the farm's row lets the next frame put the farm into state 11, the
        // state from which a tap collects.
        Level.buildings[0][5] = 0;
        frames(1);
        assertEquals(11, farm.state);
        // One unit of stat 4 pays for the first collect and leaves 0, so the second collect below
        // cannot be paid.
        Level.playerStats[4] = 1;
        int coins = Level.playerStats[1];
        farm.handleEvent(6, 19);
        assertEquals(0, Level.playerStats[4]);
        assertEquals(10, farm.state);
        // Walks layer 0's actor list to the first actor of type 21; the loop relies on one being
        // there.
        Actor drop = Actor.layerHeads[0];
        while (drop.typeId != 21) {
            drop = drop.nextActor;
        }
        assertEquals(32, drop.state);
        // attributes[6] of the drop, 15, is exactly what the coins rise by below.
        assertEquals(15, drop.attributes[6]);
        // It lies a few seconds, then flies to the coins counter.
        for (int k = 0; k < 400 && Level.playerStats[1] == coins; k++) {
            frames(1);
        }
        assertEquals(coins + 15, Level.playerStats[1]);

        Level.buildings[0][5] = 0;
        frames(1);
        farm.handleEvent(6, 19);
        // The refusal is queued in pendingState, so a frame must run before sceneId shows it.
        frames(1);
        assertEquals(44, Level.sceneId);
        assertEquals(152, Level.popupTextId);
        // The farm stays in state 11, so nothing was collected on credit.
        assertEquals(11, farm.state);
        Level.onScreenButton(44, 0);
        assertEquals(19, Level.sceneId);
    }

    @Test
    public void anUpgradeIsPaidThenRaisesTheLevelWhenItsTimeIsUp() {
        Actor farm = Level.buildingActor(0);
        // With 99 coins the upgrade is refused; the 150 → 50 step below puts its cost at 100.
        Level.playerStats[1] = 99;
        Level.startUpgrade(farm);
        frames(1);
        assertEquals(44, Level.sceneId);
        assertEquals(716, Level.popupTextId);
        assertEquals(99, Level.playerStats[1]);
        assertEquals(10, farm.state);
        // The refusal screen must be closed before the retry.
        Level.closeScreen();

        Level.playerStats[1] = 150;
        Level.startUpgrade(farm);
        assertEquals(50, Level.playerStats[1]);
        assertEquals(12, farm.state);
        // 250 frames at 33 ms give 8250 ms, just past the 8000 set here.
        assertEquals(8000, Level.buildings[0][5]);
        // With the upgrade hint (quest 43) open, the end reopens the farm's own menu.
        Level.questActive[43] = true;
        frames(250);
        assertEquals(50, Level.sceneId);
        assertSame(farm, Level.activeActor);
        Level.closeScreen();
        assertEquals(16, farm.state);
        assertEquals(2, Level.buildingLevel(0));
        assertEquals(2, farm.attributes[13]);
        assertEquals(22, Level.buildingYield(0));
        farm.handleEvent(6, 19);
        frames(1);
        // screenBody(34) reads the text of the screen that this tap opened.
        assertEquals("Upgrade done! Production +50 percent", Level.screenBody(34));
        Level.onScreenButton(34, 0);
        assertEquals(10, farm.state);
        assertNull(farm.marker);
    }

    @Test
    public void buildingsArePlacedOnlyOnFreeLand() {
        Actor tower = Level.buildingActor(1);
        Level.startPlacement(tower);
        // Before placement this tile reads 0; the save test checks that it still reads 0 after
        // reload.
        assertEquals(0, Level.tileAt(17, 12));
        Level.moveBuilding(13, 22);
        assertFalse(Level.placementValid);
        // An invalid spot makes confirm do nothing, so the tower stays the placing actor.
        Level.confirmPlacement();
        assertSame(tower, Level.placingActor);
        Level.moveBuilding(1, 1);
        assertFalse(Level.placementValid);
        Level.moveBuilding(25, 12);
        assertTrue(Level.placementValid);
        Level.confirmPlacement();
        assertNull(Level.placingActor);
        // buildings[1][1] keeps the tile x of the new origin, 25; a tile under the placed
        // footprint now reads 3.
        assertEquals(25, Level.buildings[1][1]);
        assertEquals(3, Level.tileAt(26, 13));

        // A new building is paid when it is set down; cancelled, it is gone.
        int count = Level.nextBuildingIndex;
        Level.playerStats[1] = 150;
        Level.startBuilding(0);
        Level.cancelPlacement();
        assertEquals(count, Level.nextBuildingIndex);
        Level.startBuilding(0);
        Level.moveBuilding(5, 30);
        Level.confirmPlacement();
        assertEquals(count + 1, Level.nextBuildingIndex);
        // The confirmed farm costs 100: 150 − 100 = 50.
        assertEquals(50, Level.playerStats[1]);
        assertEquals(3, Level.tileAt(7, 31));
    }

    @Test
    public void tradingNeedsCoinsToBuyAndGoodsToSell() {
        // Tapping building 2 opens its trade on the herbs item, in lots of 3.
        Level.buildingActor(2).handleEvent(6, 19);
        int herbs = Level.itemIndexOf(26);
        assertEquals(herbs, Level.tradeItem);
        assertEquals(3, Level.tradeAmount);
        Level.playerStats[1] = 44;
        Level.trade(true);
        // 44 coins is one short: the buy is refused with text 716, the same one the refused
        // upgrade showed, and the sell is refused with text 725 because the bag holds no herbs.
        assertEquals(716, Level.popupTextId);
        Level.trade(false);
        assertEquals(725, Level.popupTextId);
        assertEquals(44, Level.playerStats[1]);
        assertEquals(0, Level.inventory[herbs]);
        Level.playerStats[1] = 45;
        // With 45 coins the lot of 3 costs all of them, and selling it gives all 45 back.
        Level.trade(true);
        assertEquals(0, Level.playerStats[1]);
        assertEquals(3, Level.inventory[herbs]);
        Level.trade(false);
        assertEquals(45, Level.playerStats[1]);
        assertEquals(0, Level.inventory[herbs]);
    }

    @Test
    public void equippingSwapsItemsBetweenTheBagAndTheHero() {
        int sword = Level.itemIndexOf(20), bow = Level.itemIndexOf(21);
        int[] hero = Level.heroes[0].attributes;
        // Using the bow from the bag puts it in hero slot 19 and returns the sword to the bag.
        Level.useItem(bow);
        assertEquals(bow, hero[19]);
        assertEquals(0, Level.inventory[bow]);
        assertEquals(1, Level.inventory[sword]);
        // Slot 23 drops by the sword's 6 and gains the bow's 9: 12 − 6 + 9 = 15.
        assertEquals(12 - 6 + 9, hero[23]);
        Level.useItem(Level.itemIndexOf(24));
        // Item 24 starts a boost of kind 13 whose entry [1] is 60000.
        assertEquals(60000, Level.activeBoosts[Level.findBoost(13)][1]);
    }

    @Test
    public void aSavedGameComesBackAtTheNextStart() {
        // Each of these changes (coins, equipped bow, state record 77, stats[0], tower position)
        // must come back after the reload.
        Level.playerStats[1] = 321;
        Level.useItem(Level.itemIndexOf(21));
        int record = Level.allocStateRecord();
        Level.stateRecords[record][0] = 77;
        Level.stateRecords[record][1] = 21;
        GameCore.stats[0] = 4;
        Level.startPlacement(Level.buildingActor(1));
        Level.moveBuilding(25, 12);
        Level.confirmPlacement();

        Level.createParty();
        // A new game resets coins to 500; loadGame then returns the saved area, 0, and loadArea
        // must run to rebuild it.
        GameCore.newGame();
        assertEquals(500, Level.playerStats[1]);
        assertEquals(0, Level.loadGame());
        Level.loadArea(0);
        assertEquals(321, Level.playerStats[1]);
        assertEquals(Level.itemIndexOf(21), Level.heroes[0].attributes[19]);
        assertEquals(21, Level.stateRecords[Level.findStateRecord(77)][1]);
        assertEquals(4, GameCore.stats[0]);
        assertEquals(3, Level.tileAt(26, 13));
        assertEquals(0, Level.tileAt(17, 12));
        // pixelToTile writes the tile of the tower's pixel position into Level.tmp; tmp[0] is its
        // x, 25.
        Level.pixelToTile(Level.fromFixed(Level.buildingActor(1).worldX), Level.fromFixed(Level.buildingActor(1).worldY), Level.tmp);
        assertEquals(25, Level.tmp[0]);

        // Without a save the new game stands.
        GameState.activity.deleteFile(Level.SAVE_FILE);
        GameCore.newGame();
        // Without the file, loadGame returns -1 and the new game's 500 coins stand.
        assertEquals(-1, Level.loadGame());
        assertEquals(500, Level.playerStats[1]);
    }
}
