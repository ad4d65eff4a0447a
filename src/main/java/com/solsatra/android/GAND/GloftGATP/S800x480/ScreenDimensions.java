/*
 * Interface constants holding the screen size, read from GLLib once when the interface is
 * initialised.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

interface ScreenDimensions {
    int screenWidth = GLLib.getScreenWidth();
    int screenHeight = GLLib.getScreenHeight();
}
