/*
 * Dialog cancel listener that forwards a cancel, such as one from the back key, to the same
 * callback the CancelNotifier holds for the button listener.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.content.DialogInterface;

final class CancelDialogListener
    implements android.content.DialogInterface.OnCancelListener
{

    public final void onCancel(DialogInterface dialoginterface)
    {
        notifier.callback.onCancel();
    }

    CancelDialogListener(CancelNotifier cancelnotifier)
    {
        notifier = cancelnotifier;
    }

    private CancelNotifier notifier;
}
