package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.ClipData
import android.os.Build
import android.view.View

/**
 * Starts a plain drag of the view, its shadow being the view itself.
 */
class SimpleStartDragBehavior : StartDragBehavior {
    override fun startDrag(view: View, data: ClipData, shadow: View.DragShadowBuilder, localState: Any): Boolean {
        // startDragAndDrop exists from API 24. Older versions use the deprecated startDrag with
        // the same arguments and no flags.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.startDragAndDrop(data, shadow, localState, 0)
        } else {
            @Suppress("DEPRECATION")
            view.startDrag(data, shadow, localState, 0)
        }
    }
}
