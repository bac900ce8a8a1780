package com.aldenor.orpheodroidui.stop.quizz.code;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorUtils {

    /**
     * Matches exactly eight hex digits after "#". Six-digit colours and longer hex runs are left
     * unchanged.
     */
    private static final Pattern ARGB_COLOR = Pattern.compile("#([0-9a-fA-F]{2})([0-9a-fA-F]{6})(?![0-9a-fA-F])");

    /**
     * Writes the content's colours in the "#AARRGGBB" form of the app as CSS "rgba(r,g,b,a)",
     * which a WebView reads, e.g. "#80FF0000" gives "rgba(255,0,0,0.502)". Other text is kept.
     */
    public static String colorizeHtml(String html) {
        // Null in gives null out.
        if (html == null) {
            return null;
        }
        Matcher matcher = ARGB_COLOR.matcher(html);
        // StringBuffer is the type that Matcher.appendReplacement takes.
        StringBuffer colorized = new StringBuffer();
        while (matcher.find()) {
            int alpha = Integer.parseInt(matcher.group(1), 16);
            int rgb = Integer.parseInt(matcher.group(2), 16);
            // Locale.ROOT keeps the decimal point a dot. The replacement holds no "$" or "\", so
            // it is inserted literally. Alpha 0x80 gives 128/255 = 0.502.
            matcher.appendReplacement(colorized, String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)",
                    (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha / 255f));
        }
        matcher.appendTail(colorized);
        return colorized.toString();
    }
}
