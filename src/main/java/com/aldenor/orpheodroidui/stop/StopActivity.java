/*
 * Shows one stop. onCreate reads the tour id, stop id and view name from the intent, resolves them
 * through StopFactory and TourMLManager, and reuses the restored tagged fragment or makes a new
 * one. The first creation marks the stop visited in ScenarioManager. While resumed, the stop is
 * TourMLManager's current stop. Resume, pause and clear are passed on to the fragment, and a next
 * button leads to the fragment's chaining stop. When the stop or the screen cannot be resolved,
 * the activity finishes with fragment null, and the later callbacks check for that.
 */
package com.aldenor.orpheodroidui.stop;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.BrateriaActionBar;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;

/**
 * Shows the stop named by its intent (StopFactory's extras) with the screen of the intent's view
 * name, under the action bar, and a "next" button to the fragment's chaining stop.
 */
public class StopActivity extends AppCompatActivity implements StopFragment.StopActivityListener {

    private static final String LOG_TAG = "StopActivity";
    private static final String FRAGMENT_TAG = "stop";

    protected IBrateriaActionBar brateriaActionBar;
    protected Tour tour;
    protected Stop stop;
    protected StopFragment fragment;
    protected Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getTour falls back to the current tour when the id is missing or not found in the
        // current application.
        tour = StopFactory.getTour(getIntent().getStringExtra(StopFactory.EXTRA_TOUR_ID));
        stop = TourMLManager.getInstance().getStopById(tour, getIntent().getStringExtra(StopFactory.EXTRA_STOP_ID));
        fragment = (StopFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            // The whole extras bundle becomes the fragment's arguments, so it reads the same ids;
            // a restored fragment keeps the arguments it already has.
            fragment = StopFactory.makeFragment(getIntent().getStringExtra(StopFactory.EXTRA_VIEW), getIntent().getExtras());
        }
        if (stop == null || fragment == null) {
            Log.w(LOG_TAG, "Nothing to show for " + getIntent().getExtras());
            // Nulled so that onResume, onPause and onDestroy skip a fragment that was never added.
            fragment = null;
            finish();
            return;
        }

        setContentView(R.layout.activity_stop);
        nextButton = findViewById(R.id.stop_activity_next);

        brateriaActionBar = new BrateriaActionBar();
        brateriaActionBar.initActionBar(this, getSupportActionBar());
        // The back icon shows only when another activity of this task lies beneath this one.
        brateriaActionBar.displayBack(!isTaskRoot());
        brateriaActionBar.setTitle(stop.getTitle());
        setTitle(stop.getTitle());

        setRequestedOrientation(fragment.preferredScreenOrientation());

        // savedInstanceState is null only on first creation; after a recreation the fragment
        // manager has restored the fragment, and the visit is already recorded.
        if (savedInstanceState == null) {
            // Visited before the screen shows, so a stop that the screen marks visited stays last
            if (!getIntent().getBooleanExtra(StopFactory.EXTRA_NOT_VISITED, false)) {
                ScenarioManager.visitStop(this, tour, stop);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.stop_activity_container, fragment, FRAGMENT_TAG)
                    .commitNow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fragment == null) {
            return;
        }
        // Set again on every resume, so coming back from a later stop makes this stop current once
        // more.
        TourMLManager.getInstance().setCurrentStop(stop);
        fragment.resume();
        updateNextButton();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fragment != null) {
            fragment.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (fragment != null && isFinishing()) {
            fragment.clear();
        }
        // A StopActivity opened from here resumes, and sets its own stop, before this one is
        // destroyed; the check keeps this destroy from clearing that newer current stop.
        if (stop != null && TourMLManager.getInstance().getCurrentStop() == stop) {
            TourMLManager.getInstance().setCurrentStop(null);
        }
        super.onDestroy();
    }

    /**
     * Offers "next" when the fragment gives a chaining stop, unless the intent disables chaining.
     */
    protected void updateNextButton() {
        // When EXTRA_DISABLE_CHAINING is true, as HomeActivity's openStop may pass, the button
        // stays hidden whatever the fragment returns.
        final Stop chainingStop = getIntent().getBooleanExtra(StopFactory.EXTRA_DISABLE_CHAINING, false)
                ? null : fragment.getChainingStop();
        if (chainingStop == null) {
            nextButton.setVisibility(View.GONE);
            return;
        }
        String label = fragment.getNextStopLabel();
        // Falls back to the generic label when the fragment gives none.
        nextButton.setText(label != null ? label : getString(R.string.stop_next));
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(v -> {
            // Tells the fragment it is being left before the chaining stop opens.
            fragment.onPauseStop();
            StopLauncher.openStop(this, chainingStop, tour);
        });
    }

    @Override
    public IBrateriaActionBar getBrateriaActionBar() {
        return brateriaActionBar;
    }
}
