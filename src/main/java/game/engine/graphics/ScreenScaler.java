package game.engine.graphics;

import android.graphics.Rect;

/**
 * How the game's fixed-size frame is shown on the screen: uniform fit unless stretched, times a
 * global scale, centred; and the key codes that the Android soft and back keys give.
 */
public final class ScreenScaler {
    private static float scaleX = 1f, scaleY = 1f;
    private static boolean stretch, filter;
    private static int softKeyCode, backKeyCode;

    public static void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
    }

    public static void setStretchEnabled(boolean enabled) {
        stretch = enabled;
    }

    public static void setFilterEnabled(boolean enabled) {
        filter = enabled;
    }

    public static boolean isFilterEnabled() {
        return filter;
    }

    public static void setSoftKeyCode(int code) {
        softKeyCode = code;
    }

    public static void setBackKeyCode(int code) {
        backKeyCode = code;
    }

    public static int getSoftKeyCode() {
        return softKeyCode;
    }

    public static int getBackKeyCode() {
        return backKeyCode;
    }

    /** The rectangle of area (left, top, width, height) that a frame of frameW x frameH covers. */
    public static Rect place(int left, int top, int width, int height, int frameW, int frameH) {
        float sx = (float) width / frameW, sy = (float) height / frameH;
        if (!stretch) {
            sx = sy = Math.min(sx, sy);
        }
        int w = Math.round(frameW * sx * scaleX), h = Math.round(frameH * sy * scaleY);
        int x = left + (width - w) / 2, y = top + (height - h) / 2;
        return new Rect(x, y, x + w, y + h);
    }
}
