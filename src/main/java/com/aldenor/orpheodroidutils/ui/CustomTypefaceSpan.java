package com.aldenor.orpheodroidutils.ui;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span that draws its text with a given typeface (a TypefaceSpan alone only takes a family name).
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        // The family only goes to TypefaceSpan; drawing uses the typeface given.
        super(family);
        this.typeface = typeface;
    }

    /**
     * Drawing and measuring both set the same typeface, so measured widths match the drawn glyphs.
     */
    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
