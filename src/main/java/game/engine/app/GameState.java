package game.engine.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The running application in the J2ME pattern: the wrapper's switches, the current activity and
 * the lifecycle calls that the MIDlet answers.
 */
public abstract class GameState {
    public static GameState instance;
    public static Activity activity;

    public static boolean wrapperStarted;
    public static boolean orientationLocked;
    public static boolean showFps, useOpenGl, useFullScreen, useTouchKeyboard, useVirtualKeypad, useMultiTouch, useTouch,
            useTrackball, useAccelerometer, useVibration, useAds, useBilling, useSound, useKeyboard, usePointerDrag,
            useBackKey, useLogging;
    public static int frameDelay;
    public static String VERSION;
    public static String versionName;

    /** Name of the application descriptor on the class path, read as "Key: value" lines. */
    static final String DESCRIPTOR = "/GloftGATP.jad";
    private static HashMap<String, String> properties;

    /** True once destroyApp has run; the game loop ends on it. */
    public volatile boolean destroyed;

    public void pauseApp() {
    }

    public void resumeApp() {
    }

    /** Ends the game: the loop stops and the activity finishes. */
    public void destroyApp() {
        destroyed = true;
        if (activity != null) {
            activity.finish();
        }
    }

    /** Applies an ActivityInfo.SCREEN_ORIENTATION_* constant given by its name. */
    public void setOrientation(String name) {
        try {
            final int value = ActivityInfo.class.getField(name).getInt(null);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.setRequestedOrientation(value);
                }
            });
        } catch (Exception ignored) {
        }
    }

    public static String getAppProperty(GameState app, String key) {
        synchronized (GameState.class) {
            if (properties == null) {
                properties = new HashMap<String, String>();
                try (InputStream in = GameState.class.getResourceAsStream(DESCRIPTOR)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    for (String line; (line = reader.readLine()) != null; ) {
                        int colon = line.indexOf(':');
                        if (colon > 0) {
                            properties.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            return properties.get(key);
        }
    }
}
