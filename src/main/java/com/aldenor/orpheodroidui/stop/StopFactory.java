package com.aldenor.orpheodroidui.stop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.stop.audio.StopAudioFragment;
import com.aldenor.orpheodroidui.stop.card.StopCardFragment;
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.StopMatchingFragment;
import com.aldenor.orpheodroidui.stop.html.StopHtmlFragment;
import com.aldenor.orpheodroidui.stop.list.StopListFragment;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzAnswerFragment;
import com.aldenor.orpheodroidui.stop.video.StopVideoFragment;

import java.util.Map;
import java.util.TreeMap;

/**
 * Gives the screen (a StopFragment) of each view name, and the intents that open a stop in
 * StopActivity.
 */
public class StopFactory {

    public static final String EXTRA_STOP_ID = "EXTRA_STOP_ID";
    public static final String EXTRA_TOUR_ID = "EXTRA_TOUR_ID";
    public static final String EXTRA_VIEW = "EXTRA_VIEW";
    public static final String EXTRA_NOT_VISITED = "EXTRA_NOT_VISITED";
    public static final String EXTRA_DISABLE_CHAINING = "EXTRA_DISABLE_CHAINING";

    /**
     * View name (ignoring case) to screen.
     */
    private static final Map<String, Class<? extends StopFragment>> SCREENS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        SCREENS.put("Poi LIST", StopListFragment.class);
        SCREENS.put("Poi MATCHING", StopMatchingFragment.class);
        SCREENS.put("StopQuizzAnswerFragment", StopQuizzAnswerFragment.class);
        SCREENS.put("Poi CARD", StopCardFragment.class);
        SCREENS.put("Poi AUDIO", StopAudioFragment.class);
        // Slideshows share the audio screen.
        SCREENS.put("Poi SLIDESHOW", StopAudioFragment.class);
        SCREENS.put("Poi VIDEO", StopVideoFragment.class);
        SCREENS.put("Poi HTML", StopHtmlFragment.class);
    }

    /**
     * @return the screen of this view name, null when there is none
     */
    public static Class<? extends StopFragment> getFragmentClass(String view) {
        // Null and unknown view names both give null.
        return view == null ? null : SCREENS.get(view);
    }

    /**
     * @return a new screen of this view name with these arguments, null when there is none
     */
    public static StopFragment makeFragment(String view, Bundle arguments) {
        Class<? extends StopFragment> fragmentClass = getFragmentClass(view);
        if (fragmentClass == null) {
            return null;
        }
        try {
            // Needs a public no-argument constructor on every screen class. The fragment manager
            // needs that too to recreate it.
            StopFragment fragment = fragmentClass.newInstance();
            // Never null arguments, so screens can always read them.
            fragment.setArguments(arguments != null ? arguments : new Bundle());
            return fragment;
        } catch (IllegalAccessException | InstantiationException e) {
            // Rethrown unchecked: a screen class that cannot be built is an error, not a missing
            // screen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return an intent that shows the stop of the current tour in StopActivity, with the screen
     * of this view name
     */
    public static Intent stopActivityIntent(Context context, Stop stop, String view) {
        Intent intent = new Intent(context, StopActivity.class);
        intent.putExtra(EXTRA_STOP_ID, stop.getId());
        intent.putExtra(EXTRA_VIEW, view);
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        // Without a current tour no tour id is put. StopActivity's getTour then falls back to the
        // current tour again.
        if (tour != null) {
            intent.putExtra(EXTRA_TOUR_ID, tour.getId());
        }
        return intent;
    }

    /**
     * @return the tour of the current application with this id, else the current tour
     */
    public static Tour getTour(String tourId) {
        Application application = TourMLManager.getInstance().getCurrentApplication();
        if (application != null && tourId != null) {
            // The first tour with the id wins.
            for (Tour tour : application.getTours()) {
                if (tourId.equals(tour.getId())) {
                    return tour;
                }
            }
        }
        // May be null when there is no current tour either.
        return TourMLManager.getInstance().getCurrentTour();
    }
}
