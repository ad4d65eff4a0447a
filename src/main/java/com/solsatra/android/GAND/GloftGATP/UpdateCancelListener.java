/*
 * Dialog cancel listener that forwards the cancel to the listener reached through the DialogTask's
 * task, ignoring the dialog argument.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.content.DialogInterface;

final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    private DialogTask owner;

    UpdateCancelListener(DialogTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.owner.task.listener.onCancel();
    }
}
