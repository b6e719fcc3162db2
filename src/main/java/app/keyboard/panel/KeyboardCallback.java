/*
 * Declares what a panel-capable keyboard offers: setup with an activity and listener, panel
 * selection, binding and unbinding edit texts, visibility, open state and height. UITaskListener
 * receives panel-selected, open-changed, dismissed and bottom-visibility events, and
 * FancyKeyboardPopup.showPanel calls onPanelSelected.
 */
package app.keyboard.panel;

import com.lorvalix.view.base.emoji.EmojiEditText;

import app.contact.activity.ActionBarActivityBase;

/**
 * A contract defining an API for keyboard with panels.
 */
public interface KeyboardCallback {

	void setup(ActionBarActivityBase activity, UITaskListener listener);

	void showPanel(FancyKeyboardPopup.PanelType panelType);

	void bindEditText(EmojiEditText emojiEditText);

	void bindEditTextWithPanel(EmojiEditText emojiEditText, FancyKeyboardPopup.PanelType panelType, boolean request);

	void setKeyboardVisible(boolean visible);

	boolean isKeyboardShown();

	void unbindEditText(EmojiEditText emojiEditText);

	void setPanelOpen(boolean panelOpen);

	boolean isPanelOpen();

	int getKeyboardHeight();

	public static interface UITaskListener {
		void onPanelSelected(FancyKeyboardPopup.PanelType panelType);

		void onPanelOpenChanged(boolean open);

		void onPanelDismissed();

		void onBottomVisibilityChanged(boolean visible);
	}
}
