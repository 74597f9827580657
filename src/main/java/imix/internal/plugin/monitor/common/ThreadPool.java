/*
 * Process-wide thread pool reached through static methods. A static initializer builds a plain
 * ThreadPoolExecutor from system properties, with defaults of 50 core threads, 100 maximum, a
 * 10000 ms keep-alive and a bounded queue of 1000. executeTask submits tasks to it.
 */
package imix.internal.plugin.monitor.common;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Thread utility in the whole system.
 */
public class ThreadPool extends ThreadPoolExecutor {
    private static Logger logger = Logger.getLogger(ThreadPool.class.getName());

    private static int m_corePoolSize;

    private static int m_maximumPoolSize;

    private static long m_keepAliveTime;

    private static int m_queueSize = 1000;

    private static BlockingQueue<Runnable> m_workQueue = null;

    private static ThreadPoolExecutor m_instance;

    static {
        m_corePoolSize = Integer.parseInt(System.getProperty(
                "mdc.threadpool.corepoolsize", "50"));
        m_maximumPoolSize = Integer.parseInt(System.getProperty(
                "mdc.threadpool.maxpoolsize", "100"));
        // Keep-alive is in milliseconds, matching the TimeUnit used below, and applies only to
        // threads above the core size.
        m_keepAliveTime = Long.parseLong(System.getProperty(
                "mdc.threadpool.keepalivetime", "10000"));

        m_queueSize = Integer.parseInt(System.getProperty(
                "mdc.threadpool.blockingqueuesize", "1000"));

        // With a bounded queue, threads beyond the core count start only once the queue is full.
        // When the queue is full and all maximum threads are busy, execute uses the default abort
        // policy and throws RejectedExecutionException.
        m_workQueue = new ArrayBlockingQueue<Runnable>(m_queueSize);

        m_instance = new ThreadPoolExecutor(m_corePoolSize, m_maximumPoolSize,
                m_keepAliveTime, TimeUnit.MILLISECONDS, m_workQueue);

    }

    private ThreadPool(int corePoolSize, int maximumPoolSize,
            long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                handler);

    }

    public static void executeTask(Runnable task) {
        if (m_instance == null) {
            throw new IllegalStateException(
                    "Thread poll not properly initialized!");
        }
        if (task == null) {
            throw new IllegalArgumentException("Can not run a null task!");
        }

        m_instance.execute(task);
    }

    public static ThreadPoolExecutor getInstance() {
        return m_instance;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        // t is null when the task finished normally, and the pool itself is passed as the message.
        logger.warn(this, t);
    }

}
