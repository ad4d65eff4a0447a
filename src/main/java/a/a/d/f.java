package a.a.d;

import game.engine.app.GameState;

/** The MIDlet: ay() starts or resumes it, az() pauses it. */
public abstract class f extends GameState {
    public abstract void ay();

    public abstract void az();

    @Override
    public void resumeApp() {
        sessionActive = true;
        ay();
    }

    @Override
    public void pauseApp() {
        az();
    }
}
