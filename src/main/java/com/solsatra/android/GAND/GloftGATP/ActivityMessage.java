package com.solsatra.android.GAND.GloftGATP;

import android.app.AlertDialog;

import game.engine.app.GameState;

/** The exit message: its button pauses the game, clears the task (Nt) and destroys the app. */
public final class ActivityMessage implements Runnable {
    /** Name of the Intent extra that makes Nt finish; the same bytes as Pt.getName(). */
    final byte[] extraKey = Pt.getInstance().getName().getBytes();

    /** Shows the exit message on the UI thread of the current activity. */
    public static void show() {
        GameState.activity.runOnUiThread(new ActivityMessage());
    }

    @Override
    public void run() {
        new AlertDialog.Builder(GameState.activity)
                .setMessage("Exit the game?")
                .setPositiveButton(android.R.string.ok, new ClearTasksClickListener(this))
                .show();
    }
}
