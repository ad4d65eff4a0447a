package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.WindowManager;

import com.solsatra.android.GAND.GloftGATP.TrackingTask;

import game.engine.app.GameState;

/** Sets the activity up as the wrapper's settings ask, on the first (not re-created) start. */
public final class WrapperInit {
    public static void init(Activity activity) {
        GameState.activity = activity;
        if ("sensorLandscape".equals(WrapperConfig.screenOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        if (GameState.useFullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (WrapperConfig.keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (GameState.useSound) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        startTracking(activity);
    }

    /** Starts the device id and the tracking of this launch. */
    static void startTracking(Activity activity) {
        new Thread(new TrackingTask(activity.getApplicationContext())).start();
    }
}
