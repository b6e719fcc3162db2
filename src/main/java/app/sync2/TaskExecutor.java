/*
 * Runs the service's background work on one shared thread pool whose queue orders tasks by
 * priority and then by arrival. execute wraps each Runnable in a PrioritizedTask for the
 * PriorityBlockingQueue to sort. The thread factory makes pool threads ServiceThreads, so
 * isServiceThread tells callers whether they are already running on the pool.
 */
package app.sync2;

import app.util.StringUtils;
import app.ui.AndroidUtils;
import app.ui.AppLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {

    public static final int coreCount = AndroidUtils.getProcessorCount();
    public static final int poolSize = Math.max(2, Math.min(coreCount - 1, 4));
    public static final int maxPoolSize = coreCount * 2 + 1;
    /**
     * One core thread and one maximum thread, so tasks run strictly one at a time. Core threads do
     * not time out by default, so the 30-second keep-alive leaves that thread alive, and the
     * unbounded queue never rejects a task for lack of space.
     */
    public static final ThreadPoolExecutor executor = newExecutor(1, 1, 30, new PriorityBlockingQueue<Runnable>(), true);

    public static void execute(String name, Runnable task, Priority priority) {
        TaskExecutor.executor.execute(new PrioritizedTask(name, task, priority));
    }

    public static boolean isServiceThread() {
        Thread thread = Thread.currentThread();
        return thread instanceof ServiceThread;
    }

    public static ThreadPoolExecutor newExecutor(int corePoolSize, int maximumPoolSize, int keepAliveTime, BlockingQueue<Runnable> workQueue, final boolean serviceThread) {
        return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        return serviceThread ? new ServiceThread(runnable) : new TaskThread(runnable);
                    }
                });
    }

    public enum Priority {
        LOW, NORMAL, HIGH
    }

    public static class ServiceThread extends Thread {
        public static AtomicInteger threadCounter = new AtomicInteger();

        public ServiceThread(Runnable runnable) {
            super(runnable);
            setName(StringUtils.newBuilder("SaSrvc-").append(threadCounter.getAndIncrement()).toString());
        }
    }

    public static class TaskThread extends Thread {
        public static AtomicInteger threadCounter = new AtomicInteger();

        public TaskThread(Runnable runnable) {
            super(runnable);
            setName(StringUtils.newBuilder("SaTask-").append(threadCounter.getAndIncrement()).toString());
        }
    }

    public static class PrioritizedTask implements Runnable, Comparable {
        /**
         * Shared by all tasks; each constructor takes the next value, which gives a total order of
         * submission.
         */
        public static final AtomicInteger sequence = new AtomicInteger(0);
        public final String tag;
        public final Runnable task;
        public final Priority priority;
        public final long order;

        public PrioritizedTask(String name, Runnable runnable, Priority level) {
            this.tag = name;
            this.task = runnable;
            this.priority = level;
            this.order = sequence.getAndIncrement();
        }

        @Override
        public int compareTo(Object o) {
            PrioritizedTask other = (PrioritizedTask) o;
            // Lower values are taken from the queue first. HIGH (ordinal 2) against LOW (0) yields
            // 0 - 2 = -2, so HIGH runs first, and equal priorities fall back to the sequence
            // number, which keeps submission order.
            return priority == other.priority ? (int) (order - other.order) : other.priority.ordinal() - priority.ordinal();
        }

        @Override
        public void run() {
            // Catching Exception logs the failure with the task's tag and keeps the single worker
            // thread running for later tasks.
            try {
                task.run();
            } catch (Exception exception) {
                AppLogger.logError(exception, StringUtils.newBuilder("ServiceTask failed. LogTag = ").append(this.tag).toString());
            }
        }
    }
}
