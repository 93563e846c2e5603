/*
 * Reports system and per-process statistics on Windows through native methods from the "winosinfo"
 * library, which a static initializer loads once; a load failure is only printed. getProcessInfo
 * and getTaskInfo first check that the pid exists, then return WinProcessInfo objects that query
 * the package-level static natives on demand.
 */
package com.zalnoren.util.os.win;

import com.zalnoren.util.os.OsInfo;
import com.zalnoren.util.os.ProcessInfo;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;

/**
 * Implementation of OsInfo for Win32 platforms.
 */
public class OsInfoImpl extends OsInfo {

    //initialize the native lib.
    static {
        try {
            // Any Throwable is caught, so class initialization still completes when the library is
            // missing.
            System.loadLibrary("winosinfo");
        } catch (Throwable t) {
            System.out.println("Error loading OSInfo native lib:");
            t.printStackTrace();
        }
    }

    /**
     * Get the id of the current process.
     *
     * @return the pid of the current process.
     */

    public native int getPID();

    public native long getTotalMemory();

    public native long getFreeMemory();

    public native long getTotalVirtualMemory();

    public native long getFreeVirtualMemory();

    public native long getUptime();

    public native int[] listProcesses();

    public native int[] listTasks(int pid);

    public ProcessInfo getProcessInfo(int pid) throws IOException {
        assertValidProcess(pid);
        return new WinProcessInfo(pid, 0, true);
    }

    public ProcessInfo getTaskInfo(int pid, int tid) throws IOException {
        assertValidProcess(pid);
        int[] tasks = listTasks(pid);
        boolean found = false;
        // The loop stops at the first match, and a null task list is treated as having no tasks.
        for (int i=0; tasks != null && !found && i<tasks.length; i++) {
            if (tid == tasks[i]) found = true;
        }
        if (!found) throw new IOException(NLS.fmt(Messages.NO_TASK, Integer.toString(tid), Integer.toString(pid)));
        // The task object keeps the container pid for its memory queries.
        return new WinProcessInfo(pid, tid, false);
    }

    public float getCPUUsage() {
        return getOSCPUUsage();
    }

    private final void assertValidProcess(int pid) throws IOException {
        if (pid <= 0) throw new IOException(NLS.fmt(Messages.PID_INVALID, Integer.toString(pid)));
        // A pid counts as live only if its native process priority is positive; non-positive pids
        // are rejected before any native call.
        if (getPriority(pid, true) <= 0) throw new IOException(NLS.fmt(Messages.NO_PROCESS, Integer.toString(pid)));
    }

    // native methods

    static native int getPPid(int pid);
    static native int getPGid(int pid);
    static native long getCPUUsage(int id, boolean isProcess);
    static native long getPriority(int id, boolean isProcess);
    static native long getVmSize(int pid);
    static native long getVmRSS(int pid);

    /**
     * Returns a system-wide figure, unlike getCPUUsage(int, boolean), which measures one process
     * or task.
     */
    static native long getOSCPUUsage();
}
