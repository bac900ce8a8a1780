/*
 * Tests StopLauncher and StopActivity against a small tour built in memory: it opens stops by
 * keycode, refuses a stop whose view has no screen, and shows or hides a "next" button that
 * follows a tour connection. setUp makes this tour TourMLManager's current tour before each test.
 * Each launch is read back from the application's queue of started activities.
 */
package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A scenario tour: "first" (a list, keycode 1) chains to "second"; "blank" has a view with no screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StopLauncherTest {

    /**
     * Rebuilt for every test; the plain Activity serves only as the context that launches stops.
     */
    private Tour tour;
    private Activity activity;

    @Before
    public void setUp() {
        tour = new Tour("scenario", "en");
        // Chaining is switched on for the whole tour; the last test checks that an intent extra
        // can still hide the next button.
        tour.getPropertySet().getList().add(new Property("tour_chaining", "true"));
        addStop("first", "Poi LIST", "1");
        addStop("second", "Poi LIST", "2");
        addStop("blank", "Poi NOTHING", "3");
        // The tour's only connection, from "first" to "second", is the one the next button
        // follows.
        tour.getConnections().add(new Connection("first", "second", 0));
        TourMLManager.getInstance().setCurrentTour(tour);
        // setup() takes the activity through create, start and resume, so it can start other
        // activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Each stop's title is its id, and its keycode is stored as a string property named "keycode",
     * which openStop(activity, int, boolean) matches by number.
     */
    private void addStop(String id, String view, String keycode) {
        Stop stop = new Stop(id, view);
        stop.setTitle(id);
        stop.getPropertySet().getList().add(new Property("keycode", keycode));
        tour.getStops().add(stop);
    }

    /**
     * Pops the next started intent; it returns null once the queue is empty, which the negative
     * checks rely on.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensByKeycode() {
        // Keycode 1 resolves to "first", and the true argument comes back as EXTRA_STOP_IS_INTRO
        // on the intent.
        assertTrue(StopLauncher.openStop(activity, 1, true));
        Intent intent = nextStarted();
        assertEquals(StopActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("first", intent.getStringExtra(StopFactory.EXTRA_STOP_ID));
        assertTrue(intent.getBooleanExtra(StopLauncher.EXTRA_STOP_IS_INTRO, false));

        // No stop has keycode 42, so openStop returns false and queues nothing.
        assertFalse(StopLauncher.openStop(activity, 42, false));
        assertNull(nextStarted());
    }

    @Test
    public void viewWithNoScreenOpensNothing() {
        Stop blank = TourMLManager.getInstance().getStopById(tour, "blank");
        // "blank" is refused both as a Stop and by its keycode 3.
        assertFalse(StopLauncher.openStop(activity, blank));
        assertFalse(StopLauncher.openStop(activity, 3, false));
        assertNull(nextStarted());

        // Even an intent built by hand for the blank stop gives a StopActivity that is already
        // finishing right after setup.
        Intent intent = StopFactory.stopActivityIntent(activity, blank, blank.getView());
        assertTrue(Robolectric.buildActivity(StopActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void nextOpensChainingStop() {
        Stop first = TourMLManager.getInstance().getStopById(tour, "first");
        StopActivity stopActivity = Robolectric.buildActivity(StopActivity.class,
                StopFactory.stopActivityIntent(activity, first, first.getView())).setup().get();

        View next = stopActivity.findViewById(R.id.stop_activity_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        // The label comes from the string resource stop_next, not from the tour.
        assertEquals(stopActivity.getString(R.string.stop_next), ((TextView) next).getText().toString());
        next.performClick();
        assertEquals("second", nextStarted().getStringExtra(StopFactory.EXTRA_STOP_ID));
    }

    @Test
    public void noNextWhenChainingDisabled() {
        Stop first = TourMLManager.getInstance().getStopById(tour, "first");
        Intent intent = StopFactory.stopActivityIntent(activity, first, first.getView())
                .putExtra(StopFactory.EXTRA_DISABLE_CHAINING, true);
        StopActivity stopActivity = Robolectric.buildActivity(StopActivity.class, intent).setup().get();

        assertEquals(View.GONE, stopActivity.findViewById(R.id.stop_activity_next).getVisibility());
    }
}
