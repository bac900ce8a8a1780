/*
 * Stand-in for ExoPlayer 2, which is not served: only the members that ExoMediaPlayerController
 * calls; SimpleExoPlayer hands the playing to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/**
 * A side-loaded file of one sample format (here: subtitles) at an uri.
 */
public final class SingleSampleMediaSource implements MediaSource {

    private final Uri uri;
    private final Format format;

    private SingleSampleMediaSource(Uri uri, Format format) {
        this.uri = uri;
        this.format = format;
    }

    public Uri getUri() {
        return uri;
    }

    public Format getFormat() {
        return format;
    }

    public static final class Factory {

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        /**
         * This stub ignores the data source factory and durationUs. ExoPlayer uses both to load
         * the sample.
         */
        public SingleSampleMediaSource createMediaSource(Uri uri, Format format, long durationUs) {
            return new SingleSampleMediaSource(uri, format);
        }
    }
}
