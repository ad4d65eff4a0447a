package a.a.b;

import android.view.View;
import android.view.ViewGroup;

import a.a.d.f;
import game.engine.app.GameState;

/** The Display of a MIDlet: it makes the game's view the activity's content. */
public class n {
    private static n display;
    private View current;

    public static n b(f midlet) {
        if (display == null) {
            display = new n();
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
