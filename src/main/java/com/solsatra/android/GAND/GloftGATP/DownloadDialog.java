package com.solsatra.android.GAND.GloftGATP;

import android.app.Activity;
import android.app.ProgressDialog;

import game.engine.app.GameState;

/**
 * One offer of the update: the activity its dialogs show on, the language of their texts (set by
 * UpdateManager.setCountry), the link to download and the progress dialog while it downloads.
 * It is built off the UI thread, so it builds no dialog itself; the tasks post theirs with
 * activity.runOnUiThread.
 */
final class DownloadDialog {
    static Activity activity;
    static String language;
    String url;
    ProgressDialog progressDialog;

    /** The flag is not read. */
    DownloadDialog(GameState state, boolean flag) {
        activity = GameState.activity;
    }
}
