package com.aldenor.orpheodroidutils;

/**
 * Colour variations for the states of controls.
 */
public class Color {

    /**
     * @return the colour with its alpha multiplied by the factor
     */
    public static int alterAlpha(int color, float factor) {
        // Capped at 255 because a factor above 1 can exceed 8 bits, e.g. alpha 200 × 1.5 = 300
        // becomes 255.
        int alpha = Math.min(255, Math.round(android.graphics.Color.alpha(color) * factor));
        // RGB kept; new alpha in the top byte, e.g. 0x80FF0000 with factor 0.5 gives 0x40FF0000.
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /**
     * @return the colour with its red, green and blue multiplied by the factor (below 1 darkens),
     * alpha kept
     */
    public static int alterColor(int color, float factor) {
        // Each channel is capped like alpha, e.g. red 200 × 0.8 = 160.
        return android.graphics.Color.argb(android.graphics.Color.alpha(color),
                Math.min(255, Math.round(android.graphics.Color.red(color) * factor)),
                Math.min(255, Math.round(android.graphics.Color.green(color) * factor)),
                Math.min(255, Math.round(android.graphics.Color.blue(color) * factor)));
    }
}
