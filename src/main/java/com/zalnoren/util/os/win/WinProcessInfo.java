/*
 * Describes one process or one task inside a process, choosing pid or tid for each query from
 * isProcess and forwarding it to OsInfoImpl's static natives. CPU usage is sampled at most once
 * per UPDATE_RATE milliseconds and derived from the change in native CPU time between two samples.
 */
package com.zalnoren.util.os.win;

import com.zalnoren.util.os.ProcessInfo;

/**
 * Represents ProcessInfo class for Win platforms.
 */
class WinProcessInfo implements ProcessInfo {

    final static long UPDATE_RATE = 1000;
    private long lastUpdateTime;
    private float cpuUsage;
    private long taskTime;
    private final int pid;   // container process' id
    private final int tid;   // task's id
    private final boolean isProcess;

    WinProcessInfo(int pid, int tid, boolean isProcess) {
        this.pid = pid;
        this.tid = tid;
        this.isProcess = isProcess;
    }

    public final float getCPUUsage() {
        // Inside the 1000 ms window the cached value is returned; because lastUpdateTime starts at
        // 0, the first call always samples.
        if ((System.currentTimeMillis() - lastUpdateTime) < UPDATE_RATE) {
            return cpuUsage;
        }

        long otime = taskTime;
        taskTime = OsInfoImpl.getCPUUsage(isProcess ? pid : tid, isProcess);
        long now = System.currentTimeMillis();
        long elapsed = now - lastUpdateTime;
        lastUpdateTime = now;
        //The CPU usage is cpu_time/uptime*100 but we're interested in the difference
        cpuUsage = (0 == otime) ? 0 : (float) (taskTime - otime) * 100 / elapsed;
        return cpuUsage;
    }

    public final int getPGid() {
        return isProcess ? pid : OsInfoImpl.getPGid(tid);
    }

    public final int getPPid() {
        // A task reports 0 as its parent id.
        return isProcess ? OsInfoImpl.getPPid(pid) : 0;
    }

    public final int getPid() {
        return isProcess ? pid : tid;
    }

    public final long getPriority() {
        return OsInfoImpl.getPriority(isProcess ? pid : tid, isProcess);
    }

    public final long getVmRSS() {
        // Uses the container pid even for a task, so a task reports its process's memory.
        return OsInfoImpl.getVmRSS(pid);
    }

    public final long getVmSize() {
        return OsInfoImpl.getVmSize(pid);
    }

    /**
     * Each call makes several native queries and can refresh the cached CPU sample.
     */
    public final String toString() {
        final String TAB = " ";

        return
            "WinProcessInfo ( "
            + "pid = " + this.getPid() + TAB
            + "ppid = " + this.getPPid() + TAB
            + "pgid = " + this.getPGid() + TAB
            + "vmRSS = " + this.getVmRSS() + TAB
            + "vmSize = " + this.getVmSize() + TAB
            + "priority = " + this.getPriority() + TAB
            + "cpuUsage = " + this.getCPUUsage() + TAB
            + " )";
    }
}
