/*
 * Drives the debug keypad from start to finish under Robolectric. The home screen starts, and
 * seven clicks on its custom action bar view open DebugKeyboardActivity. Pressing "3" and then OK
 * queues a service start. The test hands that intent by hand to a TriggeringService it built
 * itself, and the stop activity the service then opens must carry the stop id "gardens".
 */
package com.aldenor.orpheodroidui.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidui.AppRunner;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DebugKeyboardActivityTest {

    @Test
    public void typedKeycodeOpensItsStopThroughTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // The app starts the service; under Robolectric the test plays the system's part.
        ServiceController<TriggeringService> service =
                Robolectric.buildService(TriggeringService.class, shadowOf(app).getNextStartedService()).create();
        AppCompatActivity home = (AppCompatActivity) AppRunner.start();

        View actionBar = home.getSupportActionBar().getCustomView();
        // Seven clicks on the bar's custom view make the gesture that opens the debug screen;
        // BrateriaActionBarTest shows that six clicks inside the two-second window open nothing.
        for (int i = 0; i < 7; i++) {
            actionBar.performClick();
        }
        Activity debug = AppRunner.followStarted();
        assertTrue(debug instanceof DebugKeyboardActivity);

        View ok = debug.findViewById(R.id.debug_keyboard_ok);
        // The keypad is found as the parent of the OK button, so the digit buttons must sit in the
        // same container as OK.
        ViewGroup keypad = (ViewGroup) ok.getParent();
        // Each child is cast to Button, so this loop expects the container to hold only buttons;
        // it clicks every child whose text is exactly "3".
        for (int i = 0; i < keypad.getChildCount(); i++) {
            if ("3".contentEquals(((Button) keypad.getChildAt(i)).getText())) {
                keypad.getChildAt(i).performClick();
            }
        }
        ok.performClick();

        // OK does not open the stop itself; it queues a service start, which is delivered here
        // through startCommand with flags 0 and start id 2, and only then does the service start
        // the activity followed below.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Activity opened = AppRunner.followStarted();
        assertEquals("gardens", opened.getIntent().getStringExtra(StopFactory.EXTRA_STOP_ID));
    }
}
