/*
 * Shows the option area for the poll kind being created. Each resume turns host input on and hands
 * the current kind to dispatchAction, which builds a holder over rootView for that kind. List
 * kinds 74 and 77 are skipped until the builder has an option. Option-change events open
 * PollOptionEditFragment, and reset empties and hides the area again.
 */
package app.creator.poll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

public class PollOptionFragment extends CreatorDetailsBaseFragment {
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_creator_poll_option, container, false);
        // The wrapper starts hidden, and reset returns it to this same state.
        rootView.findViewById(R.id.wrapperRoot).setVisibility(View.GONE);

        final View label = rootView.findViewById(R.id.actionGuideLabel);
        // The guide label is hidden first so that AndroidUtils.fadeInDelayed brings it in from a
        // hidden state.
        label.setVisibility(View.GONE);
        AndroidUtils.fadeInDelayed(label, 0, 1000);

        return rootView;
    }
    @Override
    public boolean isSelectionAllowed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from PollOptionEditFragment, which switched
        // input off for single-input kinds.
        host.setInputEnabled(true);

        // 74 and 77 are the list based poll types; they need at least one option before dispatching
        if ((builder.state.pollType != 74 &&
                builder.state.pollType != 77) ||
                builder.getOptionCount() != 0) {
            // Kind and action are equal here, so a kind-76 poll builds its input holder in place
            // instead of opening the editor. Example: kind 74 with no options dispatches nothing,
            // while with two options an OptionListHolder is built.
            dispatchAction(builder.state.pollType, builder.state.pollType);
        }
    }

    @Override
    public void onOptionChanged(byte kind, int index, boolean addNew) {

        // Only kinds 77, 74, 76 and 78 open the editor, all with the same arguments; any other
        // kind is ignored.
        if (kind == 77 || kind == 74) {
            host.showFragment(PollOptionEditFragment.newInstance(kind, index, addNew));
        }
        else if (kind == 76) {
            host.showFragment(PollOptionEditFragment.newInstance(kind, index, addNew));
        }
        else if (kind == 78) {
            host.showFragment(PollOptionEditFragment.newInstance(kind, index, addNew));
        }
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
    public void onHostDetached() {
        host.dismiss();
    }

    /**
     * Empties the option area and hides it again, as it is before a poll type is picked.
     */
    public void reset() {
        // Does nothing before onCreateView has set rootView.
        if (rootView == null) {
            return;
        }
        ((ViewGroup) rootView.findViewById(R.id.wrapperOption)).removeAllViews();
        ((ViewGroup) rootView.findViewById(R.id.wrapperOptionAction)).removeAllViews();
        rootView.findViewById(R.id.wrapperRoot).setVisibility(View.GONE);
    }

    public void dispatchAction(final byte kind, byte action) {
        // Each case builds a holder bound to rootView and the shared builder; an action not
        // listed, such as 71, builds nothing.
        switch (action) {
            case 74:
            case 77: {
                final OptionListHolder holder = new OptionListHolder(rootView, builder, this, false);
                holder.setOptions(holder.optionLabels);
                break;
            }
            case 76:
                // When the kind differs, action 76 opens the editor with index -1 instead of
                // building a holder here.
                if (kind != 76) {
                    onOptionChanged(action, -1, false);
                }
                else {
                    new PollInputHolder(rootView, builder, this, false);
                }
                break;
            case 72:
                new PollLikeAgreeHolder(rootView, builder, this);
                break;
            case 78:
                new PollInputHolder(rootView, builder, this, false);
                break;
        }
    }
}
