package com.solsatra.android.GAND.GloftGATP;

import android.app.AlertDialog;

/**
 * Shows, on the UI thread, that the update cannot be downloaded without a connection; its button
 * and cancelling call the callback's onCancel (through CancelNotifier).
 */
final class ShowDialogTask implements Runnable {
    private final DownloadDialog dialog;
    private final UpdateCallback callback;

    ShowDialogTask(DownloadDialog dialog, UpdateCallback callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void run() {
        CancelNotifier notifier = new CancelNotifier(this.dialog, this.callback);
        new AlertDialog.Builder(DownloadDialog.activity)
                .setTitle("Update")
                .setMessage("No network connection. The update can be downloaded once you are online.")
                .setPositiveButton("OK", new CancelClickListener(notifier))
                .setOnCancelListener(new CancelDialogListener(notifier))
                .show();
    }
}
