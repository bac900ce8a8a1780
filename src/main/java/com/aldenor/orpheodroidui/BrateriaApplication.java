package com.aldenor.orpheodroidui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

/**
 * The application: knows whether one of its activities is on screen and which was resumed last, and starts the triggering
 * service.
 */
public class BrateriaApplication extends Application {

    /**
     * Debug font mode (switched on the debug screen): texts show the description of their font.
     */
    public static boolean isDebugFontEnabled = false;

    /**
     * Started minus stopped activities. Opening another activity keeps it above zero, because the
     * next activity starts before the previous one stops.
     */
    private int startedActivities = 0;
    /**
     * Weak, so holding the last resumed activity never keeps it in memory. get() returns null once
     * it is collected.
     */
    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Not cleared on pause, so this is the last activity resumed, which may since have
                // been paused or stopped.
                resumedActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is the one held, so destroying an older
                // activity leaves a newer one in place.
                if (resumedActivity.get() == activity) {
                    resumedActivity = new WeakReference<>(null);
                }
            }
        });
        startService(new Intent(this, TriggeringService.class));
    }

    /**
     * @return true when some activity of the app is started
     */
    public boolean isApplicationVisible() {
        return startedActivities > 0;
    }

    /**
     * @return the last activity of the app that was resumed, null when none is left
     */
    public Activity getResumedActivity() {
        return resumedActivity.get();
    }

    /**
     * Shows the text in a short toast, from any thread.
     */
    public static void showToast(Context context, String text) {
        // The application context, so the posted toast holds no activity.
        final Context appContext = context.getApplicationContext();
        // Always posted to the main looper, even from the main thread, where the toast then shows
        // on a later loop pass.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show());
    }
}
