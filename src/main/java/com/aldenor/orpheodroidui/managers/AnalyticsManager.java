/*
 * Builds one Firebase SELECT_CONTENT event for a stop chosen on a screen; the class has only
 * static members and a private constructor, so it is never instantiated.
 */
package com.aldenor.orpheodroidui.managers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;

/**
 * Sends the app's analytics events.
 */
public final class AnalyticsManager {

    private AnalyticsManager() {}

    /**
     * Logs the selection of a stop from a screen (e.g. a list).
     */
    public static void sendSelectPoi(Context context, Tour tour, Stop stop, String screen) {
        Bundle bundle = new Bundle();
        // The id is the stop's GA title and the name is its display title; the content type and
        // the locale key come from string resources.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, stop.getGATitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, stop.getTitle());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, context.getString(R.string.analytics_content_type_poi));
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        // The tour's language goes under a custom parameter, so selections can be split by locale.
        bundle.putString(context.getString(R.string.analytics_parameter_tour_locale), tour.getLang());
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
