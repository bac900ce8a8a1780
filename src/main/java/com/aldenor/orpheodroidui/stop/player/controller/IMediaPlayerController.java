package com.aldenor.orpheodroidui.stop.player.controller;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * A media player as the stop screens drive it: a data source (with optional subtitles file),
 * prepare, play, pause, seek, and listeners for its events. Times are in milliseconds.
 */
public interface IMediaPlayerController {

    interface OnPreparedListener {
        void onMediaPlayerPrepared();
    }

    interface SubtitlesListener {
        /** The subtitles shown from now on, empty for none. */
        void onSubtitlesChanged(String subtitles);
    }

    interface OnCompletionListener {
        void onMediaCompletion();
    }

    interface VideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    interface FirstFrameRenderedListener {
        void onFirstFrameRendered();
    }

    boolean isPlaying();

    void pause();

    void start();

    void stop();

    /**
     * MediaController shows a negative duration as 0 and clamps the position to the duration.
     */
    long getCurrentPosition();

    long getDuration();

    int getVideoHeight();

    int getVideoWidth();

    /**
     * The time is in milliseconds.
     */
    void seekTo(long time);

    /** The listener is called once the data source set next is ready to play. */
    void prepare(OnPreparedListener onPreparedListener);

    void release();

    void resetMediaPlayer();

    void setOnCompletionListener(OnCompletionListener onCompletionListener);

    void setSubtitlesListener(SubtitlesListener subtitlesListener);

    /** Prefers the audio track of this language. */
    void selectTrack(Locale locale);

    /**
     * StopVideoFragment passes a null subtitles file when the video has no ".srt" source.
     */
    void setDataSource(String uri, File subtitlesFile);

    void setDataSource(File mediaFile, File subtitlesFile);

    /**
     * rawId is a raw resource id.
     */
    void setDataSource(Context context, int rawId, File subtitlesFile);

    void setOnVideoSizeChanged(VideoSizeChangedListener videoSizeChangedListener);
}
