/*
 * Hosts poll creation in a single activity: editing fragments stack in fragment_container, under a
 * root view that also acts as a keyboard and emoji panel host. On a fresh start it creates a
 * PollSession from PollSessionFactory, applies it to the shared PollBuilder and shows a
 * PollCreatorFragment. On recreation it restores the builder from the bundle written by
 * onSaveInstanceState. pollFragment tracks the top fragment; showFragment sets it and back-stack
 * changes refresh it. Back presses, task and activity results and panel dismissal are forwarded to
 * it after type checks.
 */
package com.lorvalix.view.creator.poll;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionToolbar;
import app.contact.activity.BaseToolbarFragment;
import app.ui.selector.BaseActivity;
import app.keyboard.panel.FancyKeyboardPopup;
import app.keyboard.panel.KeyboardCallback;
import app.chat.send.MessageSender;
import app.creator.poll.CreatorDetailsBaseFragment;
import app.creator.poll.PollBuilder;
import app.creator.poll.PollBuilderState;
import app.creator.poll.PollCreatorFragment;
import app.creator.poll.PollFragmentCallbacks;
import app.creator.poll.PollMarker;
import app.creator.poll.PollSession;
import app.ui.view.creator.poll.PollSessionFactory;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

import java.util.ArrayList;
import java.util.List;

public class CreatorPoll extends BaseActivity implements PollMarker, PollFragmentCallbacks.Host {
    /**
     * The root view cast to KeyboardCallback; it is null until registerExtraActions runs, and the
     * emoji bind, unbind and dismiss methods do nothing to it while it is null.
     */
    public KeyboardCallback formView;

    /**
     * The poll state that fragments reach through getPollState, which replaces it with a new
     * builder if it was set to null.
     */
    public PollBuilder pollData = new PollBuilder();
    /**
     * Only set on a fresh start; after recreation it stays null here.
     */
    public PollSession pollSession;
    /**
     * The fragment currently on top of fragment_container, used for every type-checked forwarding
     * in this class.
     */
    public Fragment pollFragment;

    /**
     * @see PollMarker#getPollState()
     */
    @Override
    public PollBuilder getPollState() {
        if (pollData == null) {
            pollData = new PollBuilder();
        }
        return pollData;
    }

    /**
     * @see PollMarker#getPollDraft()
     */
    @Override
    public PollSession getPollDraft() {
        // When no session is held, each call returns a separate new PollSession that is not kept.
        return pollSession == null ? new PollSession() : pollSession;
    }

    @Override
    public void registerExtraActions(IntentFilter intentFilter, Bundle savedInstanceState) {
        setContentView(R.layout.creator_poll_new);

        final View rootView = findViewById(R.id.rootView);
        formView = (KeyboardCallback) rootView;
        // Only two callbacks act: a change in bottom visibility moves focus to the root view, and
        // a dismissed panel calls onBack on the current fragment when it is a
        // CreatorDetailsBaseFragment.
        formView.setup(this,
                new KeyboardCallback.UITaskListener() {
                    @Override
                    public void onPanelOpenChanged(boolean visible) {
                    }

                    @Override
                    public void onBottomVisibilityChanged(boolean visible) {
                        rootView.requestFocus();
                    }

                    @Override
                    public void onPanelSelected(FancyKeyboardPopup.PanelType panelType) {
                    }

                    @Override
                    public void onPanelDismissed() {
                        if (pollFragment instanceof CreatorDetailsBaseFragment) {
                            ((CreatorDetailsBaseFragment) pollFragment).onBack();
                        }
                    }
                });

        // After a pushed fragment pops, the one below is the current fragment again; it and the
        // fragments inside it resume, so they show what the popped one changed.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Re-read here because pops happen outside showFragment, which is the only other
                // place that moves pollFragment forward.
                pollFragment = fragmentManager.findFragmentById(R.id.fragment_container);
                if (pollFragment != null && pollFragment.isResumed()) {
                    pollFragment.onResume();
                    for (Fragment child : pollFragment.getChildFragmentManager().getFragments()) {
                        child.onResume();
                    }
                }
            }
        };
        fragmentManager.addOnBackStackChangedListener(backStackListener);

        // A null bundle means a fresh start, not a recreation.
        if (savedInstanceState == null) {
            pollSession = PollSessionFactory.instance.create();

            pollData.applyDraft(pollSession);
            String title = pollData.getTitle();

            Fragment pollCreator = new PollCreatorFragment();
            Bundle arguments = new Bundle();
            arguments.putString("Title", title);
            arguments.putString("Details", "");
            // The creator fragment receives an empty details string together with the session's
            // request code and encoded ids.
            arguments.putInt("RequestCode", pollSession.requestCode);
            ActivityLauncher.putEncodedUser(arguments, "ChatId", pollSession.chatId);
            ActivityLauncher.putEncodedUser(arguments, "ExchangeId", pollSession.exchangeId);
            pollCreator.setArguments(arguments);

            showFragment(pollCreator);
        } else {
            // The fragment manager recreates the fragments, so pollFragment is looked up again
            // rather than built anew; restoreState receives the bundle whose keys
            // onSaveInstanceState wrote.
            pollData.state.restoreState(savedInstanceState);
            pollFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    public void bindEmojiText(EmojiEditText editText) {
        if (formView != null) {
            formView.bindEditText(editText);
        }
    }

    @Override
    public void unbindEmojiText(EmojiEditText editText) {
        if (formView != null) {
            formView.bindEditText(editText);
            formView.unbindEditText(editText);
            editText.requestFocus();
        }
    }

    @Override
    public void dismiss() {
        if (formView != null) {
            formView.setKeyboardVisible(true);
        }
        AndroidUtils.hideKeyboard(this);
    }

    /**
     * Default back handling runs only when the top fragment is not a PollFragmentCallbacks or its
     * isSelectionAllowed() is false; otherwise the press is left to that fragment. popBack goes
     * through here as well.
     */
    @Override
    public void onBackPressed() {
        if (!(pollFragment instanceof PollFragmentCallbacks) ||
                ((PollFragmentCallbacks)pollFragment).isSelectionAllowed() == false)
            super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PollBuilderState pollState = pollData.state;

        outState.putString("title", pollState.title);
        outState.putByte("pollType", pollState.pollType);
        outState.putByte("msgType", pollState.msgType);
        outState.putBoolean("isAnchorPoll", pollState.anchorPoll);
        outState.putBoolean("isSettingOpened", pollState.settingsOpen);
        outState.putBoolean("isDirty", pollState.dirty);

        ActivityLauncher.putEncodedUser(outState, "enterpriseId", pollState.enterpriseId);
        PollBuilderState.saveOptionList(outState, "detailsLines", pollState.detailLines);
        PollBuilderState.saveOptionList(outState, "pollOptions", pollState.pollOptions);

        // Settings are stored one encoded string per entry, and only when there is at least one,
        // so an empty list leaves the "settings" key out.
        if (!pollState.settings.isEmpty()) {
            String[] pollSettings = new String[pollState.settings.size()];
            for (int i = 0; i < pollState.settings.size(); ++i) {
                pollSettings[i] = pollState.settings.get(i).encode();
            }
            outState.putStringArray("settings", pollSettings);
        }
    }

    /**
     * The first fragment is added without a back-stack entry, so back from it leaves the activity;
     * every later one is stacked under its class name. For example, with a null or empty fragment
     * list the count is 0 and nothing is stacked.
     */
    @Override
    public void showFragment(Fragment targetFragment) {
        pollFragment = targetFragment;

        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();

        int backStackCount = 0;
        if (fragmentList != null) {
            backStackCount = fragmentList.size();
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, targetFragment, null);

        if (backStackCount > 0) {
            String name = targetFragment.getClass().getName();
            fragmentTransaction.addToBackStack(name);
        }

        fragmentTransaction.commitAllowingStateLoss();
        // Runs the commit at once, so the fragment is attached before this method returns;
        // commitAllowingStateLoss lets the commit go through even after the state has been saved.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void popBack() {
        onBackPressed();
    }

    @Override
    public void setInputEnabled(boolean isEnabled) {
        formView.setPanelOpen(isEnabled);
    }

    /**
     * A non-null statusText is shown as a centered toast in place of handing the result to the
     * fragment; nothing happens unless the top fragment is a BaseToolbarFragment.
     */
    @Override
    public void onTaskResult(MessageSender messagePickup, Intent data) {
        if (pollFragment instanceof BaseToolbarFragment) {
            String message = messagePickup.statusText;
            if (message == null) {
                ((BaseToolbarFragment) pollFragment).onSelectionResult(messagePickup, data);
            } else {
                AndroidUtils.makeCenteredToast(message);
            }
        }
    }

    /**
     * Only request code 1042 is forwarded to the fragment, and the superclass handles every code
     * afterwards.
     */
    @Override
    public void handleActivityResult(int requestCode, Intent data) {
        if (requestCode == 1042 &&
                pollFragment instanceof BaseToolbarFragment) {
            ((BaseToolbarFragment) pollFragment).onResultReceived(requestCode, data);
        }
        super.handleActivityResult(requestCode, data);
    }

    /**
     * The view is given the height left over once the keyboard and toolbar are taken from the
     * screen; it needs layout params already set.
     */
    @Override
    public void attachView(View view, ActionToolbar toolbar) {

        int imeHeight = formView.getKeyboardHeight();
        if (imeHeight <= 0) {
            // With no known keyboard height, a third of the screen is assumed. For example, on a
            // 1920-pixel screen with a 168-pixel toolbar, the view gets 1920 - 640 - 168 = 1112.
            imeHeight = AndroidUtils.getScreenHeight() / 3;
        }

        int toolbarHeight = 0;
        if (toolbar != null) toolbarHeight = toolbar.getToolbarHeight();

        // Set the view heights
        int absoluteHeight = AndroidUtils.getScreenHeight() - imeHeight - toolbarHeight;
        view.getLayoutParams().height = absoluteHeight;
    }
}
