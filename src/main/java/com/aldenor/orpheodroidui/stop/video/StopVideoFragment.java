/*
 * Plays a stop's video on a SurfaceView through an ExoMediaPlayerController, with a
 * MediaController anchored in the layout and a text view for subtitles. onViewCreated wires the
 * player's listeners, then asks DownloadManager for the asset and, from its callback, resolves the
 * local files of the media and subtitle sources and posts play to the main thread. The player is
 * released on clear and when the view is destroyed, after which pause and play skip it.
 */
package com.aldenor.orpheodroidui.stop.video;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.player.controller.ExoMediaPlayerController;

import java.io.File;

/**
 * The "Poi VIDEO" screen: the stop's "video_media" asset, played from its first source, with the
 * subtitles of its ".srt" source when it has one, and a media controller shown on a tap.
 */
public class StopVideoFragment extends StopFragment {

    public static final String VIDEO_USAGE = "video_media";

    protected SurfaceView surfaceView;
    protected TextView subtitlesView;
    protected ExoMediaPlayerController mediaPlayerController;
    protected MediaController mediaController;
    /**
     * Cleared by pause, so a video that finishes preparing afterwards is shown paused instead of
     * starting; nothing sets it back.
     */
    private boolean playWhenPrepared = true;
    /**
     * Used to run play on the main thread from the download callback.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stop_video, container, false);
        surfaceView = view.findViewById(R.id.stop_video_surface);
        subtitlesView = view.findViewById(R.id.stop_video_subtitles);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mediaPlayerController = new ExoMediaPlayerController(surfaceView);
        mediaController = new MediaController(view.getContext());
        mediaController.setMediaPlayer(mediaPlayerController);
        mediaController.setAnchorView(view.findViewById(R.id.stop_video_mediacontroller));
        surfaceView.setOnClickListener(v -> mediaController.show());

        mediaPlayerController.setSubtitlesListener(subtitles -> {
            subtitlesView.setText(subtitles);
            // An empty or null subtitle hides the view so no blank strip remains.
            subtitlesView.setVisibility(TextUtils.isEmpty(subtitles) ? View.GONE : View.VISIBLE);
        });
        mediaPlayerController.setOnVideoSizeChanged(this::fitVideo);
        mediaPlayerController.setOnCompletionListener(() -> {
            mediaPlayerController.pause();
            mediaController.show();
        });

        Asset video = TourMLManager.getInstance().getAsset(mTour, mStop, VIDEO_USAGE);
        if (video == null) {
            return;
        }
        DownloadManager.getInstance().downloadAsset(view.getContext(), video, dataPersistence, downloadAsset -> {
            final File[] files = new File[2];
            for (Source source : video.getSourceList()) {
                // Each source is sorted by its URI: one ending in .srt, in any case, goes to slot
                // 1 as subtitles, any other to slot 0 as media.
                final int index = source.getUri() != null && source.getUri().toLowerCase().endsWith(".srt") ? 1 : 0;
                if (files[index] == null) {
                    dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB sourceDB) {
                            files[index] = new File(sourceDB.getFilePath());
                        }
                    });
                }
            }
            // This check sees only the files that getSourceByUri filled in before returning; with
            // no media file nothing plays.
            if (files[0] != null) {
                mainHandler.post(() -> play(files[0], files[1]));
            }
        });
    }

    private void play(File media, File subtitles) {
        if (mediaPlayerController == null) {
            return;
        }
        // The prepared listener is registered before the data source is set, as prepare applies to
        // the data source set next.
        mediaPlayerController.prepare(() -> {
            if (playWhenPrepared) {
                mediaPlayerController.start();
            }
            // The controller is shown even when playWhenPrepared is false, so a paused video still
            // offers its play button.
            mediaController.show();
        });
        mediaPlayerController.setDataSource(media, subtitles);
    }

    /**
     * Sizes the surface to the video's ratio within the screen.
     */
    private void fitVideo(int width, int height) {
        View frame = (View) surfaceView.getParent();
        // Zero sizes would divide by zero or give an empty surface, so nothing changes until the
        // video and its parent frame both have a size.
        if (width <= 0 || height <= 0 || frame.getWidth() == 0 || frame.getHeight() == 0) {
            return;
        }
        // The smaller ratio keeps the whole video inside the frame: a 1920x1080 video in a
        // 1080x1920 frame scales by 0.5625, giving 1080x607.
        float scale = Math.min(frame.getWidth() / (float) width, frame.getHeight() / (float) height);
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = (int) (width * scale);
        params.height = (int) (height * scale);
        surfaceView.setLayoutParams(params);
    }

    @Override
    public void pause() {
        playWhenPrepared = false;
        if (mediaPlayerController != null) {
            mediaPlayerController.pause();
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void clear() {
        release();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onDestroyView() {
        release();
        super.onDestroyView();
    }

    /**
     * Nulling the field makes a second call do nothing and makes play and pause skip the player.
     */
    private void release() {
        if (mediaPlayerController != null) {
            mediaPlayerController.release();
            mediaPlayerController = null;
        }
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
