package com.aldenor.orpheodroidui.menu.trigger.api;

/**
 * Stand-in for the Bluetooth beacon scan that feeds the TriggeringService: Bluetooth is a device
 * and no scanner is built here, so no scan ever runs and getBleScan() returns null.
 */
public class BleTriggeringManager {

    /**
     * Created when the class loads. getInstance() always returns this one object.
     */
    private static final BleTriggeringManager instance = new BleTriggeringManager();

    /**
     * A running beacon scan.
     */
    public interface BleScan {

        /**
         * @return true when the scan has heard no beacon for too long
         */
        boolean isServiceInTimeOut();
    }

    public static BleTriggeringManager getInstance() {
        return instance;
    }

    /**
     * @return the current scan, null while none runs
     */
    public BleScan getBleScan() {
        return null;
    }
}
