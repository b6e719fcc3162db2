/*
 * RecyclerView row that shows one channel card: title, optional description, follower count, a
 * circular avatar and a follow button. bind fills the views from a ChannelItem each time the row
 * is reused. One shared listener, installed by setClickListeners on both the card and the follow
 * button, reads a contact Token from the tapped view's tag and branches on the view id. bind
 * therefore has to store those tags before a tap can be handled.
 */
package app.browser.viewholder;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import app.browser.channels.ChannelItem;
import app.contact.activity.ActionBarActivityBase;
import app.image.loader.BitmapLoader;
import app.image.loader.ImageLoader;
import app.model.ref.OverrideMap;
import app.notify.contact.ContactEntry;
import app.sync.model.SyncItem;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.ColorPalette;

import java.io.File;

public class ChannelCardHolder extends SelectableViewHolder {
	public EmojiTextView titleView;
	public EmojiTextView descriptionView;
	public EmojiTextView followersView;
	public EmojiTextView followButton;
	public CardView card;
	public ImageView channelImage;
	public ActionBarActivityBase activity;

	/**
	 * Removes the card's corner radius and elevation so the card draws flat like a list row. Both
	 * clickable views get their listener here, once per holder, not in bind.
	 */
	public ChannelCardHolder(ViewGroup parent, SelectableAdapter host) {
		super(AndroidUtils.inflateLayout(parent, R.layout.browser_channels_single_card_listtype), host);

		View view = itemView;
		activity = host.hostActivity;
		card = view.findViewById(R.id.card_container);
		card.setRadius(0.0f);
		card.setPreventCornerOverlap(false);
		card.setCardElevation(0.0f);
		channelImage = view.findViewById(R.id.channelImage);
		titleView = view.findViewById(R.id.channelTitle);
		descriptionView = view.findViewById(R.id.channelDescription);
		followersView = view.findViewById(R.id.channelFollowers);
		followButton = view.findViewById(R.id.followChannel);

		setClickListeners(card);
		setClickListeners(followButton);

	}

	/**
	 * Returns early when the item has no channel, so a recycled row keeps whatever the previous
	 * bind put in its views.
	 */
	public void bind(ChannelItem sourceItem) {
		SyncItem info = sourceItem.channel;
		long followers = sourceItem.followers;
		if (info == null) return;

		// The SyncItem is assumed to be a ContactEntry, because contactId and profile are read
		// from it; any other subtype throws ClassCastException.
		ContactEntry channel = (ContactEntry) info;

		titleView.setText(OverrideMap.lookup(info.getName()));

		SpannableStringBuilder descriptionText = null;
		// The description is shown only when the profile has a non-empty spannable, but the text
		// displayed comes from profile.text through OverrideMap. If that lookup is null or empty,
		// the view stays visible with null text.
		if (channel.profile != null &&
		channel.profile.spannable != null
		&& !channel.profile.spannable.toString().isEmpty()) {
			String desc = OverrideMap.lookup(channel.profile.text);
			if (desc != null && !desc.isEmpty()) {
				descriptionText = ActivityLauncher.toSpannable(desc, true);
				desc = descriptionText.toString();
			}
			descriptionView.setText(descriptionText);
			descriptionView.setVisibility(View.VISIBLE);
		} else descriptionView.setVisibility(View.GONE);

		// follow button
		followButton.setVisibility(View.VISIBLE);
		// The follow button's tag carries the contact Token that the click handler casts back.
		// Text and enabled state are reset here because a recycled row may still hold the previous
		// channel's state.
		followButton.setTag(channel.contactId);
		followButton.setEnabled(true);
		followButton.setText(SyncService.getResources().getString(R.string.str_follow));
		// followers
		if (followers > 0) {
			String followString = AndroidUtils.formatStringWithNumber(R.string.arg_followers_lwr, followers);
			followersView.setText(followString);
			followersView.setVisibility(View.VISIBLE);
		} else followersView.setVisibility(View.GONE);

		//deal with accessibility
		if (sourceItem.isAccessible()) {
			card.setTag(channel.contactId);
			card.setEnabled(true);
			followButton.setVisibility(View.INVISIBLE);
			followButton.setEnabled(false);
		} else {
			card.setEnabled(false);
			followButton.setVisibility(View.VISIBLE);
			followButton.setTag(channel.contactId);
			followButton.setEnabled(true);
		}

		ImageView image = channelImage;
		//if we have a pic, show the pic
		File file = SyncService.INSTANCE.attachmentCache.thumbnailFileOrFetch(channel.contactId, info.getKey(), true);
		RequestBuilder<Drawable> loader = ImageLoader.loadDrawableFromActivity(activity, file);

		RequestOptions textDrawable = RequestOptions.circleCropTransform().placeholder(BitmapLoader.createLetterDrawable(info.getName(), SyncService.getResources().getColor(R.color.syncapp_text_inverse_1), ColorPalette.colorFor(channel.contactId)));
		loader.apply(textDrawable);
		loader.into(image);
	}


	public final void setClickListeners(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The card tap opens the chat for the tagged Token. The follow tap queues a poll
				// sync for that Token, keyed by the activity id. A tag missing from the view would
				// reach these calls as null.
				switch(v.getId()) {
					case R.id.card_container:
						Token followed = (Token) v.getTag();
						ActivityLauncher.openChat(activity, followed, false, true);
						break;
					case R.id.followChannel:
						Token contactId = (Token) v.getTag();
						ActivityLauncher.queuePollSync(activity.getActivityId(), contactId, false);
						break;
				}
			}
		});
	}
}
