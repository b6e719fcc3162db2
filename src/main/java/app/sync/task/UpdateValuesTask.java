/*
 * Walks the index array and sends each answer through ActivityLauncher.updatePollVote, flagging
 * the last call.
 */
package app.sync.task;

import app.token.Token;
import app.ui.util.ActivityLauncher;

/**
 * Changes the user's answer to several fields of a post at once: values[i] becomes the answer at
 * indexes[i]. dirtyFields names the fields the form marked as edited.
 */
public final class UpdateValuesTask implements Runnable {
    public final Token pollId;
    public final int[] indexes;
    public final String[] values;
    public final String[] dirtyFields;

    public UpdateValuesTask(Token pollId, int[] indexes, String[] values, String[] dirtyFields) {
        this.pollId = pollId;
        this.indexes = indexes;
        this.values = values;
        this.dirtyFields = dirtyFields;
    }

    @Override
    public void run() {
        for (int i = 0; i < this.indexes.length; i++) {
            // A values array that is null or shorter than indexes gives null for the missing
            // positions; for example, three indexes and two values send null for the third.
            String value = this.values != null && i < this.values.length ? this.values[i] : null;
            // The last argument is true only on the final pass, so three indexes give false,
            // false, true. An empty indexes array makes no call at all.
            ActivityLauncher.updatePollVote(this.pollId, this.indexes[i], value, i == this.indexes.length - 1);
        }
    }
}
