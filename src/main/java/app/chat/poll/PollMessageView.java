/*
 * Renders one poll message in the chat list and routes its taps. The constructor inflates the
 * layout and builds the footer and a PollDetailsView. bind stores the message and picks a poll
 * renderer; bindContent must follow it, since it casts the stored message to PollState to fill the
 * title, choose the content part from the record's fields, rebind the renderer lines and, when
 * forwardable, the footer. The listener, when set, receives click registrations and visibility
 * changes, and locked suppresses the visibility reports and cuts tap handling short.
 */
package app.chat.poll;

import app.util.Utils;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.ui.util.ActivityLauncher;
import app.sync.model.FormattedText;
import app.audio.AudioClip;
import app.image.BitmapFrames;
import app.client.sync.MessageParts;
import app.sync2.SyncService;
import app.sync.chat.SyncChatHandler;
import app.chat.cursor.CursorCentral;
import app.image.loader.ImageLoader;
import chat.media.MediaGate;
import app.presence.state.TransferProgressCache;
import app.ui.AndroidUtils;
import app.contact.activity.ActionBarActivityBase;
import app.chat.menu.SessionCache;
import app.chat.holder.BaseChatItemHolder;
import app.chat.holder.BaseMessageHolder;
import app.chat.item.AudioRowHolder;
import app.chat.item.ChatItemView;
import app.chat.item.DocumentRowHolder;
import app.chat.item.LinkPreviewRowHolder;
import app.chat.item.LocationItem;
import app.chat.item.StatusIconBinder;
import app.chat.item.VideoItem;
import app.chat.poll.listener.PollItemListener;
import app.poll.presenter.PollHost;
import app.poll.presenter.PollPresenter;
import app.poll.presenter.PollView;
import contact.ProtocolConstants;
import app.form.logic.Field2;
import app.form.logic.Template;
import app.form.content.ContentPart;
import app.form.content.ReferencePart;
import app.form.content.GeoPart;
import app.form.content.StampPart;
import app.form.content.RangePart;
import app.form.content.TextPart;
import app.table.spec.LayoutKind;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.model.ref.OverrideMap;
import app.token.Token;

import com.google.android.gms.maps.model.LatLng;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;

public class PollMessageView implements ChatItemView, PollHost {
    public final boolean incoming;
    /**
     * When true, onItemClick skips the details view and stops after the footer for non-title taps,
     * and notifyVisibility reports nothing; a title tap still works.
     */
    public boolean locked;
    public final boolean forwardable;
    public final SessionCache stateHolder;
    public final ActionBarActivityBase context;
    public final Token chatInfo;
    /**
     * Set by bind and cast to PollState everywhere, so any bound value must be a PollState.
     */
    public PollStateView message;
    /**
     * Status binder passed to setFormattedText for both the title and the details text.
     */
    public StatusIconBinder pollState;
    public long messageId;
    public View rootView;
    public EmojiTextView titleView;
    /**
     * Footer controller. bindContent removes its footerView from the root on every bind and hands
     * the root back to it only when forwardable.
     */
    public PollFooter clickHandler;
    /**
     * Created through ActivityLauncher.createPollRenderer and always used as a PollPresenter.
     */
    public PollView itemHandlers;
    public PollDetailsView detailsPresenter;
    /**
     * Copied in bindContent and read back by PollDetailsView when it resolves shared files; it may
     * be null.
     */
    public Boolean pendingState;
    /**
     * May stay null, in which case notifyClick and notifyVisibility do nothing.
     */
    public PollMessageCallback listener;
    /**
     * Captured right after inflation so bindContent can restore the stock title colours after a
     * type 70 poll has recoloured the title.
     */
    private final ColorStateList defaultTitleColors;
    /**
     * iCanVote only reaches the footer. The title colours are read after inflation, and
     * PollDetailsView is created after inflation because its constructor looks up views in
     * rootView.
     */
    public PollMessageView(ActionBarActivityBase context, Token chatInfo,
                           SessionCache stateHolder, boolean iCanVote, boolean forwardable,
                           boolean incoming, boolean locked) {
        this.context = context;
        this.chatInfo = chatInfo;
        this.stateHolder = stateHolder;
        this.forwardable = forwardable;
        this.incoming = incoming;
        this.locked = locked;

        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.chat_list_item_poll, null);
        titleView = rootView.findViewById(R.id.title);
        defaultTitleColors = titleView.getTextColors();
        titleView.setPadding(BaseMessageHolder.textPad, BaseMessageHolder.textPad, BaseMessageHolder.textPad, BaseMessageHolder.textPad);
        clickHandler = new PollFooter(context, chatInfo, iCanVote);
        detailsPresenter = new PollDetailsView(this);
        detailsPresenter.contentFrame.setPadding(BaseMessageHolder.internalPad, BaseMessageHolder.internalPad, BaseMessageHolder.internalPad, BaseMessageHolder.internalPad);
    }
    /**
     * Screen width minus both horizontal gaps and twice the internal padding; for example, 1080 -
     * (16 + 64 + 2 * 8) = 984. computeDefaultWidth uses the same formula.
     */
    public static int computeContentWidth() {
        return AndroidUtils.getScreenWidth() -
                (BaseMessageHolder.horizontalGapSmall + BaseMessageHolder.horizontalGapLarge + BaseMessageHolder.internalPad * 2);
    }
    public static int computeDefaultWidth() {
        return AndroidUtils.getScreenWidth() -
                (BaseMessageHolder.horizontalGapSmall + BaseMessageHolder.horizontalGapLarge + BaseMessageHolder.internalPad * 2);
    }
    public Boolean getPendingState() {
        return pendingState;
    }
    public boolean isIncoming() {
        return incoming;
    }
    /**
     * Unlike notifyVisibility, this ignores locked, so new holders are registered even on a locked
     * message.
     */
    public void notifyClick(View itemRoot) {
        if (listener != null) {
            listener.onViewClick(itemRoot);
        }
    }
    public void notifyVisibility(View v, boolean visible) {
        if (listener != null && !locked) {
            listener.onVisibilityChanged(v, visible);
        }
    }

    /**
     * True means the tap was handled. The details view goes first unless locked. For a bound
     * message, a non-conversation creator shows a toast, the title opens votes or a dialog, and
     * other views pass through the footer, tagged lines, the access check and finally the chat
     * opener. The result is false only when message is null and the details view did not take the
     * tap.
     */
    @Override
    public boolean onItemClick(View v) {
        if(!locked){
            if (detailsPresenter.onClick(v)) return true;
        }

        if (message != null) {
            final Token creatorId = ((PollState) message).getCreatorId();
            if (ProtocolConstants.isConversationToken(creatorId)) {
                // Runs for every tap on a conversation poll, before branching on the view.
                SyncChatHandler.subscribePollChat(creatorId);
                // Click on the poll title
                if (titleView == v) {
                    // Both the identity and the id must match; otherwise the tap is consumed with
                    // no action.
                    if (v.getId() == R.id.title) {
                        PollState pollState = (PollState) this.message;
                        ActivityLauncher.markVoteWatch(pollState.getCreatorId());

                        // The poll has no result yet.
                        if (!pollState.hasResult()) {
                            // Without a result, the votes browser opens at position 0 in list
                            // layout, with the record's description.
                            ActivityLauncher.launchPollVotesBrowser(context.getActivityId(), pollState.getCreatorId(),
                                    new int[]{0}, LayoutKind.LIST, null, pollState.enterpriseId,
                                    ((Template) pollState.getRecord()).getDescription());
                        }
                        // The poll already has a result.
                        else {
                            // unlocked is false only for an active transfer whose known progress
                            // is 100 or more. For example, progress 45 gives true and 100 gives
                            // false; with no active transfer, progress stays null and the result
                            // is true.
                            Integer transferProgress = null;
                            TransferProgressCache progressCache = SyncService.INSTANCE.transferProgressCache;
                            if (progressCache.isActiveTransfer(pollState)) {
                                transferProgress = progressCache.getProgress(pollState.getCreatorId());
                            }

                            boolean unlocked = false;
                            if ((transferProgress == null) || (transferProgress.intValue() < 100)) {
                                unlocked = true;
                            }
                            PollDialog.showDialog(context, pollState.getCreatorId(), new PollDialog.FixedProvider(pollState), null, unlocked, true);
                        }
                    }
                    return true;
                }
                else {
                    // The footer sees every non-title tap first, even on a locked message, whose
                    // handling then stops here.
                    clickHandler.handleClick(v, listener);
                    if(locked){
                        return true;
                    }

                    Object tag = v.getTag();
                    // A view tagged with a PollItemListener handles its own tap through onClick2.
                    if (tag instanceof PollItemListener) {
                        ((PollItemListener) tag).onClick2(v);
                        return true;
                    }

                    // When access is granted, the tap is consumed without opening the chat.
                    if (ActivityLauncher.canAccessMessage(message)) {
                        return true;
                    }

                    // The copy lets the Runnable, which prepareChat may run later, use the
                    // listener present at tap time even if the field changes.
                    final PollMessageCallback listenerCopy = listener;
                    ImageLoader imageLoader = new ImageLoader(this.context, creatorId);
                    CursorCentral.prepareChat(imageLoader, new Runnable() {
                        @Override
                        public void run() {
                            clickHandler.openChatFromFooter(context, creatorId, listenerCopy);
                        }
                    });
                    return true;
                }
            } else {
                // Creators that are not conversation tokens are not opened; a toast is shown and
                // the tap is consumed.
                context.showToastRes(R.string.str_service_not_reachable_please_try_later);
                return true;
            }
        }

        return false;
    }
    @Override
    public void setSelected(boolean selected) {
        // Selection goes only to the part shown in the details frame, if there is one.
        if (detailsPresenter.currentPart != null) {
            detailsPresenter.currentPart.setSelected(selected);
        }
    }

    @Override
    public View getView() {
        return rootView;
    }
    /**
     * With a result, an existing renderer is kept and one is created only if missing. Without a
     * result, the old renderer's attachLines runs and a new renderer always replaces it. A null
     * message keeps the renderer after attachLines.
     */
    public void bind(long messageId, PollStateView message, StatusIconBinder statusRenderer) {
        this.message = message;
        pollState = statusRenderer;
        this.messageId = messageId;
        if (message != null) {
            if (((PollState) message).hasResult()) {
                if (itemHandlers == null) {
                    itemHandlers = ActivityLauncher.createPollRenderer(this, true);
                }
            } else {
                if (itemHandlers != null) {
                    ((PollPresenter) itemHandlers).attachLines();
                }
                itemHandlers = ActivityLauncher.createPollRenderer(this, false);
            }
        } else {
            if (itemHandlers != null) {
                ((PollPresenter) itemHandlers).attachLines();
            }
        }
    }
    /**
     * Requires a prior bind with a non-null PollState. Root and title are reported not visible,
     * then the header, one content kind, the renderer lines and the footer are bound in that
     * order.
     */
    public void bindContent(byte viewType, Boolean pendingState, long messageId) {
        notifyVisibility(rootView, false);
        notifyVisibility(titleView, false);
        this.pendingState = pendingState;
        Template template = (Template) ((PollState) message).getRecord();

        //BIND THE HEADER PART
        FormattedText title = template.getSchema();
        SpannableStringBuilder titleText = null;
        // The title row is shown only when the schema text is non-empty. When the override lookup
        // returns null or empty, titleText stays null and is still passed to setFormattedText.
        if (title.text != null && !title.text.isEmpty()) {
            final String carrier = OverrideMap.lookup(title.text);
            if (carrier != null && !carrier.isEmpty()) {
                titleText = ActivityLauncher.toSpannable(carrier, true);
                titleText.toString();
            }

            titleView.setVisibility(View.VISIBLE);

            final Field2[] fields = template.group.getAttributes();
            boolean emoji = false;
            // emoji is true only when a first field exists and its text is null.
            if (fields != null && fields.length != 0) {
                if (fields[0].getText() == null) {
                    emoji = true;
                }
            }

            BaseChatItemHolder.setFormattedText(this.pollState, titleView, titleText, emoji);

            // Type 70 colours the title with the accent when there are new votes and with the
            // secondary text colour at zero; every other type gets the stock colours back.
            if (70 == ((PollState) message).getPollType()) {
                boolean isMine = ActivityLauncher.isOwnPoll(message);
                long count = ((PollState) message).countNewVotes(isMine);
                Resources resources = titleView.getResources();
                titleView.setTextColor(resources.getColor(count > 0 ? R.color.syncapp_accent : R.color.syncapp_text_2));
            } else {
                titleView.setTextColor(defaultTitleColors);
            }
        } else {
            titleView.setVisibility(View.GONE);
        }

        //BIND DETAILS AND CONTENT PART
        //最重要的是 content + detailFrame只能同时有一个出现。
        final PollDetailsView details = this.detailsPresenter;
        details.messageView.notifyVisibility(details.detailsText, false);
        final PollState state = (PollState) details.messageView.message;
        final Template record = (Template) state.getRecord();
        // The content kind comes from the first field, so the record needs at least one field. A
        // record with more than one field always becomes a gallery, whatever its first type, and
        // an unmatched type shows the update-app message.
        final byte contentType = record.group.getAttributes()[0].type;
        if (record.group.getAttributes().length > 1) {
            details.expanded = true;
            final Template galleryRecord = (Template) state.getRecord();
            final Field2[] galleryFields = galleryRecord.group.getAttributes();
            final String galleryTitle = ((Template) ((PollState) details.messageView.message).getRecord()).group.schema.text;
            int maxWidth = 0;
            int maxHeight = 0;
            // Only indexed parts count toward the size, which is the largest start and the largest
            // end; for example, extents 400 by 300 and 600 by 200 give 600 by 300.
            for (Field2 field : galleryFields) {
                ContentPart part = field.asCodeValues();
                if (part != null && part.isIndexed()) {
                    ContentPart.Extent sized = (ContentPart.Extent) part;
                    maxWidth = Math.max(maxWidth, sized.getStart());
                    maxHeight = Math.max(maxHeight, sized.getEnd());
                }
            }
            Boolean detailsPending = details.messageView.getPendingState();
            // The vote source must be a BitmapFrames; its frames become the gallery's bitmaps.
            BitmapFrames frames = (BitmapFrames) ((PollState) details.messageView.message).getVoteSource();
            Field2[] frameFields = galleryRecord.group.getAttributes();
            File[] files = new File[frameFields.length];
            // One file per field, indexed or not, so the files line up with the fields.
            for (int i = 0; i < frameFields.length; i++) {
                files[i] = ActivityLauncher.getSharedFile(frameFields[i].asCodeValues(), detailsPending);
            }
            details.showImageGallery(galleryTitle, files, frames.frames, maxWidth, maxHeight);
        } else if (contentType == 32) {
            details.expanded = false;
            Template textRecord = (Template) state.getRecord();
            // Hidden here; showPart makes the frame visible again when the text is empty and
            // images are shown below.
            details.contentFrame.setVisibility(View.GONE);
            Template textTemplate = textRecord;
            String text = ((TextPart) textTemplate.group.getAttributes()[0].value).text.text;
            boolean textShown;
            if (text != null && !text.isEmpty()) {
                details.detailsText.setVisibility(View.VISIBLE);
                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                BaseChatItemHolder.setFormattedText(details.messageView.pollState, details.detailsText, builder, true, EmojiTextView.SizeMode.LARGE);
                textShown = true;
            } else {
                details.detailsText.setVisibility(View.GONE);
                textShown = false;
            }
            // Empty text falls back to the message's image parts. One image is shown alone with
            // its cached file and no bitmap; several become a gallery sized by their largest start
            // and end; none leave the content empty.
            if (!textShown) {
                RangePart[] images = MessageParts.getImageParts(state);
                if (images != null && images.length != 0) {
                    String imageTitle = textTemplate.group.schema.text;
                    if (images.length == 1) {
                        RangePart image = images[0];
                        details.showSingleImage(imageTitle, SyncService.INSTANCE.attachmentCache.fetchFile(state.getCreatorId(), image.key), null, image);
                    } else {
                        File[] files = new File[images.length];
                        int maxWidth = 0;
                        int maxHeight = 0;
                        for (int i = 0; i < images.length; i++) {
                            RangePart image = images[i];
                            files[i] = SyncService.INSTANCE.attachmentCache.fetchFile(state.getCreatorId(), image.key);
                            maxWidth = Math.max(maxWidth, image.start);
                            maxHeight = Math.max(maxHeight, image.end);
                        }
                        details.showImageGallery(imageTitle, files, null, maxWidth, maxHeight);
                    }
                }
            }
        } else if (contentType == 36) {
            details.expanded = true;
            details.detailsText.setVisibility(View.GONE);
            Template imageRecord = (Template) state.getRecord();
            Field2 first = ((Template) state.getRecord()).group.getAttributes()[0];
            // The first bitmap frame is the preview, and the first field's RangePart gives the
            // source size.
            Bitmap bitmap = ((BitmapFrames) state.getVoteSource()).frames[0];
            details.showSingleImage(imageRecord.group.schema.text, details.getThumbnailFile(), bitmap, (RangePart) first.asCodeValues());
        } else if (contentType == 37) {
            details.expanded = false;
            details.detailsText.setVisibility(View.GONE);
            GeoPart geo = (GeoPart) record.group.getAttributes()[0].value;
            ChatItemView current = details.currentPart;
            // An existing LocationItem is reused without a new notifyClick; a new one is built
            // with the owner's incoming flag.
            LocationItem location = (LocationItem) (current == null || !(current instanceof LocationItem)
                    ? new LocationItem(details.messageView.context, details.messageView.isIncoming()) : current);
            location.bind(new LatLng(geo.latitude, geo.longitude), geo.label, geo.address, null);
            details.messageView.notifyVisibility(location.mapView, false);
            details.messageView.notifyVisibility(location.titleText, false);
            details.messageView.notifyVisibility(location.addressText, false);
            details.messageView.notifyVisibility(location.view, false);
            details.showPart(location);
        } else if (contentType == 43) {
            details.expanded = true;
            details.detailsText.setVisibility(View.GONE);
            ActionBarActivityBase activity = details.messageView.context;
            ReferencePart document = (ReferencePart) ((Template) state.getRecord()).group.getAttributes()[0].asCodeValues();
            ChatItemView current = details.currentPart;
            if (current == null || !(current instanceof DocumentRowHolder)) {
                DocumentRowHolder created = new DocumentRowHolder(activity);
                current = created;
                details.messageView.notifyClick(created.view);
            }
            DocumentRowHolder documentRow = (DocumentRowHolder) current;
            documentRow.bindFile(details.getThumbnailFile(), document.firstValue, document.timestamp, document.secondValue, document.thirdValue, null, false);
            details.messageView.notifyVisibility(documentRow.pdfPreview, false);
            details.messageView.notifyVisibility(documentRow.view, false);
            details.showPart(documentRow);
        } else if (contentType == 34) {
            details.expanded = true;
            details.detailsText.setVisibility(View.GONE);
            ActionBarActivityBase activity = details.messageView.context;
            // The player is looked up by chat, message id and the file's URI; the row width
            // follows the bubble and its height wraps content (-2).
            Uri uri = AndroidUtils.getFileUri(SyncService.INSTANCE.context, details.getThumbnailFile());
            PollMessageView owner = details.messageView;
            AudioClip clip = MediaGate.getPlayer(owner.chatInfo, owner.messageId, uri);
            ChatItemView current = details.currentPart;
            if (current == null || !(current instanceof AudioRowHolder)) {
                AudioRowHolder created = new AudioRowHolder(activity, false);
                current = created;
                details.messageView.notifyClick(created.view);
            }
            AudioRowHolder audioRow = (AudioRowHolder) current;
            ((LinearLayout) audioRow.view).setLayoutParams(new LinearLayout.LayoutParams(details.getBubbleWidth(), -2));
            audioRow.bind(clip);
            details.messageView.notifyVisibility(audioRow.playButton, false);
            details.showPart(audioRow);
        } else if (contentType == 35) {
            details.expanded = true;
            details.detailsText.setVisibility(View.GONE);
            ActionBarActivityBase activity = details.messageView.context;
            Bitmap bitmap = ((BitmapFrames) state.getVoteSource()).frames[0];
            int width = details.getBubbleWidth();
            // The height follows the bitmap's proportions, capped at 1.25 times the bubble width,
            // and the thumbnail is sized before bind.
            int height = details.computeScaledHeight(bitmap.getWidth(), bitmap.getHeight());
            ChatItemView current = details.currentPart;
            if (current == null || !(current instanceof VideoItem)) {
                VideoItem created = new VideoItem(activity);
                current = created;
                details.messageView.notifyClick(created.view);
            }
            VideoItem video = (VideoItem) current;
            video.thumbnail.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            video.bind(width, height, bitmap, details.getThumbnailFile());
            details.messageView.notifyVisibility(video.view, true);
            details.showPart(video);
        } else if (contentType == 44) {
            details.expanded = true;
            details.detailsText.setVisibility(View.GONE);
            Template linkRecord = (Template) state.getRecord();
            ActionBarActivityBase activity = details.messageView.context;
            ChatItemView current = details.currentPart;
            if (current == null || !(current instanceof LinkPreviewRowHolder)) {
                View view = LayoutInflater.from(activity).inflate(R.layout.base_link_preview, null);
                LinkPreviewRowHolder created = new LinkPreviewRowHolder(activity, view, false);
                details.messageView.notifyClick(created.view);
                current = created;
            }
            LinkPreviewRowHolder preview = (LinkPreviewRowHolder) current;
            ((FrameLayout) preview.view).setLayoutParams(new LinearLayout.LayoutParams(details.getBubbleWidth(), -2));
            StampPart link = (StampPart) linkRecord.group.getAttributes()[0].value;
            preview.bindPreview(link.title, link.author, link.date, link.note);
            String url = link.note;
            // The title is hidden when the note equals the URL extracted from it, that is, when
            // the note is only a link. The next bind shows the title again if its schema text is
            // non-empty.
            if (Utils.compareStrings(url, AndroidUtils.extractHttpUrl(url)) == 0) {
                details.messageView.titleView.setVisibility(View.GONE);
            }
            details.messageView.notifyVisibility(preview.view, true);
            details.showPart(current);
        } else {
            // Unknown kinds hide the frame and show the update-app string in the highlight colour.
            details.expanded = false;
            details.contentFrame.setVisibility(View.GONE);
            Resources resources = details.messageView.context.getResources();
            String string = resources.getString(R.string.str_update_your_app_to_read_message);
            details.detailsText.setVisibility(View.VISIBLE);
            details.detailsText.setTextColor(resources.getColor(R.color.syncapp_highlight));
            BaseChatItemHolder.setFormattedText(details.messageView.pollState, details.detailsText, string, true, EmojiTextView.SizeMode.LARGE);
        }

        //After Binding Messages settings
        final ViewGroup root = (ViewGroup) rootView;
        // Removing the footer first keeps it from being added twice. When forwardable is false
        // nothing below touches the root, so the footer stays off.
        root.removeView(clickHandler.footerView);

        PollView translation = this.itemHandlers;
        if (translation != null) {
            // Every line gets attachLines, and only the last line gets onRecycle.
            PollItemListener[] renderers = ((PollPresenter) translation).getLines();
            if (renderers != null && renderers.length > 0) {
                for (PollItemListener line : renderers) {
                    line.attachLines();
                }

                PollItemListener last = renderers[renderers.length - 1];
                last.onRecycle();
            }
        }

        if (forwardable) {
            notifyVisibility(clickHandler.beginText, true);
            final PollState pollState = (PollState) message;
            Template temp = (Template) pollState.getRecord();
            // This local String shadows the boolean locked field inside the block; it is read from
            // the record under key 86.
            String locked = temp.lookupString((byte) 86);

            TransferProgressCache progressCache = SyncService.INSTANCE.transferProgressCache;
            boolean pendingIcon = progressCache.isActiveTransfer(message);
            Token creatorId = pollState.getCreatorId();
            Integer progress = progressCache.getProgress(creatorId);
            // The footer gets the transfer state, the lock string and the creator's progress,
            // which may be null, before it is bound to the root.
            clickHandler.setLockState(pendingIcon, locked, progress);
            clickHandler.bind(root, message, viewType, (byte) 0, pendingState, messageId);
        }
    }

    /**
     * notifyClick calls onViewClick and notifyVisibility calls onVisibilityChanged.
     */
    public interface PollMessageCallback {
        void onViewClick(View itemRoot);

        void onVisibilityChanged(View v, boolean visible);

        boolean isEnabled();

        void onUpdate();
    }
}
