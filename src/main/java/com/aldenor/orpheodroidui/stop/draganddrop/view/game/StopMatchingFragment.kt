/*
 * Runs a drag-and-drop matching game in which option images shown in one RecyclerView are paired
 * with answer images shown in another, while GamePresenter decides whether each pairing is right.
 * onViewCreated binds the views, restores the raw option and answer state plus the media position
 * from the bundle, and applies theme colors and layout managers before it calls
 * presenter.loadGame. The GameView callbacks setQuestion and renderGame then fill both adapters
 * from the restored lists. A wrong result ends the game when the stop defines a lose text, and
 * revertResult animates a rejected answer back to the answers area. The shared animationState flag
 * keeps return animations from overlapping.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.BrateriaTextView
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopFactory
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.draganddrop.AnimationState
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerConsumer
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDropListener
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswerGameListener
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswersAdapter
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.GameHelper
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.OptionsAdapter
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.OptionsLayoutManager
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption
import com.aldenor.orpheodroidutils.ImageFactory

/**
 * Serves two callback roles: the options adapter reports drags through AnswerGameListener, and the
 * presenter drives rendering through GameView; the protected open hooks let subclasses change
 * colors, sizing and the end-of-game flow.
 */
open class StopMatchingFragment : StopFragment(), AnswerGameListener, GameView {
    protected lateinit var wrapperRelativeLayout: ViewGroup
    protected lateinit var optionsLayout : ViewGroup
    protected lateinit var answersRelativeLayout: ViewGroup
    protected lateinit var optionsRecyclerView: RecyclerView
    /**
     * On restore, a missing key yields false rather than this default of true.
     */
    protected var isPlaying: Boolean = true
    /**
     * Holds true while a return animation is running or after freeze; animateBack starts only
     * while it is false.
     */
    protected val animationState: AnimationState = AnimationState()
    protected lateinit var answersRecyclerView: RecyclerView
    protected lateinit var questionTextView: BrateriaTextView
    protected lateinit var progressBar: View
    /**
     * These defaults last only until colorsInit replaces them with the theme colors.
     */
    protected var colorRightAnswer = Color.GREEN
    protected var colorWrongAnswer = Color.RED
    protected var optionsAdapter: OptionsAdapter = OptionsAdapter()
    protected var answersAdapter: AnswersAdapter = AnswersAdapter()
    protected val presenter: GamePresenter = GamePresenter()
    /**
     * Holds the snapshot restored from the bundle, which renderGame passes to the adapters; both
     * lists stay empty on a first launch, so the adapters start fresh.
     */
    protected var optionsRaw: MutableList<OptionRaw> = mutableListOf()
    protected var answersRaw: MutableList<Int> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_matching, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

                answersRelativeLayout = view.findViewById(R.id.answersRelativeLayout)
                optionsLayout = view.findViewById(R.id.optionsLayout)
                wrapperRelativeLayout = view.findViewById(R.id.wrapperRelativeLayout)
                optionsRecyclerView = view.findViewById(R.id.optionsRecyclerView)
                answersRecyclerView = view.findViewById(R.id.answersRecyclerView)
                questionTextView  = view.findViewById(R.id.questionTextView)
                progressBar = view.findViewById(R.id.progressBar)

                // A value of -1 means no saved media position; it is handed to loadGame unchanged.
                var previousPosition = -1
                if (savedInstanceState != null) {
                    optionsRaw = savedInstanceState.getParcelableArrayList<OptionRaw>(RAW_OPTION)?.toMutableList() ?: mutableListOf()
                    answersRaw = savedInstanceState.getIntegerArrayList(RAW_ANSWER)?.toMutableList() ?: mutableListOf()
                    previousPosition = savedInstanceState.getInt(SAVED_INSTANCE_PREVIOUS_POSITION, -1)
                    isPlaying = savedInstanceState.getBoolean(SAVED_INSTANCE_IS_PLAYING, false)
                }

        // The colors are pushed to optionsAdapter here, before any fill, so that result
        // highlighting uses the theme values.
        colorsInit()

        presenter.setView(this)

                // The property is checked first because the second read is forced non-null.
                if (ThemeManager.getInstance().getProperty("theme_quizz_color_tabs_propositions") != null) {
                    answersRelativeLayout.setBackgroundColor(
                            ThemeManager.getInstance().getProperty("theme_quizz_color_tabs_propositions")!!
                    )
                }


                // Vertical layouts get 2 columns and horizontal ones start with 4; renderGame
                // later changes the horizontal count to one column per option.
                val optionsHorizontal = resources.getBoolean(R.bool.optionsRecycleViewHorizontal)
                if (!optionsHorizontal) {
                    optionsRecyclerView.layoutManager = OptionsLayoutManager(context, 2)
                } else {
                    optionsRecyclerView.layoutManager = OptionsLayoutManager(context, 4)
                }
                optionsRecyclerView.adapter = optionsAdapter

                // Takes the URI of the first source of the asset; the decoded bitmap becomes the
                // grid background only when decoding returns non-null.
                val asset = TourMLManager.getInstance().getAsset(mTour, mStop, "matching_targets_bg_image")
                val backgroundSquareSourceUri = asset?.sourceList?.first()?.uri
                this.dataPersistence.getSourceByUri(backgroundSquareSourceUri, object : PersistenceHandler {
                    override fun onSuccessLoadSource(source: SourceDB) {
                        ImageFactory.createBitmapFromFilePath(context, source.filePath)?.also { bitmap ->
                            optionsRecyclerView.background = BitmapDrawable(resources, bitmap)
                        }
                    }
                })

                val answersHorizontal = resources.getBoolean(R.bool.answerRecycleViewHorizontal)
                if (answersHorizontal) {
                    answersRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                } else {
                    answersRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                }
                answersRecyclerView.adapter = answersAdapter

                // Raises the pool limit for view type 0 so that many cells can be reused without
                // inflating new ones.
                answersRecyclerView.recycledViewPool.setMaxRecycledViews(0, 100)
                optionsRecyclerView.recycledViewPool.setMaxRecycledViews(0, 100)

                // The consumer on the wrapper accepts every drop, answering free and right for any
                // index, and hands the dropped index back to answersAdapter.answerReturned.
                AnswerDropListener(wrapperRelativeLayout, -1, object : AnswerConsumer {
                    override fun consumeAnswer(index: Int) {
                                answersAdapter.answerReturned(index)
                            }
        
                    override fun isFree(): Boolean {
                        return true
                    }
        
                    override fun isRightAnswer(answerIndex: Int): Boolean {
                        return true
                    }
                })

                // Throws if mStop or mTour is null; it passes the restored media position, which
                // is -1 when none was saved.
                presenter.loadGame(mStop!!, mTour!!, previousPosition)

                val backgroundColor = ThemeManager.getInstance().getColor("theme_quizz_bg_color", Color.WHITE)
                // A transparent theme color leaves the background from the layout in place.
                if (backgroundColor != Color.TRANSPARENT) {
                    view.setBackgroundColor(backgroundColor)
                }

                questionTextView.setTextSize(FontSize.subtitle1)

                questionTextView.setTextColor(ThemeManager.getInstance().getColor("theme_quizz_txt_color", Color.BLACK))

        // Both sizing methods post their work, so they measure the views after layout rather than
        // the zero sizes seen now.
        updateOptionsContainerSize()
        updateAnswersContainerSize()
    }

    /**
     * Writes the keys that onViewCreated reads back; with no media player, it stores a position of
     * -1 and isPlaying false.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)

                savedInstanceState.putIntegerArrayList(RAW_ANSWER, GameHelper.getDetachedAnswers(answersAdapter.options))
                savedInstanceState.putParcelableArrayList(RAW_OPTION, GameHelper.getOptionsState(optionsAdapter.options))
                savedInstanceState.putInt(SAVED_INSTANCE_PREVIOUS_POSITION, presenter.mediaPlayer?.currentPosition ?: -1)
                savedInstanceState.putBoolean(SAVED_INSTANCE_IS_PLAYING, presenter.mediaPlayer?.isPlaying ?: false)
    }

    /**
     * The listener is set only between attach and detach, so adapter callbacks do not reach a
     * detached fragment.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

                optionsAdapter.listener = this
    }

    override fun onDetach() {
        super.onDetach()

                optionsAdapter.listener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // redirectToEnd also calls presenter.destroy, so it can run twice.
        presenter.destroy()
    }

    override fun context(): Context? { return context }

    override fun setQuestion(question: String) {
        questionTextView.text = HtmlCompat.fromHtml(question, HtmlCompat.FROM_HTML_MODE_COMPACT)
    }

    /**
     * Fills both adapters from the restored raw lists; in horizontal mode, 5 options give 5
     * columns, and updateOptionsContainerSize then makes each item the layout width divided by 5.
     */
    override fun renderGame(gameAsset: GameAsset) {
        optionsAdapter.fill(gameAsset, optionsRaw, answersRaw)
        answersAdapter.fill(gameAsset, answersRaw)

        (optionsRecyclerView.layoutManager as? OptionsLayoutManager)?.also {
            if (resources.getBoolean(R.bool.optionsRecycleViewHorizontal)) {
                it.setColumn(optionsAdapter.itemCount)
                updateOptionsContainerSize()
            }
        }
    }

    override fun processAnswer(option: ImageOption, imageView: ImageView) {
        presenter.newAnswer(option, optionsAdapter.options, imageView)
    }

    override fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean {
        return presenter.checkAnswer(option, answer)
    }

    /**
     * Marks the option as right or wrong first, then leaves the game only for a wrong answer when
     * defeat is enabled.
     */
    override fun renderResult(isRight: Boolean, optionIndex: Int) {
        optionsAdapter.setAnswerResult(isRight, optionIndex)

        if (!isRight && isDefeatEnabled()) {
            redirectToEnd(false)
        }
    }


    override fun redirectToBravo() {
        redirectToEnd(true)
    }

    override fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    /**
     * Clears the flag first, so that a freeze set earlier does not block this return animation.
     */
    override fun revertResult(option: ImageOption, answer: ImageAnswer, imageView: ImageView) {
        this.animationState.isAnimated().set(false)
        animateBack(imageView, answer, option)
    }

    /**
     * Setting the flag makes any later animateBack call do nothing until revertResult clears it.
     */
    override fun freeze() {
        this.animationState.isAnimated().set(true)
    }

    /**
     * These GameView hooks have no behavior here; subclasses may override them.
     */
    override fun clear() {
    }

    override fun pause() {}

    override fun resume() {}

    override fun refresh() {
    }

    protected open fun colorsInit() {
        colorRightAnswer = ThemeManager.getInstance().getColor("theme_quizz_color_right_answer", Color.GREEN)
        colorWrongAnswer = ThemeManager.getInstance().getColor("theme_quizz_color_wrong_answer", Color.RED)
        optionsAdapter.setColors(colorRightAnswer, colorWrongAnswer)
    }

    /**
     * Reads the absolute screen position into a Point so that views with different parents can be
     * compared.
     */
    protected open fun View.getPointOnScreen(): Point {
        val location = IntArray(2)
        getLocationOnScreen(location)
        return Point(location[0], location[1])
    }

    /**
     * Places a copy of the answer image over the dropped image, using wrapper coordinates: an
     * image at screen (300, 800) inside a wrapper at (0, 200) gets margins of 300 and 600. It then
     * slides the copy along one axis to the answers area, after a 500 ms delay and over 100 ms.
     */
    protected open fun animateBack(userAnswerImageView: ImageView, answer: ImageAnswer, option: ImageOption) {
        if (!animationState.isAnimated().get() && context != null) {
            this.animationState.isAnimated().set(true)

                    val imgView = ImageView(context)
                    imgView.setImageBitmap(answer.image)
        
                    val userAnswerImageViewLocation: Point = userAnswerImageView.getPointOnScreen()
                    val relativeLayoutLocation: Point = wrapperRelativeLayout.getPointOnScreen()
        
                    val layoutParams = RelativeLayout.LayoutParams(userAnswerImageView.width, userAnswerImageView.height)
                    layoutParams.leftMargin = userAnswerImageViewLocation.x - relativeLayoutLocation.x
                    layoutParams.topMargin = userAnswerImageViewLocation.y - relativeLayoutLocation.y
                    imgView.layoutParams = layoutParams
        
                    wrapperRelativeLayout.addView(imgView)

            val objectAnimator  =
            if (resources.getBoolean(R.bool.animationHorizontal)) {
                // The distance travelled is the answers area position minus the position of the
                // dropped image on that axis, so the copy ends level with the answers area.
                ObjectAnimator.ofFloat(imgView, "translationX", imgView.translationX, (answersRelativeLayout.getPointOnScreen().x - userAnswerImageViewLocation.x).toFloat())
            } else {
                ObjectAnimator.ofFloat(imgView, "translationY", imgView.translationY, (answersRelativeLayout.getPointOnScreen().y - userAnswerImageViewLocation.y).toFloat())
            }
            objectAnimator.startDelay = 500
            objectAnimator.duration = 100
            objectAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}

                // The end and cancel handlers run the same cleanup: they remove the overlay,
                // return the answer to the answers list and clear the flag.
                override fun onAnimationEnd(animation: Animator) {
                    wrapperRelativeLayout.removeView(imgView)
                    answersAdapter.returnAnswer(answer)
                    animationState.isAnimated().set(false)
                }

                override fun onAnimationCancel(animation: Animator) {
                    wrapperRelativeLayout.removeView(imgView)
                    answersAdapter.returnAnswer(answer)
                    animationState.isAnimated().set(false)
                }

                // The option is reverted as the movement begins, so the option cell empties while
                // the copy travels.
                override fun onAnimationStart(animation: Animator) {
                    optionsAdapter.revertAnswer(option)
                }
            })
            objectAnimator.start()
        }
    }

    override fun preferredScreenOrientation(): Int {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    /**
     * Defeat is enabled only when the stop defines a quizz_lose_text property.
     */
    protected open fun isDefeatEnabled(): Boolean {
        return TourMLManager.getInstance().getProperty(mStop, "quizz_lose_text") != null
    }

    /**
     * Opens the answer screen for the same stop, carrying the victory flag and the "matching"
     * prefix, then destroys the presenter and calls finishActivity.
     */
    protected open fun redirectToEnd(victory: Boolean) {
        with(requireActivity()) {
            val intent: Intent = StopFactory.stopActivityIntent(this,
                mStop!!,
                "StopQuizzAnswerFragment")
            intent.putExtra("VICTORY", victory)
            intent.putExtra("PREFIX", "matching")
            this@StopMatchingFragment.startActivity(intent)
            presenter.destroy()
            finishActivity()
        }
    }

    /**
     * Reads the dimension as a raw float ratio and, after layout, sets the shorter side to the
     * longer side divided by it: a width of 1080, a height of 300 and a ratio of 4 give a height
     * of 270. It returns early when the view has no context.
     */
    protected open fun updateAnswersContainerSize() {
        val resources = answersRelativeLayout.context?.resources ?: return

        val typedValue = TypedValue()
        resources.getValue(R.dimen.stop_quizz_matching_answers_container_height, typedValue, true)

        answersRelativeLayout.post {
            if (answersRelativeLayout.width > answersRelativeLayout.height) {
                val size = ((answersRelativeLayout.width / typedValue.float)).toInt()
                answersRelativeLayout.layoutParams.height = size
            } else {
                val size = ((answersRelativeLayout.height / typedValue.float)).toInt()
                answersRelativeLayout.layoutParams.width = size
            }
        }
    }

    protected open fun updateOptionsContainerSize() {
        optionsLayout.post {
            val layoutManager = optionsRecyclerView.layoutManager
            // Falls back to 2 columns when the layout manager is not an OptionsLayoutManager; an
            // 800 px layout with 4 columns gives cells 200 px wide.
            val column: Int = (layoutManager as? OptionsLayoutManager)?.getColumn() ?: 2
            val width: Int = (optionsLayout.width / column)

            // In horizontal mode the per-column size sets the item width, and in vertical mode it
            // sets the item height instead.
            if (resources.getBoolean(R.bool.optionsRecycleViewHorizontal)) {
                optionsAdapter.itemWidth = width
            } else {
                optionsAdapter.itemHeight = width
            }
        }
    }

    /**
     * These are the bundle keys shared by onSaveInstanceState and onViewCreated.
     */
    companion object {
        const val RAW_OPTION = "RAW_OPTION"
        const val RAW_ANSWER = "RAW_ANSWER"
        const val SAVED_INSTANCE_PREVIOUS_POSITION = "PreviousPosition"
        const val SAVED_INSTANCE_IS_PLAYING = "IsPlaying"
    }
}
