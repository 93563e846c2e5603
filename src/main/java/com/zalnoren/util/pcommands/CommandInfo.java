package com.zalnoren.util.pcommands;

/**
 * A command of a group: its name and its one-line help.
 */
public class CommandInfo {

    private String name;

    private String help;

    /**
     * @param name the name of the command
     * @param help the one-line help of the command
     */
    public CommandInfo(String name, String help) {
        this.name = name;
        this.help = help;
    }

    /**
     * @return the name of the command
     */
    public String getName() {
        return name;
    }

    /**
     * @return the one-line help of the command
     */
    public String getHelp() {
        return help;
    }
}
