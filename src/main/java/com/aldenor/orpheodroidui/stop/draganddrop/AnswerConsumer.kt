package com.aldenor.orpheodroidui.stop.draganddrop

/**
 * A drop target of the game. Indexes are the dropped answer's optionIndex.
 */
interface AnswerConsumer {
    fun isRightAnswer(answerIndex: Int): Boolean

    /**
     * False when the target already holds an answer; drops on it are then refused.
     */
    fun isFree(): Boolean

    fun consumeAnswer(index: Int)
}
