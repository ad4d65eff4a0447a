/*
 * Holds a fixed 800 by 480 screen size in mutable static fields.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

final class ScreenSize {
    public static int screenWidth;
    public static int screenHeight;

    static {
        ScreenSize.screenWidth = 800;
        ScreenSize.screenHeight = 480;
    }
}
