package com.aldenor.orpheodroidui.menu;

import androidx.fragment.app.Fragment;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;

/**
 * An activity that shows stops in place (the home): stop fragments hand it the stops they open.
 */
public interface IMenuActivity {

    void openStop(Tour tour, Stop stop, boolean isIntro, boolean disableChaining);

    /**
     * Lets a fragment check that it is the one shown by the activity.
     */
    boolean isCurrentFragment(Fragment fragment);

    IBrateriaActionBar getBrateriaActionBar();
}
