/*
 * Stand-in for ExoPlayer 2, which is not served: only the members that ExoMediaPlayerController
 * calls; SimpleExoPlayer hands the playing to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.source;

import java.util.Arrays;
import java.util.List;

/**
 * Several sources played together (a media file and its subtitles).
 */
public final class MergingMediaSource implements MediaSource {

    private final List<MediaSource> mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = Arrays.asList(mediaSources);
    }

    public List<MediaSource> getMediaSources() {
        return mediaSources;
    }
}
