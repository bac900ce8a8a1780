/*
 * Stand-in for ExoPlayer 2, which is not served: only the members that ExoMediaPlayerController
 * calls; SimpleExoPlayer hands the playing to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

public interface Player {

    /** No media prepared (also after stop). */
    int STATE_IDLE = 1;
    /** Preparing the media. */
    int STATE_BUFFERING = 2;
    /** Prepared: plays when playWhenReady is set. */
    int STATE_READY = 3;
    /** Played to its end. */
    int STATE_ENDED = 4;

    interface EventListener {

        /** Called when the state or playWhenReady changes. */
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    }
}
