/*
 * Represents a day-label row in a list. The timestamp constructor formats the label and uses the
 * negated timestamp as id, so 1000 gives -1000. isAvailable is true only for id Long.MIN_VALUE.
 */
package app.chat.store;

import app.media.SelectableItem;
import app.util.DateUtils2;

public class SeparatorItem implements SelectableItem {
    public String label;
    public long id;

    public SeparatorItem(long timestamp) {
        this.label = DateUtils2.formatDayLabel(timestamp);
        this.id = -1L * timestamp;
    }

    public SeparatorItem(long id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public long getItemId() {
        return id;
    }

    @Override
    public boolean isAvailable() {
        return id == Long.MIN_VALUE;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return true;
    }
}
