/*
 * Stand-in for ExoPlayer 2, which is not served: only the members that ExoMediaPlayerController
 * calls; SimpleExoPlayer hands the playing to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

public final class C {

    /** A position or duration that is not set: as a seek position, the start of the media. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int SELECTION_FLAG_DEFAULT = 1;

    private C() {
    }
}
