package com.zalnoren.mbs.framework.resman;

import com.zalnoren.util.io.ExternalizableDictionary;

import org.osgi.framework.Bundle;

/**
 * The ResourceManager interface is used to manage resource allocation for bundles running in the framework.
 * Resource allocations and requirements are grouped under named resource contexts.
 */
public interface ResourceManager extends ResourceConstants {
    /**
     * Method to get the list of all resource context names.
     *
     * @return a string array of all the active resource context names.
     */
    String[] listContextNames();

    /**
     * Method to get the name of context for a bundle.
     * @param bundleName the name of the bundle to inquire
     * @return the name of the execution context associated with the bundle
     */
    public String getBundleContextName(String bundleName);

    /**
     * Get a dictionary containing the resource requirements for the given resource context
     *
     * @param contextName the name of the context to inquire
     * @throws IllegalArgumentException if the context is not found
     * @return the resource requirements dictionary
     */
    ExternalizableDictionary getResourceRequirements(String contextName) throws IllegalArgumentException;

    /**
     * Get a dictionary containing the current resource allocations for the given resource context
     *
     * @param contextName the context to inquire
     * @throws IllegalArgumentException if the context is not found
     * @return the allocated resources dictionary
     */
    ExternalizableDictionary getResourceAllocations(String contextName) throws IllegalArgumentException;

    /**
     * Get the system wide defined resources defaults.
     * @return the default resource values for the system
     */
    ExternalizableDictionary getSystemDefaults();

    /**
     * Switches the execution context of the calling thread to the context of the given object.
     * @param objectName - the registered object or bundle to
     * set the context for.
     * @return returns the name of the context to switch with.
     */
    public String switchToObjectContext(Object objectName);

    /**
     * Switches the execution context of the calling thread.
     * @param contextName    The execution context name to switch to.
     * @return String        The old execution context name.
     */
    public String switchToContext(String contextName);

    /**
     * Switches the execution context of the given thread to the context specified.
     * @param thread        The thread to switch the context for.
     * @param contextName   The execution context name to switch to.
     * @return String       The old ExecutionContext name.
     */
    public String switchToContext(Thread thread, String contextName);

    public String switchToBundleContext(Bundle bundle);

    /**
     * Obtains the execution context name for the calling thread.
     * @return String    The current context name.
     */
    public String getCurrentContextName();

    public ExternalizableDictionary getPolicy();

    public void setPolicy(ExternalizableDictionary policy);

    public boolean addPolicy(ExternalizableDictionary policy);

    public boolean removePolicy(String policyName[]);

    public boolean removePolicy(ExternalizableDictionary policy);
}
