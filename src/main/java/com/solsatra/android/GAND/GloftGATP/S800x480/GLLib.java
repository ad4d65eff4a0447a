package com.solsatra.android.GAND.GloftGATP.S800x480;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Random;

import game.engine.app.GameState;

/**
 * The static engine library: random numbers, fixed point (8 bits of fraction), angles in degrees,
 * integer maths and the drawing primitives on canvas, the canvas of the frame being painted.
 */
final class GLLib {
    /** Below 0 until the MIDlet has set the library up; 0 while the game runs. */
    static int runState = -1;
    static int screenWidth;
    static int screenHeight;
    static int byteBufferSize = 8192;
    static byte[] byteBuffer;
    static byte[] spareByteBuffer;
    static int slotIndex;
    static int[] slotStart, slotEnd, slotStep, slotLength, slotDelay, slotTimer, slotValue;
    static boolean[] slotActive, slotLooping, slotPaused;
    /** The canvas of the frame being painted. */
    static Canvas canvas;
    /** Milliseconds since the last frame. */
    static int frameMillis;
    /** Half a turn in the unit of angleOf, sin and cos. */
    static int halfTurn = 180;
    static final AppProperties properties = new AppProperties();

    private static final int SHIFT = 8;
    private static Random random = new Random();
    private static final Paint paint = new Paint();
    private static int clipX, clipY, clipWidth, clipHeight, clipSave;

    /** The descriptor's properties, as the wrapper reads them. */
    static final class AppProperties {
        String getValue(String key) {
            return GameState.getAppProperty(GameState.instance, key);
        }
    }

    static void setSeed(long seed) {
        random = new Random(seed);
    }

    /** A random int from lo up to, not including, hi; lo when the range is empty. */
    static int random(int lo, int hi) {
        return hi <= lo ? lo : lo + random.nextInt(hi - lo);
    }

    static int getScreenWidth() {
        return screenWidth;
    }

    static int getScreenHeight() {
        return screenHeight;
    }

    /** Whether two rectangles given by inclusive corners (x1, y1, x2, y2) overlap. */
    static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        return ax1 <= bx2 && bx1 <= ax2 && ay1 <= by2 && by1 <= ay2;
    }

    /** Starts painting a frame on canvas, with the clip on the whole screen. */
    static void beginFrame(Canvas canvas) {
        GLLib.canvas = canvas;
        clipSave = canvas.save();
        clipX = clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        paint.setAntiAlias(false);
    }

    /** Replaces the clip of canvas. */
    static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        canvas.restoreToCount(clipSave);
        clipSave = canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
    }

    static int getClipX() {
        return clipX;
    }

    static int getClipY() {
        return clipY;
    }

    static int getClipWidth() {
        return clipWidth;
    }

    static int getClipHeight() {
        return clipHeight;
    }

    /** Sets the colour, 0xRRGGBB, of the primitives. */
    static void setColor(int rgb) {
        paint.setColor(0xFF000000 | rgb);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    static void fillRect(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    /** A ground shadow, 24 by 10 px, with its top left at x, y. */
    static void fillShadow(int x, int y) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(new RectF(x, y, x + 24, y + 10), paint);
    }

    /** The angle of (dx, dy) in degrees 0 to 359, growing toward +y. */
    static int angleOf(int dx, int dy) {
        return normalizeAngle((int) Math.round(Math.toDegrees(Math.atan2(dy, dx))));
    }

    static int normalizeAngle(int angle) {
        return (angle % 360 + 360) % 360;
    }

    static int sin(int angle) {
        return (int) Math.round(Math.sin(Math.toRadians(angle)) * (1 << SHIFT));
    }

    static int cos(int angle) {
        return (int) Math.round(Math.cos(Math.toRadians(angle)) * (1 << SHIFT));
    }

    static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> SHIFT);
    }

    static int fixedDiv(int a, int b) {
        return (int) (((long) a << SHIFT) / b);
    }

    static int fixedSub(int a, int b) {
        return a - b;
    }

    static int sqrt(int n) {
        return n <= 0 ? 0 : (int) Math.sqrt(n);
    }

    /** The template with its first "%s" replaced by value. */
    static String fillTemplate(String template, String value) {
        int at = template.indexOf("%s");
        return at < 0 ? template : template.substring(0, at) + value + template.substring(at + 2);
    }

    /** A tracing hook of the path finder. */
    static void traceCall() {
    }
}
