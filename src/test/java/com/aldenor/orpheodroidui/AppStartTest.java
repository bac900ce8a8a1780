/*
 * Starts the app through AppRunner from BootActivity and checks that it reaches HomeActivity with
 * the current tour's root stop title in the action bar.
 */
package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startOpensHomeWithRootStopTitle() {
        // Returns BootActivity when no activity was started, so the next assertion fails if home
        // never opens.
        Activity home = AppRunner.start();

        assertTrue(home instanceof HomeActivity);
        String rootTitle = TourMLManager.getInstance().getCurrentTour().getRootStop().getTitle();
        assertEquals(rootTitle, ((HomeActivity) home).getBrateriaActionBar().getTitleTextView().getText().toString());
    }
}
