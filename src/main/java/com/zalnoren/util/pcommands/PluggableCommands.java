package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/**
 * A group of commands of the parser. Bundles register it as a service to add their group.
 */
public interface PluggableCommands {

    /**
     * Runs a command of this group.
     * @param command the name of the command, without the group
     * @param args the arguments of the command
     * @param out the stream the output goes to
     */
    public void executeCommand(String command, String[] args, PrintStream out);

    /**
     * @return the commands of this group
     */
    public CommandInfo[] getCommandsInfo();

    /**
     * @return the one-line help of this group
     */
    public String getGroupHelpMessage();

    /**
     * @return the name of this group, which prefixes its commands
     */
    public String getGroupName();
}
