/*
 * Process-wide scheduler reached through static methods. A plain ScheduledThreadPoolExecutor is
 * created at class load, with its core size taken from mdc.scheduledthreadpool.corepoolsize
 * (default 30). scheduleTask and schedulePeriod submit to it after checking that it exists and
 * that the task is non-null.
 */
package imix.internal.plugin.monitor.common;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The scheduled thread utility in the whole system.
 */
public class ScheduledThreadPool extends ScheduledThreadPoolExecutor {
    private static Logger logger = Logger.getLogger(ScheduledThreadPool.class
            .getName());

    /**
     * Parsed during class initialisation, so a non-integer property value makes the class fail to
     * load with an ExceptionInInitializerError.
     */
    private static int m_corePoolSize = Integer.parseInt(System.getProperty(
            "mdc.scheduledthreadpool.corepoolsize", "30"));

    private static ScheduledThreadPoolExecutor m_instance = new ScheduledThreadPoolExecutor(
            m_corePoolSize);

    private ScheduledThreadPool(int corePoolSize,
            RejectedExecutionHandler handler) {
        super(corePoolSize, handler);
    }
 
    /**
     * Installs a pool only while m_instance is null; the static field is already set at class
     * load, so otherwise it returns without change.
     */
    public void initPool(int corePoolSize, RejectedExecutionHandler handler) {
        if (m_instance != null) {
            return;
        }
        m_instance = new ScheduledThreadPool(corePoolSize, handler);
    }

    public static ScheduledFuture scheduleTask(Runnable task, long delay,
            TimeUnit unit) {
        if (m_instance == null) {
            throw new IllegalStateException(
                    "Scheduled thread poll not properly initialized!");
        }
        if (task == null) {
            throw new NullPointerException("Can not run a null task!");
        }
        return m_instance.schedule(task, delay, unit);

    }

    public static ScheduledFuture schedulePeriod(Runnable task,
            long initialDelay, long period, TimeUnit unit) {
        if (m_instance == null) {
            throw new IllegalStateException(
                    "Scheduled thread poll not properly initialized!");
        }
        if (task == null) {
            throw new NullPointerException("Can not run a null task!");
        }
        // Fixed rate: runs are spaced from the first start time, a late run is followed promptly
        // by the next, and runs of the same task never overlap.
        return m_instance.scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    public static ScheduledThreadPoolExecutor getInstance() {
        return m_instance;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // For tasks submitted through the schedule methods, r is the task's own Future, so get()
        // rethrows any exception the task threw as an ExecutionException, which is then logged.
        try {
            ((Future) r).get();
        } catch (InterruptedException e) {
            // ignore
        } catch (ExecutionException e) {
            logger.warn(this, e);
        }
    }

}
