/*
 * Edits the poll title in an emoji-capable text field and writes each keystroke into the shared
 * builder's title. It reuses the attachment and link-preview handling of the read-only details
 * fragment it extends. Whenever the text contains an http URL, a link preview is fetched; when it
 * does not, a lone link attachment is cleared. It also manages an emoji/keyboard toggle button and
 * a fading overlay. Done, pause and edit-done each copy the field back into the title and ask the
 * host to refresh its menu or action visibility.
 */
package app.creator.poll;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import app.contact.activity.ActionToolbar;
import app.chat.item.LinkPreviewRowHolder;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

public class PollDetailsEditFragment extends PollDetailsFragment implements ActionToolbar.DoneAction, ActionToolbar.ActionsMenuMarker {

    /**
     * Created in createView; every other method here reads it, so none of them may run before
     * onCreateView.
     */
    public EmojiEditText detailsEdit;
    /**
     * Tracks which icon the emoji button shows: false for the emoji icon, true for the keyboard
     * icon. It is reset to false when the field loses focus.
     */
    public boolean emojiKeyboardShown = false;
    /**
     * Overlay looked up in createView; setupAttachmentViews either fades it out or hides it at
     * once.
     */
    public View transparentView;

    public PollDetailsEditFragment() {
    }

    /**
     * The emojiOn flag is stored under "Action" and read back in refreshDetailsText, where true
     * opens the emoji keyboard on resume. The title is stored under "Title".
     */
    public static Fragment newInstance(String title, boolean emojiOn) {
        Fragment fragment = new PollDetailsEditFragment();
        Bundle args = new Bundle();
        args.putBoolean("Action", emojiOn);
        args.putString("Title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void done() {
        // Saves the text before hiding the keyboard, so that the host's menu refresh sees the
        // current title.
        builder.setTitle(detailsEdit.getText().toString());
        AndroidUtils.hideKeyboard(getActivity());
        host.updateMenuItems();
    }

    public final void toggleEmojiKeyboard(View v) {
        // The icon is chosen from the state before the flip. If the emoji keyboard was shown, the
        // button goes back to the emoji icon; otherwise it shows the keyboard icon. The host then
        // switches the input for the field.
        int resId = emojiKeyboardShown ? R.drawable.ic_label_emoji : R.drawable.ic_label_keyboard;
        ImageView imageView = (ImageView)v;
        imageView.setImageResource(resId);
        emojiKeyboardShown = !emojiKeyboardShown;
        host.toggleKeyboard(detailsEdit);
    }

    @Override
    public boolean isSelectionAllowed() {
        // persist what was typed
        this.builder.setTitle(detailsEdit.getText().toString());
        // Saves the field first. A builder that is not dirty still gets its action visibility
        // refreshed. An empty or null title finishes the whole activity and returns true; any
        // other title returns false.
        if (!this.builder.state.dirty) {
            host.updateActionVisibility();
        }
        if (TextUtils2.isNullOrEmpty(this.builder.getTitle())) {
            getActivity().finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runs after the base detach, so the host re-evaluates its actions once this editor is
        // gone.
        this.host.updateActionVisibility();
    }

    @Override
    public void onPause() {
        // The base onPause also clears refreshPending.
        super.onPause();
        // persist what was typed
        this.builder.setTitle(detailsEdit.getText().toString());
    }

    @Override
    public void onEditDone() {
        this.builder.setTitle(detailsEdit.getText().toString());
        host.updateMenuItems();
    }

    @Override
    public void clearAttachments() {
        super.clearAttachments();
    }

    @Override
    public String getDetailsText() {
        // Reads from the edit field instead of the base display view, so the base link-preview and
        // attachment code works on the text being typed.
        return detailsEdit.getOriginal();
    }

    @Override
    public void onAttachmentsReady() {
        // Called when an upload finishes while refreshPending is set. A non-empty title leaves the
        // editor; an empty one keeps it open.
        if (!this.builder.getTitle().isEmpty()) {
            showDetailsPanel();
        }
    }

    /**
     * Leaves the editor for the details panel of the poll editor.
     */
    public void showDetailsPanel() {
        // Hides the keyboard before popping the fragment back stack.
        AndroidUtils.hideKeyboard(getActivity());
        host.popBack();
    }

    @Override
    public void refreshDetailsText() {
        // Called from the base onResume. It loads the stored title into the field and makes the
        // field focusable before the host focuses it.
        detailsEdit.setText(builder.getTitle());
        detailsEdit.setFocusableInTouchMode(true);
        detailsEdit.setFocusable(true);
        host.focusEditor(detailsEdit);
        // A true "Action" argument opens the emoji keyboard by simulating a press of the emoji
        // button. Otherwise, an empty title shows the soft keyboard after 50 ms, but only while
        // settingsTouched is unset, so this happens once per builder state.
        if (getArguments() != null && getArguments().getBoolean("Action", false)) {
            toggleEmojiKeyboard(rootView.findViewById(R.id.btnEmojiAttach));
        } else if (TextUtils2.isNullOrEmpty(builder.getTitle())) {
            if (!builder.state.settingsTouched) {
                builder.state.settingsTouched = true;
                detailsEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AndroidUtils.showSoftKeyboard(detailsEdit);
                    }
                }, 50);
            }
        }
        // Redraws the attachment panel after the text is loaded.
        super.refreshAttachmentPreview();
    }

    @Override
    public void refreshAttachmentPreview() {
        super.refreshAttachmentPreview();
    }

    @Override
    public void onDetailsClick(View v) {
        // The emoji button only switches input here. The base handler for the same id would open
        // another edit fragment instead.
        if (v.getId() == R.id.btnEmojiAttach) {
            toggleEmojiKeyboard(v);
            return;
        }
        super.onDetailsClick(v);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflates the edit layout instead of the display layout, with its own link-preview holder
        // built from a separately inflated view.
        View layoutView = inflater.inflate(R.layout.fragment_creator_poll_details_edit, container, false);
        View linkPreviewView = inflater.inflate(R.layout.base_link_preview, null);
        this.linkPreview = new LinkPreviewRowHolder(getActivity(), linkPreviewView, true);

        transparentView = layoutView.findViewById(R.id.transparentView);

        detailsEdit = (EmojiEditText) layoutView.findViewById(R.id.textDetailsEdit);
        detailsEdit.setVisibility(View.VISIBLE);
        detailsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
           }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Writing every change into the title keeps the builder current even if done is
                // never pressed.
                builder.setTitle(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text first gets markup applied in place on the editable, then is bound
                // to the preview holder. If a URL is present, fetchLinkPreview runs; it returns
                // early when detail 0 exists and is not of type 44. Without a URL,
                // clearLinkAttachment runs; it acts only when the single detail has type 44. This
                // watcher has no previous-text check, so every edit containing a URL calls
                // fetchLinkPreview.
                if (detailsEdit.length() > 0) {
                    ActivityLauncher.applyMarkup((SpannableStringBuilder)detailsEdit.getEditableText(), false);
                    String title = getDetailsText();
                    linkPreview.bindUrl(title);
                    String url = AndroidUtils.extractHttpUrl(title);
                    if (url != null && !url.isEmpty()) {
                        fetchLinkPreview(title);
                    } else if ((url == null || url.isEmpty())) {
                        clearLinkAttachment();
                    }
                } else {
                    linkPreview.reset();
                }
            }
        });

        detailsEdit.keyPreImeListener = new EmojiEditText.OnBackKeyListener() {
            @Override
            public boolean onBackKey() {
                return false;
            }
        };

        return layoutView;
    }

    @Override
    public void setupAttachmentViews(View layoutView) {
        // The base call sets up the thumbnail grid and the emoji and clear buttons. The emoji
        // button gets the same icon and listener again, plus a focus listener.
        super.setupAttachmentViews(layoutView);

        // setup buttons
        final ImageView btnEmojiAttach = (ImageView)layoutView.findViewById(R.id.btnEmojiAttach);
        btnEmojiAttach.setImageResource(R.drawable.ic_label_emoji);
        btnEmojiAttach.setOnClickListener(clickListener);

        detailsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus while the emoji keyboard is shown puts the button back to the emoji
                // icon, so the next toggle starts from the keyboard-hidden state.
                if (!hasFocus) {
                    if (emojiKeyboardShown) {
                        btnEmojiAttach.setImageResource(R.drawable.ic_label_emoji);
                        emojiKeyboardShown = false;
                    }
                }
            }
        });

        View transView = transparentView;
        // A non-empty title shows the overlay and fades it from alpha 1 to 0 over 500 ms, then
        // hides it. An empty title hides the overlay at once.
        boolean hasTitle = !builder.getTitle().isEmpty();
        if (hasTitle) {
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setDuration(500);
            if (transView != null) {
                transView.setVisibility(View.VISIBLE);
                transView.startAnimation(alpha);
                alpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationRepeat(Animation animation) {
                    }
                    @Override public void onAnimationEnd(Animation animation) {
                        transparentView.setVisibility(View.GONE);
                    }
                    @Override public void onAnimationStart(Animation animation) {
                    }
                });
            }
        } else {
            transparentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void createToolbar(int resourceId) {
        // The base toolbar is restyled with its own title, a back arrow and the secondary style.
        // The Done menu item is hidden.
        super.createToolbar(resourceId);

        // Customize toolbar for creator poll detail scene

        // Title
        String startString = getResources().getString(R.string.str_start_a_discussion);
        this.toolbar.setTitle(startString);


        // Icon
        this.toolbar.setNavigationIconRes(R.drawable.ic_ab_arrow_back);

        this.toolbar.applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);

        // Disable Done
        this.toolbar.setMenuItemVisible(R.id.menu_done, false);
    }

}
