package com.aldenor.orpheodroidmodel.tourml;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties of an application, tour, stop or asset, in the order of the content file.
 */
public class PropertySet {

    private final List<Property> list = new ArrayList<>();

    public List<Property> getList() {
        return list;
    }

    /**
     * @return the value of the first property with this name (ignoring case), null when unset
     */
    public String getProperty(String name) {
        for (Property property : list) {
            // The first match wins, so a repeated name keeps its first value. A property without a
            // name is skipped.
            if (property.getName() != null && property.getName().equalsIgnoreCase(name)) {
                return property.getProperty();
            }
        }
        return null;
    }

    /**
     * @return the property parsed as a colour ("#RRGGBB", "#AARRGGBB" or a colour name), null
     * when unset or not a colour
     */
    public Integer getColor(String name) {
        String value = getProperty(name);
        if (value == null) {
            return null;
        }
        try {
            // trim lets " #FF0000 " parse. parseColor throws IllegalArgumentException for an
            // unknown colour, and the second catch covers a blank value.
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return null;
        }
    }
}
