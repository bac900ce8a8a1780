/*
 * Shows a list of image options in RecyclerView cells that accept dragged answer images, records
 * the answer each option holds and redraws the cell to match. fill builds the option and answer
 * lists from a GameAsset and can restore saved state through GameHelper. Each bind attaches an
 * AnswerDropListener whose AnswerConsumer stores a dropped answer on the option and hands it to
 * the AnswerGameListener. An answered cell's thumbnail becomes a SourceDrag again, and detaching
 * it clears the answer. All state changes mutate the shared ImageOption objects and then rebind
 * every cell with notifyDataSetChanged.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerConsumer
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDetachListener
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDropListener
import com.aldenor.orpheodroidui.stop.draganddrop.BorderedImage
import com.aldenor.orpheodroidui.stop.draganddrop.SimpleStartDragBehavior
import com.aldenor.orpheodroidui.stop.draganddrop.SourceDrag
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

open class OptionsAdapter :
    RecyclerView.Adapter<OptionsAdapter.ViewHolder>() {

    /**
     * Read from the R.bool.answerRecycleViewHorizontal resource each time a holder is created and
     * passed to SourceDrag for answered cells.
     */
    private var dragVertically = false

    var listener: AnswerGameListener? = null
    /**
     * Null keeps the layout's own height; setting a value rebinds all cells so each visible cell
     * is resized.
     */
    var itemHeight: Int? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var itemWidth: Int? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Items are mutated in place (userAnswer, isRight) by drops, detaches, setAnswerResult and
     * revertAnswer, so list order defines the cell positions.
     */
    var options: List<ImageOption> = emptyList()
    var answers: List<ImageAnswer> = emptyList()

    private var colorRightAnswer: Int = Color.GREEN
    private var colorWrongAnswer: Int = Color.RED

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        dragVertically = parent.resources.getBoolean(R.bool.answerRecycleViewHorizontal)
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.stop_draganddrop_option_cell, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = options[position]

        itemHeight?.let {
            holder.itemView.layoutParams.height = it
            holder.itemView.requestLayout()
        }

        itemWidth?.let {
            holder.itemView.layoutParams.width = it
            holder.itemView.requestLayout()
        }

        holder.image.setImageBitmap(option.image)

        val canBeDropped = object : AnswerConsumer {
            override fun isRightAnswer(answerIndex: Int): Boolean {
                // first throws if no answer has this optionIndex. The answer is stored before
                // checking, so a rejected answer stays recorded; with no listener the drop is
                // reported as wrong.
                val answer = answers.first { it.optionIndex == answerIndex }

                option.userAnswer = answer
                return when {
                    listener == null -> false
                    else -> listener!!.checkAnswer(option, answer)
                }
            }

            // A cell accepts a drop only while its option holds no answer.
            override fun isFree() = option.userAnswer == null

            override fun consumeAnswer(index: Int) {
                val answer = answers.first { it.optionIndex == index }
                option.userAnswer = answer
                if (listener != null) {
                    listener!!.processAnswer(option, holder.userAnswerImageView)
                }
                // The stale drop listener is cleared; the rebind below creates a fresh one for the
                // new state.
                holder.listener = null
                notifyDataSetChanged()
            }
        }
        holder.listener =
            AnswerDropListener(
                holder.itemView,
                position,
                canBeDropped
            )

        // An answered cell is drawn one of two ways depending on isRight, which setAnswerResult
        // sets.
        if (option.userAnswer != null) {
            holder.userAnswerImageView.visibility = View.VISIBLE

            when {
                // A right answer replaces the option image with the answer's imageResult in the
                // right-answer color, then hides the thumbnail and removes its touch listener.
                option.isRight -> {
                    holder.image.setImageBitmap(
                        BorderedImage.withBorder(
                            option.userAnswer!!.imageResult,
                            colorRightAnswer,
                            holder.itemView.context.resources
                        )
                    )
                    holder.userAnswerImageView.setImageBitmap(null)
                    holder.userAnswerImageView.visibility = View.GONE
                    holder.userAnswerImageView.setOnTouchListener(null)
                }
                else -> {
                    // A wrong answer keeps the answer visible as a thumbnail beside the option
                    // image, which gets the wrong-answer border.
                    holder.userAnswerImageView.setImageBitmap(option.userAnswer!!.image)
                    holder.image.setImageBitmap(
                        BorderedImage.withBorder(option.image,
                            colorWrongAnswer,
                            holder.itemView.context.resources
                        )
                    )
                }
            }

            // Lets the user drag the held answer back out; the position in the tag identifies the
            // source cell.
            SourceDrag(
                holder.userAnswerImageView,
                "OptionsAdapter($position)",
                option.userAnswer!!,
                object : AnswerDetachListener {
                    override fun onDetach() {
                        // Detaching clears the option with the same answerIndex and rebinds, so
                        // the cell returns to the unanswered look.
                        options.first { it.answerIndex == option.answerIndex }.userAnswer = null
                        holder.listener = null
                        notifyDataSetChanged()
                    }
                },
                SimpleStartDragBehavior(),
                dragVertically
            )
        } else {
            holder.userAnswerImageView.setImageBitmap(null)
            holder.userAnswerImageView.visibility = View.GONE
            // Unanswered cells get border color 0 instead of a right or wrong color.
            holder.image.setImageBitmap(
                BorderedImage.withBorder(option.image,0,  holder.itemView.context.resources)
            )
        }
    }

    override fun getItemCount() = options.size

    fun setAnswerResult(right: Boolean, optionIndex: Int) {
        // Matched on answerIndex; first throws if no option matches.
        val option = options.first { it.answerIndex == optionIndex }
        option.isRight = right
        notifyDataSetChanged()
    }

    fun fill(
        gameAsset: GameAsset,
        optionsRaw: List<OptionRaw>,
        answersRaw: List<Int>,
    ) {
        // Answers lacking image or imageResult, and options lacking image, are dropped, so adapter
        // positions count only the usable entries.
        val answersVM = gameAsset.answer.filter { it.image != null && it.imageResult != null }.map {
            ImageAnswer(
                it.image!!,
                it.imageResult!!,
                it.optionIndex,
                false
            )
        }
        val optionsVM =
            gameAsset.option.filter { it.image != null }.map {
                ImageOption(it.image!!, it.answerIndex, null, false)
            }

        this.options = optionsVM
        this.answers = answersVM

        // Saved state replaces the fresh lists only when non-empty. Answers are restored first
        // because option state is converted against this.answers.
        if (answersRaw.isNotEmpty()) {
            this.answers = GameHelper.convertDetachedAnswers(answersRaw, answersVM)
        }
        if (optionsRaw.isNotEmpty()) {
            this.options = GameHelper.convertOptionState(optionsRaw, optionsVM, this.answers)
        }
        this.notifyDataSetChanged()
    }

    fun revertAnswer(option: ImageOption) {
        options.first { it.answerIndex == option.answerIndex }.userAnswer = null
        // Resets both fields so the rebind draws the plain unanswered cell.
        options.first { it.answerIndex == option.answerIndex }.isRight = false
        notifyDataSetChanged()
    }

    /**
     * Does not rebind; new colors apply at the next bind.
     */
    fun setColors(colorRightAnswer: Int, colorWrongAnswer: Int) {
        this.colorRightAnswer = colorRightAnswer
        this.colorWrongAnswer = colorWrongAnswer
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Holds the cell's current AnswerDropListener; replaced on every bind and nulled after a
         * drop or detach.
         */
        var listener: AnswerDropListener? = null
        var image: ImageView = itemView.findViewById(R.id.image)
        var userAnswerImageView: ImageView = itemView.findViewById(R.id.userAnswerImageView)
    }
}
