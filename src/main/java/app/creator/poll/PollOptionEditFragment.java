/*
 * Edit page for a poll's options inside the creator. newInstance packs the kind, index and an
 * add-new flag into the arguments. onCreateView reads them and attaches either a line-list holder
 * for kinds 77 and 74 or a single PollInputHolder for other kinds; either one acts as the
 * PollOptionController. The inherited host and builder are shared with the other creator pages.
 * The toolbar title names the kind and, for list kinds, the line count out of 10; saving goes
 * through the controller and leaves the page only when it reports valid input.
 */
package app.creator.poll;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.contact.activity.ActionToolbar;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

import java.text.NumberFormat;

public class PollOptionEditFragment extends CreatorDetailsBaseFragment implements PollFragmentCallbacks, ActionToolbar.DoneAction {
    public View rootView;
    public PollOptionController optionController;

    /**
     * The keys PollType, Index and addnew must match the ones onCreateView reads; Index is the row
     * to focus when not adding.
     */
    public static Fragment newInstance(byte kind, int index, boolean addNew) {
        final Fragment f = new PollOptionEditFragment();
        f.setArguments(new Bundle());
        f.getArguments().putByte("PollType", kind);
        f.getArguments().putInt("Index", index);
        f.getArguments().putBoolean("addnew", addNew);
        return f;
    }

    @Override
    public void createToolbar(int position) {
        // The title is set after the base toolbar is built, since updateTitle does nothing while
        // toolbar is null.
        super.createToolbar(position);
        updateTitle();
        // Runs each time the toolbar is built, so the back arrow and secondary style are reapplied
        // each time this page shows.
        toolbar.setNavigationIconRes(R.drawable.ic_ab_arrow_back);
        toolbar.applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
    }
    @Override
    public void done() {
        // The toolbar's done action takes the same path as the controller's save request.
        onSave();
    }
    @Override
    public void onHostDetached() {
        host.dismiss();
    }
    @Override
    public void onRefresh() {
        updateTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int focusedChild = 0;
        rootView = inflater.inflate(R.layout.fragment_creator_poll_option_edit, container, false);
        final byte kind = getArguments().getByte("PollType");
        // 77 and 74 edit a list of option lines, the other kinds a single input
        if (kind != 77 && kind != 74) {
            // Host input is switched off for single-input kinds and on for list kinds;
            // PollOptionFragment switches it back on when it resumes.
            host.setInputEnabled(false);
            optionController = new PollInputHolder(rootView, builder, this,true);
        }
        else {

            host.setInputEnabled(true);
            final OptionLinesHolder holder = new OptionLinesHolder(rootView, builder, this);
            optionController = holder;
            final int selectedIndex = getArguments().getInt("Index", 0);
            final boolean addNew = getArguments().getBoolean("addnew");
            if (addNew) {
                holder.addLineAt("", holder.optionLines.getChildCount());
                if (builder.getOptionCount() != 0) {
                    focusedChild = holder.optionLines.getChildCount() - 1;
                }
            }
            else {
                focusedChild = selectedIndex;
            }

            // getChildAt gives null for an out-of-range index, so a stale Index focuses nothing.
            // Posting delays the focus until the view's queued work runs after this method.
            final View target = holder.optionLines.getChildAt(focusedChild);
            if (target != null) {
                holder.optionLines.post(new FocusOptionTask(holder, target));
            }
        }
        return rootView;
    }

    @Override
    public void bindEmojiText(EmojiEditText emojiEditText) {
        host.bindEmojiText(emojiEditText);
    }

    @Override
    public void unbindEmojiText(EmojiEditText emojiEditText) {
        host.unbindEmojiText(emojiEditText);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching this page also dismisses the host.
        host.dismiss();
    }

    public final void updateTitle() {
        if (toolbar != null) {
            String label = "";
            // Kinds other than these four leave the title empty.
            if (builder.state.pollType == 77) {
                label = getString(R.string.str_checkboxes);
            }
            else if (builder.state.pollType == 74) {
                label = getString(R.string.str_pick_one);
            }
            else if (builder.state.pollType == 76) {
                label = getString(R.string.str_input_number);
            }
            else if (builder.state.pollType == 78) {
                label = getString(R.string.str_enter_value);
            }

            // For list kinds the label is wrapped with the line count and the fixed 10: for
            // example, 3 lines fill str_msg_no_of_size with the label, 3 and 10, formatted for the
            // default locale.
            if (builder.state.pollType == 77 || builder.state.pollType == 74) {
                final OptionListHolder listHolder = (OptionListHolder) optionController;
                final long count = listHolder.optionLines.getChildCount();
                label = SyncService.getResources().getString(R.string.str_msg_no_of_size, label, NumberFormat.getInstance().format(count), NumberFormat.getInstance().format(10L));
            }
            toolbar.setTitle(label);
        }
    }

    @Override
    public void onSave() {
        // Invalid input keeps the page open with nothing saved; valid input is saved before the
        // keyboard is hidden and the page is popped.
        if (optionController.isValid()) {
            optionController.save();
            AndroidUtils.hideKeyboard(getActivity());
            host.popBack();
        }
    }
}
