package com.aldenor.orpheodroidcontroller.managers.theme;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Reads the theme of the current application: its properties and its assets by usage.
 */
public class ThemeManager {

    private static final ThemeManager instance = new ThemeManager();

    public static ThemeManager getInstance() {
        return instance;
    }

    /**
     * @return the theme property as a colour, null when unset or not a colour
     */
    public Integer getProperty(String name) {
        // Null until an application has been set on TourMLManager.
        Application application = TourMLManager.getInstance().getCurrentApplication();
        return application == null ? null : application.getPropertySet().getColor(name);
    }

    public String getPropertyString(String name) {
        Application application = TourMLManager.getInstance().getCurrentApplication();
        return application == null ? null : application.getPropertySet().getProperty(name);
    }

    /**
     * Falls back to the default when the property is unset or is not a colour.
     */
    public int getColor(String name, int defaultColor) {
        Integer color = getProperty(name);
        return color == null ? defaultColor : color;
    }

    /**
     * Only the text "true", in any case, counts. An unset property or any other value is false.
     */
    public boolean isProperty(String name) {
        return "true".equalsIgnoreCase(getPropertyString(name));
    }

    /**
     * @return the uri of the first source of the theme asset with this usage, null when none
     */
    public String getAssetUri(String usage) {
        Application application = TourMLManager.getInstance().getCurrentApplication();
        if (application == null) {
            return null;
        }
        // References are tried in order and usage is matched ignoring case. The first one whose
        // asset has a source wins.
        for (AssetRef assetRef : application.getAssetRefs()) {
            if (assetRef.getUsage() != null && assetRef.getUsage().equalsIgnoreCase(usage)) {
                for (Asset asset : application.getAssets()) {
                    // An asset without sources is passed over, so the search goes on to the next
                    // matching reference.
                    if (asset.getId().equals(assetRef.getId()) && !asset.getSourceList().isEmpty()) {
                        return asset.getSourceList().get(0).getUri();
                    }
                }
            }
        }
        return null;
    }
}
