/*
 * Lets the user pick a destination for forwarding a message. With no listed ids it goes straight
 * to a single-select contact picker; otherwise it shows a dialog with one radio row per id, marks
 * ids found in selectionChecker as already forwarded, and on OK forwards the stored intent to the
 * enterprise group matching the picked id. The adapter, view holder and RadioCheckListener share
 * the picked id through selectedId on this helper and keep one radio checked at a time.
 */
package app.forward.select;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import app.contact.activity.ActionBarActivityBase;
import app.contact.model.ContactRecord;
import app.enterprise.EnterpriseFacet;
import app.enterprise.editor.ChatGroup;
import app.main.cache.PendingItems;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.SortedStringSet;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.selector.single.SelectorSingle;

import java.util.List;

public class ForwardDialogHelper {
	public SortedStringSet selectionChecker;
	public List<String> contactIds;
	public List<ContactRecord> forwardTargets;
	/**
	 * Id of the checked row, written by RadioCheckListener and read on OK; null until a row is
	 * checked.
	 */
	public String selectedId;
	public Token syncId;
	public Intent intent;

	public ForwardDialogHelper(Intent intent, SortedStringSet selectionChecker , Token syncId, List<String> contactIds, List<ContactRecord> forwardTargets) {
		this.contactIds = contactIds;
		this.selectionChecker = selectionChecker;
		this.forwardTargets = forwardTargets;
		this.syncId = syncId;
		this.intent = intent;

	}

	public void showForwardDialog(final  Activity activity) {
		if (contactIds.isEmpty()) {
			openContactSelector((ActionBarActivityBase) activity);
		} else {
			final Dialog dialog = new Dialog(activity);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(R.layout.enterprise_forward_selector_dialog);
			// A failure while sizing the window is only logged, so the dialog still opens at its
			// default size.
			try {
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			} catch (Exception e) {
				AppLogger.logError(e, "Dialog background set failed");
			}

			RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.mainList);
			ContactListAdapter adapter = new ContactListAdapter(activity, contactIds);
			recyclerView.setAdapter(adapter);
			// Orientation 1 is vertical, not reversed.
			recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), 1, false));
			Button newContactButton = (Button) dialog.findViewById(R.id.btnToContact);
			// Enable New contact button if candidates exist otherwise hide it
			if (!forwardTargets.isEmpty()) {
				newContactButton.setVisibility(View.VISIBLE);
				newContactButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openContactSelector((ActionBarActivityBase) activity);
						dialog.dismiss();
					}
				});
			} else {
				newContactButton.setVisibility(View.GONE);
			}
			Button okButton = (Button) dialog.findViewById(R.id.btnOk);
			Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If there is no enterprise facet or no group under the picked id, nothing is
					// forwarded and a toast is shown; the dialog closes either way.
					EnterpriseFacet facet = SyncService.INSTANCE.enterpriseCentral.getFacet();
					ChatGroup group = null;
					if (facet != null) {
						group = facet.facet.multicastsById.get(Token.parseTokenOrNull(selectedId));
					}
					if (group != null) {
						// The group name becomes the title extra on the stored intent, which is
						// then forwarded with syncId to the group's multicast id.
						intent.putExtra("Title", group.name);
						SyncService.INSTANCE.visibilityFacade.channelVisibility.forwardMessage(activity, intent, syncId, group.multicastId);
					} else {
						AndroidUtils.makeCenteredToast(activity.getString(R.string.str_unable_to_forward_message));
					}
					dialog.dismiss();
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}
	public final void openContactSelector(ActionBarActivityBase activity) {
		// The candidate list reaches the picker through the shared PendingItems instance, not
		// through the intent.
		PendingItems.getInstance().items = forwardTargets;
		Intent intent1 = intent;
		Token syncId1 = syncId;
		Resources res = activity.getResources();
		Intent si = new Intent(activity, SelectorSingle.class);
		String str = res.getString(R.string.str_contact);
		// All extras of the original intent are copied first; the selector type, title,
		// single-select flag, encoded PollId and ShowOnlySyncIds encoded from a null array are
		// then set on top of them.
		si.putExtras(intent1);
		si.putExtra("SelectorType", 5);
		si.putExtra("Title", str);
		si.putExtra("SingleSelect", true);
		ActivityLauncher.putEncodedUserExtra(si, "PollId", syncId1);
		ActivityLauncher.putEncodedUsersExtra(si, "ShowOnlySyncIds", (Token[]) null);
		// The picked contact comes back to the calling activity as a result under request code
		// 1063.
		activity.startActivityForResult(si, 1063);
	}

	public class ContactListAdapter extends RecyclerView.Adapter {
		public RadioButton selectedRadio = null;
		public Activity activity;
		public List<String> contactIds;
		// outer helper, needed by the radio listener to store the selection
		public final ForwardDialogHelper helper = ForwardDialogHelper.this;

		public ContactListAdapter(final Activity activity, final List<String> contactIds) {
			this.activity = activity;
			this.contactIds = contactIds;
		}

		@Override
		public int getItemCount() {
			return contactIds.size();
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
			final String name = contactIds.get(position);
			contactViewHolder.nameView.setText(name);
			// Each entry is both the shown text and the key looked up in selectionChecker;
			// matching rows get a tinted background and the already-forwarded label.
			if (ForwardDialogHelper.this.selectionChecker.contains(name)) {
				contactViewHolder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.bkg_transparent_2)) ;
				contactViewHolder.alreadyForwardedView.setVisibility(View.VISIBLE);

			} else {
				contactViewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
				contactViewHolder.alreadyForwardedView.setVisibility(View.GONE);

			}
			// The old listener is removed before setChecked, so binding a recycled row does not
			// fire the listener of its previous position and overwrite selectedId.
			contactViewHolder.radioButton.setOnCheckedChangeListener(null);
			boolean isSelected = name.equals(helper.selectedId);
			contactViewHolder.radioButton.setChecked(isSelected);
			if (isSelected) {
				// Remembering the checked radio that was just bound lets a later check in another
				// row uncheck it.
				selectedRadio = contactViewHolder.radioButton;
			}
			contactViewHolder.radioButton.setOnCheckedChangeListener(new RadioCheckListener(this, contactViewHolder));
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
			View contactLayout = AndroidUtils.inflateLayout(parent, R.layout.enterprise_forward_selector_row_layout);
			return new ContactViewHolder(contactLayout);
		}
	}

	public class ContactViewHolder extends RecyclerView.ViewHolder {
		public RadioButton radioButton;
		public EmojiTextView nameView;
		public EmojiTextView alreadyForwardedView;

		public ContactViewHolder(final View itemView) {
			super(itemView);
			this.radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);
			this.nameView = (EmojiTextView) itemView.findViewById(R.id.emojiTextView);
			this.alreadyForwardedView = (EmojiTextView) itemView.findViewById(R.id.textAlreadyForwarded);
			// Tapping anywhere on the row checks its radio, which triggers the row's
			// RadioCheckListener.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					radioButton.setChecked(true);
				}
			});
		}
	}
}
