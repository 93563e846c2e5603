package com.zalnoren.util.impl.parser;

import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The parser: runs the commands of the command groups, the built-ins 'help' and 'alias', and
 * the aliases.
 */
public class ParserServiceImpl implements ParserService {

    /** The command groups, by name */
    private static Hashtable commands = new Hashtable();

    /** The bundle's context */
    private static BundleContext bc;

    /** The thread pool of the bundle */
    private static ThreadPoolManager threadPool;

    /** The aliases, or null until the first alias use */
    public static AliasesManager aliasesManager;

    /** The PluggableCommands services this parser got, with their group names */
    private Hashtable references = new Hashtable();

    /**
     * @param context the bundle's context, through which services and the aliases file are got
     */
    public static void setBundleContext(BundleContext context) {
        bc = context;
    }

    /**
     * @param pool the thread pool of the bundle
     */
    public static void setThreadPoolManager(ThreadPoolManager pool) {
        threadPool = pool;
    }

    /**
     * Removes all command groups.
     */
    public static void clearCommands() {
        commands.clear();
    }

    /**
     * Adds a command group.
     * @param group the name of the group
     * @param pc the commands of the group
     */
    public void addCommands(String group, PluggableCommands pc) {
        commands.put(group, pc);
    }

    /**
     * Adds the command group of a PluggableCommands service, under its group name.
     * @param ref the service
     */
    public void addCommands(ServiceReference ref) {
        PluggableCommands pc = (PluggableCommands)bc.getService(ref);
        if (pc != null) {
            String group = pc.getGroupName();
            references.put(ref, group);
            addCommands(group, pc);
        }
    }

    /**
     * Removes the command group of a PluggableCommands service.
     * @param ref the service
     */
    public void removeCommands(ServiceReference ref) {
        String group = (String)references.remove(ref);
        if (group != null) {
            commands.remove(group);
            bc.ungetService(ref);
        }
    }

    /**
     * Gives back the PluggableCommands services this parser got.
     */
    public void release() {
        for (Enumeration e = references.keys(); e.hasMoreElements();) {
            bc.ungetService((ServiceReference)e.nextElement());
        }
        references.clear();
    }

    public void executePerformed(String[] commands, boolean echo, PrintStream out) {
        for (int i = 0; i < commands.length; i++) {
            StringTokenizer st = new StringTokenizer(commands[i], ";");
            while (st.hasMoreTokens()) {
                String command = st.nextToken().trim();
                if (command.length() > 0) {
                    if (echo) {
                        out.println("> " + command);
                    }
                    execute(command, out);
                }
            }
        }
    }

    /**
     * Runs one command; a failure is printed, so that the next command still runs.
     */
    private void execute(String command, PrintStream out) {
        StringTokenizer st = new StringTokenizer(command);
        String name = st.nextToken();
        String[] args = new String[st.countTokens()];
        for (int i = 0; i < args.length; i++) {
            args[i] = st.nextToken();
        }
        try {
            int dot = name.indexOf('.');
            if ("help".equals(name)) {
                help(out);
            } else if ("alias".equals(name)) {
                alias(args, command, out);
            } else if (dot == -1) {
                String text = getAliases().getAlias(name);
                if (text == null) {
                    out.println("Unknown command or alias: " + name);
                } else {
                    executePerformed(new String[]{text + command.substring(name.length())}, false, out);
                }
            } else {
                PluggableCommands pc = (PluggableCommands)commands.get(name.substring(0, dot));
                String cmd = name.substring(dot + 1);
                if (pc == null) {
                    out.println("Unknown command group: " + name.substring(0, dot));
                } else if (!hasCommand(pc, cmd)) {
                    out.println("Unknown command: " + name);
                } else {
                    pc.executeCommand(cmd, args, out);
                }
            }
        } catch (Throwable e) {
            out.println("Command '" + command + "' failed: " + e);
        }
    }

    private static boolean hasCommand(PluggableCommands pc, String cmd) {
        CommandInfo[] info = pc.getCommandsInfo();
        for (int i = 0; i < info.length; i++) {
            if (info[i].getName().equals(cmd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the built-ins and each group with its commands.
     */
    private void help(PrintStream out) {
        out.println("help - lists the command groups and their commands");
        out.println("alias [NAME TEXT...] - lists the aliases, or defines one");
        for (Enumeration e = commands.keys(); e.hasMoreElements();) {
            String group = (String)e.nextElement();
            PluggableCommands pc = (PluggableCommands)commands.get(group);
            out.println(group + " - " + pc.getGroupHelpMessage());
            CommandInfo[] info = pc.getCommandsInfo();
            for (int i = 0; i < info.length; i++) {
                out.println("    " + group + '.' + info[i].getName() + " - " + info[i].getHelp());
            }
        }
    }

    /**
     * Lists the aliases, or defines one as the text after its name.
     */
    private void alias(String[] args, String command, PrintStream out) throws IOException {
        if (args.length < 2) {
            getAliases().list(out);
            return;
        }
        String text = command.substring("alias".length()).trim().substring(args[0].length()).trim();
        getAliases().setAlias(args[0], text);
        out.println("Alias " + args[0] + " = " + text);
    }

    /**
     * Returns the aliases, and loads them at the first use.
     */
    private static synchronized AliasesManager getAliases() throws IOException {
        if (aliasesManager == null) {
            aliasesManager = new AliasesManager(bc);
        }
        return aliasesManager;
    }
}
