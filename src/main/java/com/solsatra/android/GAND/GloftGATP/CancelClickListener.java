/*
 * Dialog button listener that forwards a click on any button, whatever its index, to the cancel
 * callback held by the shared CancelNotifier.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.content.DialogInterface;

final class CancelClickListener
    implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        notifier.callback.onCancel();
    }

    CancelClickListener(CancelNotifier cancelnotifier)
    {
        notifier = cancelnotifier;
    }

    private CancelNotifier notifier;
}
