/*
 * Defers building one pluggable command group until it is first used, then forwards each command,
 * help and info call to it. init() chooses the group from which, constructs it from services held
 * statically by UtilActivator, and caches it in commands so later calls reuse the same instance.
 */
package com.zalnoren.util;

import com.zalnoren.util.impl.parser.DefaultFrameworkPlugable;
import com.zalnoren.util.impl.parser.TransactionsPluggable;
import com.zalnoren.util.impl.system.SystemPlugable;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

import org.osgi.framework.ServiceReference;

public class PluggableCommandsProxy implements PluggableCommands {

    private PluggableCommands commands;
    private int which;

    public PluggableCommandsProxy() {

    }

    public PluggableCommandsProxy(int which) {
        this.which = which;
    }

    // lazily creates the command group: 1 system, 2 framework, 3 transactions
    protected PluggableCommands init() {
        if (commands == null) {
            // The no-argument constructor leaves which at 0, which matches no case, so init() then
            // returns null.
            switch (which) {
                case 1:
                    commands = new SystemPlugable(UtilActivator.systemService, UtilActivator.bc, UtilActivator.resourceManager);
                    break;
                case 2:
                    commands = new DefaultFrameworkPlugable(UtilActivator.bc);
                    break;
                case 3:
                    ServiceReference tmRef = UtilActivator.bc.getServiceReference("com.zalnoren.mbs.services.transaction.TransactionManager");
                    // getServiceReference yields null when no TransactionManager is registered, so
                    // getService is only asked for a found reference.
                    Object tmSvc = tmRef == null ? null : UtilActivator.bc.getService(tmRef);
                    // without a TransactionManager the group only says so, and is not kept
                    if (tmSvc == null) {
                        // Because commands stays null here, the next call looks the service up
                        // again and can pick it up once it is registered.
                        return new TransactionsPluggable(null);
                    }
                    commands = new TransactionsPluggable(tmSvc);
                    break;
            }
        }
        return commands;
    }

    public final void executeCommand(String command, String args[], PrintStream writer) {
           init().executeCommand(command, args, writer);
    }

    public final CommandInfo[] getCommandsInfo() {
       return init().getCommandsInfo();
    }

    public final String getGroupHelpMessage() {
        return init().getGroupHelpMessage();
    }

    public final String getGroupName() {
        return init().getGroupName();
    }
}
