/*
 * Starts the game. On the first onStartApp it creates the shared GameCore. If GLLib.runState is
 * still negative, it also copies the screen size from GameSettings and allocates the byte buffers
 * and per-slot arrays that GameSettings enables. It then seeds the random generator, sets runState
 * to 0 and runs the GameCore on a new thread. Every start and pause call after that is forwarded
 * to the GameCore. Both fields are static, so they are shared by all instances, and the last one
 * constructed becomes instance.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

import game.engine.app.Display;
import game.engine.app.MIDlet;

public class GloftGATP extends MIDlet {
    public static GameCore gameLoop;
    public static GloftGATP instance;

    public GloftGATP() {
        this.instance = this;
    }

    @Override
    public final void onStartApp() {
        if(this.gameLoop == null) {
            this.gameLoop = new GameCore(this, Display.getDisplay(this));
            // Set-up runs only while runState is negative; it becomes 0 at the end of this block.
            if(GLLib.runState < 0) {
                GLLib.screenWidth = GameSettings.screenWidth;
                GLLib.screenHeight = GameSettings.screenHeight;
                if(GameSettings.useByteBuffers) {
                    GLLib.byteBuffer = new byte[GLLib.byteBufferSize];
                    GLLib.spareByteBuffer = new byte[GLLib.byteBufferSize];
                }

                if(GameSettings.useSlotArrays) {
                    GLLib.slotIndex = 0;
                    if(GameSettings.slotCount > 1) {
                        // The arrays are allocated only when slotActive is null, and only when
                        // there is more than one slot; a later pass just zeroes slotValue.
                        if(GLLib.slotActive == null) {
                            GLLib.slotStart = new int[GameSettings.slotCount];
                            GLLib.slotEnd = new int[GameSettings.slotCount];
                            GLLib.slotStep = new int[GameSettings.slotCount];
                            GLLib.slotLength = new int[GameSettings.slotCount];
                            GLLib.slotDelay = new int[GameSettings.slotCount];
                            GLLib.slotTimer = new int[GameSettings.slotCount];
                            GLLib.slotValue = new int[GameSettings.slotCount];
                            GLLib.slotActive = new boolean[GameSettings.slotCount];
                            GLLib.slotLooping = new boolean[GameSettings.slotCount];
                            GLLib.slotPaused = new boolean[GameSettings.slotCount];
                        }

                        for(int i = 0; i < GameSettings.slotCount; ++i) {
                            GLLib.slotValue[i] = 0;
                        }
                    }
                }

                GLLib.setSeed(System.currentTimeMillis());
                GLLib.runState = 0;
                // The loop thread starts only after the screen size, buffers, slots, seed and
                // runState are set.
                new Thread(this.gameLoop).start();
            }
        }

        // Runs on every start, including the first one that just launched the thread.
        this.gameLoop.onStartApp();
    }

    @Override
    public final void onPauseApp() {
        this.gameLoop.onPauseApp();
    }
}
