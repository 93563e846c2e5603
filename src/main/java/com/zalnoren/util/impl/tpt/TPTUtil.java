package com.zalnoren.util.impl.tpt;

import org.osgi.framework.Bundle;

/**
 * Helper functions of the thread pool and the timer.
 */
public class TPTUtil {

    /**
     * Returns the name of a bundle: its symbolic name, else its location.
     * @param bundle the bundle
     * @return the name of the bundle
     */
    public static String getName(Bundle bundle) {
        String name = bundle.getSymbolicName();
        return (name != null) ? name : bundle.getLocation();
    }
}
