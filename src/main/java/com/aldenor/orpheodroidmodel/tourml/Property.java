package com.aldenor.orpheodroidmodel.tourml;

/**
 * A named value of a TourML PropertySet.
 */
public class Property {

    private final String name;
    /**
     * This holds the value, not a name; getProperty returns it.
     */
    private final String property;

    public Property(String name, String property) {
        this.name = name;
        this.property = property;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the value of the property
     */
    public String getProperty() {
        return property;
    }
}
