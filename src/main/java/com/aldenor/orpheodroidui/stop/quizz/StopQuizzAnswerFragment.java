/*
 * Shows the result screen after a quiz answer. Texts, image, audio, next stop and points come from
 * the stop's TourML properties, under keys built from a prefix and whether the answer was right.
 * When there is no answer text and a next stop exists, it jumps straight to that stop. Otherwise
 * it themes the banner and answer text, loads the image, downloads the audio asset and plays it
 * once the download finishes, and awards the points on first creation only. The audio position and
 * play state are saved across recreation and reapplied when playAudio builds the MediaPlayer.
 * isActivityActive follows the lifecycle, so a late download callback does not start audio on a
 * hidden screen.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class StopQuizzAnswerFragment extends StopFragment {
    /**
     * Argument keys: EXTRA_PREFIX picks the property namespace (default "quizz"), and
     * EXTRA_VICTORY picks answer or lose keys (default true).
     */
    public static final String EXTRA_PREFIX = "PREFIX";
    public static final String EXTRA_VICTORY = "VICTORY";
    private static final String LOG_TAG = "StopQuizzAnswerFragment";

    protected BrateriaTextView txtMessage;
    protected BrateriaTextView txtAnswer;
    protected ImageView image;

    /**
     * -1 means no saved position, so playback starts at 0.
     */
    protected int previousPosition = -1;
    /**
     * Defaults to true so audio starts by itself on first display; a saved paused state turns it
     * off.
     */
    protected boolean isPlaying = true;

    protected Asset audio = null;
    protected MediaPlayer mediaPlayer;
    protected String audioFilePath;
    /**
     * True from onViewCreated, onStart and onResume; false from onPause, onStop and onDestroy. The
     * download callback plays only while it is true.
     */
    protected boolean isActivityActive = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {


            if (savedInstanceState.containsKey("PreviousPosition"))
                this.previousPosition = savedInstanceState.getInt("PreviousPosition");

            // onSaveInstanceState always writes both keys together, so the position key also
            // stands for the play flag.
            if (savedInstanceState.containsKey("PreviousPosition"))
                this.isPlaying = savedInstanceState.getBoolean("IsPlaying");
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.stop_quizz_answer, container, false);

        txtMessage = root.findViewById(R.id.stop_quizz_answer_message);
        txtAnswer = root.findViewById(R.id.stop_quizz_answer_text);
        image = root.findViewById(R.id.stop_quizz_answer_image);

        return root;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isActivityActive = true;

        // Runs before any view setup; when it opens the next stop, the rest of this method still
        // runs on the finishing screen.
        startNextActivityIfNeeded();

        //set background color
        @ColorInt int colorBg = ThemeManager.getInstance().getColor("theme_quizz_bg_color", Color.TRANSPARENT);
        // Transparent means no theme colour, so the layout's own background is kept.
        if (colorBg != Color.TRANSPARENT) {
            view.setBackgroundColor(colorBg);
        }

        //set answer color
        @ColorInt int colorTxt = ThemeManager.getInstance().getColor("theme_quizz_txt_color", Color.BLACK);
        txtAnswer.setTextColor(colorTxt);
        txtAnswer.setTextSize(FontSize.body1);

        //set message color + background color
        @ColorInt int colorTxt2 = ThemeManager.getInstance().getColor("theme_quizz_color_banner_txt", Color.WHITE);
        txtMessage.setTextColor(colorTxt2);
        txtMessage.setTextSize(FontSize.H5);
        // The banner background follows the outcome; a missing theme property leaves the layout
        // default.
        if (isVictory() && ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer") != null) {
            txtMessage.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer"));
        } else if (!isVictory() && ThemeManager.getInstance().getProperty("theme_quizz_color_banner_wrong_answer") != null) {
            txtMessage.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_banner_wrong_answer"));
        }


        // Key example: prefix "quizz" with a right answer reads "quizz_answer_text", and with a
        // wrong one "quizz_lose_text".
        String desc = TourMLManager.getInstance().getProperty(mStop, getPropKey("text"));
        if (desc == null) {
            desc = "";
        }
        txtAnswer.setText((HtmlCompat.fromHtml(desc, HtmlCompat.FROM_HTML_MODE_LEGACY)));
        BetterLinkMovementMethod mMovementMethod = BetterLinkMovementMethod.newInstance();
        // Returning true consumes the click, so links open in the HTML stop screen from
        // onLinkClicked rather than through the default handler.
        mMovementMethod.setOnLinkClickListener((tv, url) -> {
            onLinkClicked(url);
            return true;
        });
        //add link manually
        Linkify.addLinks(txtAnswer, Linkify.ALL);
        // Set after Linkify, so it replaces whatever movement method Linkify installed and link
        // clicks reach the listener above.
        txtAnswer.setMovementMethod(mMovementMethod);



        String msg = TourMLManager.getInstance().getProperty(mStop, getPropKey("message"));
        txtMessage.setText(msg);

        //fetch audio before continue
        audio = TourMLManager.getInstance().getAsset(mTour, mStop, getPropKey("audio"));

        loadImage();

        downloadAssetAudio();

        Stop chainingStop = getChainingStop();
        if (chainingStop != null && mTour != null) {
            ScenarioManager.visitStop(view.getContext(), mTour, chainingStop);
        }

        // A recreated screen (rotation) has counted its points already.
        if (savedInstanceState == null) {
            // Together with the note in updateScore, this keeps points from being added twice.
            updateScore();
        }

        if (getView() != null && !TextUtils.isEmpty(txtAnswer.getText())) {
            // Posted so the view has been laid out before its size is read. In landscape the image
            // width is capped at half the view width; in portrait the height is capped at half,
            // for example 960 for a 1920-pixel-high view.
            getView().post(() -> {
                if (getView().getWidth() > getView().getHeight()) {
                    int imageWidth = (int) (getView().getWidth() / 2f);
                    image.setMaxWidth(imageWidth);
                } else {
                    int imageHeight = (int) (getView().getHeight() / 2f);
                    image.setMaxHeight(imageHeight);
                }
            });
        } else {
            // Without answer text, the image is given the full width instead of a cap.
            image.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    private void startNextActivityIfNeeded() {
        String desc = TourMLManager.getInstance().getProperty(mStop, getPropKey("text"));
        Stop chainingStop = getChainingStop();
        // The jump needs all three: no answer text, a next stop, and an attached activity. The
        // current screen is finished before the next stop is opened.
        if (TextUtils.isEmpty(desc) && chainingStop != null && getActivity() != null) {
            finishActivity();
            StopLauncher.openStop(getActivity(), chainingStop);
        }
    }

    @Override
    public void refresh() {

    }

    @Override
    public void clear() {
        // Stopping the audio is the only cleanup this fragment needs.
        stopAudio();
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActivityActive = false;
        stopAudio();
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityActive = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        isActivityActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActivityActive = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityActive = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reading the position of a player in an invalid state can throw; catching it keeps state
        // saving from aborting.
        try {
            if (this.mediaPlayer != null) {
                this.previousPosition = this.mediaPlayer.getCurrentPosition();
                outState.putInt("PreviousPosition", this.previousPosition);
                outState.putBoolean("IsPlaying", this.mediaPlayer.isPlaying());
            }
        } catch (Exception mediaPlayerNotInitializedException) {
            mediaPlayerNotInitializedException.printStackTrace();
        }
    }

    @Override
    public void onPauseStop() {
        super.onPauseStop();
        stopAudio();
    }

    @Override
    public int preferredScreenOrientation() {
        // Follows the device sensor in all four directions while respecting the user's rotation
        // lock.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }


    @Override
    public Stop getChainingStop() {
        // Always uses the fixed "quizz" prefix, not EXTRA_PREFIX; for a right answer the key is
        // "quizz_answer_next". Without that property it falls back to the parent's chaining stop.
        String stopId = TourMLManager.getInstance().getProperty(mStop, getPropKey("quizz", "next"));
        if (stopId != null) {
            return TourMLManager.getInstance().getStopById(mTour, stopId);
        } else {
            return super.getChainingStop();
        }
    }


    @Override
    public String getNextStopLabel() {
        return TourMLManager.getInstance().getProperty(mStop, getPropKey("quizz", "next_label"));
    }

    private void onLinkClicked(String url) {
        Intent intent = StopFactory.stopActivityIntent(getActivity(), mStop, "Poi HTML");
        // The extras configure the HTML stop screen to load the tapped URL with internal
        // navigation on and accessibility off.
        intent.putExtra("ARG_ENABLE_ACCESSIBILITY", false);
        intent.putExtra("ARG_URL", url);
        intent.putExtra("ARG_TITLE", mStop.getTitle());
        intent.putExtra("ARG_ENABLE_INTERNAL_NAVIGATION", true);
        startActivity(intent);
    }

    protected boolean isVictory() {
        // No arguments at all counts as a right answer.
        if (getArguments() == null) {
            return true;
        }
        return getArguments().getBoolean(EXTRA_VICTORY, true);
    }

    private String getPropKey(@NonNull String prefix, @NonNull String propKey) {
        // For example, ("quizz", "points") gives "quizz_answer_points" on a win and
        // "quizz_lose_points" on a loss.
        return prefix + (isVictory() ? "_answer_" : "_lose_") + propKey;
    }

    private String getPropKey(@NonNull String propKey) {
        // The prefix comes from the arguments and defaults to "quizz"; for example, prefix "bonus"
        // with a wrong answer and "image" gives "bonus_lose_image".
        return getPropKey(getArguments().getString(EXTRA_PREFIX, "quizz"), propKey);
    }

    private void updateScore() {
        Log.d(LOG_TAG, "updateScore()");
        String key = getPropKey("quizz", "points");
        String prop = TourMLManager.getInstance().getProperty(mStop, key);
        // Points are added when the answer is first shown, not again when the fragment is recreated.
        if (prop != null && mTour != null) {
            try {
                // A value of "5" adds 5 and "-2" passes -2; text that is not an integer is logged
                // and awards nothing.
                int points = Integer.parseInt(prop);
                ScenarioManager.addToScore(getContext(), mTour, points);
            } catch (NumberFormatException nfe) {
                Log.w(LOG_TAG, "updateScore: failed to parse points '" + prop + "'", nfe);
            }
        } else {
            Log.d(LOG_TAG, "updateScore: no score defined in " + key);
        }
    }

    private void downloadAssetAudio() {


        if (audio == null) {
            Log.d(this.getClass().getSimpleName(), "Audio is null");
            return;
        }

        // The handler runs once the asset is stored locally through dataPersistence.
        DownloadManager.getInstance().downloadAsset(getContext(), audio, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset asset) {

                // Only the first source's URI is looked up, so the asset must have at least one
                // source.
                dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB sourceDB) {
                        if (sourceDB == null) {
                            return;
                        }
                        audioFilePath = sourceDB.getFilePath();

                    }
                });
                // the fragment may have been detached while the download was running
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Playback is started on the UI thread, and only if the fragment is still active
                // at that moment.
                activity.runOnUiThread(() -> {
                    if (isActivityActive) playAudio();
                });
            }
        });
    }

    private void playAudio() {
        // No local path from the persistence lookup means nothing plays.
        if (audioFilePath == null) {
            return;
        }


        try {
            // prepare() is synchronous and reads the local file on the calling thread.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.prepare();
            // Restores the position saved in onSaveInstanceState; -1 leaves the start.
            if (previousPosition != -1) {
                mediaPlayer.seekTo(previousPosition);
            }
            // A state saved while paused prepares and seeks but leaves the player paused.
            if (isPlaying) {
                mediaPlayer.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void stopAudio() {
        if (mediaPlayer == null) {
            return;
        }
        // stop, reset and release free the native player; the field is then nulled so later calls
        // to stopAudio and onSaveInstanceState skip it.
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }


    protected void loadImage() {

        // This local asset shadows the image field, so the view is reached through this.image.
        Asset image = TourMLManager.getInstance().getAsset(mTour, mStop, getPropKey("image"));
        if (image != null) {
            AssetPresenter.INSTANCE.loadBitmapInto(this.image.getContext(), dataPersistence, image, this.image);
        } else {
            // Hidden with GONE when there is no image asset, so it takes no space in the layout.
            this.image.setVisibility(View.GONE);
        }
    }
}
