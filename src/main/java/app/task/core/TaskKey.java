package app.task.core;

import app.util.TextUtils2;

import java.io.File;

/** The task key for looking up running or pending tasks */
public final class TaskKey {

    /** The task kind */
    public final String kind;

    /** The file key */
    public final String key;

    /** The target file (created lazily) */
    public File file;

    /**
     * Ctor
     * @param kind The task kind
     * @param key The item key
     */
    public TaskKey(String kind, String key) {
        this.kind = kind;
        this.key = key;
    }

    /**
     * Ctor
     * @param kind The task kind
     * @param file The target file
     */
    public TaskKey(String kind, File file) {
        // Keeps the given File so that getFile does not rebuild it from the path.
        this(kind, file.getPath());
        this.file = file;
    }

    /**
     * Gets or creates the target file
     * @return The target file
     */
    public File getFile() {
        // Only key-based keys reach this branch. The file is then built from the key text taken as
        // a path.
        if (file == null) {
            file = new File(key);
        }
        return file;
    }

    /**
     * Returns true if this task keys are equal
     * @param obj The key to compare to
     * @return True if the keys are equal
     */
    @Override
    public boolean equals(Object obj) {
        // Throws ClassCastException for any non-TaskKey argument.
        TaskKey other = (TaskKey)obj;
        return kind.equals(other.kind) && key.equals(other.key);
    }

    /** {@inheritDoc} */
    public int hashCode() {
        // Combines kind and key in the same way as equals, so equal keys hash equally.
        int hash = kind.hashCode() * 31;
        hash = hash + key.hashCode();
        return hash;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return TextUtils2.formatUs("kind = %s, key = %s", kind, key);
    }

}
