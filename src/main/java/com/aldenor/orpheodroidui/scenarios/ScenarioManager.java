package com.aldenor.orpheodroidui.scenarios;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

/**
 * The progress of the visitor in each tour: the last stop visited and the score, kept across
 * restarts. A tour with the property "tour_chaining" is a scenario: its stops follow each other.
 */
public class ScenarioManager {

    private static final String PREFERENCES = "scenarios";
    /**
     * Suffixed with the tour id, so each tour keeps its own entry. Example: tour "t1" uses
     * "last_visited_stop_t1".
     */
    private static final String KEY_LAST_VISITED = "last_visited_stop_";
    private static final String KEY_SCORE = "score_";

    public static boolean hasChaining(Tour tour) {
        return TourMLManager.getInstance().isProperty(tour, "tour_chaining");
    }

    public static void visitStop(Context context, Tour tour, Stop stop) {
        // Replaces the tour's previous last stop.
        preferences(context).edit().putString(KEY_LAST_VISITED + tour.getId(), stop.getId()).apply();
    }

    /**
     * @return the id of the last stop visited in the tour, null when none
     */
    public static String getLastVisitedStopId(Context context, String tourId) {
        return preferences(context).getString(KEY_LAST_VISITED + tourId, null);
    }

    public static void addToScore(Context context, Tour tour, int points) {
        SharedPreferences preferences = preferences(context);
        String key = KEY_SCORE + tour.getId();
        // A missing score starts at 0. Example: a stored 10 plus 5 points stores 15. Negative
        // points lower it.
        preferences.edit().putInt(key, preferences.getInt(key, 0) + points).apply();
    }

    private static SharedPreferences preferences(Context context) {
        // The application context, so any context passed in gives the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
