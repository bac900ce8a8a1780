package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Unit conversions and bitmaps read from files.
 */
public class ImageFactory {

    /**
     * scaledDensity includes the user's font scale, e.g. 32 px at 2.0 gives 16 sp.
     */
    public static float convertPixelToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Decodes the image file, scaled down by powers of two while both sides stay larger than the
     * screen's longer side.
     *
     * @return the bitmap, null when the file is missing or not an image
     */
    public static Bitmap createBitmapFromFilePath(Context context, String filePath) {
        if (filePath == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Without a context the image is decoded at full size.
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
            // Example: a 4000×3000 image on a screen with a 1280 longer side. Halved once, it is
            // 2000×1500, still ≥ 1280; halved again, 1000 < 1280, so the sample size is 2.
            while (options.outWidth / (sampleSize * 2) >= maxSide && options.outHeight / (sampleSize * 2) >= maxSide) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
