/*
 * A Runnable holding one form; run calls SelectorForm's static callSuperBackPressed on that form,
 * so the base back step happens whenever the task is run.
 */
package app.selector.form;

import com.lorvalix.view.selector.form.SelectorForm;

/**
 * Runs the form's plain back navigation later, once the keyboard panel has gone.
 */
public class FormDismisser implements Runnable {
    public final SelectorForm form;

    public FormDismisser(SelectorForm form) {
        this.form = form;
    }

    @Override
    public void run() {
        SelectorForm.callSuperBackPressed(this.form);
    }
}
