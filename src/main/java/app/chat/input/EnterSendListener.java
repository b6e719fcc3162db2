/*
 * Handles editor actions for the input field: an Enter key-down without Shift sends the current
 * text when PrefEnterIsSend is set.
 */
package app.chat.input;

import android.view.KeyEvent;
import android.widget.TextView;

import app.ui.util.ActivityLauncher;

public class EnterSendListener implements TextView.OnEditorActionListener {
    public final ChatInputBar inputBar;

    public EnterSendListener(ChatInputBar inputBar) {
        this.inputBar = inputBar;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The preference is re-read for every event. With a null event, such as a soft-keyboard
        // action, nothing is sent and false is returned; key-up events are reported as handled.
        if (event != null &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                !event.isShiftPressed() &&
                event.getAction() == KeyEvent.ACTION_DOWN &&
                ActivityLauncher.getPrefStore().getBoolean2("PrefEnterIsSend")) {
            inputBar.sendText(inputBar.editText.getOriginal());
            return true;
        }
        return (event != null && event.getAction() == KeyEvent.ACTION_UP);
    }
}
