/*
 * Wraps an ExoPlayer SimpleExoPlayer behind IMediaPlayerController. It draws video into the given
 * SurfaceView and turns player callbacks into calls on the controller's own listeners. A caller
 * registers a prepared listener with prepare(), then passes media to one of the setDataSource
 * overloads. Each overload builds an extractor source, optionally merges it with a local SubRip
 * subtitle source, and prepares the player. Player state changes drive the prepared and completion
 * listeners, video size changes are cached for the size getters, and subtitle cues are flattened
 * into one string. release() nulls the player, after which the guarded methods do nothing or
 * return defaults.
 */
package com.aldenor.orpheodroidui.stop.player.controller;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class ExoMediaPlayerController implements IMediaPlayerController, Player.EventListener, VideoListener, TextOutput {

    /**
     * Becomes null after release(); the null checks below exist for that state.
     */
    private SimpleExoPlayer mediaPlayer;
    private OnPreparedListener preparedListener;
    private SubtitlesListener subtitlesListener;
    private OnCompletionListener completionListener;
    private VideoSizeChangedListener videoSizeChangedListener;

    /**
     * Kept so selectTrack() can rebuild parameters on the same selector the player was created
     * with.
     */
    private final DefaultTrackSelector trackSelector;


    /**
     * Held weakly, so the controller does not keep the view's context alive; overloads that need
     * it skip their work, or skip the subtitles, once it is cleared.
     */
    private final WeakReference<Context> contextWeakReference;

    /**
     * One-shot flag, re-armed by prepare(), so that onMediaPlayerPrepared fires on the first
     * STATE_READY only and not again after seeks or rebuffering.
     */
    private boolean isMediaPlayerPrepared;

    /**
     * Stay 0 until the first onVideoSizeChanged callback arrives.
     */
    private int currentVideoHeight = 0;
    private int currentVideoWidth = 0;
    /**
     * Public and set directly by callers; there is no setter, and it is not cleared by release().
     */
    public  FirstFrameRenderedListener firstFrameRenderedListener;

    public ExoMediaPlayerController(SurfaceView mediaContainer) {
        trackSelector = new DefaultTrackSelector();
        // English audio is preferred from the start; selectTrack() later replaces only this
        // preference.
        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage("en"));
        mediaPlayer = ExoPlayerFactory.newSimpleInstance(mediaContainer.getContext(), trackSelector);
        mediaPlayer.setVideoSurfaceView(mediaContainer);
        // The text output is not registered here; subtitle cues arrive only after
        // setSubtitlesListener().
        mediaPlayer.addVideoListener(this);
        mediaPlayer.addListener(this);
        contextWeakReference = new WeakReference<>(mediaContainer.getContext());
    }


    @Override
    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        // Reports the play intent rather than actual progress, so it is already true while
        // buffering.
        return mediaPlayer.getPlayWhenReady();
    }

    @Override
    public void pause() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setPlayWhenReady(false);
    }

    @Override
    public void start() {
        if (mediaPlayer == null) {
            return;
        }
        // Seeking to C.TIME_UNSET moves to the window's default position, so a start() after the
        // end replays from the beginning instead of staying ended.
        if (mediaPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mediaPlayer.seekTo(C.TIME_UNSET);
        }
        mediaPlayer.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        // Leaves the player idle but still allocated, so a later setDataSource can prepare it
        // again, unlike release().
        mediaPlayer.stop();
    }

    @Override
    public long getCurrentPosition() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        if (mediaPlayer == null) {
            return 0;
        }
        // Passes the player's value through unchanged, which is C.TIME_UNSET rather than 0 while
        // the duration is still unknown.
        return mediaPlayer.getDuration();
    }

    @Override
    public int getVideoHeight() {
        return currentVideoHeight;
    }

    @Override
    public int getVideoWidth() {
        return currentVideoWidth;
    }


    @Override
    public void seekTo(long time) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.seekTo(time);
    }

    @Override
    public void prepare(OnPreparedListener onPreparedListener) {
        // Touches no player state; call it before setDataSource so that the READY transition is
        // caught by the re-armed flag.
        isMediaPlayerPrepared = false;
        this.preparedListener = onPreparedListener;
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            // stop(true) resets the player before release() frees it; the fields are then nulled
            // so later calls hit the guards and the listeners are not retained.
            mediaPlayer.stop(true);
            mediaPlayer.release();
        }
        mediaPlayer = null;
        completionListener = null;
        subtitlesListener = null;
        preparedListener = null;
    }

    @Override
    public void resetMediaPlayer() {

    }

    @Override
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.completionListener = onCompletionListener;
    }

    @Override
    public void setSubtitlesListener(SubtitlesListener subtitlesListener) {
        this.subtitlesListener = subtitlesListener;
        // Needs a live player, so call it before release().
        mediaPlayer.addTextOutput(this);
    }

    @Override
    public void selectTrack(Locale locale) {
        if (mediaPlayer == null) {
            return;
        }

        String lang = localeToLangCode(locale);

        // buildUponParameters keeps every other selection parameter, and only the audio language
        // preference changes; the selector re-applies it to the current media.
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters().setPreferredAudioLanguage(lang);
        trackSelector.setParameters(builder);

    }

    @Override
    public void setDataSource(String uri, File subtitlesFile) {
        if (mediaPlayer == null) {
            return;
        }

        // Remote media goes through an HTTP data source that uses this fixed string as its user
        // agent.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory("ExoMediaPlayerController");
        MediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(uri));

        // The local subtitle file is merged as in the other overloads.
        Context context = contextWeakReference.get();
        // With no context left, the media still plays, only without subtitles.
        if (subtitlesFile != null && context != null) {
            // The default selection flag makes the SubRip track selected without an extra track
            // choice.
            Format textFormat = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_SUBRIP, C.SELECTION_FLAG_DEFAULT, null);
            DefaultDataSourceFactory fileDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "ExoMediaPlayerController"));
            MediaSource subtitlesSource = new SingleSampleMediaSource.Factory(fileDataSourceFactory).createMediaSource(Uri.fromFile(subtitlesFile), textFormat, C.TIME_UNSET);
            // The merged source exposes the media and the subtitle tracks together as one
            // timeline.
            mediaSource = new MergingMediaSource(mediaSource, subtitlesSource);
        }

        // resetPosition true starts from the beginning; resetState false keeps the current
        // play-when-ready value.
        mediaPlayer.prepare(mediaSource, true, false);

    }

    @Override
    public void setDataSource(File mediaFile, File subtitlesFile) {
        // Unlike the URI overload, a cleared context here means nothing is prepared at all.
        Context context = contextWeakReference.get();
        if (context == null || mediaPlayer == null) {
            return;
        }

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "ExoMediaPlayerController"));
        MediaSource audioSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(mediaFile));

        if (subtitlesFile != null) {

            Format textFormat = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_SUBRIP, C.SELECTION_FLAG_DEFAULT, null);
            // The same local data source factory reads both the media file and the subtitle file.
            MediaSource subtitlesSource = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(subtitlesFile), textFormat, C.TIME_UNSET);
            MediaSource mergedSource = new MergingMediaSource(audioSource, subtitlesSource);

            mediaPlayer.prepare(mergedSource, true, false);

        } else {
            mediaPlayer.prepare(audioSource, true, false);
        }
    }
    @Override
    public void setDataSource(Context context, int rawId,File subtitlesFile) {
        if (context == null || mediaPlayer == null) {
            return;
        }
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "ExoMediaPlayerController"));
        // Raw resources are addressed through a rawresource URI, which the default factory can
        // open.
        MediaSource audioSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(RawResourceDataSource.buildRawResourceUri(rawId));


        if (subtitlesFile != null) {
            Format textFormat = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_SUBRIP, C.SELECTION_FLAG_DEFAULT, null);
            MediaSource subtitlesSource = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(subtitlesFile), textFormat, C.TIME_UNSET);
            MediaSource mergedSource = new MergingMediaSource(audioSource, subtitlesSource);

            mediaPlayer.prepare(mergedSource, true, false);

        } else {
            mediaPlayer.prepare(audioSource, true, false);
        }
    }

    @Override
    public void setOnVideoSizeChanged(VideoSizeChangedListener videoSizeChangedListener) {
        this.videoSizeChangedListener = videoSizeChangedListener;
    }

    /**
     * Player.EventListener
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Completion is only reported when playback ended while still set to play; the seek back
        // lets a later start() replay from the beginning, unless the listener released the player.
        if (completionListener != null && playbackState == Player.STATE_ENDED && playWhenReady) {
            completionListener.onMediaCompletion();
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(C.TIME_UNSET);
            }
        } else if (preparedListener != null && playbackState == Player.STATE_READY && !isMediaPlayerPrepared) {
            // The flag is set before the callback, so a READY state reached again from inside the
            // listener cannot fire it twice.
            isMediaPlayerPrepared = true;
            preparedListener.onMediaPlayerPrepared();
        }
    }

    /**
     * VideoListener
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        // Cached before notifying, so a listener that calls getVideoWidth or getVideoHeight sees
        // the new size.
        currentVideoHeight = height;
        currentVideoWidth = width;

        if (videoSizeChangedListener != null) {
            videoSizeChangedListener.onVideoSizeChanged(width, height);
        }
    }

    /**
     * TextOutput
     */
    @Override
    public void onCues(List<Cue> cues) {
        if (this.subtitlesListener == null) {
            return;
        }
        // Cue texts are joined with no separator; an empty cue list yields "", which tells the
        // listener to clear the subtitles.
        StringBuilder builder = new StringBuilder();
        for (Cue cue : cues) {
            builder.append(cue.text);
        }

        this.subtitlesListener.onSubtitlesChanged(builder.toString());
    }

    @Override
    public void onRenderedFirstFrame() {
        // Fired by the player through VideoListener; it is ignored unless the public field was
        // set.
        if (this.firstFrameRenderedListener != null)
            firstFrameRenderedListener.onFirstFrameRendered();
    }

    private String localeToLangCode(Locale locale){
        if (locale == null){
            return "";
        }
        // Gives the three-letter ISO 639-2 code, for example "fra" for Locale.FRENCH.
        return locale.getISO3Language();
    }
}
