/*
 * Shows a quoted message in a reply strip, either in the chat list or as a composer preview, and
 * jumps to the original when tapped. bind treats the MediaTag as a MediaRecord and sets a type
 * icon, an optional thumbnail, the summary text, and the sender label and color. The same color
 * tints the left bar. The cancel button is visible only in preview mode, where it removes the
 * chat's ChatCache entry and hides the strip. Outside preview, onItemClick finds the original in
 * the adapter's cached cursor by payload and time, records it for highlighting, then flashes its
 * visible holder or scrolls to it.
 */
package app.chat.item;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import app.chat.action.MessageListAdapter;
import app.chat.cursor.MessageCursor;
import app.chat.holder.BaseMessageHolder;
import app.chat.menu.ChatCache;
import app.chat.store.ChatMessage;
import app.chat.store.MediaRecord;
import contact.ContactId;
import app.image.loader.ImageLoader;
import app.media.ComparablePlayable;
import app.media.ItemContainer;
import app.media.MediaTag;
import app.sync.model.SyncConstants;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.util.ColorPalette;
import app.util.TextUtils2;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.chat.ChatActivity;

import java.io.File;

public class ReplyItem implements ChatItemView {
    public ChatActivity activity;
    public View view;
    public boolean preview;
    public final EmojiTextView titleText;
    public final EmojiTextView descriptionText;
    public final ImageView replyImage;
    public final ImageView typeImage;

    public final View leftBar;

    public MediaTag item;

    public void bind(final MediaTag tag) {
        this.item = tag;

        final MediaRecord item = (MediaRecord) tag;
        // A resource id of 0 means the type has no icon, and the icon is hidden.
        final int resId = SyncConstants.typeIconRes(item.type);
        if (resId != 0) {
            typeImage.setImageResource(resId);
            typeImage.setVisibility(View.VISIBLE);
        } else {
            typeImage.setVisibility(View.GONE);
        }

        // The embedded preview bytes decide the image branch. When they decode, the bitmap becomes
        // the placeholder for the full image.
        Bitmap previewBitmap = item.data == null ? null : BitmapFactory.decodeByteArray(item.data, 0, item.data.length);
        if (previewBitmap != null) {
            replyImage.setVisibility(View.VISIBLE);

            // Only types 35 and 36 resolve a cached file. Other types pass a null file to the
            // loader, with the decoded preview as placeholder.
            File file = (item.type == 36 || item.type == 35) ?
                    SyncService.INSTANCE.attachmentCache.resolveTypedFile(item.type, null, item.name) : null;

            final RequestBuilder<Drawable> requestBuilder = ImageLoader.loadDrawable(activity, file);
            // Reply thumbnails skip Glide's disk cache.
            requestBuilder.apply(new RequestOptions()
                    .placeholder(new BitmapDrawable(previewBitmap))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE));

            requestBuilder.into(replyImage);
        }

        else if (item.type == 39) {
            // For type 39 the name must split on "/" into at least three parts, which address a
            // file in the attachment cache. If that file is missing, typed resolution is tried
            // instead, and the image is hidden when both fail.
            final String[] split = TextUtils2.tokenize(item.name, "/");
            final File f = SyncService.INSTANCE.attachmentCache.subFile(split[0], split[1], split[2]);

            File file = f.exists() ?
                    f : SyncService.INSTANCE.attachmentCache.resolveTypedFile(item.type, null, item.name);

            if (file != null) {
                final RequestBuilder<Drawable> requestBuilder = ImageLoader.loadDrawable(activity, file);
                requestBuilder.apply(new RequestOptions()
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE));

                requestBuilder.into(replyImage);

                replyImage.setVisibility(View.VISIBLE);
            } else {
                replyImage.setVisibility(View.GONE);
            }
        }

        else {
            replyImage.setVisibility(View.GONE);
        }

        descriptionText.setText(item.summary.spannable);

        final Token peer = item.peer;

        final int color = ColorPalette.colorFor(peer);
        titleText.setText(SyncCentral.getDisplayLabel(peer));
        titleText.setTextColor(color);

        // The background is set again on each bind before being cast. The resource must therefore
        // be a GradientDrawable for the sender color to be applied.
        leftBar.setBackgroundResource(R.drawable.bkg_reply_leftbar);
        final GradientDrawable gd = (GradientDrawable) leftBar.getBackground();
        gd.setColor(color);
    }

    public ReplyItem(final ChatActivity activity, final View view, boolean preview) {
        this.activity = activity;
        this.view = view;
        this.preview = preview;

        titleText = view.findViewById(R.id.title);
        descriptionText = view.findViewById(R.id.description);
        replyImage = view.findViewById(R.id.replyImage);
        typeImage = view.findViewById(R.id.msgTypeImage);
        leftBar = view.findViewById(R.id.leftbar);

        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling discards the cached reply for the current chat, then hides this
                // strip.
                ChatCache.removeEntry(activity.getCurrentChatId());
                ReplyItem.this.view.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.btnCancel).setVisibility(preview ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSelected(boolean selected) {

    }

    @Override
    public boolean onItemClick(View view) {
        // Preview strips and strips not yet bound never consume clicks.
        if (preview || item == null) {
            return false;
        }

        // A hit is either the strip root itself or any view whose id exists inside it.
        if (this.view.getId() == view.getId() || this.view.findViewById(view.getId()) != null) {
            final MessageListAdapter adapter = activity.getTopChatAdapter();
            final MediaRecord mediaRecord = (MediaRecord) item;

            final ContactId payload = mediaRecord.payload;
            final long time = mediaRecord.time;

            final ItemContainer container = adapter.getCachedResult();
            if (container != null) {
                final MessageCursor cursor = (MessageCursor) container;
                final ComparablePlayable match = cursor.history.findMatching(payload, time);
                // position is null when nothing matches. A negative value means the matched row is
                // not in the cursor. In both cases nothing moves, but the click is still consumed.
                final Integer position = match != null ? cursor.positionOf(((ChatMessage) match).rowId) : null;
                if (position != null && position >= 0) {
                    // highlightPosition is set whether the row is on screen or only scrolled to.
                    adapter.highlightPosition = position;

                    final BaseMessageHolder item = (BaseMessageHolder) adapter.host.recyclerView.findViewHolderForAdapterPosition(position);
                    if (item == null) {
                        // An off-screen row has no holder, so the list scrolls to it, offset from
                        // the top by the default button size.
                        adapter.host.layoutManager.scrollToPositionWithOffset(position, (int) adapter.host.getResources().getDimension(R.dimen.default_button_size));
                    } else {
                        adapter.flashItem(item);
                    }
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public View getView() {
        return view;
    }
}
