package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;

public class ResourceUtils {

    /**
     * Returns 0 if the theme cannot resolve the attribute; resolveRefs true follows theme
     * references down to the final resource id.
     */
    public static int getSelectableBackgroundId(Context context, boolean isBorderless) {
        TypedValue outValue = new TypedValue();
        int selectableBackgroundId = isBorderless ?
                android.R.attr.selectableItemBackgroundBorderless :
                android.R.attr.selectableItemBackground;
        context.getTheme().resolveAttribute(
                selectableBackgroundId,
                outValue,
                true);

        return outValue.resourceId;
    }

    /**
     * Apply an alpha on the base color, and return in the ColorStateList
     *
     * @param baseColor the color used in the default state
     * @return the pressed and disabled states use the base color with altered alpha
     */
    public static ColorStateList getSelectableColorStateList(int baseColor) {
        // The pressed and disabled states share one color derived at factor 0.6 of the base alpha;
        // the exact scaling comes from Color.alterAlpha.
        final int alpha = Color.alterAlpha(baseColor, 0.6f);

        // ColorStateList picks the first matching entry, so the empty set must stay last as the
        // fallback, and pressed outranks disabled; the minus sign matches the not-enabled state.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };

        int[] colors = new int[]{
                alpha,
                alpha,
                baseColor
        };

        return new ColorStateList(states, colors);

    }
}
