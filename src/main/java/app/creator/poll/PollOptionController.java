/*
 * Contract for an option editor holder: isValid checks the input and save stores it. The nested
 * Listener receives the holder's refresh, save and option-change events.
 */
package app.creator.poll;

import com.lorvalix.view.base.emoji.EmojiEditText;

public interface PollOptionController {
    void save();

    boolean isValid();

    interface Listener {
        void onHostDetached();

        void bindEmojiText(EmojiEditText editText);

        void unbindEmojiText(EmojiEditText editText);

        void onRefresh();

        void onSave();

        void onOptionChanged(byte kind, int index, boolean fromEdit);
    }
}
