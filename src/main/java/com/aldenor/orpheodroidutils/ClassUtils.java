package com.aldenor.orpheodroidutils;

/**
 * Finds classes by name.
 */
public class ClassUtils {

    /**
     * @return the class of this fully qualified name, null when there is none
     */
    public static Class<?> getClassFromClassName(String className) {
        if (className == null) {
            return null;
        }
        try {
            // Class.forName also initialises the class it finds, running its static initialisers.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
