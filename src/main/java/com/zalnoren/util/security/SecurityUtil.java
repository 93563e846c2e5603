package com.zalnoren.util.security;

/**
 * Reads system properties.
 */
public class SecurityUtil {

    /** The value of a boolean property that is not set */
    private boolean defaultValue;

    /**
     * @param defaultValue the value of a boolean property that is not set
     */
    public SecurityUtil(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Reads a system property as a boolean: a case-insensitive "true" gives true, any other
     * text false, and an unset property the default value.
     * @param key the property name
     * @return the boolean value of the property
     */
    public boolean getBooleanProperty(String key) {
        String val = System.getProperty(key);
        return (val == null) ? defaultValue : val.equalsIgnoreCase("true");
    }
}
