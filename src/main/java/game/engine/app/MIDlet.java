package game.engine.app;

/** The MIDlet: onStartApp() starts or resumes it, onPauseApp() pauses it. */
public abstract class MIDlet extends GameState {
    public abstract void onStartApp();

    public abstract void onPauseApp();

    @Override
    public void resumeApp() {
        onStartApp();
    }

    @Override
    public void pauseApp() {
        onPauseApp();
    }
}
