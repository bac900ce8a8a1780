package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * Called by DownloadManager, off the UI thread, once an asset's sources are stored.
 */
public interface DownloadAssetHandler {

    /**
     * Called when the loop over the sources ends, even if some of them failed.
     */
    void onDownloadedAsset(DownloadAsset asset);
}
