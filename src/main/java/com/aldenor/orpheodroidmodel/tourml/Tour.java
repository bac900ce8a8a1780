/*
 * Holds one tour as DataFilesPersistence builds it: its stop, asset and connection lists are
 * filled in place through the getters. The root stop is stored only as an id and is looked up
 * among the stops on each call to getRootStop.
 */
package com.aldenor.orpheodroidmodel.tourml;

import java.util.ArrayList;
import java.util.List;

/**
 * A tour: its stops, assets and connections, its metadata properties and its root stop.
 */
public class Tour {

    private final String id;
    private final String lang;
    private String title;
    /**
     * This is set from RootStopRef and may name a stop added after it, or stay null.
     */
    private String rootStopId;
    private final PropertySet propertySet = new PropertySet();
    private final List<Stop> stops = new ArrayList<>();
    private final List<Asset> assets = new ArrayList<>();
    private final List<Connection> connections = new ArrayList<>();

    public Tour(String id, String lang) {
        this.id = id;
        this.lang = lang;
    }

    public String getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRootStopId(String rootStopId) {
        this.rootStopId = rootStopId;
    }

    /**
     * @return the stop named by the metadata's RootStopRef, null when there is none
     */
    public Stop getRootStop() {
        // Linear search on each call. When ids repeat, the earliest stop with the id wins.
        for (Stop stop : stops) {
            if (stop.getId().equals(rootStopId)) {
                return stop;
            }
        }
        return null;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public List<Stop> getStops() {
        return stops;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public List<Connection> getConnections() {
        return connections;
    }
}
