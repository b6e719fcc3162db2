/*
 * Runs a task and then reposts it through SyncService.postPeriodic with the same name and delay,
 * so it repeats until a run throws before the repost.
 */
package app.sync2;

public final class PeriodicTask implements Runnable {
    public final String name;
    public final long delay;
    public final Runnable task;

    public PeriodicTask(Runnable toRun, String taskName, long delayPeriod) {
        this.task = toRun;
        this.name = taskName;
        this.delay = delayPeriod;
    }

    @Override
    public void run() {
        task.run();
        SyncService.postPeriodic(name, task, delay);
    }
}
