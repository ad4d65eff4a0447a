/*
 * Dismisses the progress dialog reached through the download task's dialog and clears the field;
 * any failure, including a null dialog, is ignored.
 */
package com.solsatra.android.GAND.GloftGATP;

final class DialogDismissTask
    implements Runnable
{

    public final void run()
    {
        try
        {
            task.dialog.progressDialog.dismiss();
            task.dialog.progressDialog = null;
        }
        catch(Exception exception) { }
    }

    DialogDismissTask(DownloadTask downloadtask)
    {
        task = downloadtask;
    }

    private DownloadTask task;
}
