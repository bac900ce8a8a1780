package com.aldenor.orpheodroidui.utils;

import android.content.Context;
import android.text.TextUtils;

import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidutils.ui.FontUtils;

import java.util.Locale;

public class HTMLUtils {

    /**
     * Makes a page of an HTML fragment in the app's text style: the app font (from the assets'
     * fonts folder, so the page is loaded with the assets as base URL) at the body size.
     */
    public static String embedHTML(Context context, String html) {
        String fontName = FontUtils.getFontName(context);
        StringBuilder style = new StringBuilder();
        // An empty name adds no @font-face, so the body keeps the WebView's default font.
        if (!TextUtils.isEmpty(fontName)) {
            style.append("@font-face{font-family:'app';src:url('fonts/").append(fontName).append("');}")
                    .append("body{font-family:'app';}");
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Locale.ROOT keeps a decimal point, which CSS needs. Dividing by the density turns pixels
        // into CSS px, e.g. 48 at density 3 gives "16.0px".
        style.append(String.format(Locale.ROOT, "body{font-size:%.1fpx;margin:0;}", FontSize.body1.getSize() / density));
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>" + style + "</style></head><body>" + html + "</body></html>";
    }
}
