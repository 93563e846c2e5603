package com.zalnoren.util.impl.system;

import com.zalnoren.util.system.SystemService;

import org.osgi.framework.BundleContext;

/**
 * The SystemService of this Java VM.
 */
public class SystemServiceImpl implements SystemService {

    private BundleContext bc;

    /**
     * @param bc the bundle's context, through which the properties are read
     */
    public SystemServiceImpl(BundleContext bc) {
        this.bc = bc;
    }

    public String getProperty(String key) {
        return bc.getProperty(key);
    }

    public long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }
}
