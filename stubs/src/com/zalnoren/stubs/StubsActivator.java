/*
 * Starts the bundle of the stand-ins for the host framework's ResourceManager and
 * TransactionManager services, and registers them.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.transaction.TransactionManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class StubsActivator implements BundleActivator {

    public void start(BundleContext bc) {
        bc.registerService(ResourceManager.class.getName(), new ResourceManagerStub(), null);
        bc.registerService(TransactionManager.class.getName(), new TransactionManagerStub(), null);
    }

    public void stop(BundleContext bc) {
    }
}
