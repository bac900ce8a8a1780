package com.aldenor.orpheodroidui.stop;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;

import java.util.List;

/**
 * The screen of a stop. Its arguments are the extras of the intent that opened the stop: they
 * name the stop and its tour (StopFactory.EXTRA_STOP_ID, EXTRA_TOUR_ID).
 */
public abstract class StopFragment extends Fragment {

    /**
     * The activity that shows the stop.
     */
    public interface StopActivityListener {
        IBrateriaActionBar getBrateriaActionBar();
    }

    protected Tour mTour;
    protected Stop mStop;
    protected IDataPersistence dataPersistence;
    protected StopActivityListener stopActivityListener;
    private IMenuActivity menuActivityCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not a StopActivityListener or IMenuActivity leaves the field null, so
        // every use checks for null first.
        stopActivityListener = context instanceof StopActivityListener ? (StopActivityListener) context : null;
        menuActivityCallback = context instanceof IMenuActivity ? (IMenuActivity) context : null;
        // A new persistence is made on each attach, bound to the context attached to.
        dataPersistence = new DataFilesPersistence(context);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The arguments are read only here; setStop later changes the stop without re-reading
            // them.
            mTour = StopFactory.getTour(arguments.getString(StopFactory.EXTRA_TOUR_ID));
            mStop = TourMLManager.getInstance().getStopById(mTour, arguments.getString(StopFactory.EXTRA_STOP_ID));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the activity references keeps a detached fragment from holding on to its
        // activity.
        stopActivityListener = null;
        menuActivityCallback = null;
    }

    /**
     * @return the menu activity that shows this fragment, null when it is shown by another
     */
    public IMenuActivity getMenuActivityCallback() {
        return menuActivityCallback;
    }

    /**
     * Shows another stop in this fragment (the home opens a list stop in place).
     */
    public void setStop(Tour tour, Stop stop) {
        mTour = tour;
        mStop = stop;
        // Writes the new ids into the arguments so a re-created fragment opens this stop rather
        // than the first one.
        updateDataMenuFragment();
    }

    /**
     * Shows the stop's title in the action bar.
     */
    public void updateActionBar() {
        // Before any stop is set there is no title to show.
        if (mStop == null) {
            return;
        }
        if (getActivity() != null) {
            getActivity().setTitle(mStop.getTitle());
        }
        // The title goes both to the activity and to the custom action bar, when there is one.
        if (stopActivityListener != null && stopActivityListener.getBrateriaActionBar() != null) {
            stopActivityListener.getBrateriaActionBar().setTitle(mStop.getTitle());
        }
    }

    /**
     * Keeps the arguments in step with the stop shown, so that a re-created fragment shows it.
     */
    public void updateDataMenuFragment() {
        // Arguments are only updated, never created: a fragment made without arguments keeps none.
        // When mTour is null, the stored tour id is left as it was.
        if (getArguments() != null && mStop != null) {
            getArguments().putString(StopFactory.EXTRA_STOP_ID, mStop.getId());
            if (mTour != null) {
                getArguments().putString(StopFactory.EXTRA_TOUR_ID, mTour.getId());
            }
        }
    }

    public void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Called when the visitor leaves the stop for another one.
     */
    public void onPauseStop() {
        pause();
    }

    /**
     * @return in a scenario tour (ScenarioManager.hasChaining), the first next stop; else null
     */
    public Stop getChainingStop() {
        // Outside scenario tours there is no chaining, even when the stop has next stops.
        if (!ScenarioManager.hasChaining(mTour)) {
            return null;
        }
        List<Stop> nextStops = TourMLManager.getInstance().getNextStops(mTour, mStop);
        // With no next stop this gives null; with several, only the first one is used.
        return nextStops.isEmpty() ? null : nextStops.get(0);
    }

    /**
     * @return the label of the "next" button, null for the plain one
     */
    public String getNextStopLabel() {
        // Subclasses override this to give the button their own label.
        return null;
    }

    public abstract void pause();

    public abstract void resume();

    public abstract void clear();

    public abstract void refresh();

    /**
     * @return the ActivityInfo.SCREEN_ORIENTATION_* that the screen asks for
     */
    public abstract int preferredScreenOrientation();
}
