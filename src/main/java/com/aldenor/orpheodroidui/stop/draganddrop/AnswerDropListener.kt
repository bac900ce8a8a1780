package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.DragEvent
import android.view.View

import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer

/**
 * Makes the view a drop target for the answers that SourceDrag drags (the drag's local state).
 * index is the target's position; -1 marks the fallback target, which also takes back every
 * answer whose drop no target took.
 */
class AnswerDropListener(view: View, private val index: Int, private val consumer: AnswerConsumer) :
    View.OnDragListener {

    init {
        view.setOnDragListener(this)
    }

    override fun onDrag(view: View, event: DragEvent): Boolean {
        // Drags carrying other local state are ignored. A false result at drag start stops further
        // events of that drag reaching this view.
        val answer = event.localState as? ImageAnswer ?: return false
        return when (event.action) {
            DragEvent.ACTION_DROP -> {
                // An occupied target refuses the drop, so the drag ends without a result and the
                // fallback takes the answer back.
                if (!consumer.isFree()) {
                    false
                } else {
                    // Right or wrong, the drop is taken: the check records the answer on the
                    // target and the consumer then shows the outcome.
                    consumer.isRightAnswer(answer.optionIndex)
                    consumer.consumeAnswer(answer.optionIndex)
                    true
                }
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                // Every target gets DRAG_ENDED, but only the fallback acts, and only when no
                // target took the drop.
                if (index == -1 && !event.result) {
                    consumer.consumeAnswer(answer.optionIndex)
                }
                true
            }
            else -> true
        }
    }
}
