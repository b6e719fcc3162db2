/*
 * Poll line callbacks; PollMessageView calls onClick2, attachLines and onRecycle on them.
 */
package app.chat.poll.listener;

import android.view.View;
import android.view.ViewGroup;

public interface PollItemListener {
    void onClick2(View composite);

    void attachLines();

    void onRecycle();

    void onGroupClick(ViewGroup itemRoot);
}
