/*
 * Dialog cancel listener that calls onCancel on the listener of the DownloadTask held by the given
 * EmptyRunnable.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.content.DialogInterface;

final class UpdateDismissListener implements DialogInterface.OnCancelListener {
    private EmptyRunnable host;

    UpdateDismissListener(EmptyRunnable source) {
        this.host = source;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.host.host.listener.onCancel();
    }
}
