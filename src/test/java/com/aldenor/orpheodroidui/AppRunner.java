package com.aldenor.orpheodroidui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;

/**
 * Starts the app under Robolectric as a phone would: builds BootActivity, then plays the system's
 * part: creates the manifest's content providers, then builds and resumes every activity the app
 * starts, until the app rests.
 */
public final class AppRunner {

    /**
     * Robolectric gives each test a new Application, so providers are installed once per test.
     */
    private static Application providersInstalledFor;

    private AppRunner() {
    }

    /** Starts the app from BootActivity; returns the last activity started (the home). */
    public static Activity start() {
        installProviders();
        // A new process: no stop shown yet; the host's media report 4 s of playable content.
        TourMLManager.getInstance().setCurrentStop(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        Activity boot = Robolectric.buildActivity(BootActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .setup().get();
        // BootActivity stores the media on a background thread before it opens the home: wait for it.
        Application app = RuntimeEnvironment.getApplication();
        // Waits at most 20 s. If nothing started by then, start returns BootActivity.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            // Runs the callbacks that the background thread posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        Activity last = followStarted();
        return last != null ? last : boot;
    }

    /** Builds every activity started since the last call, until none is left; returns the last one (null when none). */
    public static Activity followStarted() {
        installProviders();
        Application app = RuntimeEnvironment.getApplication();
        Activity last = null;
        // At most 50 activities, so activities that keep starting others cannot loop forever.
        for (int i = 0; i < 50; i++) {
            // Idle before each read, so activities started from posted work are found.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                break;
            }
            last = build(next);
        }
        // Runs what the last activity posted while it was set up.
        shadowOf(Looper.getMainLooper()).idle();
        return last;
    }

    /** Creates the content providers of the manifest (such as Picasso's), as the system does when the app starts. */
    @SuppressWarnings("unchecked")
    private static void installProviders() {
        Application app = RuntimeEnvironment.getApplication();
        if (providersInstalledFor == app) {
            return;
        }
        providersInstalledFor = app;
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            // A manifest without providers gives null here.
            for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
                Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) {
        try {
            // Only intents with an explicit component can be followed.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume, and makes it visible.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
