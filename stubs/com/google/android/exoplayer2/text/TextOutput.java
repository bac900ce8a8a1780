/*
 * Stand-in for ExoPlayer 2, which is not served: only the members that ExoMediaPlayerController
 * calls; SimpleExoPlayer hands the playing to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.text;

import java.util.List;

public interface TextOutput {

    /** Called with the cues shown from now on (empty: none). */
    void onCues(List<Cue> cues);
}
