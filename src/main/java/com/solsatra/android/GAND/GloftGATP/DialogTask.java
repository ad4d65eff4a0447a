package com.solsatra.android.GAND.GloftGATP;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the update offer on the UI thread. Download runs the task again, now to download; Later
 * and cancelling (UpdateCancelListener) end the offer through the task's listener.
 */
final class DialogTask implements Runnable, DialogInterface.OnClickListener {
    final DownloadTask task;

    DialogTask(DownloadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        new AlertDialog.Builder(DownloadDialog.activity)
                .setTitle("Update")
                .setMessage("A new version of the game is available. Download it now?")
                .setPositiveButton("Download", this)
                .setNegativeButton("Later", this)
                .setOnCancelListener(new UpdateCancelListener(this))
                .show();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            this.task.accepted = true;
            Thread thread = new Thread(this.task);
            thread.setPriority(7);
            thread.start();
        }
        else {
            this.task.listener.onCancel();
        }
    }
}
