/*
 * On a dialog click, pauses the game and launches the Nt activity in a fresh task, flagged with a
 * boolean extra. It then waits half a second and destroys the app.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import game.engine.app.GameState;
import com.solsatra.android.wrapper.WrapperRuntime;

final class ClearTasksClickListener
    implements android.content.DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        try
        {
        	GameState.instance.pauseApp();
            // Below API 15 the pause is repeated after a half-second wait.
            if(Build.VERSION.SDK_INT < 15) {
                try {
                    Thread.sleep(500L);
                    GameState.instance.pauseApp();
                } catch(Exception ex) {

                }
            }
            Intent intent = new Intent(WrapperRuntime.getActivity(), Nt.class);
            // NEW_TASK with CLEAR_TASK starts Nt in a task emptied of its earlier activities, and
            // EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The extra key is a String built from the message's byte data, and the extra's value
            // is true.
            intent.putExtra((new String(message.extraKey)).toString(), true);
            WrapperRuntime.getActivity().startActivity(intent);
        }
        catch(Exception exception) { }
        // Failures above are swallowed, so the wait and destroyApp below still run even if the
        // launch failed.
        try
        {
            Thread.sleep(500L);
        }
        catch(Exception exception1) { }
        GameState.instance.destroyApp();
    }

    ClearTasksClickListener(ActivityMessage activitymessage)
    {
        message = activitymessage;
    }

    private ActivityMessage message;
}
