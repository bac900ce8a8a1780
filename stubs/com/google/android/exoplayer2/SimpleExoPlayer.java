/*
 * Stand-in for ExoPlayer 2, which is not served: only the members that ExoMediaPlayerController
 * calls; SimpleExoPlayer hands the playing to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays one media source through a MediaPlayer: IDLE until prepared, BUFFERING while the
 * MediaPlayer prepares, READY (playing when playWhenReady), ENDED at the end. A side-loaded SubRip
 * file gives the cues sent to the text outputs as the playing position passes them.
 * Listeners are called on the main thread.
 */
public class SimpleExoPlayer implements Player {

    private static final String LOG_TAG = "SimpleExoPlayer";
    private static final Pattern SUBRIP_TIMING = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})");

    private final Context context;
    private final DefaultTrackSelector trackSelector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final List<TextOutput> textOutputs = new CopyOnWriteArrayList<>();
    private final Runnable cueUpdater = this::updateCues;

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long pendingSeekMs;
    /** The subtitles of the media: start and end (ms) and text of each. */
    private List<TimedCue> timedCues = Collections.emptyList();
    private List<TimedCue> shownCues = Collections.emptyList();

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }
    };

    SimpleExoPlayer(Context context, DefaultTrackSelector trackSelector) {
        this.context = context.getApplicationContext();
        this.trackSelector = trackSelector;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
        }
        surfaceHolder = surfaceView == null ? null : surfaceView.getHolder();
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(surfaceCallback);
        }
        attachDisplay();
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void addTextOutput(TextOutput output) {
        if (!textOutputs.contains(output)) {
            textOutputs.add(output);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        boolean changed = this.playWhenReady != playWhenReady;
        this.playWhenReady = playWhenReady;
        applyPlayWhenReady();
        if (changed) {
            notifyState();
        }
    }

    public int getPlaybackState() {
        return state;
    }

    /**
     * A negative position (such as C.TIME_UNSET) is the start. Seeking an ended media makes it
     * ready again.
     */
    public void seekTo(long positionMs) {
        // Positions are clamped to 0 through Integer.MAX_VALUE ms because MediaPlayer seeks with
        // an int, unlike ExoPlayer, which takes the full long position; a negative position such
        // as C.TIME_UNSET therefore becomes 0 rather than the media's default position.
        int position = (int) Math.max(0, Math.min(positionMs, Integer.MAX_VALUE));
        if (state != STATE_READY && state != STATE_ENDED) {
            pendingSeekMs = position;
            return;
        }
        mediaPlayer.seekTo(position);
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        }
        applyPlayWhenReady();
    }

    public long getCurrentPosition() {
        if (state == STATE_READY || state == STATE_ENDED) {
            return mediaPlayer.getCurrentPosition();
        }
        return pendingSeekMs;
    }

    public long getDuration() {
        if (state == STATE_READY || state == STATE_ENDED) {
            int duration = mediaPlayer.getDuration();
            return duration < 0 ? C.TIME_UNSET : duration;
        }
        return C.TIME_UNSET;
    }

    public void stop() {
        stop(false);
    }

    /**
     * Back to IDLE: the media must be prepared again. With reset, the position goes back to the
     * start too.
     */
    public void stop(boolean reset) {
        releaseMediaPlayer();
        if (reset) {
            pendingSeekMs = 0;
            timedCues = Collections.emptyList();
        }
        setState(STATE_IDLE);
    }

    public void release() {
        releaseMediaPlayer();
        state = STATE_IDLE;
        listeners.clear();
        videoListeners.clear();
        textOutputs.clear();
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceHolder = null;
        }
    }

    /**
     * Prepares the media of the source (a media file, or a media file merged with its SubRip
     * subtitles): BUFFERING now, READY once the MediaPlayer is prepared.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        releaseMediaPlayer();
        if (resetPosition) {
            pendingSeekMs = 0;
        }
        ExtractorMediaSource media = null;
        List<TimedCue> cues = Collections.emptyList();
        List<MediaSource> sources = mediaSource instanceof MergingMediaSource
                ? ((MergingMediaSource) mediaSource).getMediaSources() : Collections.singletonList(mediaSource);
        for (MediaSource source : sources) {
            if (source instanceof ExtractorMediaSource) {
                media = (ExtractorMediaSource) source;
            } else if (source instanceof SingleSampleMediaSource
                    && MimeTypes.APPLICATION_SUBRIP.equals(((SingleSampleMediaSource) source).getFormat().sampleMimeType)) {
                cues = readSubRip(((SingleSampleMediaSource) source).getUri());
            }
        }
        timedCues = cues;
        if (media == null) {
            setState(STATE_IDLE);
            return;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> onPrepared());
        mediaPlayer.setOnCompletionListener(mp -> {
            handler.removeCallbacks(cueUpdater);
            setState(STATE_ENDED);
        });
        mediaPlayer.setOnSeekCompleteListener(mp -> updateCues());
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> notifyVideoSize(width, height));
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                for (VideoListener listener : videoListeners) {
                    listener.onRenderedFirstFrame();
                }
            }
            return false;
        });
        // A playback error is only logged, and the player drops to IDLE. ExoPlayer also goes to
        // IDLE on an error, but it hands the error to its listeners through onPlayerError; here no
        // listener hears of it.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.w(LOG_TAG, "Playback error " + what + "/" + extra);
            releaseMediaPlayer();
            setState(STATE_IDLE);
            return true;
        });
        attachDisplay();
        try {
            setDataSource(media);
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened is handled like a playback error: it is logged and
            // the player returns to IDLE, and no error reaches the listeners.
            Log.w(LOG_TAG, "Cannot read " + media.getUri(), e);
            releaseMediaPlayer();
            setState(STATE_IDLE);
            return;
        }
        setState(STATE_BUFFERING);
        mediaPlayer.prepareAsync();
    }

    private void setDataSource(ExtractorMediaSource media) throws IOException {
        Uri uri = media.getUri();
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            mediaPlayer.setDataSource(uri.getPath());
        } else if (RawResourceDataSource.RAW_RESOURCE_SCHEME.equals(scheme)) {
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + uri.getLastPathSegment()));
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            Map<String, String> headers = new HashMap<>();
            if (media.getUserAgent() != null) {
                headers.put("User-Agent", media.getUserAgent());
            }
            mediaPlayer.setDataSource(context, uri, headers);
        } else {
            mediaPlayer.setDataSource(context, uri);
        }
    }

    private void onPrepared() {
        selectAudioLanguage();
        if (pendingSeekMs > 0) {
            mediaPlayer.seekTo((int) pendingSeekMs);
        }
        pendingSeekMs = 0;
        setState(STATE_READY);
        if (state != STATE_READY) {
            return;
        }
        applyPlayWhenReady();
        if (mediaPlayer != null && mediaPlayer.getVideoWidth() > 0) {
            notifyVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    /**
     * Plays or pauses the MediaPlayer after playWhenReady, when ready, and follows the cues.
     */
    private void applyPlayWhenReady() {
        if (state != STATE_READY) {
            return;
        }
        if (playWhenReady && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        } else if (!playWhenReady && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        updateCues();
    }

    /**
     * Sends the cues at the playing position when they differ from those shown, then comes back
     * at the next cue start or end while playing.
     */
    private void updateCues() {
        handler.removeCallbacks(cueUpdater);
        if (timedCues.isEmpty() || mediaPlayer == null || (state != STATE_READY && state != STATE_ENDED)) {
            return;
        }
        long position = mediaPlayer.getCurrentPosition();
        List<TimedCue> active = new ArrayList<>();
        long next = Long.MAX_VALUE;
        for (TimedCue cue : timedCues) {
            if (cue.startMs <= position && position < cue.endMs) {
                active.add(cue);
            }
            if (cue.startMs > position) {
                next = Math.min(next, cue.startMs);
            }
            if (cue.endMs > position) {
                next = Math.min(next, cue.endMs);
            }
        }
        if (!active.equals(shownCues)) {
            shownCues = active;
            List<Cue> cues = new ArrayList<>();
            for (TimedCue cue : active) {
                cues.add(new Cue(cue.text));
            }
            for (TextOutput output : textOutputs) {
                output.onCues(Collections.unmodifiableList(cues));
            }
        }
        if (next != Long.MAX_VALUE && mediaPlayer.isPlaying()) {
            handler.postDelayed(cueUpdater, Math.max(10, next - position));
        }
    }

    /**
     * Whether the audio track of the preferred language (ISO 639-2, as MediaPlayer gives) is
     * selected; the media's default track otherwise.
     */
    private void selectAudioLanguage() {
        String language = trackSelector.getPreferredAudioLanguage();
        if (TextUtils.isEmpty(language)) {
            return;
        }
        try {
            MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                        && language.equalsIgnoreCase(tracks[i].getLanguage())) {
                    mediaPlayer.selectTrack(i);
                    return;
                }
            }
        } catch (RuntimeException e) {
            Log.d(LOG_TAG, "No audio track selection: " + e);
        }
    }

    private void attachDisplay() {
        if (mediaPlayer != null && surfaceHolder != null && surfaceHolder.getSurface() != null
                && surfaceHolder.getSurface().isValid()) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    private void notifyVideoSize(int width, int height) {
        for (VideoListener listener : videoListeners) {
            // Rotation is always reported as 0 and the pixel ratio as 1f, whereas ExoPlayer
            // reports the unapplied rotation and the pixel aspect ratio of the video format.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            notifyState();
        }
    }

    private void notifyState() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void releaseMediaPlayer() {
        handler.removeCallbacks(cueUpdater);
        shownCues = Collections.emptyList();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Reads a SubRip file: blocks of an index line, a "00:00:01,000 --> 00:00:02,500" line and
     * text lines, separated by blank lines. An unreadable file gives no cues.
     */
    private static List<TimedCue> readSubRip(Uri uri) {
        List<TimedCue> cues = new ArrayList<>();
        String content;
        try {
            // The subtitle uri is always read as a local file path through uri.getPath(), whatever
            // its scheme. ExoPlayer loads side-loaded subtitles through its data source, so it can
            // also load remote subtitles.
            content = new String(Files.readAllBytes(new File(uri.getPath()).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            Log.w(LOG_TAG, "Cannot read subtitles " + uri, e);
            return cues;
        }
        for (String block : content.replace("\uFEFF", "").replace("\r", "").split("\n\\s*\n")) {
            String[] lines = block.trim().split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher timing = SUBRIP_TIMING.matcher(lines[i]);
                if (timing.find()) {
                    String text = TextUtils.join("<br>", Arrays.copyOfRange(lines, i + 1, lines.length));
                    cues.add(new TimedCue(toMs(timing, 1), toMs(timing, 5), Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)));
                    break;
                }
            }
        }
        return cues;
    }

    private static long toMs(Matcher matcher, int group) {
        return Long.parseLong(matcher.group(group)) * 3600000L
                + Long.parseLong(matcher.group(group + 1)) * 60000L
                + Long.parseLong(matcher.group(group + 2)) * 1000L
                + Long.parseLong(matcher.group(group + 3));
    }

    private static final class TimedCue {
        final long startMs;
        final long endMs;
        final CharSequence text;

        TimedCue(long startMs, long endMs, CharSequence text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }
}
