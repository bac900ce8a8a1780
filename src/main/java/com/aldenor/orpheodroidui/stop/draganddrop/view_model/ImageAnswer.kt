package com.aldenor.orpheodroidui.stop.draganddrop.view_model

import android.graphics.Bitmap

/**
 * An answer of the game; detached while it is out of the answers list (dragged or placed).
 */
class ImageAnswer(val image: Bitmap, val imageResult: Bitmap, val optionIndex: Int, var detached: Boolean)
