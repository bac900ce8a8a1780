/*
 * Reads the triggering settings once, in the constructor, from the private shared preferences
 * named SETTINGS, falling back to bundled resources; only the debug mode defaults to a fixed
 * false. The getters just return those values. Text values are trimmed and blank ones become null,
 * and the chaining entries are parsed into a map from keycode to the keycodes allowed next.
 */
package com.aldenor.orpheodroidui.triggering;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.aldenor.orpheodroidui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The triggering settings, read from the app's settings (SETTINGS); each one not set there takes
 * the value of the resource of the same name (res/values/triggering.xml). An empty value is unset.
 */
public class TriggeringConfiguration {

    public static final String SETTINGS = "triggering";
    public static final String SKIP_TRIGGER_UPPER_KEYCODES = "skip_trigger_upper_keycodes";
    public static final String TRIGGER_CHAINING_ENABLED = "trigger_chaining_enabled";
    public static final String TRIGGER_CHAINING_MAX_FIRST_KEYCODE = "trigger_chaining_max_first_keycode";
    /**
     * Entries "keycode:next,next": the keycodes allowed once that keycode is the highest played.
     */
    public static final String TRIGGER_CHAINING_NEXT_ALLOWED_KEYCODES = "trigger_chaining_next_allowed_keycodes";
    public static final String TRIGGER_DEBUG_MODE = "trigger_debug_mode";

    private final String skipUpperKeycodes;
    private final boolean debugModeEnabled;
    private final boolean chainingEnabled;
    /**
     * Null when neither the settings nor the resource give a non-blank value.
     */
    private final Integer maxFirstKeycode;
    private final Map<Integer, List<Integer>> chainingNextAllowedKeycodes = new HashMap<>();

    public TriggeringConfiguration(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        Resources resources = context.getResources();

        skipUpperKeycodes = emptyToNull(settings.getString(SKIP_TRIGGER_UPPER_KEYCODES, resources.getString(R.string.skip_trigger_upper_keycodes)));
        debugModeEnabled = settings.getBoolean(TRIGGER_DEBUG_MODE, false);
        chainingEnabled = settings.getBoolean(TRIGGER_CHAINING_ENABLED, resources.getBoolean(R.bool.trigger_chaining_enabled));
        String maxFirst = emptyToNull(settings.getString(TRIGGER_CHAINING_MAX_FIRST_KEYCODE, resources.getString(R.string.trigger_chaining_max_first_keycode)));
        // A non-numeric value makes Integer.valueOf throw NumberFormatException, so construction
        // fails.
        maxFirstKeycode = maxFirst == null ? null : Integer.valueOf(maxFirst.trim());

        // A stored set replaces the resource array entirely; the two are not merged.
        for (String entry : settings.getStringSet(TRIGGER_CHAINING_NEXT_ALLOWED_KEYCODES,
                new HashSet<>(Arrays.asList(resources.getStringArray(R.array.trigger_chaining_next_allowed_keycodes))))) {
            // E.g. "3:4, 5" maps 3 to [4, 5], while "7" or "7:" maps 7 to an empty list.
            String[] keycodeAndNext = entry.split(":");
            List<Integer> next = new ArrayList<>();
            if (keycodeAndNext.length > 1) {
                for (String keycode : keycodeAndNext[1].split(",")) {
                    next.add(Integer.valueOf(keycode.trim()));
                }
            }
            // A keycode listed twice keeps whichever entry the set yields last, and set order is
            // not defined.
            chainingNextAllowedKeycodes.put(Integer.valueOf(keycodeAndNext[0].trim()), next);
        }
    }

    private static String emptyToNull(String value) {
        // Returns the trimmed value, so " 12 " becomes "12" and whitespace alone becomes null.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    public String getSkipUpperKeycodes() {
        return skipUpperKeycodes;
    }

    public boolean isDebugModeEnabled() {
        return debugModeEnabled;
    }

    public boolean isChainingEnabled() {
        return chainingEnabled;
    }

    public Integer getMaxFirstKeycode() {
        return maxFirstKeycode;
    }

    public Map<Integer, List<Integer>> getChainingNextAllowedKeycodes() {
        // The map itself is returned, so callers share it and can change it.
        return chainingNextAllowedKeycodes;
    }
}
