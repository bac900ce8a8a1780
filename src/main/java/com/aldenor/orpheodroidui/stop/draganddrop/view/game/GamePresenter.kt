package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

/**
 * Loads a matching stop and judges its answers.
 *
 * The stop's content: the property matching_question; the assets of usage matching_option_image
 * (the options, in order), matching_piece_image (the answers, in order; each names the option it
 * belongs to by its property matching_option, 1 for the first option) and matching_result_image
 * (the i-th answer's result image); optionally the audio matching_audio.
 */
class GamePresenter {
    private var view: GameView? = null
    private val handler = Handler(Looper.getMainLooper())

    var mediaPlayer: MediaPlayer? = null
        private set

    fun setView(view: GameView) {
        this.view = view
    }

    /** previousPosition: the audio position to start from, -1 for none. */
    fun loadGame(stop: Stop, tour: Tour, previousPosition: Int) {
        // Without a context nothing loads and the progress is never shown.
        val context = view?.context() ?: return
        val manager = TourMLManager.getInstance()
        val persistence = DataFilesPersistence(context)

        manager.getProperty(stop, PROPERTY_QUESTION)?.also { view?.setQuestion(it) }
        // The audio starts before the images load, resuming from previousPosition.
        manager.getAsset(tour, stop, USAGE_AUDIO)?.also { playAudio(persistence, it, previousPosition) }

        val options = manager.getAssets(tour, stop, USAGE_OPTION)
        val answers = manager.getAssets(tour, stop, USAGE_ANSWER)
        val results = manager.getAssets(tour, stop, USAGE_RESULT)
        // All images share one array: options first, then answers, then results. render reads
        // bitmaps by these offsets. With 3 options and 3 answers, the second answer's image is at
        // 4 and its result at 7.
        val images = options + answers + results
        val bitmaps = arrayOfNulls<Bitmap>(images.size)
        // Counts the loads still pending. render runs only when this reaches zero.
        var left = images.size

        // With fewer result assets than answers, the answers without one get a null result image.
        val render = {
            view?.hideProgress()
            view?.renderGame(GameAsset(
                answers.mapIndexed { i, answer ->
                    GameAsset.Answer(bitmaps[options.size + i], bitmaps.getOrNull(options.size + answers.size + i), optionIndexOf(answer, i))
                },
                options.mapIndexed { i, _ -> GameAsset.Option(bitmaps[i], i) }
            ))
        }

        view?.showProgress()
        // With no images there is no callback to count down, so render runs here directly.
        if (images.isEmpty()) {
            render()
        }
        images.forEachIndexed { i, asset ->
            AssetPresenter.loadBitmap(persistence, context, asset) { bitmap ->
                bitmaps[i] = bitmap
                // The callbacks are counted, not ordered, so they may arrive in any order.
                left--
                if (left == 0) {
                    render()
                }
            }
        }
    }

    /**
     * matching_option is 1-based, so "2" gives 1. A missing or non-numeric value falls back to the
     * answer's position.
     */
    private fun optionIndexOf(answer: Asset, position: Int): Int {
        val number = answer.propertySet?.list?.firstOrNull { it.name == PROPERTY_OPTION }?.property?.trim()?.toIntOrNull()
        return if (number != null) number - 1 else position
    }

    private fun playAudio(persistence: DataFilesPersistence, audio: Asset, previousPosition: Int) {
        // Without a source URI no audio is played.
        val uri = audio.sourceList?.firstOrNull()?.uri ?: return
        persistence.getSourceByUri(uri, object : PersistenceHandler {
            override fun onSuccessLoadSource(source: SourceDB) {
                // If the view is gone, destroy has already run, so no player is created.
                if (view == null) {
                    return
                }
                val player = MediaPlayer()
                // Kept in the field so that destroy can release it.
                mediaPlayer = player
                try {
                    player.setDataSource(source.filePath)
                    player.prepare()
                    // Both 0 and -1 start from the beginning.
                    if (previousPosition > 0) {
                        player.seekTo(previousPosition)
                    }
                    player.start()
                } catch (e: Exception) {
                    Log.w(LOG_TAG, "cannot play $uri", e)
                    player.release()
                    mediaPlayer = null
                }
            }
        })
    }

    /** Called once the user's answer is placed on the option. */
    fun newAnswer(option: ImageOption, options: List<ImageOption>, imageView: ImageView) {
        // With no answer on the option, nothing is judged.
        val answer = option.userAnswer ?: return
        val isRight = checkAnswer(option, answer)
        view?.renderResult(isRight, option.answerIndex)
        // The view may have ended the game (and destroyed this presenter) on a wrong answer.
        val view = view ?: return
        if (!isRight) {
            // The board holds still while the wrong answer shows; it goes back once the option's
            // cell has been laid out again with it.
            view.freeze()
            handler.post { this.view?.revertResult(option, answer, imageView) }
        } else if (options.all { it.isRight }) {
            // Only a right answer can finish the board.
            view.redirectToBravo()
        }
    }

    /**
     * Both indexes are zero-based.
     */
    fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean {
        return option.answerIndex == answer.optionIndex
    }

    fun destroy() {
        mediaPlayer?.release()
        mediaPlayer = null
        view = null
        // Drops a pending revertResult, so it never reaches a destroyed view.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        private const val LOG_TAG = "GamePresenter"
        const val PROPERTY_QUESTION = "matching_question"
        const val PROPERTY_OPTION = "matching_option"
        const val USAGE_OPTION = "matching_option_image"
        const val USAGE_ANSWER = "matching_piece_image"
        const val USAGE_RESULT = "matching_result_image"
        const val USAGE_AUDIO = "matching_audio"
    }
}
