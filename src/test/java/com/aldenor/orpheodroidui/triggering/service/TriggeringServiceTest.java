package com.aldenor.orpheodroidui.triggering.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.AppRunner;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.triggering.TriggeringConfiguration;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The refusals of DefaultShouldTriggerStrategy that the service meets, from a started app.
 * Content: "gardens" (keycode 3) and "matching" (7) have screens, "alarm" (9) is a Poi ALARM.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggeringServiceTest {

    private Application app;
    private TriggeringService service;
    private Tour tour;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate, so keycodes reach the service only through trigger().
        service = Robolectric.buildService(TriggeringService.class, shadowOf(app).getNextStartedService()).create().get();
        AppRunner.start();
        tour = TourMLManager.getInstance().getCurrentTour();
        // The manager is static: a stop screen of an earlier test, never destroyed, left its stop.
        TourMLManager.getInstance().setCurrentStop(null);
    }

    /**
     * Sends the keycode with its stop to the service, as the debug screen does.
     * @return the intent of the stop screen opened, null when none
     */
    private Intent trigger(int keycode, String stopId) {
        // Each call uses start id 1.
        service.onStartCommand(new Intent(app, TriggeringService.class)
                .putExtra(TriggeringService.EXTRA_KEYCODE, keycode)
                .putExtra(TriggeringService.EXTRA_STOP_ID, stopId), 0, 1);
        // This runs what the service posts, so any stop screen is started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private SharedPreferences.Editor settings() {
        return app.getSharedPreferences(TriggeringConfiguration.SETTINGS, Context.MODE_PRIVATE).edit();
    }

    private static void setTrue(PropertySet propertySet, String name) {
        propertySet.getList().add(new Property(name, "true"));
    }

    @Test
    public void keycodesAboveTheUpperLimitAreSkipped() {
        settings().putString(TriggeringConfiguration.SKIP_TRIGGER_UPPER_KEYCODES, "3").commit();

        // The limit is inclusive: 3 passes and 7 is skipped.
        assertNotNull(trigger(3, "gardens"));
        assertNull(trigger(7, "matching"));
    }

    @Test
    public void tourTriggerOnlyOnceOpensAStopOnce() {
        setTrue(tour.getPropertySet(), "tour_trigger_only_once");

        assertNotNull(trigger(3, "gardens"));
        // A second trigger of the same stop opens nothing.
        assertNull(trigger(3, "gardens"));
    }

    @Test
    public void noTriggeringPropertiesSkipAllButAlarms() {
        setTrue(TourMLManager.getInstance().getStopById(tour, "gardens").getPropertySet(), "poi_no_triggering");
        assertNull(trigger(3, "gardens"));
        // Only gardens carries poi_no_triggering, so matching still opens.
        assertNotNull(trigger(7, "matching"));

        setTrue(tour.getPropertySet(), "tour_no_triggering");
        // The tour-wide property refuses stops without their own flag too.
        assertNull(trigger(7, "matching"));

        // The alarm has poi_no_triggering too, and no screen yet: the service takes it all the same.
        trigger(9, "alarm");
        // An alarm opens no screen, so its acceptance is checked on the triggered stops.
        assertTrue(service.getTriggeredStops().contains(TourMLManager.getInstance().getStopById(tour, "alarm")));
    }

    @Test
    public void chainingAllowsAFirstLevelThenTheNextAllowedKeycodes() {
        settings().putBoolean(TriggeringConfiguration.TRIGGER_CHAINING_ENABLED, true)
                .putString(TriggeringConfiguration.TRIGGER_CHAINING_MAX_FIRST_KEYCODE, "3").commit();

        // 7 is above the maximum first keycode of 3, so it cannot start a chain.
        assertNull(trigger(7, "matching"));
        assertNotNull(trigger(3, "gardens"));
        // Without a list for 3, only the next keycode (step 1) may follow.
        assertNull(trigger(7, "matching"));

        // "3:5,7" allows 5 or 7 right after 3.
        settings().putStringSet(TriggeringConfiguration.TRIGGER_CHAINING_NEXT_ALLOWED_KEYCODES, Collections.singleton("3:5,7")).commit();
        assertNotNull(trigger(7, "matching"));
    }

    @Test
    public void theStopOnScreenIsNotTriggeredAgain() {
        // The screen is set up, so gardens becomes the stop on screen.
        Robolectric.buildActivity(StopActivity.class, trigger(3, "gardens")).setup();

        assertNull(trigger(3, "gardens"));
        assertNotNull(trigger(7, "matching"));
    }
}
