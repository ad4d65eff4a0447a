/*
 * Receives the user's choice from the update dialogs, either onAccept or onCancel.
 */
package com.solsatra.android.GAND.GloftGATP;

public interface UpdateCallback
{

    public abstract void onAccept();

    public abstract void onCancel();
}
