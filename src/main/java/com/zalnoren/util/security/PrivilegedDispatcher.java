package com.zalnoren.util.security;

/**
 * An action that PrivilegedRunner runs with the privileges of its own code.
 */
public interface PrivilegedDispatcher {

    /**
     * Performs the action.
     * @param type the kind of action, as the caller defines it
     * @param arg1 the first argument
     * @param arg2 the second argument
     * @param arg3 the third argument
     * @param arg4 the fourth argument
     * @return the result of the action
     * @throws Exception if the action fails
     */
    public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;
}
