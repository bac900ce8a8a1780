package com.aldenor.orpheodroidui.stop.draganddrop

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether an answer is being animated back to the answers list.
 */
class AnimationState {
    private val animated = AtomicBoolean(false)

    /**
     * Returns the shared flag itself, so callers test and set it in place.
     */
    fun isAnimated(): AtomicBoolean = animated
}
