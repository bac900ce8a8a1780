package com.aldenor.orpheodroidui.stop.draganddrop.model

import android.graphics.Bitmap

/**
 * The loaded images of a matching game. An answer belongs to the option whose answerIndex equals
 * its optionIndex; an image is null when it could not be loaded.
 */
class GameAsset(val answer: List<Answer>, val option: List<Option>) {

    /**
     * optionIndex is zero-based and matches an Option's answerIndex.
     */
    class Answer(val image: Bitmap?, val imageResult: Bitmap?, val optionIndex: Int)

    /**
     * answerIndex is the option's position in the list.
     */
    class Option(val image: Bitmap?, val answerIndex: Int)
}
