package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's content: its tours, its menu and home actions, and its theme (properties,
 * and assets referenced by usage).
 */
public class Application {

    private final String id;
    private final String lastModified;
    /**
     * Tours are kept in file order. BootActivity makes the first one current.
     */
    private final List<Tour> tours = new ArrayList<>();
    /**
     * Duplicates are kept. hasMenuAction compares names exactly.
     */
    private final List<String> menuActions = new ArrayList<>();
    private final List<String> homeActions = new ArrayList<>();
    private final PropertySet propertySet = new PropertySet();
    private final List<AssetRef> assetRefs = new ArrayList<>();
    /**
     * Theme assets only; an asset inside a tour goes to that tour.
     */
    private final List<Asset> assets = new ArrayList<>();

    public Application(String id, String lastModified) {
        this.id = id;
        // Kept as the attribute's text, not parsed.
        this.lastModified = lastModified;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the date of the content, formatted "yyyy-MM-dd'T'HH:mm:ss.SSS"
     */
    public String getLastModified() {
        return lastModified;
    }

    public List<Tour> getTours() {
        return tours;
    }

    public List<String> getMenuActions() {
        return menuActions;
    }

    public List<String> getHomeActions() {
        return homeActions;
    }

    /**
     * @return the theme properties
     */
    public PropertySet getPropertySet() {
        return propertySet;
    }

    /**
     * @return the theme asset references, by usage
     */
    public List<AssetRef> getAssetRefs() {
        return assetRefs;
    }

    public List<Asset> getAssets() {
        return assets;
    }
}
