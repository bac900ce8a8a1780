/*
 * Converts matching-game state to and from plain lists a Bundle can hold: answer detachment
 * becomes a list of optionIndex values and each option becomes an OptionRaw. The convert functions
 * write that state back onto the given ImageAnswer and ImageOption objects, and convertOptionState
 * needs the answers list to turn a saved userAnswerIndex back into an answer.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

/**
 * Turns the game's state into what a Bundle keeps, and back.
 */
object GameHelper {

    /** The optionIndex of every answer out of the answers list. */
    fun getDetachedAnswers(answers: List<ImageAnswer>): ArrayList<Int> =
        answers.filter { it.detached }.mapTo(ArrayList()) { it.optionIndex }

    /**
     * An option with no user answer is stored with userAnswerIndex -1.
     */
    fun getOptionsState(options: List<ImageOption>): ArrayList<OptionRaw> =
        options.mapTo(ArrayList()) { OptionRaw(it.answerIndex, it.userAnswer?.optionIndex ?: -1, it.isRight) }

    /**
     * Mutates and returns the same list; an answer absent from answersRaw is marked attached
     * again.
     */
    fun convertDetachedAnswers(answersRaw: List<Int>, answers: List<ImageAnswer>): List<ImageAnswer> =
        answers.onEach { it.detached = it.optionIndex in answersRaw }

    fun convertOptionState(optionsRaw: List<OptionRaw>, options: List<ImageOption>, answers: List<ImageAnswer>): List<ImageOption> =
        options.onEach { option ->
            optionsRaw.firstOrNull { it.answerIndex == option.answerIndex }?.also { raw ->
                option.userAnswer = answers.firstOrNull { it.optionIndex == raw.userAnswerIndex }
                // If the saved answer is not found in answers, the option is not right, whatever
                // the saved flag says.
                option.isRight = raw.isRight && option.userAnswer != null
            }
        }
}
