/*
 * RecyclerView adapter that fills a four-column grid of attachment actions in the popup and
 * dispatches taps on them. Each bound cell gets click and long-click listeners, which look up the
 * item and call onItemSelected with its icon resource id. That id both identifies the item and
 * picks the action. A long press passes selected as true, which changes the behaviour of the
 * camera action only.
 */
package app.keyboard.panel.pages;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.enterprise.EnterpriseFacet;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionBarActivityBase;
import app.keyboard.panel.FancyKeyboardPopup;
import app.creator.poll.PollSession;
import contact.ProtocolConstants;
import app.token.Token;

import com.lorvalix.R;
import com.lorvalix.view.chat.ChatActivity;

import java.util.ArrayList;
import java.util.List;

public class AttachAdapter extends RecyclerView.Adapter {
	/**
	 * Fixed at construction: the optional poll item comes first, then seven more in display order.
	 */
	public final List<AttachItem> items;

	public FancyKeyboardPopup popup;

	public AttachAdapter(FancyKeyboardPopup popup, View parentView) {
		this.popup = popup;
		items = new ArrayList<>(8);
		ActionBarActivityBase activity = popup.activity;
		// Set to 0 when the activity is a chat whose id is a poll token, otherwise 1. In such a
		// chat the grid has 7 cells (4 + 3); elsewhere it has 8 cells in two full rows.
		int pollAllowed = activity instanceof ChatActivity && ProtocolConstants.isPollToken(((ChatActivity) activity).getCurrentChatId()) ? 0 : 1;

		if (pollAllowed != 0) {
			items.add(new AttachItem(R.drawable.attach_poll, R.drawable.bkg_circle_attach_poll, R.string.str_post));
		}

		items.add(new AttachItem(R.drawable.attach_gallery, R.drawable.bkg_circle_attach_gallery, R.string.str_gallery));
		items.add(new AttachItem(R.drawable.attach_camera, R.drawable.bkg_circle_attach_camera, R.string.str_camera));
		items.add(new AttachItem(R.drawable.attach_audio, R.drawable.bkg_circle_attach_audio, R.string.str_audio));
		items.add(new AttachItem(R.drawable.attach_location, R.drawable.bkg_circle_attach_location, R.string.str_location));
		items.add(new AttachItem(R.drawable.attach_contact, R.drawable.bkg_circle_attach_contact, R.string.str_contact));
		items.add(new AttachItem(R.drawable.attach_channel, R.drawable.bkg_circle_attach_channel, R.string.str_channel));
		items.add(new AttachItem(R.drawable.attach_document, R.drawable.bkg_circle_attach_document, R.string.str_document));

		RecyclerView recyclerView = (RecyclerView) parentView.findViewById(R.id.attach_recyclerView);
		// Four columns per row.
		recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(),4));
		recyclerView.setAdapter(this);
	}

	/**
	 * key is an item's icon resource id, and selected is true for a long press. chatId is null
	 * outside a ChatActivity and is passed to the gallery label and to the contact and channel
	 * selectors.
	 */
	public void onItemSelected(Integer key, boolean selected) {
		final ActionBarActivityBase activity = popup.activity;
		final boolean isChat = activity instanceof ChatActivity;
		final Token chatId = isChat ? ((ChatActivity) activity).getCurrentChatId() : null;

		switch (key) {
			case R.drawable.attach_gallery:
				activity.showDialog(1026,new Object[]{SyncCentral.getDisplayLabel(chatId)});
				break;
			case R.drawable.attach_camera:
				// A long press offers a two-choice dialog: index 0 opens dialog 1001 and any other
				// index opens 1004. A plain tap opens dialog 1031 directly.
				if (selected) {
					final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							if (which == 0)
								activity.showDialog(1001,new Object[0]);
							else
								activity.showDialog(1004,new Object[0]);
						}
					};
					CharSequence[] items = {"Capture a photo","Record a video",};
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setItems(items,listener);
					builder.create().show();
				} else
					activity.showDialog(1031,new Object[0]);
				break;
			case R.drawable.attach_audio:
				activity.showDialog(1023,new Object[0]);
				break;
			case R.drawable.attach_location:
				activity.showDialog(1022,new Object[0]);
				break;
			case R.drawable.attach_contact: {
				EnterpriseFacet enterprise = SyncService.INSTANCE.enterpriseCentral.getFacet();
				String hint;
				String subtitle = "";
				// With an enterprise facet, its chat name becomes the hint and the search string
				// becomes the subtitle. Otherwise the search string is the hint and the subtitle
				// stays empty.
				if (enterprise != null) {
					hint = enterprise.getChatName();
					subtitle = activity.getString(R.string.str_search);
				} else
					hint = activity.getString(R.string.str_search);
				ActivityLauncher.openContactSelector(activity,hint,subtitle,chatId,false,false);
			}
				break;
			case R.drawable.attach_channel: {
				EnterpriseFacet ef = SyncService.INSTANCE.enterpriseCentral.getFacet();
				String title1;
				String subtitle1 = "";
				if (ef != null) {
					title1 = ef.getChatName();
					subtitle1 = activity.getString(R.string.str_search);
				} else
					title1 = activity.getString(R.string.str_search);
				// Same as the contact case, except the last flag is true.
				ActivityLauncher.openContactSelector(activity,title1,subtitle1,chatId,false,true);
			}
				break;
			case R.drawable.attach_document:
				activity.showDialog(1025,new Object[0]);
				break;
			case R.drawable.attach_poll: {
				PollSession creatorPollSession = new PollSession();
				// The poll creator opens with request code 1039 and, inside a chat, with the top
				// chat title.
				creatorPollSession.requestCode = 1039;
				if (isChat)
					creatorPollSession.chatTitle = ((ChatActivity) activity).getTopChatTitle();
				ActivityLauncher.launchCreatorPoll(activity,creatorPollSession);
			}
				break;
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int idx) {
		AttachViewHolder attachHold = (AttachViewHolder) holder;
		AttachItem item = items.get(idx);
		// The tag holds the icon id as an Integer.
		attachHold.itemView.setTag(Integer.valueOf(item.iconResId));
		attachHold.icon.setBackgroundResource(item.backgroundResId);
		// A transparent filter leaves the icon's own colours. The label string also serves as the
		// content description.
		attachHold.icon.setColorFilter(attachHold.resources.getColor(android.R.color.transparent));
		attachHold.icon.setImageResource(item.iconResId);
		attachHold.icon.setContentDescription(attachHold.resources.getString(item.labelResId));
		attachHold.label.setText(attachHold.resources.getString(item.labelResId));
		// New listeners are made on each bind. They read the holder's position at click time, so
		// they follow the cell if it moves.
		attachHold.itemView.setOnClickListener(new AttachClickListener(this,attachHold));
		attachHold.itemView.setOnLongClickListener(new AttachLongClickListener(this,attachHold));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated without a parent.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.base_icon_label,null);
		return new AttachViewHolder(v);
	}

	/**
	 * Immutable triple of icon, circle background and label resources. iconResId also acts as the
	 * action key.
	 */
	public class AttachItem {
		public final int backgroundResId;
		public final int iconResId;
		public final int labelResId;

		public AttachItem(int icon, int bkg_icon, int label) {
			iconResId = icon;
			backgroundResId = bkg_icon;
			labelResId = label;
		}
	}

	/**
	 * Caches the resources and the photo and label views. CENTER_INSIDE scales the icon down to
	 * fit but never up.
	 */
	public class AttachViewHolder extends RecyclerView.ViewHolder {
		public ImageView icon;
		public TextView label;
		public Resources resources;

		public AttachViewHolder(View itemView) {
			super(itemView);
			resources = itemView.getResources();
			itemView.setClickable(true);
			icon = (ImageView) itemView.findViewById(R.id.photo);
			label = (TextView) itemView.findViewById(R.id.label);
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
	}

}
