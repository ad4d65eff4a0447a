/*
 * Dialog click listener that, for any button, calls onCancel on the listener of the DownloadTask
 * held by the given EmptyRunnable.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.content.DialogInterface;

final class UpdateClickListener implements DialogInterface.OnClickListener {
    private EmptyRunnable host;

    UpdateClickListener(EmptyRunnable source) {
        this.host = source;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.host.host.listener.onCancel();
    }
}
