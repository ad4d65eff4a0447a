/*
 * Checks under Robolectric that pressing the positive button of the dialog from
 * ActivityMessage.show() does five things: pauses the game once, starts Nt with
 * FLAG_ACTIVITY_CLEAR_TASK and a true extra keyed by Pt's name, destroys the game, finishes the
 * activity, and that Nt built from that intent finishes on create.
 */
package com.solsatra.android.GAND.GloftGATP;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import game.engine.app.GameState;

@RunWith(RobolectricTestRunner.class)
public class ClearTasksClickListenerTest {
    /**
     * Counts pauseApp calls so the test can require exactly one pause on the exit path.
     */
    static final class Game extends GameState {
        int pauses;

        @Override
        public void pauseApp() {
            pauses++;
        }
    }

    @Test
    public void exitButtonPausesClearsTheTaskAndDestroysTheApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Game game = new Game();
        GameState.activity = activity;
        GameState.instance = game;

        ActivityMessage.show();
        // Idling the main looper runs the UI-thread work queued so far, so the dialog exists
        // before it is fetched and the click's effects have landed before the assertions.
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(1, game.pauses);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Nt.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(intent.getBooleanExtra(Pt.getInstance().getName(), false));
        // GameState.destroyApp both sets destroyed and finishes GameState.activity, so these two
        // checks follow from that one call.
        assertTrue(game.destroyed);
        assertTrue(activity.isFinishing());
        assertTrue(Robolectric.buildActivity(Nt.class, intent).create().get().isFinishing());
    }
}
