/*
 * Hosts the poll editor: a details fragment and an option fragment in child frames, a
 * PollActionBar, and a toolbar, all working on the shared pollBuilder state. Sending takes two
 * passes. The first send opens the settings activity (request 1042) and sets settingsOpen. Its
 * result replaces the settings list and, when FlagSend is true, calls send again, which validates
 * and emits the poll. With no session targets, the poll goes back to the caller as a result
 * intent; otherwise it is posted to the targets and their chat opens. Back navigation with dirty
 * state asks for confirmation before discarding.
 */
package app.creator.poll;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.chat.send.MessageSender;
import app.util.StringUtils;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.dialog.DialogResultListener;
import app.form.logic.Marker;
import app.form.mapping.EvraLioSerializer;
import app.sync.task.SendRecipientsTask;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.ByteStringMap;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.creator.poll.CpSettingsActivity;

import java.util.ArrayList;

public class PollCreatorFragment extends CreatorDetailsBaseFragment implements ActionToolbar.SendAction,
		ActionToolbar.DoneAction, ActionToolbar.AttachmentMarker, DialogResultListener, ActionToolbar.ActionSettingsAction, MenuItem.OnMenuItemClickListener, PollActionBar.PollActionListener {

	public Token chatId;
	/**
	 * Read from the arguments; it is returned in the result intent, passed to settings, and, via
	 * 1039, chooses between the send and done menu items.
	 */
	public int requestCode;
	public Token exchangeId;
	/**
	 * Created in onViewCreated; until then it is null, and the Action menu item depends on it.
	 */
	public PollActionBar actionBar;
	public View rootView;

	@Override
	public void createToolbar(int menuId) {
		super.createToolbar(menuId);
		ActionToolbar at = toolbar;
		at.setTitle(getString(R.string.str_post));
		at.setSubtitle(PollSessionHolder.getSession().chatTitle);
		at.setNavigationIconRes(R.drawable.ic_ab_arrow_back);
		at.applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);

		// Runs after the superclass builds the toolbar, because it changes item visibility on that
		// toolbar.
		updateMenuItems();
	}

	@Override
	public void done() {
		send();
	}

	@Override
	public boolean handleBackPressed() {
		// Returning true consumes the back press while the dialog decides; false lets the host
		// handle it normally.
		if (pollBuilder.state.dirty) {
			// Inform the user that the changes will be lost
			FragmentActivity activity = getActivity();
			String title = getString(R.string.str_discard_changes);
			DialogInterface.OnClickListener discardListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// State is emptied and dirty is reset before close, so a later back press on
					// the same builder does not prompt again.
					PollBuilder builder = pollBuilder;
					builder.state.dirty = false;
					builder.state.title = null;
					builder.state.detailLines.clear();
					builder.state.pollOptions.clear();
					builder.state.settings.clear();
					close();
				}
			};
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			};
			String discard = getString(R.string.str_discard);
			String cancel = getString(R.string.str_cancel);
			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setTitle(title)
					.setPositiveButton(discard, discardListener)
					.setNegativeButton(cancel, cancelListener)
					.create();
			dialog.show();
			return true;
		}

		return false;
	}

	// App bar

	@Override
	public void send() {
		// settingsOpen gates sending: the first call only opens settings, and openSettings sets
		// the flag so the next call proceeds.
		boolean canSend = pollBuilder.state.settingsOpen;
		if (!canSend) {
			openSettings();
			return;
		}

		// Sending is blocked only when the title is empty and there are no detail lines; either
		// one is enough.
		if (pollBuilder.getTitle().isEmpty() && pollBuilder.getDetailCount() == 0) {
			// Title is required
			AndroidUtils.makeCenteredToast(getString(R.string.str_enter_discussion));
			canSend = false;
		}

		if (canSend) {
			AndroidUtils.hideKeyboard((Activity) getHostActivity());

			Marker poll = pollBuilder.buildPoll(false, false);
			Intent result = new Intent();
			PollSession pollSession = PollSessionHolder.getSession();
			Token[] dPollTargets = pollSession.targets;

			// Without session targets, the serialized poll, its type, its title (under two keys)
			// and the encoded ids go back to the calling activity.
			if (dPollTargets == null) {
				result.putExtra("PollType", pollBuilder.state.pollType);
				result.putExtra("ResultLine", EvraLioSerializer.toJson(poll).toString());
				result.putExtra("RequestCode", requestCode);
				result.putExtra("Title", pollBuilder.getTitle());
				result.putExtra("EvraLioName", pollBuilder.getTitle());
				ActivityLauncher.putEncodedUserExtra(result, "ChatId", chatId);
				ActivityLauncher.putEncodedUserExtra(result, "EvraLioId", pollSession.evraLioId);

				PollCreatorFragment.this.getActivity().setResult(Activity.RESULT_OK, result);
			} else {
				// Opens the chat of the first target only, while the queued SendRecipientsTask
				// receives the whole target array.
				ActivityLauncher.openChat((ActionBarActivityBase) getActivity(), dPollTargets[0], true, false);
				SyncService.postHigh("Poll creator share as post", new SendRecipientsTask(poll, dPollTargets));
            }
			// The activity finishes on both paths, but only once validation has passed.
			PollCreatorFragment.this.getActivity().finish();
		}
	}

	// Lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Without arguments, requestCode stays 0 and both ids stay null.
		if (getArguments() != null) {
			requestCode = bundle.getInt("RequestCode");
			chatId = ActivityLauncher.pollIdFromString(bundle.getString("ChatId"));
			exchangeId = ActivityLauncher.pollIdFromString(bundle.getString("ExchangeId"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_creator_poll_main, container, false);
		return rootView;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		ActionBarActivityBase activity = getHostActivity();
		String title = item.getTitle().toString();
		// Items are matched by their displayed title against localized strings, not by menu id, so
		// the string resources decide the routing.
		if (TextUtils2.equalsNullSafe(getString(R.string.str_gallery), title)) {
			activity.showDialog(1005, new Object[] { "Poll" });
			return true;
		} else if (TextUtils2.equalsNullSafe(getString(R.string.str_camera), title)) {
			activity.showDialog(1032, new Object[] {});
			return true;
		} else if (TextUtils2.equalsNullSafe(getString(R.string.str_audio), title)) {
			activity.showDialog(1023, new Object[] {});
			return true;
		} else if (TextUtils2.equalsNullSafe(getString(R.string.str_location), title)) {
			AndroidUtils.hideKeyboard((Activity) activity);
			activity.showDialog(1022, new Object[] {});
			return true;
		} else if (TextUtils2.equalsNullSafe(getString(R.string.str_document), title)) {
			activity.showDialog(1025, new Object[] {});
			return true;
		} else if (TextUtils2.equalsNullSafe(getString(R.string.str_settings), title)) {
			openSettings();
			return true;
		} else if (TextUtils2.equalsNullSafe(getString(R.string.str_action), title)) {
			AndroidUtils.hideKeyboard((Activity) getHostActivity());
			// Acts only when no tab is selected (type 71); selecting type 72 runs the full
			// tab-click path, and layout is then refreshed.
			if (pollBuilder.state.pollType == 71) {
				actionBar.selectTabForType(72);
				updateActionVisibility();
			}
			return true;
		}

		return super.onMenuItemClick(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateMenuItems();
		updateActionVisibility();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The title argument pre-fills the details editor, with an empty string when there are no
		// arguments.
		PollDetailsEditFragment fPollTitle = (PollDetailsEditFragment) PollDetailsEditFragment.newInstance(getArguments() != null ? getArguments().getString("Title") : "", false);
		replaceFragment(R.id.frameDetails, fPollTitle);

		PollOptionFragment fPollOptions = new PollOptionFragment();
		replaceFragment(R.id.frameOptionLines, fPollOptions);
		// The option fragment instance is handed to the bar so that tab changes can reset it and
		// dispatch actions to it.
		actionBar = new PollActionBar(view.findViewById(R.id.pollActionContainer), pollBuilder, fPollOptions, this);
	}

	public void openSettings() {
		ActionBarActivityBase activity = (ActionBarActivityBase) getActivity();
		Intent intent = new Intent(activity, CpSettingsActivity.class);
		ActivityLauncher.putEncodedUserExtra(intent, "ChatId", chatId);
		ActivityLauncher.putEncodedUserExtra(intent, "PollId", pollBuilder.host);
		ActivityLauncher.putEncodedUserExtra(intent, "ExchangeId", exchangeId);
		// The whole poll is built and serialized so the settings screen sees the current content
		// along with the settings string.
		intent.putExtra("ResultLine", EvraLioSerializer.toJson(pollBuilder.buildPoll(false, false)).toString());
		intent.putExtra("PollSettings", pollBuilder.getSettingsString());
		intent.putExtra("PollType", pollBuilder.state.pollType);
		// Both values are read before settingsOpen is set below, so the first launch sends
		// FlagSend true and isFirstOpen false, and later launches send the reverse.
		intent.putExtra("FlagSend", !pollBuilder.state.settingsOpen);
		intent.putExtra("RequestCode", requestCode);
		intent.putExtra("Title", pollBuilder.getTitle());
		intent.putExtra("isFirstOpen", pollBuilder.state.settingsOpen);
		activity.startActivityForResult(intent, 1042);
		pollBuilder.state.settingsOpen = true;
	}

	// Helpers

	public final void updateActionVisibility() {
		View actionContainer = rootView.findViewById(R.id.pollActionContainer);
		View frameContainer = rootView.findViewById(R.id.frameContainer);
		LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) frameContainer.getLayoutParams();
		// With a type selected, the action bar shows and the frame loses its extra weight. Type 71
		// hides the bar and lets the frame fill the space with height 0 and weight 1.
		if (pollBuilder.state.pollType != 71) {
			frameParams.weight = 0;
			PollSessionHolder.attachToolbar(frameContainer, toolbar);
			frameContainer.invalidate();
			actionContainer.setVisibility(View.VISIBLE);
			actionContainer.invalidate();
		} else {
			frameParams.height = 0;
			frameParams.weight = 1;
			frameContainer.invalidate();
			actionContainer.setVisibility(View.GONE);
			actionContainer.invalidate();
		}
	}

	public final void updateMenuItems() {
		ActionToolbar at = toolbar;
		// After settings have opened, send shows for request code 1039 and done shows for any
		// other code. Before that, only the action-settings item is offered.
		if (pollBuilder.state.settingsOpen) {
			at.setMenuItemVisible(R.id.menu_send, requestCode == 1039);
			at.setMenuItemVisible(R.id.menu_done, requestCode != 1039);
			at.setMenuItemVisible(R.id.menu_action_settings, false);
			at.setMenuItemVisible(R.id.menu_settings, true);
		} else {
			at.setMenuItemVisible(R.id.menu_send, false);
			at.setMenuItemVisible(R.id.menu_done, pollBuilder.state.settingsOpen);
			at.setMenuItemVisible(R.id.menu_action_settings, !pollBuilder.state.settingsOpen);
			at.setMenuItemVisible(R.id.menu_settings, false);
			at.setMenuItemVisible(R.id.menu_save, false);
		}
	}

	public void replaceFragment(int id, Fragment fragment) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// Tagged with the class's simple name, so each fragment class has a single tag in this
		// container.
		transaction.replace(id, fragment, fragment.getClass().getSimpleName());
		transaction.commit();
	}

	@Override
	public void onDetailsResult(MessageSender sender, Intent intent) {
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.frameDetails);
		// Attachments go only to a PollDetailsFragment. The tab highlight is then cleared and
		// recomputed from the stored type, which may hide it when 74 or 77 still has no options.
		if (fragment instanceof PollDetailsFragment) {
			((PollDetailsFragment) fragment).onAttachmentSelected(sender, intent);
			PollActionBar bar = actionBar;
			ImageView selectedIcon = bar.selectedIcon;
			if (selectedIcon != null) {
				((ViewGroup) selectedIcon.getParent()).setBackgroundDrawable(null);
				bar.selectedIcon.setColorFilter(bar.root.getResources().getColor(R.color.syncapp_action_2));
			}
			bar.refreshSelection();
		}
	}

	@Override
	public void onPollSettingsResult(final int requestCode, final Intent data) {
		// Only the settings request is handled. The returned settings string replaces the whole
		// settings list, and FlagSend re-enters send; settingsOpen is already true there, so
		// validation and delivery run.
		if (requestCode == 1042) {
			ByteStringMap stringMap = new ByteStringMap(data.getStringExtra("PollSettings"));
			pollBuilder.state.settings = new ArrayList<>(stringMap.toList());
			if (data.getBooleanExtra("FlagSend", false)) {
				send();
			}
		}
	}
}
