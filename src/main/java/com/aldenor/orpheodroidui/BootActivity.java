/*
 * Starts the app: shows a loading image, records the volume-control extra and loads the content
 * through DataFilesPersistence. Its callback makes the application and its first tour current in
 * TourMLManager, then hands every application and tour asset to DownloadManager. The download
 * callbacks arrive on the download thread and are counted down, and the last one moves to the UI
 * thread to open HomeActivity in a fresh task. When loading fails or there is no tour, the loading
 * image stays.
 */
package com.aldenor.orpheodroidui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidcontroller.AppId;
import com.aldenor.orpheodroidcontroller.ApplicationIntentFeatures;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The launcher: over the loading background, loads the application, makes its first tour
 * current, has every asset of the application and tour stored, then opens the home.
 * (Opened again by the action bar's scan button with FORCE_SHOW_QRCODE: there is no camera
 * scanner here, it loads as on any start.)
 */
public class BootActivity extends AppCompatActivity {

    private static final String LOG_TAG = "BootActivity";

    /**
     * Boolean extra of the launching intent: show the volume control in the action bar.
     */
    public static final String EXTRA_DISPLAY_VOLUME_CONTROLS = "EXTRA_DISPLAY_VOLUME_CONTROLS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built in code and cropped to fill the screen.
        ImageView background = new ImageView(this);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setImageResource(fr.brateria.auberive.R.drawable.background_loading);
        setContentView(background);

        // The shared flag is written only when the extra is present, so a start without it keeps
        // the value set earlier.
        if (getIntent().hasExtra(EXTRA_DISPLAY_VOLUME_CONTROLS)) {
            ApplicationIntentFeatures.instance.shouldDisplayVolumeControls = getIntent().getBooleanExtra(EXTRA_DISPLAY_VOLUME_CONTROLS, false);
        }

        final IDataPersistence dataPersistence = new DataFilesPersistence(this);
        // DataFilesPersistence answers synchronously, so onApplicationLoaded runs inside onCreate
        // on the UI thread.
        dataPersistence.getApplicationById(AppId.getApplicationID(this), new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                onApplicationLoaded(application, dataPersistence);
            }
        });
    }

    private void onApplicationLoaded(Application application, IDataPersistence dataPersistence) {
        // This is set before the tour check, so ThemeManager can read the theme even when there is
        // no tour.
        TourMLManager.getInstance().setCurrentApplication(application);
        if (application.getTours().isEmpty()) {
            Log.e(LOG_TAG, "The application " + application.getId() + " has no tour");
            return;
        }
        Tour tour = application.getTours().get(0);
        TourMLManager.getInstance().setCurrentTour(tour);

        // Copying first keeps addAll from growing the application's own list.
        List<Asset> assets = new ArrayList<>(application.getAssets());
        assets.addAll(tour.getAssets());
        // With no assets no download callback would ever come, so the home opens directly.
        if (assets.isEmpty()) {
            openHome();
            return;
        }
        // DownloadManager calls back once per asset even when a source fails, so with 3 assets the
        // count goes 3, 2, 1, 0 and the home opens at 0. An atomic counter is used because the
        // decrements happen off the UI thread.
        final AtomicInteger pendingAssets = new AtomicInteger(assets.size());
        for (Asset asset : assets) {
            DownloadManager.getInstance().downloadAsset(this, asset, dataPersistence, downloadAsset -> {
                if (pendingAssets.decrementAndGet() == 0) {
                    runOnUiThread(this::openHome);
                }
            });
        }
    }

    private void openHome() {
        // If the activity was closed during the downloads, no home is started.
        if (isFinishing()) {
            return;
        }
        // Clearing the task keeps Back from returning to this loading screen.
        ActivityUtils.startActivityClearTask(this, new Intent(this, HomeActivity.class));
        finish();
    }
}
