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

    static boolean canLaunch() {
        return false;
    }

    static void launchUpdate() {
    }

    static String currentAssetUrl() {
        return null;
    }

    static void startAnimation(String response) {
    }

    /** Sends the start-up requests; their answers reach a ServerResponseHandler. */
    static void startOnlineChecks() {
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
