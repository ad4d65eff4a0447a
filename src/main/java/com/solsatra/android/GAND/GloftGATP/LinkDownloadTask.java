/*
 * Background task that locks the screen to sensor landscape once, then picks the download link.
 * Offline, it shows a dialog on the UI thread; online, it starts a DownloadTask thread for the
 * cleaned link, with UpdatePreconditions as the callback in both cases.
 */
package com.solsatra.android.GAND.GloftGATP;

import game.engine.app.GameState;
import com.solsatra.android.wrapper.WrapperConfig;
import com.solsatra.android.wrapper.WrapperRuntime;

final class LinkDownloadTask
    implements Runnable
{

    public final void run()
    {
        try
        {
        	// Runs only while orientation is unlocked, and sets the flag so later runs skip it.
        	if(!GameState.orientationLocked && WrapperConfig.sensorLandscape)
            {
        		GameState.instance.setOrientation("SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
        		GameState.orientationLocked = true;
            }
        }
        catch(Exception exception1) { }

        DownloadDialog dialog = new DownloadDialog(GameState.instance, true);
        String link = this.link;
        // An empty link falls back to the one saved for this app version by
        // UpdateManager.saveDownloadLink.
        if(UpdateManager.isEmpty(link))
            link = UpdateManager.getDownloadLink();
        // Drops any text before the first http; with no http, indexOf returns -1 and substring
        // throws.
        link = link.substring(link.indexOf("http"));
        UpdatePreconditions callback = new UpdatePreconditions(this);
        if(!WrapperRuntime.isOnline())
            DownloadDialog.activity.runOnUiThread(new ShowDialogTask(dialog, callback));
        else
        {
            // Newlines are stripped before the URL is stored on the dialog.
            dialog.url = link.replaceAll("\n", "");
            Thread thread = new Thread(new DownloadTask(dialog, callback));
            // Priority 7 is above Thread.NORM_PRIORITY, which is 5.
            thread.setPriority(7);
            thread.start();
        }
    }

    LinkDownloadTask(String link)
    {
        this.link = link;
    }

    private String link;
}
