/*
 * Drives the chat message input row: the text field, the send button and the emoji, camera and
 * attach buttons. Text edits flow through beforeTextChanged, which sends throttled TYPING
 * notifications to the host, and afterTextChanged, which switches the button set and mode, applies
 * markup and binds the link preview. Sending builds a ContactItem when a link preview exists and a
 * TextItem otherwise, then posts it to the host's chat. The host must be a ChatListFragment and
 * the root view's context a ChatActivity, because both are cast unconditionally.
 */
package app.chat.input;

import android.app.Activity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import app.chat.action.ChatListFragment;
import app.chat.item.LinkPreviewRowHolder;
import app.chat.item.ReplyItem;
import app.chat.menu.ChatCache;
import app.chat.send.ContactItem;
import app.chat.send.TextItem;
import app.keyboard.panel.KeyboardCallback;
import app.media.ComparablePlayable;
import app.media.LinkPreview;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;
import com.lorvalix.view.chat.ChatActivity;
import contact.ProtocolConstants;

public class ChatInputBar implements TextWatcher, View.OnClickListener, View.OnLongClickListener {

	public final ChatInputCallback.InputHost host;
	public final ChatInputCallback callback;
	public final ReplyItem replyPreview;
	public final LinkPreviewRowHolder linkPreview;
	public EmojiEditText editText;

	/**
	 * Earliest moment after which the next TYPING notification may be sent; starting at
	 * construction time means the first keystroke at least one millisecond later qualifies.
	 */
	public long lastTypingTime = System.currentTimeMillis();
	public final View rootView;
	public View cameraButton;
	public View attachButton;
	public ImageView emojiButton;

	public ChatInputBar(View rootView, ChatInputCallback.InputHost host, ChatInputCallback callback) {
		this.rootView = rootView;
		this.host = host;
		this.callback = callback;

		// set link preview state
        linkPreview = new LinkPreviewRowHolder((Activity) this.rootView.getContext(), this.rootView.findViewById(R.id.chat_link_preview_bubble), true);
		linkPreview.view.setBackgroundResource(R.drawable.bkg_chat_input_link_preview);
		linkPreview.view.findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
		// set reply state
		replyPreview = new ReplyItem((ChatActivity) this.rootView.getContext(), this.rootView.findViewById(R.id.reply_preview_bubble), true);
		AndroidUtils.setPaddingAll(replyPreview.view, 0);
		replyPreview.view.setBackgroundResource(R.drawable.bkg_chat_input_link_preview);

		editText = this.rootView.findViewById(R.id.emojiEdit);
		editText.addTextChangedListener(this);
		((ChatListFragment) host).chatActivity.getInputPanel().bindEditText(editText);

		AndroidUtils.setLocaleTextDirection(this.rootView.findViewById(R.id.txtRecSlideToCancel));

		ImageView sendButton = this.rootView.findViewById(R.id.imgInputActionRecord);
		sendButton.setOnClickListener(this);
		// Passing null instead of this disables the long-press poll action for channel chats.
		sendButton.setOnLongClickListener(ProtocolConstants.isChannelToken(((ChatListFragment) host).chatId) ? null : this);

		emojiButton = this.rootView.findViewById(R.id.emojiBtn);
		emojiButton.setOnClickListener(this);

		cameraButton = this.rootView.findViewById(R.id.imgInputCam);
		cameraButton.setOnClickListener(this);

		attachButton = this.rootView.findViewById(R.id.inputAttach);
		attachButton.setOnClickListener(this);

		// The preference is read once here to configure the field; EnterSendListener reads it
		// again on every key event.
		boolean enterIsSend = ActivityLauncher.getPrefStore().getBoolean2("PrefEnterIsSend");

		// With enter-is-send the field is single-line with a Send IME action; otherwise it grows
		// up to six lines and Enter inserts a newline.
		if (enterIsSend) {
			editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
			editText.setSingleLine(true);
			editText.setMaxLines(1);
		} else {
			editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			editText.setSingleLine(false);
			editText.setMaxLines(6);
		}

		editText.setOnEditorActionListener(new EnterSendListener(this));
	}

	/**
	 * Does nothing when there is no host or chat id. The field is cleared only when sendTo reports
	 * success, but the chat's cache entry is removed either way.
	 */
	public final void sendText(String text) {
		if (host != null && ((ChatListFragment) host).chatId != null) {
			Token chatId = ((ChatListFragment) host).chatId;
			LinkPreview preview = linkPreview.getPreview();
			ComparablePlayable cache = ChatCache.getEntry(chatId);

			// A preview combined with null text still falls back to TextItem, so ContactItem
			// always receives non-null text.
			if ((preview != null && text != null ? new ContactItem(preview, text, cache) : new TextItem(text, cache)).sendTo(chatId))
				editText.setTextQuiet("");
			ChatCache.removeEntry(chatId);

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		// Throttles typing notifications: a change at t=10000 sends TYPING and sets lastTypingTime
		// to 11200, changes up to 11200 stay silent, and one at 11201 sends again. Without a host
		// the timestamp is not advanced.
		if (!editText.isQuietMode()) {
			long currentTime = System.currentTimeMillis();
			if (currentTime > lastTypingTime) {
				if (host != null) {
					((ChatListFragment) host).onInputAction(editText, ChatInputCallback.InputAction.TYPING, "");
					lastTypingTime = currentTime + 1200;
				}
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

		// Runs after every edit, so markup and link detection are recomputed on each keystroke
		// while the field has text.
		if (editText.length() > 0) {
			cameraButton.setVisibility(View.GONE);
			attachButton.setVisibility(View.GONE);

			if (callback != null)
				callback.onModeChanged(ChatInputCallback.InputMode.MESSAGE);

			// The cast assumes the field's editable is a SpannableStringBuilder; markup spans are
			// applied in place on it.
			SpannableStringBuilder st = (SpannableStringBuilder) editText.getEditableText();
			ActivityLauncher.applyMarkup(st, false);
			linkPreview.bindUrl(editText.getOriginal());
		} else {
			// Clearing the field drops any preview and restores the camera and attach buttons.
			linkPreview.reset();
			cameraButton.setVisibility(View.VISIBLE);
			attachButton.setVisibility(View.VISIBLE);
			if (callback != null)
				callback.onModeChanged(ChatInputCallback.InputMode.NORMAL);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.imgInputCam:
				if (host != null)
					((ChatListFragment) host).onInputAction(editText, ChatInputCallback.InputAction.CAMERA, null);
				break;
			case R.id.inputAttach:
				if (host != null)
					((ChatListFragment) host).onInputAction(editText, ChatInputCallback.InputAction.ATTACH, null);
				break;
			case R.id.emojiBtn:
				if (host != null) {
					// imgInputActionRecord is the same view VoiceRecordController uses for
					// press-and-hold recording.
					ImageView emojiBtn = rootView.findViewById(R.id.emojiBtn);
					ChatActivity fragmentActivity = ((ChatListFragment) host).chatActivity;
					EmojiEditText emojiEdit = editText;
					KeyboardCallback emojiPanel = fragmentActivity.getInputPanel();
					// Shows the emoji icon when the system keyboard is up and the panel is closed,
					// otherwise the keyboard icon.
					emojiBtn.setImageResource(emojiPanel.isKeyboardShown() && !emojiPanel.isPanelOpen() ? R.drawable.ic_label_emoji : R.drawable.ic_label_keyboard);
					emojiPanel.unbindEditText(emojiEdit);
				}
				break;
			case R.id.imgInputActionRecord:
				sendText(editText.getOriginal());
				break;

		}

	}


	@Override
	public boolean onLongClick(View view) {
		// A long press on the send button asks the host to create a poll, passing the current
		// text.
		switch (view.getId()) {
			case R.id.imgInputActionRecord:
				((ChatListFragment) host).onInputAction(editText, ChatInputCallback.InputAction.CREATE_POLL, editText.getOriginal());
				return true;
			default:
				return false;
		}
	}
}
