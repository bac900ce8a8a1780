package com.aldenor.orpheodroidcontroller;

import android.content.Context;

/**
 * The id of the application whose content the app shows.
 */
public class AppId {

    /**
     * @return the string resource application_id, null when absent
     */
    public static String getApplicationID(Context context) {
        // getIdentifier gives 0 when the app defines no string resource with this name.
        int id = context.getResources().getIdentifier("application_id", "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
