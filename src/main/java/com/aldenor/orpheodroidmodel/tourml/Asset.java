package com.aldenor.orpheodroidmodel.tourml;

import java.util.ArrayList;
import java.util.List;

/**
 * A media or data item of a tour or of the application theme, made of one or more sources.
 */
public class Asset {

    private final String id;
    /**
     * Sources are kept in file order. ThemeManager.getAssetUri uses only the first one.
     */
    private final List<Source> sourceList = new ArrayList<>();
    /**
     * Filled from a PropertySet nested in the Asset element.
     */
    private final PropertySet propertySet = new PropertySet();

    public Asset(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<Source> getSourceList() {
        return sourceList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
