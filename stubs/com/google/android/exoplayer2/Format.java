/*
 * Stand-in for ExoPlayer 2, which is not served: only the members that ExoMediaPlayerController
 * calls; SimpleExoPlayer hands the playing to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

/**
 * The format of a side-loaded sample (here: a subtitles file).
 */
public final class Format {

    public final String id;
    public final String sampleMimeType;
    public final int selectionFlags;
    public final String language;

    private Format(String id, String sampleMimeType, int selectionFlags, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.selectionFlags = selectionFlags;
        this.language = language;
    }

    public static Format createTextSampleFormat(String id, String sampleMimeType, int selectionFlags, String language) {
        return new Format(id, sampleMimeType, selectionFlags, language);
    }
}
