/*
 * Copies the display cut-out's safe insets into WrapperRuntime's margins and screen offsets each
 * time the view receives window insets.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.solsatra.android.wrapper.WrapperRuntime;

/** Keeps the display cut-out's safe insets, so that the game view stays clear of them. */
final class InsetsListener implements View.OnApplyWindowInsetsListener {
    private final Start start;

    InsetsListener(Start start) {
        this.start = start;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        DisplayCutout cutout = insets.getDisplayCutout();
        // Without a cut-out, the earlier values stay. The offsets move the drawing origin past the
        // left and top insets, while the right inset is kept only as a margin.
        if (cutout != null) {
            WrapperRuntime.marginLeft = cutout.getSafeInsetLeft();
            WrapperRuntime.marginTop = cutout.getSafeInsetTop();
            WrapperRuntime.marginRight = cutout.getSafeInsetRight();
            WrapperRuntime.screenOffsetX = WrapperRuntime.marginLeft;
            WrapperRuntime.screenOffsetY = WrapperRuntime.marginTop;
        }
        return insets;
    }
}
