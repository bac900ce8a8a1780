package com.aldenor.orpheodroidui.triggering.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.triggering.TriggeringConfiguration;
import com.aldenor.orpheodroidui.triggering.strategy.DefaultShouldTriggerStrategy;
import com.aldenor.orpheodroidui.triggering.strategy.IShouldTriggerStrategy;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the triggers (a keycode, with the id of its stop or none) as extras of the intents that
 * start it, asks DefaultShouldTriggerStrategy about each and opens the stop of those that pass,
 * from the last activity of the app that was resumed.
 */
public class TriggeringService extends Service {

    /**
     * Intents that start the service carry a trigger under these keys: an int keycode and,
     * optionally, a stop id.
     */
    public static final String EXTRA_KEYCODE = "keycode";
    public static final String EXTRA_STOP_ID = "stop_id";

    private final Logger LOG = LoggerFactory.getLogger(TriggeringService.class);

    /**
     * Keeps stops in the order they first passed; a stop that passes again stays once, in its
     * first place.
     */
    private final Set<Stop> triggeredStops = new LinkedHashSet<>();
    /**
     * Only raised, never lowered. A later trigger with a lower keycode keeps the earlier maximum.
     */
    private int maxKeycodePlayed = -1;
    private TriggeringConfiguration triggeringConfiguration;
    private IShouldTriggerStrategy shouldTriggerStrategy;

    @Override
    public void onCreate() {
        super.onCreate();
        // Made once per service instance, so every trigger of this instance goes through the same
        // strategy.
        shouldTriggerStrategy = new DefaultShouldTriggerStrategy(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY service can be restarted with a null intent. Intents without a keycode
        // are ignored too.
        if (intent != null && intent.hasExtra(EXTRA_KEYCODE)) {
            Tour tour = TourMLManager.getInstance().getCurrentTour();
            String stopId = intent.getStringExtra(EXTRA_STOP_ID);
            // The stop stays null when no tour is loaded or no stop id was sent. The trigger then
            // carries only its keycode.
            Stop stop = (tour != null && stopId != null) ? TourMLManager.getInstance().getStopById(tour, stopId) : null;
            onTrigger(new Trigger(intent.getIntExtra(EXTRA_KEYCODE, -1), stop));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onTrigger(Trigger trigger) {
        // Read anew for each trigger, so that a setting changed since (such as the debug mode
        // switched on the debug screen) applies.
        triggeringConfiguration = new TriggeringConfiguration(this);
        // A refused trigger changes neither triggeredStops nor maxKeycodePlayed.
        if (!shouldTriggerStrategy.shouldTrigger(trigger)) {
            return;
        }

        // Recorded before opening, so a trigger that passes counts even when no activity can open
        // it.
        if (trigger.stop != null) {
            triggeredStops.add(trigger.stop);
        }
        maxKeycodePlayed = Math.max(maxKeycodePlayed, trigger.keycode);

        Activity activity = ((BrateriaApplication) getApplication()).getResumedActivity();
        if (activity == null) {
            LOG.debug("No activity to open the triggered stop from");
        } else if (trigger.stop != null) {
            StopLauncher.openStop(activity, trigger.stop);
        } else {
            // Without a stop, the stop is opened by keycode.
            StopLauncher.openStop(activity, trigger.keycode, false);
        }
    }

    /**
     * Null until the first trigger, since onTrigger is the only place that sets it.
     */
    public TriggeringConfiguration getTriggeringConfiguration() {
        return triggeringConfiguration;
    }

    /**
     * @return the highest keycode of the triggers that passed, -1 before any
     */
    public int maxKeycodePlayed() {
        return maxKeycodePlayed;
    }

    /**
     * @return the stops of the triggers that passed
     */
    public Set<Stop> getTriggeredStops() {
        // Returns the set itself, so callers see later additions and can change it.
        return triggeredStops;
    }
}
