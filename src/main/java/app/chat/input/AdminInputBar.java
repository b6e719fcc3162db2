/*
 * Admin variant of the chat input bar. The base constructor inflates the admin layout into the
 * keyboard container. A VoiceRecordController and a ChatInputBar are then built on the same root
 * view and host, with this bar as their callback, and the unblock and forward buttons get
 * throttled listeners. Text, selection, quote and link preview all go through chatInputBar's edit
 * text and previews, and saveState and restoreState keep the text and selection in a SessionCache
 * keyed by chatContext. updateBlockState switches the rows between typing, recording, blocked and
 * forward-only layouts, while onModeChanged swaps the record button between record and send.
 */
package app.chat.input;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.action.ChatListFragment;
import app.chat.menu.ChatCache;
import app.chat.menu.SessionCache;
import app.chat.store.ChatMessage;
import app.media.MediaTag;
import app.media.ComparablePlayable;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

public class AdminInputBar extends BaseInputBar implements ChatInputCallback {

    public final ChatInputBar chatInputBar;

    public final VoiceRecordController voiceRecordController;

    public AdminInputBar(View rootView, InputHost host, Token chatContext) {
        super(rootView, R.layout.chat_input_bar_admin, host, chatContext);

        // Both helpers get the host already stored by the base constructor, and this bar as their
        // ChatInputCallback.
        this.voiceRecordController = new VoiceRecordController(rootView, this.host, this);
        this.chatInputBar = new ChatInputBar(rootView, this.host, this);

        // Looked up on the whole root view, so the unblock button may sit outside the inflated
        // admin layout; its UnblockClickListener runs an activity task for the host's chat.
        View unblock = rootView.findViewById(R.id.btn_unblock);
        unblock.setOnClickListener(new UnblockClickListener(this));

        // forwardButton was found by the base constructor before the admin layout was inflated, so
        // it comes from the root layout.
        forwardButton.setOnClickListener(new ForwardClickListener(this));
    }

    @Override
    public void setQuote(ComparablePlayable post) {
        // A null post leaves any reply preview already shown untouched; a non-null post must be a
        // ChatMessage, or the cast throws.
        if (post != null) {
            MediaTag buildView = ((ChatMessage) post).buildView();
            chatInputBar.replyPreview.bind(buildView);
            chatInputBar.replyPreview.view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean canRecord() {
        return true;
    }

    @Override
    public ImageView getActionButton() {
        return chatInputBar.emojiButton;
    }

    @Override
    public void saveState(SessionCache cache) {
        EmojiEditText editText = chatInputBar.editText;

        // Saved under the keys inputText, selectionStart and selectionEnd; restoreState reads the
        // same three keys and casts them to String and Integer, so the keys and types here must
        // stay matched.
        cache.putValue(chatContext, "inputText", editText.getOriginal());
        cache.putValue(chatContext, "selectionStart", editText.getSelectionStart());
        cache.putValue(chatContext, "selectionEnd", editText.getSelectionEnd());
    }

    @Override
    public void restoreState(SessionCache cache) {
        // Without a chat token there is no cache key, so nothing is restored; saveState has no
        // such check.
        if (chatContext == null) {
            return;
        }

        final EmojiEditText editText = chatInputBar.editText;
        editText.requestFocus();

        editText.setTextQuiet((String) cache.getValue(chatContext, "inputText"));
        Integer selStart = (Integer) cache.getValue(chatContext, "selectionStart");
        Integer selEnd = (Integer) cache.getValue(chatContext, "selectionEnd");

        // The selection is applied only when both bounds were saved; for example a saved text
        // "hello" with 2 and 5 comes back with "llo" selected, while a cache with no entry for
        // this chat leaves the selection alone.
        if (selStart != null && selEnd != null) {
            editText.setSelection(selStart, selEnd);
        }
    }

    @Override
    public String getText() {
        // Returns getOriginal(), the same value saveState stores under inputText.
        return chatInputBar.editText.getOriginal();
    }

    @Override
    public void send() {
        // Only passes the current text to the link preview; the text itself is not cleared here.
        chatInputBar.linkPreview.bindUrl(getText());
    }

    @Override
    public void reset() {

        // Hides the reply preview, then drops this chat's entry from ChatCache using the host's
        // chat id, so the host must be a ChatListFragment.
        if (chatInputBar.replyPreview != null) {
            chatInputBar.replyPreview.view.setVisibility(View.GONE);
        }

        ChatCache.removeEntry(((ChatListFragment) host).chatId);
    }

    @Override
    public void updateBlockState(String blockText, String unblockText, boolean recordMode, boolean forwardVisible, boolean someEnabled) {
        View btnUnblockLine = rootView.findViewById(R.id.block_line);

        // Shadow and container are made visible first and later branches may hide them again; when
        // the layout has no block_line, these two are the only changes.
        shadowBg.setVisibility(View.VISIBLE);

        View inputBarContainer = rootView.findViewById(R.id.inputBarContainer);
        inputBarContainer.setVisibility(View.VISIBLE);

        if (btnUnblockLine == null) {
            return;
        }

        View inputLine = rootView.findViewById(R.id.input_line);
        View recordLine = rootView.findViewById(R.id.record_line);

        // With no block text the bar is in use: recordMode shows only the record row, otherwise
        // the text row and record button show and the record row hides.
        if (blockText == null) {
            if (recordMode) {

                btnUnblockLine.setVisibility(View.GONE);
                inputLine.setVisibility(View.GONE);
                recordLine.setVisibility(View.VISIBLE);

            } else {

                btnUnblockLine.setVisibility(View.GONE);
                inputLine.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                recordLine.setVisibility(View.GONE);
            }

        } else {
            // Blocked: the block message shows, and the unblock row replaces both the text row and
            // the record row.
            TextView txtBlockText = rootView.findViewById(R.id.blockText);
            txtBlockText.setVisibility(View.VISIBLE);
            txtBlockText.setText(blockText);

            inputLine.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            btnUnblockLine.setVisibility(View.VISIBLE);
            recordLine.setVisibility(View.GONE);

            TextView btnUnblock = rootView.findViewById(R.id.btn_unblock);
            // The unblock button shows only when unblockText is given; forwardButton's final state
            // is set just below by forwardVisible.
            if (unblockText != null) {
                btnUnblock.setText(unblockText);
                btnUnblock.setVisibility(View.VISIBLE);
                forwardButton.setVisibility(View.GONE);

            } else {
                btnUnblock.setVisibility(View.GONE);
            }

            // forwardVisible turns the blocked state into forward-only: shadow, container and
            // unblock button hide and only the forward button stays. For example blockText "X",
            // unblockText "Unblock" and forwardVisible true first show the unblock button, then
            // hide it here.
            if (forwardVisible) {

                shadowBg.setVisibility(View.GONE);
                inputBarContainer.setVisibility(View.GONE);
                btnUnblock.setVisibility(View.GONE);
                forwardButton.setVisibility(View.VISIBLE);
            } else {

                forwardButton.setVisibility(View.GONE);
            }
        }

        // someEnabled is applied last and overrides the branches above: unblock row, shadow,
        // record button and forward button all hide, and unless forwardVisible is set the whole
        // container hides too.
        if (someEnabled) {

            btnUnblockLine.setVisibility(View.GONE);
            shadowBg.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);

            if (forwardButton != null) {

                forwardButton.setVisibility(View.GONE);
            }

            if (!forwardVisible) {

                shadowBg.setVisibility(View.GONE);
                inputBarContainer.setVisibility(View.GONE);
            }
        }
    }

    /** Updates the inputBox.
     *
     * @param mode The mode specifying what to do with the inputBox.
     */
    @Override
    public void onModeChanged(InputMode mode) {
        switch (mode) {

            case NORMAL:
                // NORMAL puts back the controller's touch listener so holding the button records
                // again, and shows the record icon.
                voiceRecordController.recordButton.setOnTouchListener(voiceRecordController.touchListener);
                voiceRecordController.recordButton.setImageResource(R.drawable.ic_label_record);
                break;

            case MESSAGE:
                // MESSAGE removes the touch listener so the button no longer starts recording, and
                // shows the send icon through setMirroredImage; any other mode leaves the button
                // as it is.
                voiceRecordController.recordButton.setOnTouchListener(null);
                ActivityLauncher.setMirroredImage(voiceRecordController.recordButton, R.drawable.ic_label_send);
                break;
        };
    }

    @Override
    public void setText(String text) {
        chatInputBar.editText.setText(text);
    }
}
