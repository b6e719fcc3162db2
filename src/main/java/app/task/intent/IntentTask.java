package app.task.intent;

import android.content.Intent;

/**
 * Runnable carrying an intent
 */
public abstract class IntentTask implements Runnable {

    /** The task intent */
    public Intent intent;

}
