/*
 * Gives the parser the "info" command group. mem reads the total and free memory from the
 * SystemService and derives the used amount, prop prints one property through the same service,
 * and res lists each resource context of the ResourceManager with its allocations. The bundle
 * context passed to the constructor is not kept.
 */
package com.zalnoren.util.impl.system;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.system.SystemService;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;

/**
 * The command group "info": memory, properties and resource contexts.
 */
public class SystemPlugable implements PluggableCommands {

    private static final CommandInfo[] COMMANDS = {
        new CommandInfo("mem", "shows the total, used and free memory"),
        new CommandInfo("prop", "prop KEY - shows a framework or system property"),
        new CommandInfo("res", "shows each resource context with its allocations")
    };

    private SystemService system;

    /** The resource manager, or null when none is registered */
    private ResourceManager resourceManager;

    /**
     * @param system the system service
     * @param bc the bundle's context
     * @param resourceManager the resource manager, or null
     */
    public SystemPlugable(SystemService system, BundleContext bc, ResourceManager resourceManager) {
        this.system = system;
        this.resourceManager = resourceManager;
    }

    public void executeCommand(String command, String[] args, PrintStream out) {
        if ("mem".equals(command)) {
            long total = system.getTotalMemory();
            long free = system.getFreeMemory();
            // Used memory is total minus free, so total 64000000 and free 24000000 print used
            // 40000000.
            out.println("Total memory: " + total + ", used: " + (total - free) + ", free: " + free);
        } else if ("prop".equals(command)) {
            if (args.length == 0) {
                out.println("info.prop needs a property name");
            } else {
                // The value goes through string concatenation, so a property the service returns
                // as null prints as "KEY = null".
                out.println(args[0] + " = " + system.getProperty(args[0]));
            }
        } else if ("res".equals(command)) {
            // The constructor accepts a null manager, so res reports that case instead of calling
            // through a null reference.
            if (resourceManager == null) {
                out.println("No resource manager is registered");
                return;
            }
            String[] names = resourceManager.listContextNames();
            for (int i = 0; i < names.length; i++) {
                out.println(names[i] + ": " + resourceManager.getResourceAllocations(names[i]));
            }
        }
    }

    public CommandInfo[] getCommandsInfo() {
        return COMMANDS;
    }

    public String getGroupHelpMessage() {
        return "System information";
    }

    public String getGroupName() {
        return "info";
    }
}
