/*
 * Base for components that SyncService drives through three timed phases. load, postLoad and reset
 * each call a subclass hook, record its wall-clock duration in a per-phase metric keyed "Module."
 * plus getName(), and then log it. Subclasses supply getName, onLoad and onReset, while onPostLoad
 * is optional.
 */
package app.sync2;

import app.client.sync2.metrics.Metrics;
import app.client.sync2.metrics.TimerMetric;
import app.util.StringUtils;
import app.ui.AppLogger;

public abstract class Module {
    public abstract String getName();

    public final void load() {
        String name = StringUtils.newBuilder("Module.").append(this.getName()).toString();

        long start = System.currentTimeMillis();
        TimerMetric timer = Metrics.loaderMetric(name);
        try {
            this.onLoad();
        } finally {
            // Runs in finally, so the time is recorded and logged even when the hook throws, and
            // the exception still reaches the caller; a hook started at 1000 ms and ending at 1042
            // ms records 42.
            long end = System.currentTimeMillis() - start;
            timer.record(end);
            AppLogger.logInfo("Loaded, " + name + ", Time Taken = " + end);
        }
    }

    public abstract void onLoad();

    public final void postLoad() {
        String string = StringUtils.newBuilder("Module.").append(this.getName()).toString();
        long startTime = System.currentTimeMillis();
        TimerMetric timeMetric = Metrics.postLoaderMetric(string);
        try {
            this.onPostLoad();
        } finally {
            long timeTaken = System.currentTimeMillis() - startTime;
            timeMetric.record(timeTaken);

            AppLogger.logInfo("Post Loaded, " + string + ", Time Taken = " + timeTaken);
        }
    }

    /**
     * Empty by default, so postLoad on a module without an override only records a near-zero time.
     */
    public void onPostLoad() {
    }

    public final void reset() {
        String string = StringUtils.newBuilder("Module.").append(this.getName()).toString();
        long startTime = System.currentTimeMillis();
        TimerMetric timeMetric = Metrics.resetMetric(string);
        try {
            this.onReset();
        } finally {
            long timeTaken = System.currentTimeMillis() - startTime;
            timeMetric.record(timeTaken);
            AppLogger.logInfo("Reset, " + string + ", Time Taken = " + timeTaken);
        }
    }

    public abstract void onReset();
}
