/*
 * Gives the poll creator's fragments shared plumbing: on attach each wraps its activity in a
 * HostScreen and takes the screen's PollBuilder, then sends back handling, keyboard binding,
 * closing and dismissal to the screen. Results pass through chains of empty hooks
 * (onSelectionResult to onDetailsResult to onAttachmentSelected; onResultReceived to
 * onPollSettingsResult), so a subclass overrides whichever level it needs. HostScreen forwards to
 * the screen and also finds the poll editor fragment for menu and action bar updates.
 */
package app.creator.poll;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import app.chat.send.MessageSender;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.contact.activity.BaseToolbarFragment;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

/**
 * Base of the poll creator's fragments. They all edit the one PollBuilder of the creator screen
 * and reach that screen, and the poll editor fragment inside it, through host.
 */
public class CreatorDetailsBaseFragment extends BaseToolbarFragment implements PollFragmentCallbacks, PollOptionController.Listener {

    public HostScreen host;
    public PollBuilder builder;
    public PollBuilder pollBuilder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attaching context must implement PollFragmentCallbacks.Host, or this cast fails;
        // host, builder and pollBuilder stay null until this runs.
        host = new HostScreen(this, (PollFragmentCallbacks.Host) context);
        builder = host.getPollState();
        // builder and pollBuilder refer to the same object, so a change made through either is
        // seen through both.
        pollBuilder = builder;
    }

    @Override
    public int getMenuResource() {
        return R.menu.creator_poll;
    }

    public ActionBarActivityBase getHostActivity() {
        // The cast fails unless the activity is an ActionBarActivityBase; getActivity gives null
        // before attach or after detach.
        return (ActionBarActivityBase) getActivity();
    }

    /**
     * True when the fragment keeps the back press for itself; the creator screen then does not
     * go back.
     */
    @Override
    public boolean isSelectionAllowed() {
        return handleBackPressed();
    }

    public boolean handleBackPressed() {
        // By default the fragment never keeps the back press.
        return false;
    }

    /**
     * Called when the keyboard panel of the creator screen closes.
     */
    public void onBack() {
    }

    /**
     * Leaves this fragment the way a back press does.
     */
    public void close() {
        // Goes through the screen rather than this fragment's own manager, so it needs onAttach to
        // have run.
        host.popBack();
    }

    @Override
    public void onSelectionResult(MessageSender sender, Intent intent) {
        onDetailsResult(sender, intent);
    }

    /**
     * Something picked for the poll's details (an image, a document, a location...).
     */
    public void onDetailsResult(MessageSender sender, Intent intent) {
        onAttachmentSelected(sender, intent);
    }

    public void onAttachmentSelected(MessageSender sender, Intent intent) {
    }

    @Override
    public void onResultReceived(int requestCode, Intent data) {
        onPollSettingsResult(requestCode, data);
    }

    /**
     * Result of the settings screen (request code 1042).
     */
    public void onPollSettingsResult(int requestCode, Intent data) {
    }

    /**
     * The details text was confirmed from the toolbar.
     */
    public void onEditDone() {
    }

    @Override
    public void onHostDetached() {
        // The host going away dismisses the whole creator screen, not just this fragment.
        host.dismiss();
    }

    @Override
    public void bindEmojiText(EmojiEditText editText) {
        host.bindEmojiText(editText);
    }

    @Override
    public void unbindEmojiText(EmojiEditText editText) {
        host.unbindEmojiText(editText);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onSave() {
    }

    @Override
    public void onOptionChanged(byte kind, int index, boolean fromEdit) {
    }

    /**
     * The creator screen as its fragments use it: the screen's own operations, plus those of the
     * poll editor fragment (menu and action bar) and of the screen's keyboard.
     */
    public static class HostScreen implements PollFragmentCallbacks.Host {
        public final Fragment fragment;
        public final PollFragmentCallbacks.Host screen;

        public HostScreen(Fragment fragment, PollFragmentCallbacks.Host screen) {
            this.fragment = fragment;
            this.screen = screen;
        }

        @Override
        public PollBuilder getPollState() {
            return screen.getPollState();
        }

        @Override
        public PollSession getPollDraft() {
            return screen.getPollDraft();
        }

        @Override
        public void setInputEnabled(boolean enabled) {
            screen.setInputEnabled(enabled);
        }

        @Override
        public void attachView(View view, ActionToolbar toolbar) {
            screen.attachView(view, toolbar);
        }

        @Override
        public void bindEmojiText(EmojiEditText editText) {
            screen.bindEmojiText(editText);
        }

        @Override
        public void unbindEmojiText(EmojiEditText editText) {
            screen.unbindEmojiText(editText);
        }

        @Override
        public void showFragment(Fragment target) {
            screen.showFragment(target);
        }

        @Override
        public void dismiss() {
            screen.dismiss();
        }

        @Override
        public void popBack() {
            screen.popBack();
        }

        public void openFragment(Fragment target) {
            // Same effect as showFragment; both hand the fragment to the screen.
            screen.showFragment(target);
        }

        /**
         * Switches between the emoji panel and the soft keyboard for the edit text.
         */
        public void toggleKeyboard(EmojiEditText editText) {
            screen.unbindEmojiText(editText);
        }

        /**
         * Makes the edit text the one the keyboard panel types into.
         */
        public void focusEditor(EmojiEditText editText) {
            screen.bindEmojiText(editText);
        }

        public void updateMenuItems() {
            PollCreatorFragment creator = findCreator();
            // The toolbar check makes calls that come before the editor has built its toolbar do
            // nothing instead of failing.
            if (creator != null && creator.toolbar != null) {
                creator.updateMenuItems();
            }
        }

        public void updateActionVisibility() {
            PollCreatorFragment creator = findCreator();
            // Likewise, nothing happens until the editor has a root view.
            if (creator != null && creator.rootView != null) {
                creator.updateActionVisibility();
            }
        }

        /**
         * The poll editor: the fragment itself, the one holding it, or the one the screen shows.
         */
        public PollCreatorFragment findCreator() {
            // Example: a fragment shown in a PollCreatorFragment's child manager is not an editor
            // itself, so the editor is found on the second step, through getParentFragment.
            for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
                if (f instanceof PollCreatorFragment) {
                    return (PollCreatorFragment) f;
                }
            }
            if (screen instanceof FragmentActivity) {
                // Only the activity's top-level fragments are searched, in the order the manager
                // lists them; the first editor found wins.
                for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                    if (f instanceof PollCreatorFragment) {
                        return (PollCreatorFragment) f;
                    }
                }
            }
            // null when the screen is not a FragmentActivity or shows no editor; updateMenuItems
            // and updateActionVisibility then do nothing.
            return null;
        }
    }
}
