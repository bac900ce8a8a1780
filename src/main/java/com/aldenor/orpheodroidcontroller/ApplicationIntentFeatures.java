package com.aldenor.orpheodroidcontroller;

/**
 * Features asked for by the intent that launched the application.
 */
public class ApplicationIntentFeatures {

    public static final ApplicationIntentFeatures instance = new ApplicationIntentFeatures();

    /**
     * Written by BootActivity only when the launching intent carries the extra.
     */
    public boolean shouldDisplayVolumeControls;
}
