package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * Frames an image: a copy of the bitmap drawn inside a border of the given colour (0 gives a
 * transparent border, so framed and unframed images keep the same size).
 */
object BorderedImage {
    private const val BORDER_DP = 4

    fun withBorder(bitmap: Bitmap, color: Int, resources: Resources): Bitmap {
        // For example, density 2 gives an 8 px border, so a 100×60 bitmap becomes 116×76.
        val border = (BORDER_DP * resources.displayMetrics.density).toInt()
        val framed = Bitmap.createBitmap(bitmap.width + 2 * border, bitmap.height + 2 * border, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(framed)
        // The colour fills the whole bitmap first. The image drawn over it leaves the colour only
        // at the edge.
        canvas.drawColor(color)
        canvas.drawBitmap(bitmap, border.toFloat(), border.toFloat(), null)
        return framed
    }
}
