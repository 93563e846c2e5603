/*
 * Runs the thread pool and timer services inside the Felix framework that FelixRule provides, and
 * checks thread reuse, retirement, shutdown, resource contexts and timer order. Jobs go to a
 * ThreadPoolFactoryImpl from pool(). A Job records the worker that ran it, and a held Job keeps
 * that worker busy so that a second worker must start. The helpers await, state, size and ended
 * poll in 10 ms steps for about 10 s before they assert, so slow timing delays a test instead of
 * failing it. Timer tests register rec, and count matches the "event:priority" strings that rec
 * adds to got.
 */
package com.zalnoren.util.impl.tpt;

import static org.junit.Assert.*;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.stubs.ResourceManagerStub;
import com.zalnoren.util.FelixRule;
import com.zalnoren.util.impl.tpt.threadpool.TPServiceFactory;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolFactoryImpl;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolManagerImpl;
import com.zalnoren.util.impl.tpt.timer.TimerFactory;
import com.zalnoren.util.impl.tpt.timer.TimerServiceFactory;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.LogTest;
import com.zalnoren.util.timer.TimerListener;

import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class ThreadPoolTimerTest {

    @Rule
    public FelixRule felix = new FelixRule();

    private ResourceManager rm;

    /**
     * A Vector, whose methods are synchronized, because rec may add from another thread while the
     * test thread reads size and elements.
     */
    private final Vector got = new Vector();

    private TimerListener rec = new TimerListener() {
        public void timer(int event) {
            // Records the priority of the thread that delivers the event. The periodic test
            // expects it to equal the second argument of addNotifyListener, e.g. "7:3".
            got.addElement(event + ":" + Thread.currentThread().getPriority());
        }
    };

    @After
    public void stop() {
        // Both services are reached through static calls, so stopping them here keeps the threads
        // of one test from serving the next. Tests that already stopped them reach these calls a
        // second time.
        TimerServiceFactory.stopTimer();
        TPServiceFactory.stopThreadPool();
    }

    /** Records its thread, name and context; with hold it runs until released (at most 10 s) */
    class Job implements Runnable {
        /**
         * All three fields are set before the first wait releases the monitor. A caller that sees
         * thread through the synchronized started() therefore also sees name and context.
         */
        Thread thread;
        String name, context;
        boolean hold;

        public synchronized void run() {
            thread = Thread.currentThread();
            name = thread.getName();
            context = (rm != null) ? rm.getCurrentContextName() : null;
            // wait(10) gives up the monitor, which lets release() and started() in. hold is read
            // again on each round, so release ends the loop within about 10 ms.
            for (int i = 0; hold && i < 1000; i++) {
                try {
                    wait(10);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Returns the worker thread once run has begun, and fails if that takes more than about 10
         * s.
         */
        Thread await() throws InterruptedException {
            for (int i = 0; i < 1000 && started() == null; i++) {
                Thread.sleep(10);
            }
            assertNotNull(started());
            return started();
        }

        synchronized Thread started() {
            return thread;
        }

        synchronized void release() {
            hold = false;
        }
    }

    private ThreadPoolFactoryImpl pool() {
        // Each call asks the manager for the factory named "b", and the tests expect worker names
        // of the form "b: " plus the job name. rm is null unless a test sets it before calling.
        return ThreadPoolManagerImpl.getThreadFactory("b", new Log(felix.context(), false), rm);
    }

    private Job run(ThreadPoolFactoryImpl f, String name, boolean hold) {
        Job j = new Job();
        j.hold = hold;
        f.execute(j, name);
        return j;
    }

    /**
     * Polls until t reaches state s, then asserts that state and returns t so calls can be
     * chained.
     */
    static Thread state(Thread t, Thread.State s) throws InterruptedException {
        for (int i = 0; i < 1000 && t.getState() != s; i++) {
            Thread.sleep(10);
        }
        assertEquals(s, t.getState());
        return t;
    }

    /** Waits until a pool thread is back in the pool after its job */
    static Thread idle(Thread t) throws InterruptedException {
        return state(t, Thread.State.WAITING);
    }

    /**
     * Waits up to 10 s for t to die.
     */
    static void ended(Thread t) throws InterruptedException {
        t.join(10000);
        assertFalse(t.isAlive());
    }

    private void size(Vector v, int n) throws InterruptedException {
        for (int i = 0; i < 1000 && v.size() < n; i++) {
            Thread.sleep(10);
        }
        assertTrue(v.toString(), v.size() >= n);
    }

    private int count(String s) {
        int n = 0;
        for (int i = 0; i < got.size(); i++) {
            n += s.equals(got.elementAt(i)) ? 1 : 0;
        }
        return n;
    }

    /**
     * enumerate copies no more threads than the array holds, so the ten spare slots leave room for
     * threads started after activeCount. A missing name ends in an AssertionError that carries the
     * name.
     */
    static Thread thread(String name) {
        Thread[] all = new Thread[Thread.activeCount() + 10];
        for (int i = Thread.enumerate(all) - 1; i >= 0; i--) {
            if (name.equals(all[i].getName())) {
                return all[i];
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void jobRunsOnNamedThreadReusedAfterAFailureAndPoolRestarts() throws Exception {
        // The failing job must be logged at level 1 with its thread name and the exception
        // message. Its worker must return to the pool and take job c. After stopThreadPool that
        // worker ends, and a new pool starts a different thread.
        Vector log = LogTest.logService(felix.context());
        ThreadPoolFactoryImpl f = pool();
        Job a = run(f, "a", false);
        Thread t = idle(a.await());
        assertEquals("b: a", a.name);
        f.execute(new Runnable() {
            public void run() {
                throw new RuntimeException("boom");
            }
        }, "bad");
        size(log, 1);
        assertEquals("1 [ThreadPool] The job 'b: bad' failed. boom", log.elementAt(0));
        idle(t);
        assertSame(t, idle(run(f, "c", false).await()));
        TPServiceFactory.stopThreadPool();
        ended(t);
        Job d = run(pool(), "d", false);
        assertNotSame(t, d.await());
        assertEquals("b: d", d.name);
    }

    @Test
    public void idleThreadEndsAtSecondNotificationBusyOneStays() throws Exception {
        // Holding busy forces a second worker t. An idle t must survive one timer(0) notification,
        // count from zero again after running c, and end after two notifications in a row. The
        // busy worker must survive all three and take d once released.
        ThreadPoolFactoryImpl f = pool();
        Job busy = run(f, "busy", true);
        Thread tb = busy.await();
        Thread t = idle(run(f, "a", false).await());
        assertNotSame(tb, t);
        ThreadPoolManagerImpl.threadPool.timer(0);
        assertSame(t, idle(run(f, "c", false).await()));
        ThreadPoolManagerImpl.threadPool.timer(0);
        ThreadPoolManagerImpl.threadPool.timer(0);
        ended(t);
        busy.release();
        idle(tb);
        assertSame(tb, run(f, "d", false).await());
    }

    @Test
    public void busyThreadEndsAfterItsJobWhenPoolStops() throws Exception {
        // Stopping the pool must not cut the running job short: the worker ends only after release
        // lets the job finish.
        Job busy = run(pool(), "busy", true);
        Thread t = busy.await();
        TPServiceFactory.stopThreadPool();
        busy.release();
        ended(t);
    }

    @Test
    public void jobRunsInSubmitterContextAndWorkerGetsItsOwnBack() throws Exception {
        // rm must be set before pool(), which passes it to the factory. t is put in "old" and the
        // submitter in "sub". Job c must run on t in "sub", and switching t afterwards must return
        // "old", so the pool restores the worker's own context after the job.
        rm = new ResourceManagerStub();
        ThreadPoolFactoryImpl f = pool();
        Thread t = idle(run(f, "a", false).await());
        rm.switchToContext(t, "old");
        rm.switchToContext("sub");
        Job c = run(f, "c", false);
        assertSame(t, idle(c.await()));
        assertEquals("sub", c.context);
        assertEquals("old", rm.switchToContext(t, "x"));
    }

    @Test
    public void periodicListenerRepeatsOneShotFiresOnceNothingAfterStop() throws Exception {
        // The timer thread is named "b: Timer" after the factory name. Listener 7 (third argument
        // 1) must fire at least five times, and listeners 8 and 9 (third arguments 0 and 2)
        // exactly once each.
        TimerFactory timer = TimerServiceFactory.newTimerFactory("b", pool());
        Thread tt = thread("b: Timer");
        timer.addNotifyListener(rec, 3, 1, 20, 7);
        timer.addNotifyListener(rec, 5, 0, 20, 8);
        timer.addNotifyListener(rec, 5, 2, 20, 9);
        for (int i = 0; i < 1000 && count("7:3") < 5; i++) {
            Thread.sleep(10);
        }
        assertTrue(got.toString(), count("7:3") >= 5);
        assertEquals(1, count("8:5"));
        assertEquals(1, count("9:5"));
        TimerServiceFactory.stopTimer();
        ended(tt);
        // The first sleep lets deliveries already under way finish. An unchanged got size over the
        // next 100 ms shows that nothing fires after stopTimer.
        Thread.sleep(100);
        int n = got.size();
        Thread.sleep(100);
        assertEquals(n, got.size());
    }

    @Test
    public void listenersFireInDueOrderAndASoonerOneWakesTheTimer() throws Exception {
        TimerFactory timer = TimerServiceFactory.newTimerFactory("b", pool());
        // Listener 1 is due in 60 s. Waiting for TIMED_WAITING makes sure the timer is already
        // sleeping toward it.
        timer.addNotifyListener(rec, 5, 0, 60000, 1);
        state(thread("b: Timer"), Thread.State.TIMED_WAITING);
        // The three listeners are added with delays 300, 100, 200 and must arrive as 2, 3, 4
        // within size's 10 s limit. The 60 s sleep allows that only if each sooner listener wakes
        // the timer.
        timer.addNotifyListener(rec, 5, 0, 300, 4);
        timer.addNotifyListener(rec, 5, 0, 100, 2);
        timer.addNotifyListener(rec, 5, 0, 200, 3);
        size(got, 3);
        assertEquals("[2:5, 3:5, 4:5]", got.toString());
    }
}
