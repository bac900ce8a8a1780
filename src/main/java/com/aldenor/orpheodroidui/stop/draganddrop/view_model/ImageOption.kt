package com.aldenor.orpheodroidui.stop.draganddrop.view_model

import android.graphics.Bitmap

/**
 * An option of the game with the answer the user placed on it, if any.
 */
class ImageOption(val image: Bitmap, val answerIndex: Int, var userAnswer: ImageAnswer?, var isRight: Boolean)
