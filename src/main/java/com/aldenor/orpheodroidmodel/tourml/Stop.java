package com.aldenor.orpheodroidmodel.tourml;

import java.util.ArrayList;
import java.util.List;

/**
 * A stop of a tour: its view names the screen that shows it.
 */
public class Stop {

    private final String id;
    private final String view;
    /**
     * Set after construction from the Stop's Title element. Null when it has none.
     */
    private String title;
    private final PropertySet propertySet = new PropertySet();
    private final List<AssetRef> assetRefs = new ArrayList<>();

    public Stop(String id, String view) {
        this.id = id;
        // view is null when the attribute is absent.
        this.view = view;
    }

    public String getId() {
        return id;
    }

    public String getView() {
        return view;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the title that analytics events carry
     */
    public String getGATitle() {
        // The same value that getTitle returns.
        return title;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public List<AssetRef> getAssetRefs() {
        return assetRefs;
    }
}
