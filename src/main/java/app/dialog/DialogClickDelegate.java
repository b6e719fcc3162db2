/*
 * Wraps another dialog click listener and forwards each click, with its dialog and button index,
 * unchanged; the wrapped listener must not be null.
 */
package app.dialog;

import android.content.DialogInterface;

public final class DialogClickDelegate implements DialogInterface.OnClickListener {
    public final DialogInterface.OnClickListener delegate;

    public DialogClickDelegate(DialogInterface.OnClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        delegate.onClick(dialog, which);
    }
}
