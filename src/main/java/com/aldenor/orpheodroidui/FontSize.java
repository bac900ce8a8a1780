package com.aldenor.orpheodroidui;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * The text styles of the app, after the Material type scale.
 */
public enum FontSize {
    H5(24),
    H6(20),
    subtitle1(16),
    subtitle2(14),
    body1(16),
    caption(12);

    private final int sp;

    FontSize(int sp) {
        this.sp = sp;
    }

    /**
     * @return the text size in pixels of the screen
     */
    public float getSize() {
        // Uses the system display metrics, not the app's. Example: H6 is 20sp, and at a scaled
        // density of 2.625 it gives 52.5px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * @return the style's name and size, e.g. "H6 20sp" (shown in place of the texts in debug font mode)
     */
    @Override
    public String toString() {
        return name() + " " + sp + "sp";
    }
}
