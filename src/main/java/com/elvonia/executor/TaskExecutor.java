/*
 * Runs tasks on a ThreadPoolExecutor whose queue takes new tasks through offer only while fewer
 * than two are waiting. Once the core threads are busy and two tasks wait, execute starts extra
 * threads up to maxThreads. Only when that is also full does the rejection handler step in, and it
 * puts the task straight into the queue. Pool sizes come from config keys or from the explicit
 * constructor.
 */
package com.elvonia.executor;

import com.elvonia.download2.AppConfig;
import com.elvonia.h.files.HttpMessages;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor implements HttpMessages.ManagedExecutor {

    private ThreadPoolExecutor executor;
    private BlockingQueue<Runnable> taskQueue;
    private int minThreads;
    private int maxThreads;
    private int keepAliveSeconds;
    private AppConfig config;
    int pendingCount = 0;

    public TaskExecutor() {
        config = AppConfig.getInstance();
        // A missing key, read as an empty string, picks the default of 3, 8 or 10 respectively. A
        // non-numeric value throws NumberFormatException out of the constructor.
        minThreads = config.getValue("minthread").isEmpty()?3:Integer.parseInt(config.getValue("minthread"));
        maxThreads = config.getValue("maxthread").isEmpty()?8:Integer.parseInt(config.getValue("maxthread"));
        keepAliveSeconds = config.getValue("keepalivetime").isEmpty()?10:Integer.parseInt(config.getValue("keepalivetime"));
        initExecutor();
    }

    /**
     * Leaves config null and passes the values straight to ThreadPoolExecutor, which throws
     * IllegalArgumentException if, for example, max is below min or min is negative.
     */
    public TaskExecutor(int min, int max, int keepAliveSeconds) {
        this.maxThreads = max;
        this.minThreads = min;
        this.keepAliveSeconds = keepAliveSeconds;
        initExecutor();
    }

    private void initExecutor() {
        // Queue holds at most two tasks; further offers are refused so the pool grows up to maxThreads
        taskQueue = new LinkedBlockingQueue<Runnable>() {

            private static final long serialVersionUID = -6903933921423432194L;

            // A size of zero or one lets the offer through, so offers stop being accepted once two
            // tasks are waiting, and ThreadPoolExecutor then tries to add a thread.
            public boolean offerLimited(Runnable e) {
                if (this.size() <= 1)
                    return super.offer(e);
                else
                    return false;
            }

            @Override
            public boolean offer(Runnable e) {
                return offerLimited(e);
            }

        };
        executor = new ThreadPoolExecutor(minThreads, maxThreads, keepAliveSeconds,
                TimeUnit.SECONDS, taskQueue);
        // When the pool is saturated, block until the task fits into the queue
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                try {
                    // put does not go through the overridden offer, and a LinkedBlockingQueue
                    // built without a capacity is bounded only by Integer.MAX_VALUE. So put
                    // returns at once here, and the queue can grow past two.
                    executor.getQueue().put(r);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    /**
     * shutdown lets already queued tasks finish while new submissions are refused.
     */
    @Override
    public void shutdown() {
        if (!executor.isShutdown())
            executor.shutdown();
    }

    @Override
    public void execute(Runnable r) {
        executor.execute(r);
    }

    public void submitTask(Runnable task) {
        executor.execute(task);
    }
}
