/*
 * Stand-in for ExoPlayer 2, which is not served: only the members that ExoMediaPlayerController
 * calls; SimpleExoPlayer hands the playing to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.trackselection;

/**
 * Holds the preferred audio language, which the player applies to the media's audio tracks.
 */
public class DefaultTrackSelector {

    private String preferredAudioLanguage;

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(preferredAudioLanguage);
    }

    public void setParameters(ParametersBuilder builder) {
        preferredAudioLanguage = builder.preferredAudioLanguage;
    }

    public String getPreferredAudioLanguage() {
        return preferredAudioLanguage;
    }

    public static final class ParametersBuilder {

        private String preferredAudioLanguage;

        private ParametersBuilder(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
        }

        /** An ISO 639 language code (e.g. "fra"). */
        public ParametersBuilder setPreferredAudioLanguage(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            return this;
        }
    }
}
