package com.solsatra.android.GAND.GloftGATP.S800x480;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solsatra.android.GAND.GloftGATP.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import game.engine.app.GameState;
import stub.StubServer;

/**
 * The run command: starts the game from Start under Robolectric with the stand-in server, then
 * plays the script named by -Drun.script, one command a line, in real time:
 * "tap x y", "tapactor uid" (the middle of the actor with that uid, as creatures wander), "drag x1 y1 x2 y2",
 * "key back", "wait ms", "shot name" (target/shots/name.png), "pause", "resume", "restart", "dialog" (prints the
 * title and message of the dialog shown last and presses its first button). Coordinates are the game's 800 by 480 pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner {
    private ActivityController<Start> controller;

    @Test
    public void run() throws Exception {
        StubServer.start();
        // Robolectric's telephony answers null where a device answers "".
        android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimOperatorName("");
        shadowOf(phone).setNetworkOperatorName("");
        controller = Robolectric.buildActivity(Start.class).setup();
        pump(2000);
        String script = System.getProperty("run.script", "src/test/resources/scripts/town.txt");
        new File("target/shots").mkdirs();
        for (String line : Files.readAllLines(Paths.get(script))) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "tap":
                    touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
                    pump(60);
                    touch(MotionEvent.ACTION_UP, w[1], w[2]);
                    pump(300);
                    break;
                case "tapactor":
                    for (Actor actor = Actor.layerHeads[0]; actor != null; actor = actor.nextActor) {
                        if (actor.uid == Integer.parseInt(w[1])) {
                            int[] rect = new int[4];
                            actor.getBounds(rect, true);
                            String x = "" + (rect[0] + rect[2]) / 2, y = "" + (rect[1] + rect[3]) / 2;
                            touch(MotionEvent.ACTION_DOWN, x, y);
                            touch(MotionEvent.ACTION_UP, x, y);
                            break;
                        }
                    }
                    pump(300);
                    break;
                case "drag":
                    touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
                    for (int k = 1; k <= 8; k++) {
                        int x = Integer.parseInt(w[1]) + (Integer.parseInt(w[3]) - Integer.parseInt(w[1])) * k / 8;
                        int y = Integer.parseInt(w[2]) + (Integer.parseInt(w[4]) - Integer.parseInt(w[2])) * k / 8;
                        touch(MotionEvent.ACTION_MOVE, "" + x, "" + y);
                        pump(40);
                    }
                    touch(MotionEvent.ACTION_UP, w[3], w[4]);
                    pump(300);
                    break;
                case "key":
                    controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    pump(300);
                    break;
                case "wait":
                    pump(Integer.parseInt(w[1]));
                    break;
                case "shot":
                    pump(100);
                    // Copied under the view's lock: the game paints the next frame into the
                    // bitmap shown now as soon as it swaps them.
                    GameView view = GloftGATP.gameLoop.getView();
                    Bitmap frame;
                    synchronized (view) {
                        frame = view.getFrame().copy(Bitmap.Config.ARGB_8888, false);
                    }
                    try (FileOutputStream out = new FileOutputStream("target/shots/" + w[1] + ".png")) {
                        frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("screenshot target/shots/" + w[1] + ".png");
                    break;
                case "pause":
                    controller.pause();
                    break;
                case "resume":
                    controller.resume();
                    pump(300);
                    break;
                case "dialog": {
                    android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
                    System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
                    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                    pump(1000);
                    System.out.println("dialog pressed; game destroyed: " + GameState.instance.destroyed
                            + ", activity finishing: " + controller.get().isFinishing());
                    break;
                }
                case "restart":
                    GameState.instance.destroyApp();
                    pump(300);
                    // As a new process would, the next start makes a new game loop.
                    GloftGATP.gameLoop = null;
                    controller = Robolectric.buildActivity(Start.class).setup();
                    pump(2000);
                    break;
                default:
                    break;
            }
        }
        if (!GameState.instance.destroyed) {
            GameState.instance.destroyApp();
        }
        System.out.println("stand-in server: " + stub.DeviceEndpoints.idRequests + " device id requests, "
                + stub.DeviceEndpoints.uploads + " event uploads accepted");
        StubServer.stop();
    }

    /** Lets ms pass in real time while the UI thread runs its messages. */
    static void pump(int ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(15);
        } while (System.currentTimeMillis() < end);
    }

    private static void touch(int action, String x, String y) {
        GameView view = GloftGATP.gameLoop.getView();
        float sx = (float) view.getWidth() / GLLib.screenWidth, sy = (float) view.getHeight() / GLLib.screenHeight;
        float s = Math.min(sx, sy);
        float left = (view.getWidth() - GLLib.screenWidth * s) / 2, top = (view.getHeight() - GLLib.screenHeight * s) / 2;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, left + Integer.parseInt(x) * s, top + Integer.parseInt(y) * s, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
