package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs a PrivilegedDispatcher as a privileged action.
 */
public class PrivilegedRunner {

    /**
     * Runs the dispatcher as a privileged action with one argument.
     * @see #doPrivileged(Object, PrivilegedDispatcher, int, Object, Object, Object, Object)
     */
    public static Object doPrivileged(Object context, PrivilegedDispatcher dispatcher, int type, Object arg1) throws Exception {
        return doPrivileged(context, dispatcher, type, arg1, null, null, null);
    }

    /**
     * Runs the dispatcher as a privileged action.
     * @param context an AccessControlContext that limits the action, or null
     * @param dispatcher the action to run
     * @param type the kind of action, handed to the dispatcher
     * @param arg1 the first argument
     * @param arg2 the second argument
     * @param arg3 the third argument
     * @param arg4 the fourth argument
     * @return the result of the dispatcher
     * @throws Exception the exception of the dispatcher, unwrapped
     */
    public static Object doPrivileged(Object context, final PrivilegedDispatcher dispatcher, final int type,
            final Object arg1, final Object arg2, final Object arg3, final Object arg4) throws Exception {
        PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                return dispatcher.dispatchPrivileged(type, arg1, arg2, arg3, arg4);
            }
        };
        try {
            return (context instanceof AccessControlContext)
                    ? AccessController.doPrivileged(action, (AccessControlContext)context)
                    : AccessController.doPrivileged(action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }
}
