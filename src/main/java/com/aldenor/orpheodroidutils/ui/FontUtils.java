package com.aldenor.orpheodroidutils.ui;

import android.content.Context;

import com.aldenor.orpheodroidui.R;

public class FontUtils {

    /**
     * @return the file name, under the assets' fonts folder, of the app font; empty when the app
     * uses the default font
     */
    public static String getFontName(Context context) {
        // Read from a string resource, so resources can change the font without code.
        return context.getString(R.string.font_name);
    }
}
