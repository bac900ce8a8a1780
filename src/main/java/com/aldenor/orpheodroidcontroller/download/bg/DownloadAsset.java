package com.aldenor.orpheodroidcontroller.download.bg;

import com.aldenor.orpheodroidmodel.tourml.Asset;

/**
 * An asset whose sources DownloadManager has stored.
 */
public class DownloadAsset {

    /**
     * The asset as it was given; some of its sources may have failed to store.
     */
    private final Asset asset;

    public DownloadAsset(Asset asset) {
        this.asset = asset;
    }

    public Asset getAsset() {
        return asset;
    }
}
