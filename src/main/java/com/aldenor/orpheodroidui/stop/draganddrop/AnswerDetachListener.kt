package com.aldenor.orpheodroidui.stop.draganddrop

/**
 * Told when an answer is dragged out of the place that showed it.
 */
interface AnswerDetachListener {
    /**
     * Called once for each drag that actually started.
     */
    fun onDetach()
}
