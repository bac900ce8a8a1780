package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDetachListener
import com.aldenor.orpheodroidui.stop.draganddrop.SimpleStartDragBehavior
import com.aldenor.orpheodroidui.stop.draganddrop.SourceDrag
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer

/**
 * The answers list of a drag-and-drop game: each cell is a drag source of one answer. An answer
 * dragged out is detached and not shown until it is returned.
 */
open class AnswersAdapter : RecyclerView.Adapter<AnswersAdapter.ViewHolder>() {

    private var dragVertically = false

    /** Every answer of the game, detached ones included. */
    var options: List<ImageAnswer> = emptyList()

    /**
     * Adapter positions index this filtered list, not options, and it is rebuilt on each access.
     */
    private val shown: List<ImageAnswer>
        get() = options.filter { !it.detached }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // A list laid out horizontally drags vertically, so it can still scroll. The value is read
        // again on each holder creation.
        dragVertically = parent.resources.getBoolean(R.bool.answerRecycleViewHorizontal)
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.stop_draganddrop_answer_cell, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position counts only the answers still shown.
        val answer = shown[position]
        holder.image.setImageBitmap(answer.image)
        // Each bind makes a new SourceDrag, which replaces the touch listener of a recycled view.
        SourceDrag(
            holder.image,
            "AnswersAdapter($position)",
            answer,
            object : AnswerDetachListener {
                override fun onDetach() {
                    // The cell is hidden as soon as the drag starts, while the drag shadow still
                    // follows the finger.
                    answer.detached = true
                    notifyDataSetChanged()
                }
            },
            SimpleStartDragBehavior(),
            dragVertically
        )
    }

    override fun getItemCount() = shown.size

    fun fill(gameAsset: GameAsset, answersRaw: List<Int>) {
        // The same answers as OptionsAdapter.fill, with the saved detached ones applied.
        val answersVM = gameAsset.answer.filter { it.image != null && it.imageResult != null }.map {
            ImageAnswer(it.image!!, it.imageResult!!, it.optionIndex, false)
        }
        // An empty answersRaw means no answer was saved as detached.
        options = if (answersRaw.isNotEmpty()) GameHelper.convertDetachedAnswers(answersRaw, answersVM) else answersVM
        notifyDataSetChanged()
    }

    /** Shows again the answer of this optionIndex. */
    fun answerReturned(index: Int) {
        // Every answer with this optionIndex is shown again.
        options.filter { it.optionIndex == index }.forEach { it.detached = false }
        notifyDataSetChanged()
    }

    fun returnAnswer(answer: ImageAnswer) {
        answerReturned(answer.optionIndex)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView = itemView.findViewById(R.id.answerImageView)
    }
}
