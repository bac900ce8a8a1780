package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.content.Context
import android.widget.ImageView

import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

/**
 * The screen of a matching game, as GamePresenter drives it.
 */
interface GameView {
    /**
     * Null once the screen is gone, in which case loadGame does nothing.
     */
    fun context(): Context?

    fun setQuestion(question: String)

    /**
     * Called once every image load has finished, right after hideProgress.
     */
    fun renderGame(gameAsset: GameAsset)

    /** Shows the answer placed on the option whose answerIndex is optionIndex as right or wrong. */
    fun renderResult(isRight: Boolean, optionIndex: Int)

    /**
     * Called only when every option holds a right answer.
     */
    fun redirectToBravo()

    fun showProgress()

    fun hideProgress()

    /** Sends a wrong answer back from its option to the answers list. */
    fun revertResult(option: ImageOption, answer: ImageAnswer, imageView: ImageView)

    /** Holds the board still while a wrong answer is shown. */
    fun freeze()
}
