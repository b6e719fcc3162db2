/*
 * Displays a sticker message as a chat bubble. The constructor inflates the plain wrapper layout
 * and adds the sticker layout into it. bind then places the bubble at the start or end side
 * according to isMediaType(), sets the date and status row, and shows a sender header in group or
 * channel chats. It also loads the sticker image from the attachment cache through Glide and picks
 * the bubble background. bind assumes the holder is a StickerItemHolder, whose sticker view comes
 * from the layout added here.
 */
package app.chat.holder;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.chat.action.ChatListFragment;
import app.chat.item.StatusIconBinder;
import app.chat.store.ChatMessage;
import app.chat.store.CompositeKeyRecord;
import app.image.loader.ImageLoader;
import app.media.ComparablePlayable;
import app.media.KeyedPayload;
import app.media.PlayableItem;
import app.media.TimedMarker;
import app.token.Token;
import contact.ProtocolConstants;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;

public abstract class BaseMessageHolder2 extends BaseMessageHolder {

    /**
     * Outer bubble container; its FrameLayout params carry the side gravity and the margins that
     * bind sets.
     */
    public final LinearLayout messageWrapper;
    public final EmojiTextView header;
    public final FrameLayout plainWrapper;
    public StatusIconBinder dateView;
    public View quoteView;
    /**
     * Message last passed to bind as its next argument; getMessage returns it.
     */
    public ComparablePlayable message;

    public BaseMessageHolder2(ChatListFragment chatFragment, ViewGroup parent) {
        super(chatFragment, AndroidUtils.inflateLayout(parent, R.layout.chat_list_item_plain_wrapper));
        quoteView = itemView.findViewById(R.id.quoteContainer);
        messageWrapper = (LinearLayout) itemView.findViewById(R.id.itemMessageWrapper);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) messageWrapper.getLayoutParams();
        // Default margins for a new holder; bind overwrites them with side-dependent values.
        lp.setMargins(horizontalGapSmall, 0, horizontalGapSmall, verticalGapCluster);

        header = (EmojiTextView) messageWrapper.findViewById(R.id.itemHeader);
        plainWrapper = (FrameLayout) messageWrapper.findViewById(R.id.plainMessageWrapper);
        FrameLayout frameLayout = plainWrapper;
        LayoutInflater inflater = LayoutInflater.from(frameLayout.getContext());
        // The sticker layout is added here, in the base constructor, so that StickerItemHolder's
        // constructor can find imgSticker in itemView right after super returns.
        View v = inflater.inflate(R.layout.chat_list_sticker,frameLayout,false);
        plainWrapper.addView(v);

        TextView dateText = (TextView) messageWrapper.findViewById(R.id.itemDate);
        // Binds the date TextView together with the chat id of the adapter.
        dateView = new StatusIconBinder(adapter4.chatId,dateText);

        onVisibilityChanged(itemView, true);
    }

    @Override
    public final void bind(PlayableItem item, PlayableItem next, boolean plain) {
        // Only the next argument is used; item and plain do not affect the result.
        message = (ComparablePlayable) next;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) messageWrapper.getLayoutParams();
        LinearLayout.LayoutParams partParam = (LinearLayout.LayoutParams) dateView.timeText.getLayoutParams();

        // When isMediaType() is true, both the bubble and the time text align to the start side;
        // otherwise they align to the end.
        if (((ChatMessage) message).isMediaType()) {
            lp.gravity = Gravity.START;
            partParam.gravity = Gravity.START;
        } else {
            lp.gravity = Gravity.END;
            partParam.gravity = Gravity.END;
        }

        messageWrapper.setLayoutParams(lp);
        messageWrapper.requestLayout();
        dateView.timeText.setLayoutParams(partParam);
        dateView.timeText.requestLayout();

        // Passes the message type, group, side flag and timestamp, with 0 as the last argument.
        dateView.bindStatus(((ChatMessage) message).type,((ChatMessage) message).group,((ChatMessage) message).isMediaType(),((ChatMessage) message).timestamp,0);


        FrameLayout.LayoutParams wrapperParams = (FrameLayout.LayoutParams) messageWrapper.getLayoutParams();
        // Margins are asymmetric. On the start side the large gap is on the right, and on the end
        // side it is on the left, so the bubble keeps its distance from the opposite edge.
        if (((ChatMessage) message).isMediaType()) {
            ActivityLauncher.setViewMargins(messageWrapper, horizontalGapSmall, 0, horizontalGapLarge, verticalGapCluster);
            wrapperParams.gravity = Gravity.START;
        } else {
            ActivityLauncher.setViewMargins(messageWrapper, horizontalGapLarge, 0, horizontalGapSmall, verticalGapCluster);
            wrapperParams.gravity = Gravity.END;
        }

        // check if this is a channel
        header.setVisibility(View.GONE);
        // A sender header is shown only for start-side messages in group or channel chats, and
        // only when the display label is non-null and non-empty.
        if (((ChatMessage) message).isMediaType () &&
                (ProtocolConstants.isGroupToken (adapter4.chatId)
                        || ProtocolConstants.isChannelToken (adapter4.chatId))) {

            final Token senderJid = ((ChatMessage) message).senderJid;
            String title = SyncCentral.getDisplayLabel(senderJid);
            if (title == null || title.isEmpty()) {


            } else {
                header.setVisibility(View.VISIBLE);
                header.setTextWithMode(title,new AvatarSpanFormatter(this,senderJid), EmojiTextView.SizeMode.NORMAL);
            }
        }

        StickerItemHolder stickerItem = ((StickerItemHolder) this);
        // The payload is read as a TimedMarker and later cast to CompositeKeyRecord; it must be
        // both.
        KeyedPayload stickerInfo = (TimedMarker) ((ChatMessage) stickerItem.message).payload.getPayload();
        // Resolves the local sticker file from the message group, the side flag and the payload
        // key.
        File file = SyncService.INSTANCE.attachmentCache.resolveTypedFile(((ChatMessage) stickerItem.message).group,Boolean.valueOf(((ChatMessage) stickerItem.message).isMediaType()),stickerInfo.getKey());
        RequestBuilder<Drawable> drawableRequestBuilder =  ImageLoader.loadDrawable(stickerItem.getActivity(),file);
        RequestOptions mOverrideRequestOption= new RequestOptions()
                .placeholder(R.drawable.default_sticker)
                .dontAnimate()
                .signature(new ObjectKey(String.valueOf(file.lastModified())));
        CompositeKeyRecord stickerRecord = (CompositeKeyRecord) stickerInfo;

        // The target size is taken from the record's getFlags() and getStatus(), and disk caching
        // is turned off for this request.
        drawableRequestBuilder.apply(mOverrideRequestOption
                .override(stickerRecord.getFlags(), stickerRecord.getStatus())
                .diskCacheStrategy(DiskCacheStrategy.NONE));
        drawableRequestBuilder.into(stickerItem.sticker);
        bindBubble(quoteView, plainWrapper);

        // A message held in the draft store for this chat gets the selected background, whatever
        // its side. Otherwise the background is transparent when there is no thumbnail, and the
        // incoming or outgoing bubble when there is one.
        if (getActivity().getDraftStore().containsMessage(adapter4.chatId, ((ChatMessage) message).rowId)) {
            messageWrapper.setBackgroundResource(R.drawable.chat_bubble_selected);
        } else {
            if (((ChatMessage) message).thumbnail == null)
                messageWrapper.setBackgroundResource(android.R.color.transparent);
            else if (((ChatMessage) message).isMediaType()) {
                messageWrapper.setBackgroundResource(R.drawable.chat_bubble_in);
            } else {
                messageWrapper.setBackgroundResource(R.drawable.chat_bubble_out);
            }
        }
    }


    @Override
    public ComparablePlayable getMessage() {
        return message;
    }

    @Override
    public boolean onItemClick(View view) {
        if (contentView != null)
            contentView.onItemClick(view);
        adapter4.isReadOnlyMode = false ;
        return false;
    }

    @Override
    public boolean onItemLongClick(View v) {

        return false;
    }
}
