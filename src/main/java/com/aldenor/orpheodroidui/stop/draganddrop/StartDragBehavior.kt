package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.ClipData
import android.view.View

/**
 * Starts the system drag of a SourceDrag; returns false when no drag started.
 */
interface StartDragBehavior {
    /**
     * localState is what drop targets read from the drag event.
     */
    fun startDrag(view: View, data: ClipData, shadow: View.DragShadowBuilder, localState: Any): Boolean
}
