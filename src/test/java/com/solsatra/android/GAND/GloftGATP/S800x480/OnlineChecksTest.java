/*
 * Runs the game's start-up online checks against a local stub server under Robolectric and checks
 * what they leave behind: update status, kept files, stored preferences, dialogs and resumes of
 * the game. Before each test, setUp starts the stub with a non-forbidden "optional" version answer
 * and builds an activity. It also installs a GameState whose resumeApp calls are counted, zeroes
 * UpdateManager's stored request time and resets GameCore's flags. The helpers poll the main
 * looper: awaitDialog waits for a newly shown alert, click presses a button and drains the looper,
 * and awaitResumed waits for a resume count. check() sends the start-up requests and sleeps until
 * OnlineManager is no longer busy.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solsatra.android.GAND.GloftGATP.DownloadConfig;
import com.solsatra.android.GAND.GloftGATP.UpdateManager;
import com.solsatra.android.wrapper.WrapperRuntime;
import com.solsatra.online.core.OnlineManager;

import game.engine.app.GameState;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.OnlineEndpoints;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineChecksTest {
    /**
     * The only change from GameState is a tally of resumeApp calls, which stands for the game
     * coming back after a dialog or a download; volatile so that awaitResumed's polling thread
     * sees increments made on any thread.
     */
    static final class App extends GameState {
        volatile int resumed;

        @Override
        public void resumeApp() {
            resumed++;
        }
    }

    private App app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        OnlineEndpoints.versionStatus = "optional";
        OnlineEndpoints.forbidden = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameState.activity = activity;
        GameState.instance = app = new App();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("");
        // The field is private and static, so it is reached by reflection and set to 0 so every
        // test starts from the same stored request time whatever earlier tests did.
        Field last = UpdateManager.class.getDeclaredField("lastRequestTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        newRun();
    }

    @After
    public void tearDown() throws Exception {
        // withoutNetworkTheOfflineDialogResumesTheGame stops the stub server, and starting it
        // again here leaves it running for whatever runs next.
        StubServer.start();
    }

    /** A new start of the game: the flags ServerResponseHandler keeps are back to their first values. */
    private static void newRun() {
        GameCore.upgradeRequired = false;
        GameCore.networkError = false;
        GameCore.statusChanged = false;
        GameCore.urlCached = false;
        GameCore.updateStatus = 0;
        GameCore.assetUrl = "";
    }

    /** The start-up requests as GameCore sends them, without the update offer that follows. */
    private static void check() throws Exception {
        // Raised before sending, as GameCore does, so the handler treats the answers as part of a
        // start-up version check.
        GameCore.pendingVersionCheck = true;
        OnlineManager.sendStartupRequests(new ServerResponseHandler());
        // The poll has no limit, so a request that never completes hangs the test instead of
        // failing it.
        while (OnlineManager.isBusy()) {
            Thread.sleep(20);
        }
    }

    private static AlertDialog awaitDialog(AlertDialog previous) throws Exception {
        // At most 400 rounds of idling plus a 25 ms sleep, about ten seconds, before the test
        // fails with "no dialog".
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is itself an AlertDialog, so download progress is skipped, and
            // passing the earlier dialog as previous makes only a newly shown one count.
            if (dialog != null && dialog != previous && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                return dialog;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog");
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitResumed(int count) throws Exception {
        // Uses the same bound as awaitDialog, and the exact count is asserted, so an extra resume
        // fails as surely as a missing one.
        for (int i = 0; i < 400 && app.resumed < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(count, app.resumed);
    }

    @Test
    public void upgradeRequiredOffersTheUpdateAndAcceptingDownloadsIt() throws Exception {
        OnlineEndpoints.versionStatus = "upgrade_required";
        GameCore.startOnlineChecks();
        AlertDialog offer = awaitDialog(null);
        // Status 2 is the status that "upgrade_required" maps to, as
        // versionStatusesMapToUpdateStatuses spells out.
        assertEquals(2, UpdateManager.getStatus());
        assertTrue(GameCore.upgradeRequired);
        // Besides the status, the check keeps the data centre answer as a file and stores
        // marketing and asset URLs in the ONLINE preferences, all pointing at the stub server.
        assertTrue(OnlineManager.loadFile("datacenter.json").contains("\"_datacenter_id\":\"dc-us\""));
        assertEquals("http://localhost:18080/site/GloftGATP/en", WrapperRuntime.getStringPreference("marketing_url", null, "ONLINE"));
        assertEquals("http://localhost:18080/igp/anim/GloftGATP_en.png", WrapperRuntime.getStringPreference("asset_url", null, "ONLINE"));
        assertEquals("http://localhost:18080/igp/launch/GloftGATP", GameCore.launchUrl);
        assertTrue(GameCore.launchAnim);

        // Accepting starts the download, and the game resumes once it is written; the stub's body
        // begins with "update of", the file name and a number.
        click(offer, AlertDialog.BUTTON_POSITIVE);
        awaitResumed(1);
        // downloadPath already ends with its separator, and it names a "download" directory under
        // the activity's external files directory, as the next assertion checks.
        File file = new File(DownloadConfig.downloadPath + "GloftGATP.bin");
        assertEquals(new File(activity.getExternalFilesDir(null), "download"), file.getParentFile());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("update of GloftGATP.bin 0\n"));
    }

    @Test
    public void igpAnswerShowsThePromotionAndItsTapOpensTheLaunchUrl() throws Exception {
        GLLib.screenWidth = 800;
        GLLib.screenHeight = 480;
        GameCore.setUpGame();
        Level.loadArea(0);
        // Cleared first, so that only the check's answer can set it again.
        GameCore.launchAnim = false;
        check();
        assertTrue(GameCore.launchAnim);
        // One update, a draw-order sort and a paint, as a frame of the game does, so that the
        // promotion plate is drawn.
        GameCore.update();
        Actor.sortForDrawing();
        Bitmap frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        new GameCore(null, null).paint(new Canvas(frame));
        int plate = frame.getPixel(13, 445);
        // The sampled pixel must be one of two plate colours; the hex string is the failure
        // message.
        assertTrue(Integer.toHexString(plate), plate == 0xFF6A1B9A || plate == 0xFF8E24AA);
        // A tap on the same row as the sampled pixel opens the launch URL in a VIEW intent and
        // turns the promotion off.
        Level.onTap(80, 445);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://localhost:18080/igp/launch/GloftGATP", started.getDataString());
        assertFalse(GameCore.launchAnim);
    }

    @Test
    public void versionStatusesMapToUpdateStatuses() throws Exception {
        String[] statuses = {"optional", "OPTIONAL_WITH_WIFI", "upgrade_required", "Upgrade_Required_With_Wifi", "none"};
        // Matched in order to the statuses, with letter case not mattering: plain optional is 1,
        // optional with Wi-Fi 4, upgrade required 2, upgrade required with Wi-Fi 5, and "none" 0.
        int[] expected = {1, 4, 2, 5, 0};
        for (int i = 0; i < statuses.length; i++) {
            // Resetting the flags each round keeps one status from carrying over into the next.
            newRun();
            OnlineEndpoints.versionStatus = statuses[i];
            check();
            assertEquals(statuses[i], expected[i], UpdateManager.getStatus());
            assertFalse(GameCore.networkError);
            // The answer is kept only when the update needs Wi-Fi.
            assertEquals(statuses[i], expected[i] == 5, OnlineManager.loadFile("NVS.JSON") != null);
        }
    }

    @Test
    public void forbiddenVersionAsksForTheUpdateWithWifiWhenTheKeptInfoSaysSo() throws Exception {
        OnlineEndpoints.versionStatus = "upgrade_required_with_wifi";
        check();
        // A new run has nothing loaded but finds the kept answer.
        File kept = new File(activity.getFilesDir(), "NVS.JSON");
        // Deleting through OnlineManager and then writing the same bytes straight back to disk
        // leaves the file in place while OnlineManager must find it afresh.
        byte[] answer = Files.readAllBytes(kept.toPath());
        OnlineManager.deleteFile("NVS.JSON");
        Files.write(kept.toPath(), answer);
        newRun();
        // With the version request refused, status 5 can only come from the kept answer, and both
        // the network error and the upgrade flag are raised.
        OnlineEndpoints.forbidden = true;
        check();
        assertEquals(5, UpdateManager.getStatus());
        assertTrue(GameCore.networkError && GameCore.upgradeRequired);

        // forbidden stays set, so without the kept file the refused check ends with status 2.
        OnlineManager.deleteFile("NVS.JSON");
        newRun();
        check();
        assertEquals(2, UpdateManager.getStatus());
    }

    @Test
    public void withoutNetworkTheOfflineDialogResumesTheGame() throws Exception {
        // A required update with a saved link, no active network and no server: the check can only
        // show the offline dialog.
        UpdateManager.setStatus(2);
        UpdateManager.saveDownloadLink("http://localhost:18080/update/GloftGATP.bin");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StubServer.stop();
        GameCore.startOnlineChecks();
        AlertDialog offline = awaitDialog(null);
        assertTrue(GameCore.networkError);
        click(offline, AlertDialog.BUTTON_POSITIVE);
        awaitResumed(1);
    }

    @Test
    public void declinedCancelledAndFailedOffersEndThroughTheCallback() throws Exception {
        UpdateManager.setStatus(2);
        // The stub serves nothing at this URL, so an accepted offer ends with a failure dialog.
        String missing = "http://localhost:18080/missing.bin";
        UpdateManager.startDownload(missing);
        click(awaitDialog(null), AlertDialog.BUTTON_NEGATIVE);
        awaitResumed(1);

        UpdateManager.startDownload(missing);
        AlertDialog offer = awaitDialog(null);
        offer.cancel();
        awaitResumed(2);

        UpdateManager.startDownload(missing);
        offer = awaitDialog(offer);
        click(offer, AlertDialog.BUTTON_POSITIVE);
        // After accepting, the failed download brings a second dialog, and its positive button
        // ends the offer with the third resume.
        click(awaitDialog(offer), AlertDialog.BUTTON_POSITIVE);
        awaitResumed(3);
    }
}
