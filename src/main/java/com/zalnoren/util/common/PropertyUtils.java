package com.zalnoren.util.common;

import java.util.Properties;

import org.osgi.framework.BundleContext;

/**
 * Reads the properties of the framework and of the system.
 */
public class PropertyUtils {

    /**
     * Returns the system properties.
     * @param bc the bundle's context
     * @return the system properties
     */
    public static Properties getProperties(BundleContext bc) {
        return System.getProperties();
    }

    /**
     * Reads a property as a boolean: only a case-insensitive "true" gives true.
     * @param bc the bundle's context, or null for the system properties
     * @param key the property name
     * @return the boolean value of the property
     */
    public static boolean getBoolean(BundleContext bc, String key) {
        return "true".equalsIgnoreCase(getProperty(bc, key, null));
    }

    /**
     * Reads a property of the framework, or of the system when no context is given.
     * @param bc the bundle's context, or null for the system properties
     * @param key the property name
     * @param def the value returned when the property is not set
     * @return the value of the property, or def
     */
    public static String getProperty(BundleContext bc, String key, String def) {
        String val = (bc != null) ? bc.getProperty(key) : System.getProperty(key);
        return (val != null) ? val : def;
    }
}
