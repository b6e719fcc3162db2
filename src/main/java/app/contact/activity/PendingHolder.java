/*
 * One-item handoff shared through INSTANCE: getPending returns the item and clears the slot, so a
 * second call gets null. Both methods are synchronized.
 */
package app.contact.activity;

import app.selector.form.FormItem;

public class PendingHolder {
    public FormItem pending;

    public static final PendingHolder INSTANCE = new PendingHolder();
    public synchronized void setPending(FormItem item) {
        pending = item;
    }

    public synchronized FormItem getPending() {
        FormItem item = pending;
        pending = null;
        return item;
    }
}
