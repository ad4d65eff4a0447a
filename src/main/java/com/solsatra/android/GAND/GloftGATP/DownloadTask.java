/*
 * Runs twice. The first run only posts the update offer to the UI thread. After the offer's
 * Download button sets accepted, a second run on a new thread downloads the file. Success queues
 * the dialog's dismissal and calls listener.onAccept. Any exception removes the progress dialog
 * and posts an error dialog whose button or cancel ends the flow. Dialog work is posted with
 * runOnUiThread, while network and file work stay on the running thread.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import game.engine.app.GameState;

/**
 * Offers the update (DialogTask); once accepted, runs again off the UI thread and downloads
 * dialog.url into DownloadConfig.downloadPath while the progress dialog shows. A finished download
 * calls listener.onAccept; a failed one shows an error dialog whose button or cancel calls
 * listener.onCancel.
 */
final class DownloadTask implements Runnable {
    final DownloadDialog dialog;
    final UpdateCallback listener;
    /** Set by the offer's Download button; the next run downloads. */
    volatile boolean accepted;

    DownloadTask(DownloadDialog dialog, UpdateCallback listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // accepted is volatile because the UI thread sets it and the download thread reads it.
        if(!this.accepted) {
            DownloadDialog.activity.runOnUiThread(new DialogTask(this));
            return;
        }

        try {
            download();
            DownloadDialog.activity.runOnUiThread(new DialogDismissTask(this));
            // onAccept runs on the download thread, while the dismiss has only been queued.
            this.listener.onAccept();
        }
        catch(Exception exception) {
            // Both tasks are queued to the same UI thread, so the progress dialog is removed
            // before the error dialog shows.
            DownloadDialog.activity.runOnUiThread(new ProgressDismissTask(this.dialog));
            DownloadDialog.activity.runOnUiThread(new Runnable() {
                public void run() {
                    EmptyRunnable holder = new EmptyRunnable(DownloadTask.this);
                    new AlertDialog.Builder(DownloadDialog.activity)
                            .setTitle("Update")
                            .setMessage("The update could not be downloaded.")
                            .setPositiveButton("OK", new UpdateClickListener(holder))
                            .setOnCancelListener(new UpdateDismissListener(holder))
                            .show();
                }
            });
        }
    }

    /** Saves the file at dialog.url as the .bin named after MIDlet-Name, as UpdateManager names it. */
    private void download() throws IOException {
        // For a MIDlet-Name of "Tank: War", the space goes ("Tank:War.apk"), other odd characters
        // become underscores ("Tank_War.apk"), and the suffix turns to .bin ("Tank_War.bin").
        String name = (GameState.getAppProperty(GameState.instance, "MIDlet-Name").replaceAll(" ", "") + ".apk").replaceAll("[^a-zA-Z0-9.-]", "_").replaceAll(".apk", ".bin");
        HttpURLConnection connection = (HttpURLConnection) new URL(this.dialog.url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Any status but 200 throws, and run turns that into the error dialog.
            if(code != 200) {
                throw new IOException("HTTP " + code);
            }

            final int length = connection.getContentLength();
            // The progress dialog is built later on the UI thread, so the first reads may find
            // dialog.progressDialog still null, which the loop checks.
            DownloadDialog.activity.runOnUiThread(new Runnable() {
                public void run() {
                    ProgressDialog progress = new ProgressDialog(DownloadDialog.activity);
                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progress.setMessage("Downloading the update...");
                    progress.setCancelable(false);
                    // getContentLength gives -1 when the length is unknown, so the bar then runs
                    // indeterminate.
                    if(length > 0) {
                        progress.setMax(length);
                    }
                    else {
                        progress.setIndeterminate(true);
                    }
                    progress.show();
                    dialog.progressDialog = progress;
                }
            });
            new File(DownloadConfig.downloadPath).mkdirs();
            InputStream in = connection.getInputStream();
            // The name is appended without a separator, so downloadPath must end with one.
            OutputStream out = new FileOutputStream(DownloadConfig.downloadPath + name);
            try {
                byte[] buffer = new byte[8192];
                int done = 0;
                for(int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    ProgressDialog progress = this.dialog.progressDialog;
                    if(progress != null) {
                        progress.setProgress(done);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
