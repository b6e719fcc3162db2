package app.poll.vote;

import app.serialization.JsonObject;
import app.util.TextUtils2;
import app.ui.service.AppServices;
import app.ui.util.ActivityLauncher;

/**
 * Optional ETL id and labels with an update time, stored as a JSON string.
 */
public class PollLabels {

    public PollLabels(final String etlId, final JsonObject labels) {
        super();
        this.etlId = etlId;
        this.labels = labels;
    }

    /**
     * Gets a string for displaying a representation of this instance.
     * @return a string for displaying a representation of this instance
     */
    public String toDisplayString() {
        final StringBuilder out = new StringBuilder();
        out.append("etlId = ");
        out.append(etlId);
        out.append(", ");
        out.append("labels = ");
        out.append(labels);
        out.append(", ");
        out.append("updateTime = ");
        out.append(updateTime);
        return out.toString();
    }

    /**
     * Gets the instance as a JSON string for storage as text.
     * @return the instance as a JSON string
     */
    public String toStorage() {
        try {
            final com.google.gson.JsonObject map = new com.google.gson.JsonObject();
            if (etlId != null) { map.addProperty("etlId", this.etlId); }
            if (labels != null) { map.add("labels", labels.json); }
            map.addProperty("updateTime", Long.valueOf(updateTime));
            return map.toString();
        } catch (Exception error) {
            ((AppServices) ActivityLauncher.jsonLogger).logError(error, "PollLabels.toStorage", new Object[0]);
            return null;
        }
    }

    public PollLabels(final String etlId, final JsonObject labels, final long updateTime) {
        super();
        this.etlId = etlId;
        this.labels = labels;
        this.updateTime = updateTime;
    }

    public static boolean containsKey(final JsonObject map, final String key) {
        // Both operands are the same test; a key counts as present only when its value is
        // non-null.
        return ((!map.isNull(map.json.get(key))) && (!map.isNull(map.json.get(key))));
    }

    /**
     * Gets an instance initialized from its stored (serialized) data, or null
     * if the instance could not be initialized from the stored data.
     *
     * @param serialized the serialized data to be used to initialize the
     * instance, or an empty string
     *
     * @return an instance initialized from its stored (serialized) data, or null
     * if the instance could not be initialized from the stored data
     */
    public static PollLabels fromStorage(final String serialized) {

        // Null or empty input means no labels. Any parse failure also yields null rather than an
        // exception, so the poll still loads without its labels.
        if (TextUtils2.isNullOrEmpty(serialized)) {
            return null;
        } else {
            try {
                final JsonObject map = new JsonObject(serialized);
                final JsonObject defaultMap = new JsonObject();
                final long defaultDate = System.currentTimeMillis();

                final String etlId = containsKey(map, "etlId") ?
                    map.get("etlId").getAsString() : null;

                // A missing "labels" becomes an empty object and a missing "updateTime" becomes
                // the current time, so a parsed instance never has null labels.
                final JsonObject labels = containsKey(map, "labels") ?
                    new JsonObject(map.get("labels").getAsJsonObject()) : defaultMap;

                final long updateTime = containsKey(map, "updateTime") ?
                    map.get("updateTime").getAsLong() : defaultDate;

                return new PollLabels(etlId, labels, updateTime);
            } catch (final Exception ignored) {
                return null;
            }
        }
    }

    public String etlId;
    public JsonObject labels;
    public long updateTime = System.currentTimeMillis();
}
