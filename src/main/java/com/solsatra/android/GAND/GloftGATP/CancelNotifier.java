/*
 * Holds the update callback that both cancel listeners call; run does nothing, and the dialog
 * argument is not stored.
 */
package com.solsatra.android.GAND.GloftGATP;

final class CancelNotifier
    implements Runnable
{

    public final void run()
    {
    }

    CancelNotifier(DownloadDialog downloaddialog, UpdateCallback updatecallback)
    {
        callback = updatecallback;
    }

    final UpdateCallback callback;
}
