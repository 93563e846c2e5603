/*
 * Gives the parser the "tm" command group with its one command, current. That command prints the
 * pid of the TransactionContext that the TransactionManager returns for the thread running the
 * command, or prints a message when there is no manager or no transaction.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

/**
 * The command group "tm": transactions of the TransactionManager.
 */
public class TransactionsPluggable implements PluggableCommands {

    private static final CommandInfo[] COMMANDS = {
        new CommandInfo("current", "shows the transaction of the calling thread")
    };

    private TransactionManager transactionManager;

    /**
     * @param transactionManager the TransactionManager service, or null when none is registered
     */
    public TransactionsPluggable(Object transactionManager) {
        // The cast is done here, so an object that is not a TransactionManager throws
        // ClassCastException at construction. A null passes the cast and is checked in
        // executeCommand.
        this.transactionManager = (TransactionManager)transactionManager;
    }

    public void executeCommand(String command, String[] args, PrintStream out) {
        if (transactionManager == null) {
            out.println("No transaction manager is registered");
            return;
        }
        TransactionContext transaction = transactionManager.getTransaction();
        out.println(transaction == null ? "No transaction on this thread"
                : "Transaction " + transaction.getPid());
    }

    public CommandInfo[] getCommandsInfo() {
        return COMMANDS;
    }

    public String getGroupHelpMessage() {
        return "Transaction commands";
    }

    public String getGroupName() {
        return "tm";
    }
}
