package com.aldenor.orpheodroidmodel.triggering;

import com.aldenor.orpheodroidmodel.tourml.Stop;

/**
 * A keycode heard from a beacon or typed on the debug screen, with the stop it names.
 */
public class Trigger {

    /**
     * The keycode, -1 for none.
     */
    public int keycode = -1;

    /**
     * The stop of the keycode, null when no stop has it.
     */
    public Stop stop;

    public Trigger(int keycode, Stop stop) {
        // Overwrites the -1 default, so pass -1 for a trigger with no keycode.
        this.keycode = keycode;
        this.stop = stop;
    }
}
