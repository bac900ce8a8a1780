package com.aldenor.orpheodroidui.stop.list;

/**
 * How a stop list row shows its thumbnail. The constant names are the values of the
 * list_thumbnail_type, poi_list_thumbnail_type and theme_list_thumbnail_type properties.
 */
public enum ListThumbnailFormat {
    /** Thumbnail beside the text, scaled by list_tile_density */
    LeftAlign,
    /** Thumbnail over the whole row, the row having a fixed height */
    FullWidthFixedHeight,
    /** Thumbnail over the whole row, the row taking the image's height */
    FullWidthAutoHeight;

    /**
     * The format of that exact (case-sensitive) constant name, or the fallback for any other name.
     */
    public static ListThumbnailFormat valueOf(String name, ListThumbnailFormat fallback) {
        // A null name throws NullPointerException, which is not caught here, so it does not give
        // the fallback.
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
