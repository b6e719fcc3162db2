/*
 * Wraps SelectorForm.refresh for one form as a Runnable, so a refresh can be handed to anything
 * that runs Runnables.
 */
package app.selector.form;

import com.lorvalix.view.selector.form.SelectorForm;

public class SelectorFormRefresher implements Runnable {
    public final SelectorForm form;

    public SelectorFormRefresher(SelectorForm form) {
        this.form = form;
    }

    @Override
    public void run() {
        SelectorForm.refresh(this.form);
    }
}
