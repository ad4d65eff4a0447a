package com.solsatra.android.GAND.GloftGATP;

/** Runs once Start's view is laid out: starts the MIDlet. */
final class PostLayoutTask implements Runnable {
    private final Start start;

    PostLayoutTask(Start start) {
        this.start = start;
    }

    @Override
    public void run() {
        start.startMidlet();
    }
}
