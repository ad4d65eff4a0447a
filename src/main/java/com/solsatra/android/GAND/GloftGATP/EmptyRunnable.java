/*
 * Runnable that keeps a DownloadTask reference and does nothing when run.
 */
package com.solsatra.android.GAND.GloftGATP;

final class EmptyRunnable implements Runnable {
    final DownloadTask host;

    EmptyRunnable(DownloadTask task) {
        this.host = task;
    }

    @Override
    public final void run() {
    }
}
