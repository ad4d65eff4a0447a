package com.solsatra.android.GAND.GloftGATP.S800x480;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.wrapper.WrapperRuntime;
import game.engine.graphics.ScreenScaler;

/**
 * The game's view: shows the last frame that GameCore painted, placed as ScreenScaler says and
 * clear of the display cut-out, and hands pointer events and keys to the game in its pixels.
 */
final class GameView extends View {
    private Bitmap back, front;
    private final Paint paint = new Paint();
    private Rect place = new Rect();

    GameView(Context context) {
        super(context);
        // Keys reach the activity, which hands them on translated (BaseActivity.onKeyDown).
        setFocusable(false);
        back = Bitmap.createBitmap(GLLib.screenWidth, GLLib.screenHeight, Bitmap.Config.ARGB_8888);
        front = Bitmap.createBitmap(GLLib.screenWidth, GLLib.screenHeight, Bitmap.Config.ARGB_8888);
    }

    /** The canvas to paint the next frame on. */
    Canvas beginFrame() {
        return new Canvas(back);
    }

    /** Shows the painted frame. */
    void endFrame() {
        synchronized (this) {
            Bitmap shown = front;
            front = back;
            back = shown;
        }
        postInvalidate();
    }

    /** The frame shown now. */
    synchronized Bitmap getFrame() {
        return front;
    }

    /** Where the frame shows in the view, clear of the cut-out margins. */
    private Rect place() {
        int left = WrapperRuntime.marginLeft, top = WrapperRuntime.marginTop;
        return place = ScreenScaler.place(left, top, getWidth() - left - WrapperRuntime.marginRight, getHeight() - top,
                GLLib.screenWidth, GLLib.screenHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        place();
        canvas.drawColor(0xFF000000);
        paint.setFilterBitmap(ScreenScaler.isFilterEnabled());
        synchronized (this) {
            canvas.drawBitmap(front, null, place, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        place();
        int x = place.width() == 0 ? (int) event.getX() : (int) ((event.getX() - place.left) * GLLib.screenWidth / place.width());
        int y = place.height() == 0 ? (int) event.getY() : (int) ((event.getY() - place.top) * GLLib.screenHeight / place.height());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Level.onPointer(0, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                Level.onPointer(2, x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Level.onPointer(1, x, y);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        GameCore.onKey(keyCode);
        return true;
    }
}
