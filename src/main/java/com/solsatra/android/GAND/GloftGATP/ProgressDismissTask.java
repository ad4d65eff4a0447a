/*
 * Dismisses the given download dialog's progress dialog and nulls the field; exceptions, such as a
 * null dialog after an earlier dismiss, are ignored.
 */
package com.solsatra.android.GAND.GloftGATP;

final class ProgressDismissTask
    implements Runnable
{

    public final void run()
    {
        try
        {
            dialog.progressDialog.dismiss();
            dialog.progressDialog = null;
        }
        catch(Exception exception) { }
    }

    ProgressDismissTask(DownloadDialog downloaddialog)
    {
        dialog = downloaddialog;
    }

    private DownloadDialog dialog;
}
