/*
 * Stand-in for ExoPlayer 2, which is not served: only the members that ExoMediaPlayerController
 * calls; SimpleExoPlayer hands the playing to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/**
 * A media file (audio or video) at an uri, read with the user agent of its data source factory.
 */
public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;
    private final String userAgent;

    private ExtractorMediaSource(Uri uri, String userAgent) {
        this.uri = uri;
        this.userAgent = userAgent;
    }

    public Uri getUri() {
        return uri;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public static final class Factory {

        private final String userAgent;

        /**
         * This stub keeps only the factory's user agent. ExoPlayer reads the media through the
         * factory itself.
         */
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            userAgent = dataSourceFactory.getUserAgent();
        }

        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
            userAgent = dataSourceFactory.getUserAgent();
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, userAgent);
        }
    }
}
