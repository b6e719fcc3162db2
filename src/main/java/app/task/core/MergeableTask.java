package app.task.core;

/** Packs together multiple task instances operating on the same object */
public abstract class MergeableTask extends Task {

    /**
     * Ctor
     * @param priority The task priority
     * @param key The task key
     */
    public MergeableTask(TaskPriority priority, TaskKey key) {
        // Merging is used when a task with the same key is already pending.
        super(priority, key);
    }

    /**
     * Merge the contents of another task instance into this task
     * @param other The other task object to merge
     */
    public abstract void merge(Task other);

    /** {@inheritDoc} */
    public boolean isMergeable() {
        return true;
    }

}
