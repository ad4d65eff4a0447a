package com.solsatra.android.GAND.GloftGATP.S800x480;

import a.a.b.n;

/**
 * The game: the frame loop, the states and screens, the script hooks of GameUnit and the online
 * checks. The world and its rules are Level's, reached here by inheritance.
 */
final class GameCore extends Level implements Runnable {
    // ---- online checks and the update flow (ServerResponseHandler, UpdateCheckTask)

    static boolean checkPending;
    static boolean pendingVersionCheck;
    static boolean networkError;
    static boolean upgradeRequired;
    static int updateStatus;
    static boolean statusChanged;
    static boolean urlCached;
    static boolean awaitingAnim;
    static String assetUrl = "";
    static String launchUrl;
    static boolean launchAnim;

    /** True when the stored update status asks for an update: 1 optional, 2 required, 4 and 5 their Wi-Fi forms. */
    static boolean canLaunch() {
        int status = com.solsatra.android.GAND.GloftGATP.UpdateManager.getStatus();
        return status == 1 || status == 2 || status == 4 || status == 5;
    }

    /** Offers the update at the stored download link (UpdateManager.startUpdate, then its startDownload). */
    static void launchUpdate() {
        com.solsatra.android.GAND.GloftGATP.UpdateManager.startUpdate(com.solsatra.android.GAND.GloftGATP.UpdateManager.getDownloadLink());
    }

    /** The launch URL of the kept IGP asset-URL answer, or null. */
    static String currentAssetUrl() {
        try {
            return new org.json.JSONObject(com.solsatra.online.core.OnlineManager.loadFile("igp_launch_value.json")).getString("url");
        }
        catch(Exception e) {
            return null;
        }
    }

    /** Starts the IGP launch animation for the asset at response (launchAnim). */
    static void startAnimation(String response) {
        launchAnim = response != null && !response.equals("");
    }

    /**
     * Sends the start-up requests; their answers reach a ServerResponseHandler. Once all are
     * answered, an UpdateCheckTask offers the update when the status asks for one.
     */
    static void startOnlineChecks() {
        checkPending = true;
        pendingVersionCheck = true;
        com.solsatra.online.core.OnlineManager.sendStartupRequests(new ServerResponseHandler());
        new Thread(new Runnable() {
            public void run() {
                try {
                    while(com.solsatra.online.core.OnlineManager.isBusy()) {
                        Thread.sleep(100);
                    }
                }
                catch(InterruptedException e) {
                    return;
                }
                new UpdateCheckTask().run();
            }
        }).start();
    }

    // ---- end of the online section

    private final GloftGATP midlet;
    private final n display;

    GameCore(GloftGATP midlet, n display) {
        this.midlet = midlet;
        this.display = display;
    }

    @Override
    public void run() {
    }

    void onStartApp() {
    }

    void onPauseApp() {
    }
}
