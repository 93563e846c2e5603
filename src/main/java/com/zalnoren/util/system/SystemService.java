package com.zalnoren.util.system;

/**
 * Information about the system the framework runs on.
 */
public interface SystemService {

    /**
     * @param key the property name
     * @return the value of a framework or system property, or null
     */
    public String getProperty(String key);

    /**
     * @return the free memory of the Java VM, in bytes
     */
    public long getFreeMemory();

    /**
     * @return the total memory of the Java VM, in bytes
     */
    public long getTotalMemory();
}
