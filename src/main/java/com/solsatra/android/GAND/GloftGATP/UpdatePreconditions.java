/*
 * Update callback given to dialogs by LinkDownloadTask. Accepting resumes the game, while
 * cancelling clears the forced flag and resumes only for stored statuses 2, 3 or 5. The class also
 * offers static checks that throw on empty, null or false input or on the main thread.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.os.Looper;
import android.text.TextUtils;

import game.engine.app.GameState;

public class UpdatePreconditions implements UpdateCallback {

	/**
	 * The task argument is not kept.
	 */
	UpdatePreconditions(LinkDownloadTask task){}
	
	public static String checkNotEmpty(String s, Object obj)
    {
        if(TextUtils.isEmpty(s))
            throw new IllegalArgumentException(String.valueOf(obj));
        else
            return s;
    }

    public static Object checkNotNull(Object obj)
    {
        if(obj == null)
            throw new NullPointerException("null reference");
        else
            return obj;
    }

    public static void checkArgument(boolean flag)
    {
        if(!flag)
            throw new IllegalArgumentException();
        else
            return;
    }

    /**
     * Compares the main looper with the current thread's looper and throws IllegalStateException
     * with the given message when they match.
     */
    public static void checkNotMainThread(String s)
    {
        if(Looper.getMainLooper() == Looper.myLooper())
            throw new IllegalStateException(s);
        else
            return;
    }
	@Override
	public void onAccept() {
		GameState.instance.resumeApp();
	}

	@Override
	public void onCancel() {
        UpdateManager.forced = false;
        // getStatus is read up to three times; for any other status, such as 0, resumeApp is not
        // called.
        if(UpdateManager.getStatus() == 2 || UpdateManager.getStatus() == 3 || UpdateManager.getStatus() == 5)
            GameState.instance.resumeApp();
	}

}
