/*
 * Gives the parser the "fw" command group: lb prints one line per installed bundle, while start
 * and stop find a bundle by the numeric id in the first argument and report its state afterwards.
 * The parser only calls executeCommand for names listed in COMMANDS, so every name other than lb
 * and start is handled as stop.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * The command group "fw": lists, starts and stops bundles.
 */
public class DefaultFrameworkPlugable implements PluggableCommands {

    /**
     * The parser checks a name against this list before calling executeCommand, so a new command
     * needs both an entry here and a branch there.
     */
    private static final CommandInfo[] COMMANDS = {
        new CommandInfo("lb", "lists the id, state and symbolic name of each bundle"),
        new CommandInfo("start", "start ID - starts a bundle"),
        new CommandInfo("stop", "stop ID - stops a bundle")
    };

    private BundleContext bc;

    /**
     * @param bc the bundle's context
     */
    public DefaultFrameworkPlugable(BundleContext bc) {
        this.bc = bc;
    }

    public void executeCommand(String command, String[] args, PrintStream out) {
        if ("lb".equals(command)) {
            Bundle[] bundles = bc.getBundles();
            for (int i = 0; i < bundles.length; i++) {
                out.println(bundles[i].getBundleId() + "\t" + getState(bundles[i].getState())
                        + "\t" + bundles[i].getSymbolicName());
            }
            return;
        }
        // getBundle prints its own message for a missing, non-numeric or unknown id, so a null
        // here only has to end the command.
        Bundle bundle = getBundle(command, args, out);
        if (bundle == null) {
            return;
        }
        try {
            if ("start".equals(command)) {
                bundle.start();
            } else {
                bundle.stop();
            }
            // The state is read after start or stop returns, so a successful start prints ACTIVE
            // here.
            out.println("Bundle " + bundle.getBundleId() + " is " + getState(bundle.getState()));
        } catch (BundleException e) {
            out.println("Could not " + command + " bundle " + bundle.getBundleId() + ": " + e.getMessage());
        }
    }

    /**
     * Returns the bundle named by the first argument, or prints why there is none.
     */
    private Bundle getBundle(String command, String[] args, PrintStream out) {
        if (args.length == 0) {
            out.println("fw." + command + " needs a bundle id");
            return null;
        }
        Bundle bundle = null;
        try {
            // For example, "12" looks up bundle 12, while "abc" or "12x" throws
            // NumberFormatException, which is reported here instead of in the parser's generic
            // failure message.
            bundle = bc.getBundle(Long.parseLong(args[0]));
        } catch (NumberFormatException e) {
            out.println("Not a bundle id: " + args[0]);
            return null;
        }
        if (bundle == null) {
            out.println("No bundle with id " + args[0]);
        }
        return bundle;
    }

    private static String getState(int state) {
        switch (state) {
        case Bundle.INSTALLED:
            return "INSTALLED";
        case Bundle.RESOLVED:
            return "RESOLVED";
        case Bundle.STARTING:
            return "STARTING";
        case Bundle.STOPPING:
            return "STOPPING";
        case Bundle.ACTIVE:
            return "ACTIVE";
        default:
            // Any value not matched above, UNINSTALLED included, prints as UNINSTALLED.
            return "UNINSTALLED";
        }
    }

    public CommandInfo[] getCommandsInfo() {
        return COMMANDS;
    }

    public String getGroupHelpMessage() {
        return "Framework commands";
    }

    public String getGroupName() {
        return "fw";
    }
}
