/*
 * Holds the base for response handlers: a subclass decodes the answer, and the base stores the
 * result under its own lock and then opens the screen.
 */
package app.sync.request;

import app.contact.activity.ActionBarActivityBase;

/**
 * Handlers that turn an RPC answer into what a screen shows, then open that screen.
 */
public class ResponseHandler {

    /**
     * create builds the screen's data from the answer and the tags the call carried; launch opens
     * the screen, which reads the data back through get.
     */
    public abstract static class ContactResponseHandler {
        public Object result;

        public abstract Object create(Object output, Object[] tags);

        public abstract void launch(ActionBarActivityBase activity);

        /**
         * Called with an answer for the screen that asked: keeps what create builds, then opens
         * the next screen from it.
         */
        public void dispatch(ActionBarActivityBase activity, Object output, Object[] tags) {
            // create runs outside the lock, so a slow decode does not block get or reset.
            Object built = create(output, tags);
            synchronized (this) {
                this.result = built;
            }
            // launch comes after the result is stored, so the opened screen reads the new value.
            launch(activity);
        }

        public synchronized Object get() {
            return this.result;
        }

        public synchronized void reset() {
            // Afterwards get returns null until the next result is stored.
            this.result = null;
        }
    }
}
