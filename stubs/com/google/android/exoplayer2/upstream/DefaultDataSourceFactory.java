/*
 * Stand-in for ExoPlayer 2, which is not served: only the members that ExoMediaPlayerController
 * calls; SimpleExoPlayer hands the playing to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Reads local media (files, raw resources) and, with the user agent, remote ones.
 */
public final class DefaultDataSourceFactory {

    private final String userAgent;

    /**
     * This stub ignores the context, unlike ExoPlayer, which uses it for local sources.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
