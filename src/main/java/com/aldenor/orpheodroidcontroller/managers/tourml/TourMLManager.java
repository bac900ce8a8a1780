package com.aldenor.orpheodroidcontroller.managers.tourml;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the current application, tour and stop, and answers the lookups of the screens in the
 * TourML model. A null tour or stop has no property, asset or next stop.
 */
public class TourMLManager {

    private static final TourMLManager instance = new TourMLManager();

    /**
     * volatile: a value set on one thread is seen by the next read on any other thread.
     */
    private volatile Application currentApplication;
    private volatile Tour currentTour;
    private volatile Stop currentStop;

    public static TourMLManager getInstance() {
        return instance;
    }

    public Application getCurrentApplication() {
        return currentApplication;
    }

    public void setCurrentApplication(Application application) {
        currentApplication = application;
    }

    public Tour getCurrentTour() {
        return currentTour;
    }

    public void setCurrentTour(Tour tour) {
        currentTour = tour;
    }

    /**
     * @return the stop shown now, null when none
     */
    public Stop getCurrentStop() {
        return currentStop;
    }

    public void setCurrentStop(Stop stop) {
        currentStop = stop;
    }

    /**
     * Names match ignoring case, as in PropertySet.getProperty.
     */
    public String getProperty(Stop stop, String name) {
        return stop == null ? null : stop.getPropertySet().getProperty(name);
    }

    public String getProperty(Tour tour, String name) {
        return tour == null ? null : tour.getPropertySet().getProperty(name);
    }

    /**
     * @return the value of the first of these names that the stop sets, null when none
     */
    public String getProperty(Stop stop, List<String> names) {
        // The list order is the priority order. E.g. with ["title_fr", "title"], a stop that sets
        // both gives the value of title_fr. An empty list gives null.
        for (String name : names) {
            String value = getProperty(stop, name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Only the text "true", in any case, counts as set.
     */
    public boolean isProperty(Stop stop, String name) {
        return "true".equalsIgnoreCase(getProperty(stop, name));
    }

    public boolean isProperty(Tour tour, String name) {
        return "true".equalsIgnoreCase(getProperty(tour, name));
    }

    /**
     * @return the property as a colour, null when unset or not a colour
     */
    public Integer getColorProperty(Stop stop, String name) {
        return stop == null ? null : stop.getPropertySet().getColor(name);
    }

    public Integer getColorProperty(Tour tour, String name) {
        return tour == null ? null : tour.getPropertySet().getColor(name);
    }

    /**
     * @return the first asset of the tour that the stop uses for this usage, null when none
     */
    public Asset getAsset(Tour tour, Stop stop, String usage) {
        List<Asset> assets = getAssets(tour, stop, usage);
        return assets.isEmpty() ? null : assets.get(0);
    }

    /**
     * @return the asset of the first of these usages that the stop has, null when none
     */
    public Asset getAsset(Tour tour, Stop stop, List<String> usages) {
        // Usages are tried in list order. An empty list gives null.
        for (String usage : usages) {
            Asset asset = getAsset(tour, stop, usage);
            if (asset != null) {
                return asset;
            }
        }
        return null;
    }

    /**
     * @return every asset of the tour that the stop uses for this usage, in the stop's order
     */
    public List<Asset> getAssets(Tour tour, Stop stop, String usage) {
        List<Asset> assets = new ArrayList<>();
        // Each call builds a new list, empty for a null tour or stop, and callers may change it.
        if (tour == null || stop == null) {
            return assets;
        }
        for (AssetRef assetRef : stop.getAssetRefs()) {
            // Usage is matched ignoring case. A reference without a usage never matches.
            if (assetRef.getUsage() != null && assetRef.getUsage().equalsIgnoreCase(usage)) {
                for (Asset asset : tour.getAssets()) {
                    // Only the first asset with the id is taken. A reference to an id the tour
                    // lacks adds nothing, and two references to the same asset add it twice.
                    if (asset.getId().equals(assetRef.getId())) {
                        assets.add(asset);
                        break;
                    }
                }
            }
        }
        return assets;
    }

    public Stop getStopById(Tour tour, String id) {
        if (tour == null) {
            return null;
        }
        // Linear search; the first stop with the id wins.
        for (Stop stop : tour.getStops()) {
            if (stop.getId().equals(id)) {
                return stop;
            }
        }
        return null;
    }

    /**
     * @return a new, modifiable list of the stops that the stop's connections lead to, by
     * ascending priority
     */
    public List<Stop> getNextStops(Tour tour, Stop stop) {
        List<Stop> nextStops = new ArrayList<>();
        if (tour == null || stop == null) {
            return nextStops;
        }
        List<Connection> connections = new ArrayList<>();
        // Connections are picked by source id. One whose destination is not a stop of the tour is
        // dropped below.
        for (Connection connection : tour.getConnections()) {
            if (stop.getId().equals(connection.getSrcId())) {
                connections.add(connection);
            }
        }
        // Collections.sort is stable, so connections of equal priority keep their file order. E.g.
        // priorities 2, 0, 2 give the 0 first, then the two 2s as written.
        Collections.sort(connections, Comparator.comparingInt(Connection::getPriority));
        for (Connection connection : connections) {
            Stop nextStop = getStopById(tour, connection.getDestId());
            if (nextStop != null) {
                nextStops.add(nextStop);
            }
        }
        return nextStops;
    }

    public boolean hasMenuAction(Application application, String action) {
        // The action name must match exactly, including case. A null application has no actions.
        return application != null && application.getMenuActions().contains(action);
    }

    public boolean hasHomeAction(Application application, String action) {
        return application != null && application.getHomeActions().contains(action);
    }
}
