package com.zalnoren.util.parser;

import java.io.PrintStream;

/**
 * Runs the commands of the registered command groups.
 */
public interface ParserService {

    /**
     * Runs commands. Each string may hold several commands separated by ';'. A command is
     * 'group.command arg...', a built-in ('help', 'alias') or an alias.
     * @param commands the commands
     * @param echo whether each command is printed before its output
     * @param out the stream the output goes to
     */
    public void executePerformed(String[] commands, boolean echo, PrintStream out);
}
