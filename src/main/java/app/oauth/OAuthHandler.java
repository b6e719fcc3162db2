/*
 * Ties a login dialog to one WebTask: the handler holds the task, each InputRequest holds its
 * handler, and each DialogCallback holds its request, so a callback reaches the task through
 * parent.owner.task.
 */
package app.oauth;

import app.sync.task2.WebTask;
import app.ui.dialog.InputDialog;

/**
 * The OAuth login of one web task, as the login dialog sees it: submitting hands the typed values
 * to the DialogCallback, cancelling fails the owner's task.
 */
public class OAuthHandler
{
    public final WebTask task;

    public OAuthHandler(WebTask task)
    {
        this.task = task;
    }

    /**
     * One request for the user's credentials.
     */
    public static class InputRequest
    {
        public final OAuthHandler owner;

        public InputRequest(OAuthHandler owner)
        {
            this.owner = owner;
        }

        /**
         * Receives the dialog's labels and values on OK; returning false keeps the dialog open.
         */
        public abstract static class DialogCallback implements InputDialog.Listener
        {
            public final InputRequest parent;

            public DialogCallback(InputRequest parent)
            {
                this.parent = parent;
            }

            /**
             * Subclasses supply the whole submit logic; the base class keeps only the parent link.
             */
            public abstract boolean onSubmit(String[] labels, String[] values);
        }
    }
}
