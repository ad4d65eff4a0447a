package game.engine.app;

import android.view.View;
import android.view.ViewGroup;

/** The Display of a MIDlet: it makes the game's view the activity's content. */
public class Display {
    private static Display display;
    private View current;

    public static Display getDisplay(MIDlet midlet) {
        if (display == null) {
            display = new Display();
        }
        return display;
    }

    /** The view made current last, or null. */
    public static View getCurrent() {
        return display == null ? null : display.current;
    }

    public void setCurrent(final View view) {
        current = view;
        GameState.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                GameState.activity.setContentView(view);
            }
        });
    }
}
