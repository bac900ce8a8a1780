package com.aldenor.orpheodroidui;

import android.app.Activity;
import android.content.Intent;

/**
 * Activity starts shared by the screens.
 */
public class ActivityUtils {

    /**
     * Starts the activity as the only one of a new task: the screens below are closed.
     */
    public static void startActivityClearTask(Activity activity, Intent intent) {
        // CLEAR_TASK only takes effect together with NEW_TASK. It finishes every activity of the
        // task before the new one starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
