package com.aldenor.orpheodroidui.triggering.strategy;

import android.content.Context;
import android.widget.Toast;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.Trigger;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.triggering.TriggeringConfiguration;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default strategy
 *
 * Check if we should perform the trigger.
 *
 * For each trigger, we check in this order:
 * 1. We don't trigger the stop if tour_no_triggering OR poi_no_triggering is true
 * 2. If a trigger's keycode is greater than skip_trigger_upper_keycodes, skip it.
 * 3. If keycode chaining is enabled, look for accepted keycodes that may be triggered
 * 4. Skip trigger if the application is in background and trigger_even_in_background is false
 * 5. Skip already triggered stops, and stops triggered while a Poi is playing if not allowed
 *
 */
public class DefaultShouldTriggerStrategy implements IShouldTriggerStrategy {

    private final Logger LOG = LoggerFactory.getLogger(DefaultShouldTriggerStrategy.class);

    private final WeakReference<Context> contextWeakReference;
    private final WeakReference<TriggeringService> triggeringServiceReference;

    public DefaultShouldTriggerStrategy(TriggeringService triggeringService, Context context) {
        // Holds the application context, not the caller's, and both references are weak, so this
        // strategy never keeps the service or an activity alive; once either is collected,
        // shouldTrigger returns false.
        this.contextWeakReference = new WeakReference<>(context.getApplicationContext());
        this.triggeringServiceReference = new WeakReference<>(triggeringService);
    }

    @Override
    public boolean shouldTrigger(Trigger trigger) {
        Context context = contextWeakReference.get();
        if (context == null) {
            return false;
        }

        TriggeringService triggeringService = triggeringServiceReference.get();
        if (triggeringService == null) {
            return false;
        }

        TriggeringConfiguration triggeringConfiguration = triggeringService.getTriggeringConfiguration();

        final Tour tour = TourMLManager.getInstance().getCurrentTour();

        // If needed, filter trigger when using chaining scenarios
        if (!shouldTriggerScenarioStop(tour, trigger)) {
            return false;
        }

        // Skip trigger if its stop is null, unless trigger_even_if_stop_null is enabled
        if (!context.getResources().getBoolean(R.bool.trigger_even_if_stop_null) && trigger.stop == null) {
            LOG.debug("Skip trigger because trigger's stop is null");
            return false;
        }

        // Stops with view "Poi ALARM" can't be skipped and should trigger even if tour_no_triggering is true
        if (trigger.stop != null && trigger.stop.getView().equalsIgnoreCase("Poi ALARM")) {
            LOG.debug("Stop triggered because it's a Poi ALARM");
            return true;
        }

        final boolean isTourNoTriggering = TourMLManager.getInstance().isProperty(tour, "tour_no_triggering");
        final boolean isPoiNoTriggering = TourMLManager.getInstance().isProperty(trigger.stop, "poi_no_triggering");

        if (isTourNoTriggering || isPoiNoTriggering) {
            LOG.debug("Skip trigger because poi_no_trigger is true");
            return false;
        }

        // 2. If a trigger's keycode is greater than skip_trigger_upper_keycodes, skip it.
        if (triggeringConfiguration.getSkipUpperKeycodes() != null) {
            // Throws NumberFormatException if the configured value is not an integer; a null value
            // disables this filter.
            final int maxUpperKeycode = Integer.parseInt(triggeringConfiguration.getSkipUpperKeycodes());
            if (trigger.keycode > maxUpperKeycode) {

                String result = "Skip trigger because trigger keycode " + trigger.keycode + " > " + maxUpperKeycode;
                if (triggeringConfiguration.isDebugModeEnabled()) {
                    Toast.makeText(contextWeakReference.get(), result, Toast.LENGTH_SHORT).show();
                }
                LOG.debug(result);

                return false;
            }
        }

        // 3. If keycode chaining is enabled:
        // - Before any keycode has been played, skip keycodes greater than the max first keycode.
        // - Otherwise only accept the keycodes allowed after the max keycode played.
        // - "No keycode" case (i.e. keycode = -1) is not filtered by chaining.
        if (triggeringConfiguration.isChainingEnabled() && trigger.keycode != -1) {
            // Get the max accepted keycode for the first level
            final Integer maxKeycodeFirstLevel = triggeringConfiguration.getMaxFirstKeycode();

            // The first-level cap applies only while nothing has been played, shown by
            // maxKeycodePlayed() returning -1; with no configured cap, any first keycode passes.
            if (maxKeycodeFirstLevel != null && triggeringService.maxKeycodePlayed() == -1 && trigger.keycode > maxKeycodeFirstLevel) {
                // Trigger keycode is higher than the maximum accepted keycode for first level
                String result = "Skip trigger because keycode " + trigger.keycode + " > Max first keycode";
                if (triggeringConfiguration.isDebugModeEnabled()) {
                    Toast.makeText(contextWeakReference.get(), result, Toast.LENGTH_SHORT).show();
                }
                LOG.debug(result);

                return false;
            }

            // Check if the trigger keycode is allowed after the max keycode played
            boolean isMaxKeycodePlayedInAllowedKeycodes = false;
            // Before anything is played the lookup uses key -1, so a list configured for -1 is
            // consulted but its result is ignored by the check below.
            if (triggeringConfiguration.getChainingNextAllowedKeycodes().get(triggeringService.maxKeycodePlayed()) != null) {
                for (Integer allowedKeycode : triggeringConfiguration.getChainingNextAllowedKeycodes().get(triggeringService.maxKeycodePlayed())) {
                    if (allowedKeycode != null && allowedKeycode == trigger.keycode) {
                        isMaxKeycodePlayedInAllowedKeycodes = true;
                        break;
                    }
                }
            } else {
                // No allowed keycodes list for the max keycode played. We're looking for current keycode to be within the chaining step range.
                int triggerChainingKeycodeStep = context.getResources().getInteger(R.integer.trigger_chaining_keycode_step);
                // Accepts a keycode strictly above the max played and at most one step beyond it:
                // with max 3 and step 2, keycodes 4 and 5 pass, while 3 and 6 do not.
                if (trigger.keycode <= triggeringService.maxKeycodePlayed() + triggerChainingKeycodeStep && trigger.keycode > triggeringService.maxKeycodePlayed()) {
                    isMaxKeycodePlayedInAllowedKeycodes = true;
                }
            }

            // Chaining only rejects once something has been played; the first trigger is limited
            // solely by the first-level cap above.
            if (triggeringService.maxKeycodePlayed() != -1 && isMaxKeycodePlayedInAllowedKeycodes == false) {
                // Skip trigger because it isn't allowed after the max keycode played
                String result = "Skip trigger " + trigger.keycode + ": Not allowed";
                if (triggeringConfiguration.isDebugModeEnabled()) {
                    Toast.makeText(contextWeakReference.get(), result, Toast.LENGTH_SHORT).show();
                }
                LOG.debug(result);

                return false;
            }
        }

        // 4. if the app is in background, only trigger if trigger_even_in_background is true
        BrateriaApplication application = (BrateriaApplication) context.getApplicationContext();

        // Unless trigger_even_in_background is set, any trigger is rejected while the application
        // is not visible, whether or not its stop is known.
        if ((application == null || !application.isApplicationVisible()) && context.getResources().getBoolean(R.bool.trigger_even_in_background) == false) {

            if (trigger.stop != null) {
                LOG.debug("Stop " + trigger.stop.getId() + " skipped because trigger_even_in_background == false");

                if (triggeringConfiguration.isDebugModeEnabled()) {
                    BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_in_background = false");
                }
            } else {
                LOG.debug("Stop skipped because trigger_even_in_background == false");

                if (triggeringConfiguration.isDebugModeEnabled()) {
                    BrateriaApplication.showToast(context, "Ble triggering : Unknown Stop -> skip because trigger_even_in_background = false");
                }
            }

            return false;
        }

        // A stop is skipped if it is already in the triggered set and either the tour property or
        // the resource flag asks for it; with neither, stops may replay.
        if (trigger.stop != null
                && (TourMLManager.getInstance().isProperty(tour, "tour_trigger_only_once") || context.getResources().getBoolean(R.bool.trigger_skip_already_played_stop))
                && triggeringService.getTriggeredStops().contains(trigger.stop)) {

            if (triggeringConfiguration.isDebugModeEnabled()) {
                BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because already triggered");
            }

            LOG.debug("Stop " + trigger.stop.getId() + " skipped because already triggered");
            return false;
        }

        // Check preference trigger_even_if_a_poi_is_playing
        Stop currentPlayingStop = TourMLManager.getInstance().getCurrentStop();
        if (currentPlayingStop != null && trigger.stop != null) {
            // The tour property only vetoes when it is present and false; when absent, the
            // resource flag below decides on its own.
            if (TourMLManager.getInstance().getProperty(tour, "tour_trigger_even_if_a_poi_is_playing") != null &&
                    !TourMLManager.getInstance().isProperty(tour, "tour_trigger_even_if_a_poi_is_playing")) {

                if (triggeringConfiguration.isDebugModeEnabled()) {
                    BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because tour_trigger_even_if_a_poi_is_playing = false");
                }

                LOG.debug("Stop " + trigger.stop.getId() + " skipped because tour_trigger_even_if_a_poi_is_playing = false");
                return false;
            }

            if (!context.getResources().getBoolean(R.bool.trigger_even_if_a_poi_is_playing)) {

                if (triggeringConfiguration.isDebugModeEnabled()) {
                    BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_if_a_poi_is_playing = false");
                }

                LOG.debug("Stop " + trigger.stop.getId() + " skipped because trigger_even_if_a_poi_is_playing = false");
                return false;
            }

            // trigger_even_if_a_poi_is_playing might be true, but a Poi should never trigger another if they're one and the same
            if (currentPlayingStop.getId().equals(trigger.stop.getId())) {

                if (triggeringConfiguration.isDebugModeEnabled()) {
                    BrateriaApplication.showToast(context, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because same poi is playing");
                }

                LOG.debug("Stop " + trigger.stop.getId() + " skipped because same poi is playing");
                return false;
            }
        }

        // All the filters have passed, trigger the stop
        return true;
    }

    /**
     * If the triggered stop belongs to a scenario tour with chaining, only the latest visited stop may trigger
     *
     * @param tour The tour containing the received stop
     * @param trigger The received trigger
     * @return TRUE that we should trigger the Stop
     */
    private boolean shouldTriggerScenarioStop(final Tour tour, final Trigger trigger) {
        if (trigger.stop != null && tour != null) {
            if (ScenarioManager.hasChaining(tour)) {
                final TriggeringService triggeringService = triggeringServiceReference.get();
                // Rejects the trigger if the service has been collected; the default branch below,
                // which allows it, is never reached here.
                if (triggeringService == null) {
                    return false;
                }

                final String latestStopId = ScenarioManager.getLastVisitedStopId(triggeringService.getApplicationContext(), tour.getId());
                // Only the latest visited stop of a chaining scenario may trigger, compared by id
                // ignoring case; with no visit recorded, every stop of that tour is rejected.
                if (latestStopId == null || !latestStopId.equalsIgnoreCase(trigger.stop.getId())) {
                    LOG.debug("Scenario tour: Skip trigger because we should only trigger latest visited stop");
                    return false;
                }

                return true;
            }
        }

        // Default behaviour is to trigger
        return true;
    }
}
