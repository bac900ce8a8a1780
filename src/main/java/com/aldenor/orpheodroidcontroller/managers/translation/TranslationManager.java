package com.aldenor.orpheodroidcontroller.managers.translation;

import android.content.Context;

/**
 * The texts of the interface, read from the app's string resources of the same name
 * (res/values/translations.xml).
 */
public class TranslationManager {

    private static final TranslationManager instance = new TranslationManager();

    public static TranslationManager getInstance() {
        return instance;
    }

    /**
     * @return the text of the key in the default locale, null when the key is unknown
     */
    public String getTranslationForDefaultLocale(Context context, String key) {
        // The key is resolved as a resource name at run time. 0 means the app defines no string
        // with this name, so null is returned.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
