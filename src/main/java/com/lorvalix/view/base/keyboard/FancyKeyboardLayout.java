/*
 * Manages a bottom keyboard panel for a screen of stacked views. onGlobalLayout measures how much
 * of the window the soft keyboard covers and stores that height per orientation. It resizes an
 * open panel and switches the bottom padding, which is zero over a keyboard and the panel height
 * without one. showPopup creates or reuses the FancyKeyboardPopup for the bound edit text and
 * shows it at the window's bottom, while onDismiss clears the padding and tells the listener.
 * panelEnabled, locked, the activity from setup, a bound edit text and an attached window must all
 * be in place before a panel can appear.
 */
package com.lorvalix.view.base.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lorvalix.view.base.emoji.EmojiEditText;

import app.contact.activity.ActionBarActivityBase;
import app.keyboard.panel.FancyKeyboardPopup;
import app.keyboard.panel.KeyboardCallback;
import app.keyboard.panel.OrientationSaver;
import app.ui.AndroidUtils;

/**
 * Root layout of a screen with the keyboard panel (attachments, emoji, stickers, posts). The panel
 * is a FancyKeyboardPopup at the bottom of the window, as high as the soft keyboard: over the
 * keyboard while it is up, otherwise in room this layout keeps free below its children. The
 * keyboard height is measured from the window and kept per orientation.
 */
public class FancyKeyboardLayout extends LinearLayout implements KeyboardCallback,
        ViewTreeObserver.OnGlobalLayoutListener, PopupWindow.OnDismissListener {

    public ActionBarActivityBase activity;
    public UITaskListener listener;
    public FancyKeyboardPopup popup;
    public EmojiEditText editText;
    public FancyKeyboardPopup.PanelType panelType = FancyKeyboardPopup.PanelType.EMOJI_PANEL;
    /**
     * Set from the request flag of the last openPanel: the panel's tab bar shows on the sticker
     * and post pages, and a post picked there opens the send popup.
     */
    public boolean emojiPanelRequested, previewMode;
    public boolean keyboardShown, locked, bottomVisible = true;
    /**
     * setPanelOpen(false) takes the panel away from the screen's input (a field without emoji);
     * setPanelOpen(true) gives it back. Typing never opens the panel by itself: only the emoji
     * button and the screen's own panel requests do.
     */
    public boolean panelEnabled = true;
    /**
     * The last measured keyboard height in pixels, loaded for the current orientation. It is 0
     * until one is measured or saved.
     */
    public int keyboardHeight;

    public FancyKeyboardLayout(Context context) {
        this(context, null);
    }

    public FancyKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Starts from the height saved for this orientation, so the first panel can match the
        // keyboard before it has been seen.
        keyboardHeight = prefsOf(this).getInt(orientationKey(), 0);
        // Runs on every layout pass of the window, which is how keyboard changes are detected.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public static SharedPreferences prefsOf(FancyKeyboardLayout layout) {
        return layout.getContext().getSharedPreferences("FancyKeyboard", Context.MODE_PRIVATE);
    }

    public static String orientationKey() {
        // A screen taller than it is wide is treated as portrait. Each orientation keeps its own
        // saved height.
        return AndroidUtils.getScreenHeight() > AndroidUtils.getScreenWidth() ? "Portrait" : "Landscape";
    }

    @Override
    public void setup(ActionBarActivityBase activity, UITaskListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * A keyboard takes more than a quarter of the window; the new height is saved for the
     * orientation and the open panel follows it.
     */
    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        int screenHeight = getRootView().getHeight();
        // For example, with a 1920 px root and a visible bottom of 1100, covered is 820. That is
        // more than 480, so the keyboard counts as shown. A 126 px navigation bar alone does not.
        int covered = screenHeight - visible.bottom;
        boolean shown = screenHeight > 0 && covered > screenHeight / 4;
        if (shown && covered != keyboardHeight) {
            keyboardHeight = covered;
            // Saving is posted to run after this layout pass.
            post(new OrientationSaver(this, covered));
            if (isPanelOpen())
                popup.update(getWidth(), covered);
        }
        // Over a shown keyboard the panel needs no room, so the padding is 0. Without the
        // keyboard, the padding holds the panel's height so the children end above it.
        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (isPanelOpen())
                setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), shown ? 0 : getPanelHeight());
        }
    }

    @Override
    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public int getPanelHeight() {
        // Before any keyboard has been measured, a third of the screen is used, for example 640 px
        // on a 1920 px screen.
        return keyboardHeight > 0 ? keyboardHeight : AndroidUtils.getScreenHeight() / 3;
    }

    @Override
    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    @Override
    public boolean isPanelOpen() {
        return popup != null && popup.isShowing();
    }

    @Override
    public void bindEditText(EmojiEditText emojiEditText) {
        editText = emojiEditText;
    }

    public void openPanel(EmojiEditText emojiEditText, FancyKeyboardPopup.PanelType panelType, boolean request) {
        bindEditTextWithPanel(emojiEditText, panelType, request);
    }

    @Override
    public void bindEditTextWithPanel(EmojiEditText emojiEditText, FancyKeyboardPopup.PanelType panelType, boolean request) {
        emojiPanelRequested = request;
        // The request flag sets both fields, so a screen's own request shows the tab bar and the
        // post preview.
        previewMode = request;
        editText = emojiEditText;
        this.panelType = panelType;
        showPopup();
    }

    @Override
    public void showPanel(FancyKeyboardPopup.PanelType panelType) {
        this.panelType = panelType;
        // An open panel only switches pages. A closed one goes through showPopup, which may still
        // refuse to open.
        if (isPanelOpen())
            popup.showPanel(panelType);
        else
            showPopup();
    }

    /**
     * The emoji button of an edit text: an open panel gives way to the keyboard, a closed one
     * opens on the emoji page, with the tab bar to the other pages.
     */
    @Override
    public void unbindEditText(EmojiEditText emojiEditText) {
        editText = emojiEditText;
        if (isPanelOpen()) {
            dismissPopup();
            // The field takes focus before the keyboard is asked for, because the keyboard opens
            // for the focused view.
            emojiEditText.requestFocus();
            AndroidUtils.showSoftKeyboard(emojiEditText);
        } else {
            panelType = FancyKeyboardPopup.PanelType.EMOJI_PANEL;
            emojiPanelRequested = true;
            showPopup();
        }
    }

    @Override
    public void setPanelOpen(boolean panelOpen) {
        // Disabling closes any open panel. Enabling only allows later openings.
        panelEnabled = panelOpen;
        if (!panelOpen)
            dismissPopup();
    }

    /**
     * Visible = the keyboard takes the place of the panel; otherwise the soft keyboard goes down.
     */
    @Override
    public void setKeyboardVisible(boolean visible) {
        if (visible)
            dismissPopup();
        else
            hideSoftKeyboard();
    }

    public void hide(boolean hideKeyboard) {
        dismissPopup();
        if (hideKeyboard)
            hideSoftKeyboard();
    }

    /**
     * While locked (another screen is being opened) the panel stays shut; the lock ends when the
     * window has focus again.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        if (locked)
            hide(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Any return of window focus clears the lock, even if setLocked(true) came after focus was
        // lost.
        if (hasWindowFocus)
            locked = false;
    }

    public void setBottomVisible(boolean bottomVisible) {
        this.bottomVisible = bottomVisible;
        if (popup != null)
            popup.setBottomVisible(bottomVisible);
        // The flag is stored even without a popup. A popup made later by showPopup does not
        // receive it from here.
        if (listener != null)
            listener.onBottomVisibilityChanged(bottomVisible);
    }

    public void onPanelOpened(FancyKeyboardPopup.PanelType panelType) {
        if (popup != null)
            popup.onPanelOpened(panelType);
    }

    public final void showPopup() {
        // Returns without opening if any precondition fails. The window token is checked because
        // showAtLocation needs an attached window.
        if (!panelEnabled || locked || activity == null || editText == null || getWindowToken() == null)
            return;
        // A different edit text needs a new popup. Dismissing the old one first runs onDismiss,
        // which clears the padding and reports the panel closed before the new one opens.
        if (popup == null || popup.editText != editText) {
            dismissPopup();
            popup = new FancyKeyboardPopup(activity, this, editText, panelType);
            popup.setOnDismissListener(this);
        } else {
            popup.showPanel(panelType);
        }
        int height = getPanelHeight();
        // The height is set on every call, so it follows the latest keyboard measurement.
        popup.setHeight(height);
        if (!popup.isShowing()) {
            // Padding is added only without a keyboard. Over a shown keyboard the panel covers it.
            if (!keyboardShown)
                setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), height);
            popup.showAtLocation(getRootView(), Gravity.BOTTOM, 0, 0);
            popup.onPanelOpened(panelType);
            // The listener hears the panel open only when it was actually closed before, not on a
            // page switch.
            if (listener != null)
                listener.onPanelOpenChanged(true);
        }
    }

    public final void dismissPopup() {
        if (isPanelOpen())
            popup.dismiss();
    }

    @Override
    public void onDismiss() {
        // Returns the room kept for the panel. This runs for every dismissal, including those made
        // by the popup itself.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), 0);
        if (listener != null) {
            listener.onPanelOpenChanged(false);
            listener.onPanelDismissed();
        }
    }

    public final void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for this layout's window, whichever field has focus.
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
