package com.aldenor.orpheodroidui.stop.draganddrop

import android.annotation.SuppressLint
import android.content.ClipData
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer

/**
 * Makes the view the drag source of an answer: a touch that moves past the touch slop along the
 * drag direction (vertical when dragVertically, else horizontal, so that the list holding the view
 * still scrolls the other way) starts a drag whose local state is the answer; the view's place
 * then lets the answer go through the detach listener.
 */
@SuppressLint("ClickableViewAccessibility")
class SourceDrag(
    private val view: View,
    private val label: String,
    private val answer: ImageAnswer,
    private val detachListener: AnswerDetachListener,
    private val startDragBehavior: StartDragBehavior,
    private val dragVertically: Boolean
) : View.OnTouchListener {

    private val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    /**
     * At most one drag per touch; reset on each down.
     */
    private var started = false

    init {
        view.setOnTouchListener(this)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates stay valid while the list scrolls the view under the
                // finger.
                downX = event.rawX
                downY = event.rawY
                started = false
            }
            MotionEvent.ACTION_MOVE -> if (!started) {
                val along = if (dragVertically) event.rawY - downY else event.rawX - downX
                val across = if (dragVertically) event.rawX - downX else event.rawY - downY
                // With a slop of 16, moving 20 along and 5 across starts a drag. Moving 10 along
                // and 20 across does not, so the list scrolls instead.
                if (Math.abs(along) > touchSlop && Math.abs(along) > Math.abs(across)) {
                    val data = ClipData.newPlainText(label, answer.optionIndex.toString())
                    started = startDragBehavior.startDrag(view, data, View.DragShadowBuilder(view), answer)
                    if (started) {
                        // The answer is detached only after the system drag really started.
                        detachListener.onDetach()
                    }
                }
            }
        }
        // Consuming every event keeps the later moves of the gesture coming to this view.
        return true
    }
}
