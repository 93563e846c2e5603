package com.zalnoren.util.process;

import java.io.File;
import java.io.IOException;

/**
 * Specifies operations for executing monitored processes.
 */
public interface MonitoredRuntimeService {
    /**
     * Execute a command in terminal mode
     *
     * @param cmdarray the command to execute together with its arguments
     * @param envp the environment variables under which the process should be executed
     * @param dir the process working directory
     * @return the process
     * @throws IOException If underlying platform does not implement the required API
     */
    Process exec(String cmdarray[], String[] envp, File dir) throws IOException;

    /**
     * Execute a command in background mode
     *
     * @param cmdarray the command to execute together with its arguments
     * @param envp the environment variables under which the process should be executed
     * @param dir the process working directory
     * @throws IOException If underlying platform does not implement the required API
     */
    void bg(String cmdarray[], String[] envp, File dir) throws IOException;
}
