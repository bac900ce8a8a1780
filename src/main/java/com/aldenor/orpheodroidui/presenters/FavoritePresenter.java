package com.aldenor.orpheodroidui.presenters;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.HashSet;
import java.util.Set;

/**
 * The stops the visitor keeps as favourites, stored by stop id in the shared preferences so they
 * are kept across restarts.
 */
public class FavoritePresenter {

    private static final String PREFERENCES_NAME = "favorites";
    private static final String KEY_STOP_IDS = "favorite_stop_ids";

    private final SharedPreferences preferences;

    public FavoritePresenter(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isStopAlreadyInFavorites(Stop stop) {
        // Keyed by stop id alone, so a stop id found in two tours shares one favourite state.
        return getStopIds().contains(stop.getId());
    }

    public void addStopToFavorites(Tour tour, Stop stop) {
        Set<String> stopIds = getStopIds();
        stopIds.add(stop.getId());
        // A new set object is written each time, which the preferences store in place of the old
        // set.
        preferences.edit().putStringSet(KEY_STOP_IDS, stopIds).apply();
    }

    public void removeStopFromFavorites(Tour tour, Stop stop) {
        Set<String> stopIds = getStopIds();
        stopIds.remove(stop.getId());
        preferences.edit().putStringSet(KEY_STOP_IDS, stopIds).apply();
    }

    /**
     * A copy: the set the preferences hand out must not be modified.
     */
    private Set<String> getStopIds() {
        return new HashSet<>(preferences.getStringSet(KEY_STOP_IDS, new HashSet<>()));
    }
}
