/*
 * Sizes a text view from a FontSize and, while BrateriaApplication.isDebugFontEnabled is set,
 * swaps any text it is given for that FontSize's name and size; setTextSize(FontSize) stores the
 * size before re-setting the text so the setText override can see it.
 */
package com.aldenor.orpheodroidui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView sized by a FontSize. In debug font mode it shows the description of its FontSize
 * instead of its text.
 */
public class BrateriaTextView extends AppCompatTextView {

    private FontSize fontSize;

    public BrateriaTextView(Context context) {
        super(context);
    }

    public BrateriaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrateriaTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextSize(FontSize fontSize) {
        this.fontSize = fontSize;
        // Pixels, because getSize has already converted sp to pixels; passing sp here would scale
        // the size a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.getSize());
        if (BrateriaApplication.isDebugFontEnabled) {
            // Re-setting the current text sends it through the override below, so the size label
            // shows at once.
            setText(getText());
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // fontSize stays null until setTextSize(FontSize) runs, so text set before then, including
        // during construction, passes through unchanged.
        super.setText(BrateriaApplication.isDebugFontEnabled && fontSize != null ? fontSize.toString() : text, type);
    }
}
