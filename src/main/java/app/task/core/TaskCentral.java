package app.task.core;

import app.sync2.SyncService;
import app.ui.AppLogger;
import app.util.TextBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps pending tasks keyed by TaskKey. Every change to that map is posted to the sync service
 * thread, so it is only touched there.
 */
public class TaskCentral {

    /** The task executor */
    public TaskExecutor taskExecutor;

    /** The task sequence */
    public final AtomicLong sequence = new AtomicLong(0);

    /** Ctor */
    public TaskCentral() {
        // The sequence lives in TaskCentral, so task ids keep increasing across executor rebuilds.
        recreateExecutor();
    }

    /** 
     * Creates the task executor
     */
    public final void recreateExecutor() {
        // The priority queue orders waiting tasks using Task.compareTo. Anything run on this
        // executor must therefore be a Task.
        taskExecutor = new TaskExecutor(
            sequence,
            app.sync2.TaskExecutor.newExecutor(
                app.sync2.TaskExecutor.poolSize,
                app.sync2.TaskExecutor.maxPoolSize,
                5, new PriorityBlockingQueue<Runnable>(),
                false
            )
        );
    }

    /**
     * Resets the task storage
     */
    public void reset() {
        SyncService.postNormal("TaskCentral.reset", new Runnable() {
            public void run() {
                if (taskExecutor != null) {
                    if (taskExecutor.executor != null) {
                        // Interrupts running tasks and drops queued ones. The old executor cannot
                        // be reused after this, so a new one is built below.
                        taskExecutor.executor.shutdownNow();
                    }
                    taskExecutor.pendingTasks.clear();
                    taskExecutor.syncStorage();
                }
                recreateExecutor();
            }
        });
    }

    /**
     * Removes a task
     * @param task The task to remove
     */
    public void remove(final Task task) {
        // The return value is ignored, and logging happens either way.
        AppLogger.isEnabled();
        AppLogger.logInfo("TaskCentral.remove, task = %s", task);

        SyncService.postNormal("TaskCentral.remove", new Runnable() {
            public void run() {
                TaskExecutor taskExec = taskExecutor;
                taskExec.pendingTasks.remove(task.key);
                taskExec.syncStorage();
            }
        });
    }

    /**
     * Submits a task for immediate execution without touching the task storage
     * @param task The task to offer
     */
    public void offer(final Task task) {
        AppLogger.isEnabled();
        AppLogger.logInfo("TaskCentral.offer, task = %s", task);

        // Runs the task without recording it in pendingTasks, so a duplicate key is not detected.
        SyncService.postNormal("TaskCentral.offer", new Runnable() {
            public void run() {
                TaskExecutor taskExec = taskExecutor;
                taskExec.executor.execute(task);
            }
        });
    }

    /**
     * Adds a task
     * @param task The task to add
     */
    public void enqueue(final Task task) {
        AppLogger.isEnabled();
        AppLogger.logInfo("TaskCentral.enqueue, task = %s", task);

        SyncService.postNormal("TaskCentral.enqueue", new Runnable() {
            public void run() {
                TaskExecutor taskExec = taskExecutor;
                // If a task with the same key is pending, the new task is never run. It is merged
                // only if the existing task is mergeable, otherwise it is dropped.
                Task  existing = taskExec.pendingTasks.get(task.key);
                if (existing == null) {
                    taskExec.pendingTasks.put(task.key, task);
                    // The id is assigned before execute, so the priority queue compares against a
                    // valid sequence number.
                    task.taskId = taskExec.sequence.incrementAndGet();
                    taskExec.runTask(task);
                    taskExec.syncStorage();

                } else if (existing.isMergeable()) {
                    ((MergeableTask) existing).merge(task);
                }
            }
        });
    }

    /** Appends task information to the specified text builder */
    public void dumpTo(TextBuilder textBuilder) {
        SyncService.updateUiThreadFlag();
        // Reads pendingTasks from the calling thread without posting.
        taskExecutor.dump(textBuilder, "TaskExecutor");
    }

    /** The task executor */
    public static class TaskExecutor {

        /** The task storage */
        public Map<TaskKey, Task> pendingTasks = new HashMap<>();

        /** The task sequence */
        public final AtomicLong sequence;

        /** The underlying executor service */
        public ExecutorService executor;

        /** Ctor */
        public TaskExecutor(AtomicLong sequence, ExecutorService executor) {
            this.sequence = sequence;
            this.executor = executor;
        }

        /**
         * Schedules a task for execution
         * @param task The task to run
         */
        public void runTask(Task task) {
            executor.execute(task);
        }

        /**
         * Appends the pending task information to the specified text builder
         * @param textBuilder The text builder to use
         * @param taskKind The task kind name
         */
        public void dump(TextBuilder textBuilder, String taskKind) {

            // Dump pending tasks
            textBuilder.appendEscaped("TaskCentral " + taskKind);

            boolean first = true;
            for (Map.Entry<TaskKey, Task> pair : pendingTasks.entrySet()) {
                // Separates entries with newlines, and a trailing newline is always written, even
                // when the map is empty.
                if (!first) textBuilder.append('\n');
                textBuilder.append(pair.getKey());
                textBuilder.builder.append(" : ");
                textBuilder.append(pair.getValue());

                first = false;
            }

            textBuilder.append('\n');
        }

        /**
         * Synchronize the task tracker
         */
        public final void syncStorage() {
            SyncService.INSTANCE.loadTracker.broadcastTasksUpdate();
        }
    }

}
