/*
 * Launches the Start activity under Robolectric and checks the game loop: it paints a frame, stops
 * counting frames while paused and counts again after resuming. waitForFrames idles the main
 * looper in 25 ms steps until Level.frameCounter has grown, and tearDown destroys the GameState
 * instance so the loop does not carry into the next test.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.solsatra.android.GAND.GloftGATP.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import game.engine.app.GameState;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ActivityController<Start> controller;

    @After
    public void tearDown() {
        if (GameState.instance != null) {
            GameState.instance.destroyApp();
        }
    }

    /** Idles the UI thread until the game has painted more than frames frames. */
    static void waitForFrames(int frames) throws InterruptedException {
        int start = Level.frameCounter;
        // The loop gives up after 400 rounds without failing, so callers check frameCounter
        // themselves.
        for (int i = 0; i < 400 && Level.frameCounter < start + frames; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRunsTheLoopAndPausePausesIt() throws Exception {
        controller = Robolectric.buildActivity(Start.class).setup();
        waitForFrames(5);
        GameView view = GloftGATP.gameLoop.getView();
        assertNotNull(view);
        Bitmap frame = view.getFrame();
        int painted = 0;
        // Counts every eighth pixel in each direction whose colour, ignoring alpha, isn't black.
        for (int y = 0; y < frame.getHeight(); y += 8) {
            for (int x = 0; x < frame.getWidth(); x += 8) {
                if ((frame.getPixel(x, y) & 0xFFFFFF) != 0) {
                    painted++;
                }
            }
        }
        assertTrue("painted " + painted, painted > 1000);
        controller.pause();
        int paused = Level.frameCounter;
        Thread.sleep(300);
        // One more frame is allowed for a frame already under way when the pause arrives.
        assertTrue(Level.frameCounter <= paused + 1);
        controller.resume();
        waitForFrames(3);
        assertTrue(Level.frameCounter > paused + 2);
    }
}
