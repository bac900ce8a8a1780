package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.widget.ImageView

import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

/**
 * Told by OptionsAdapter of the answers dropped on its options.
 */
interface AnswerGameListener {
    /**
     * Called with the option and the answer dropped on it.
     */
    fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean

    fun processAnswer(option: ImageOption, imageView: ImageView)
}
