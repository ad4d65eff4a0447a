package game.engine.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import game.engine.graphics.ScreenScaler;

/**
 * Hosts the MIDlet: creates the one that the descriptor's MIDlet-1 names, forwards pause and
 * resume to it, and hands keys to the game's view.
 */
public class BaseActivity extends Activity {
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameState.activity = this;
        // A re-created activity takes over the MIDlet that still runs; onResume shows it again.
        started = GameState.wrapperStarted && GameState.instance != null && !GameState.instance.destroyed;
    }

    /** Creates and starts the MIDlet named by MIDlet-1 ("name, icon, class"). */
    public void startMidlet() {
        try {
            if (GameState.instance == null || GameState.instance.destroyed) {
                String[] entry = GameState.getAppProperty(null, "MIDlet-1").split(",");
                GameState.instance = (GameState) Class.forName(entry[entry.length - 1].trim()).newInstance();
            }
            started = true;
            GameState.instance.resumeApp();
        } catch (Exception e) {
            throw new IllegalStateException("MIDlet-1 cannot be started", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (started) {
            GameState.instance.pauseApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameState.activity = this;
        if (started && !GameState.instance.destroyed) {
            GameState.instance.resumeApp();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        View view = Display.getCurrent();
        if (view == null) {
            return super.onKeyDown(keyCode, event);
        }
        int code = keyCode == KeyEvent.KEYCODE_BACK ? ScreenScaler.getBackKeyCode()
                : keyCode == KeyEvent.KEYCODE_MENU ? ScreenScaler.getSoftKeyCode() : keyCode;
        return view.onKeyDown(code, event);
    }
}
