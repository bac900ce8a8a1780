package com.aldenor.orpheodroidmodel.tourml;

/**
 * Points a stop (or the application theme) at an asset, for one usage such as "poi_thumbnail".
 */
public class AssetRef {

    private final String id;
    private final String usage;

    public AssetRef(String id, String usage) {
        this.id = id;
        // Usage is null when the attribute is absent, and lookups by usage then never match it.
        this.usage = usage;
    }

    public String getId() {
        return id;
    }

    public String getUsage() {
        return usage;
    }
}
