/*
 * Stand-in for the ResourceManager service of the host framework, which Apache Felix lacks.
 * It keeps the resource context of each thread and counts the threads in each context; the
 * members that nothing here calls throw UnsupportedOperationException.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;

public class ResourceManagerStub implements ResourceManager {

    /** The context of each thread that switched out of EMPTY_CONTEXT */
    private WeakHashMap contexts = new WeakHashMap();

    public synchronized String switchToContext(Thread thread, String contextName) {
        Object old = EMPTY_CONTEXT.equals(contextName) ? contexts.remove(thread)
                : contexts.put(thread, contextName);
        return (old != null) ? (String)old : EMPTY_CONTEXT;
    }

    public String switchToContext(String contextName) {
        return switchToContext(Thread.currentThread(), contextName);
    }

    public synchronized String getCurrentContextName() {
        String name = (String)contexts.get(Thread.currentThread());
        return (name != null) ? name : EMPTY_CONTEXT;
    }

    /**
     * @return the contexts that live threads are in now
     */
    public String[] listContextNames() {
        Vector names = new Vector();
        for (Enumeration e = contextsOfLiveThreads(); e.hasMoreElements();) {
            Object name = e.nextElement();
            if (!names.contains(name)) {
                names.addElement(name);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /**
     * @return NUM_THREADS: the number of live threads in the context now
     */
    public ExternalizableDictionary getResourceAllocations(String contextName) {
        int count = 0;
        for (Enumeration e = contextsOfLiveThreads(); e.hasMoreElements();) {
            if (contextName.equals(e.nextElement())) {
                count++;
            }
        }
        if (count == 0) {
            throw new IllegalArgumentException("No such context: " + contextName);
        }
        ExternalizableDictionary allocations = new ExternalizableDictionary();
        allocations.put(NUM_THREADS, new Integer(count));
        return allocations;
    }

    /**
     * @return the context of each live thread
     */
    private synchronized Enumeration contextsOfLiveThreads() {
        Vector result = new Vector();
        for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();) {
            Object name = contexts.get(i.next());
            result.addElement((name != null) ? name : EMPTY_CONTEXT);
        }
        return result.elements();
    }

    public String getBundleContextName(String bundleName) {
        throw new UnsupportedOperationException();
    }

    public ExternalizableDictionary getResourceRequirements(String contextName) {
        throw new UnsupportedOperationException();
    }

    public ExternalizableDictionary getSystemDefaults() {
        throw new UnsupportedOperationException();
    }

    public String switchToObjectContext(Object objectName) {
        throw new UnsupportedOperationException();
    }

    public String switchToBundleContext(Bundle bundle) {
        throw new UnsupportedOperationException();
    }

    public ExternalizableDictionary getPolicy() {
        throw new UnsupportedOperationException();
    }

    public void setPolicy(ExternalizableDictionary policy) {
        throw new UnsupportedOperationException();
    }

    public boolean addPolicy(ExternalizableDictionary policy) {
        throw new UnsupportedOperationException();
    }

    public boolean removePolicy(String[] policyName) {
        throw new UnsupportedOperationException();
    }

    public boolean removePolicy(ExternalizableDictionary policy) {
        throw new UnsupportedOperationException();
    }
}
