/*
 * Hosts the current tour's root stop as a single tagged StopFragment and passes the activity's
 * lifecycle on to it: resume, pause, refresh on restart, and clear only when finishing. Stops the
 * fragment opens through openStop either reload the list in place or start the intent StopLauncher
 * builds. When there is no tour or root stop, the task restarts at BootActivity. If no screen
 * matches the root stop's view, fragment stays null, and each callback checks for that.
 */
package com.aldenor.orpheodroidui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.navigation.BrateriaActionBar;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.stop.list.base.BaseStopListFragment;

/**
 * The home: shows the root stop of the current tour. A list stop chosen in its list opens in
 * place; any other stop opens in StopActivity.
 */
public class HomeActivity extends AppCompatActivity implements IMenuActivity, StopFragment.StopActivityListener {

    private static final String LOG_TAG = "HomeActivity";
    /**
     * The tag lets onCreate find the fragment that the fragment manager restored after recreation,
     * so a second copy is not added.
     */
    private static final String FRAGMENT_TAG = "home";

    protected IBrateriaActionBar brateriaActionBar;
    protected StopFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        // A missing tour and a tour without a root stop both lead to the boot path below.
        Stop rootStop = tour == null ? null : tour.getRootStop();
        if (rootStop == null) {
            // The content is not loaded (the process was restarted here): start from the boot.
            ActivityUtils.startActivityClearTask(this, new Intent(this, BootActivity.class));
            finish();
            // Returning here leaves fragment and brateriaActionBar null; onResume, onPause,
            // onRestart, onDestroy and onBackPressed all check for null.
            return;
        }

        setContentView(R.layout.activity_stop);
        brateriaActionBar = new BrateriaActionBar();
        brateriaActionBar.initActionBar(this, getSupportActionBar());
        brateriaActionBar.setTitle(rootStop.getTitle());
        setTitle(rootStop.getTitle());

        // After a configuration change the restored fragment is reused, keeping its state and the
        // list level it shows.
        fragment = (StopFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            Bundle arguments = new Bundle();
            arguments.putString(StopFactory.EXTRA_TOUR_ID, tour.getId());
            arguments.putString(StopFactory.EXTRA_STOP_ID, rootStop.getId());
            fragment = StopFactory.makeFragment(rootStop.getView(), arguments);
            if (fragment == null) {
                Log.e(LOG_TAG, "No screen for the root stop's view " + rootStop.getView());
                // The layout stays empty and fragment stays null; the lifecycle callbacks then do
                // nothing.
                return;
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.stop_activity_container, fragment, FRAGMENT_TAG)
                    .commitNow();
        }
        // Runs for both a new fragment and a restored one.
        setRequestedOrientation(fragment.preferredScreenOrientation());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fragment != null) {
            fragment.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fragment != null) {
            fragment.pause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (fragment != null) {
            // onRestart follows a return from another activity, for example a StopActivity opened
            // by openStop, so the fragment refreshes what it shows.
            fragment.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        // Only when finishing: on a configuration change the fragment is restored and must keep
        // its data.
        if (fragment != null && isFinishing()) {
            fragment.clear();
        }
        super.onDestroy();
    }

    @Override
    public void openStop(Tour tour, Stop stop, boolean isIntro, boolean disableChaining) {
        Class<? extends StopFragment> screen = StopFactory.getFragmentClass(stop.getView());
        // The lookup ignores case. If the current fragment is a list screen and the stop's view,
        // for example "poi list", maps to a class the fragment is an instance of, the list reloads
        // in place. A "Poi AUDIO" stop maps to StopAudioFragment, fails this test and goes through
        // an intent.
        if (fragment instanceof BaseStopListFragment && screen != null && screen.isInstance(fragment)) {
            fragment.setStop(tour, stop);
            ((BaseStopListFragment) fragment).updateList();
            return;
        }
        Intent intent = StopLauncher.stopIntent(this, stop, tour);
        // A null intent means the stop has nothing to open, and the tap is ignored.
        if (intent != null) {
            intent.putExtra(StopLauncher.EXTRA_STOP_IS_INTRO, isIntro);
            intent.putExtra(StopFactory.EXTRA_DISABLE_CHAINING, disableChaining);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Inside a list opened in place, back returns to the previous list, as the bar's back does.
        if (brateriaActionBar != null && brateriaActionBar.getBackImageView().isShown()) {
            brateriaActionBar.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isCurrentFragment(Fragment fragment) {
        // Null never counts as current, even while this.fragment is itself null.
        return fragment != null && fragment == this.fragment;
    }

    @Override
    public IBrateriaActionBar getBrateriaActionBar() {
        return brateriaActionBar;
    }
}
