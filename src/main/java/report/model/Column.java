/*
 * Holds one vote for the list view. The constructor wraps the option name in a Style and keeps the
 * time and location unchanged.
 */
package report.model;

import com.weltatix.model.poll.SyncLocationInfo;

/**
 * One vote as the vote list shows it: the option voted for (its style), when, and where.
 */
public class Column {
    public final Style style;
    public final long timestamp;
    public final SyncLocationInfo location;

    public Column(String optionName, long timestamp, SyncLocationInfo location) {
        // Each vote gets its own Style built from the option name it was given.
        this.style = new Style(optionName);
        this.timestamp = timestamp;
        this.location = location;
    }

    /**
     * How a vote is shown: under the name of its option.
     */
    public static class Style {
        public final String name;

        public Style(String name) {
            this.name = name;
        }
    }
}
