/*
 * A GridLayoutManager whose column count can be read and changed after creation through spanCount.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

/**
 * The options grid, column wide.
 */
class OptionsLayoutManager(context: Context?, column: Int) : GridLayoutManager(context, column) {

    fun setColumn(column: Int) {
        spanCount = column
    }

    fun getColumn(): Int = spanCount
}
