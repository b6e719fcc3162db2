/*
 * Turns a deep-link token into a small bottom-sheet screen that previews what the link points at
 * and lets the user join or open it. registerActions builds the window and views, then 300 ms
 * later checkAndJoin passes the token to ActivityLauncher.runWithName once the sync client is
 * connected. The preview reply arrives in the PreviewByLinkGet deliver overload. It fills target
 * and contact, then draws group, facet or poll info, or a message. For a non-member, the positive
 * button sends a SingleAddGroupsByLinkRequest, whose reply arrives in the other deliver overload.
 * Refresh broadcasts matching target redraw the screen from the cached contact, or close it.
 */
package com.lorvalix.view.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import app.sync.model.GroupItem;
import app.sync.model.SyncItem;
import app.sync2.SyncCentral;
import app.sync.request.SingleAddGroupsByLinkRequest;
import app.sync2.SyncService;
import app.enterprise.EnterpriseFacet;
import app.notify.contact.ContactEntry;
import app.notify.contact.ChannelContact;
import app.notify.contact.ContactCentral;
import app.facet.db.FacetCentral;
import app.ui.selector.BaseActivity;
import app.main.tabs.DeepLinkPreviewCallback;
import app.main.tabs.PollSelectClickListener;
import app.main.tabs.CloseClickListener;
import app.chat.forward.SingleAddGroupsByLink;
import app.chat.forward.PreviewByLinkGet;
import app.sync.task.DrainMessageTask;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.image.loader.ImageLoader;
import app.image.loader.BitmapLoader;
import app.poll.vote.PollState;
import app.util.ColorPalette;
import app.util.Utils;
import app.binary.ByteReader;
import app.token.Token;
import contact.DataInput;
import contact.ProtocolConstants;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;

/**
 * Both listener interfaces are fed by the two page handlers registered in registerActions; each
 * reply is routed to the deliver overload for its handler type.
 */
public class DeepLinkActivity extends BaseActivity implements SingleAddGroupsByLink.SingleAddGroupsListener, PreviewByLinkGet.PreviewByLinkListener {
    public FrameLayout container;
    /**
     * Read from the "DeepLinkToken" intent extra. It is sent with both the preview and join
     * requests and compared against the stored referrer code.
     */
    public String deepLinkToken;
    public EmojiTextView negativeButton;
    public EmojiTextView positiveButton;
    public ProgressBar progressBar;
    /**
     * Filled only by the preview reply, so any refresh broadcast arriving before that finds it
     * null and draws nothing.
     */
    public SyncItem contact = null;
    /**
     * Stays null until the preview reply is parsed; joinByToken and the delayed connection check
     * test it so a second preview request is not made after one has already answered.
     */
    public Token target = null;

    /**
     * Static bridges that let helper objects outside this class reach the instance methods;
     * accessShowPhotoInfo passes on only the target and the photo.
     */
    public static void accessCheckAndJoin(DeepLinkActivity activity) {
        activity.checkAndJoin();
    }

    public static void accessShowPhotoInfo(DeepLinkActivity activity, Token pollTarget, PollState poll, Bitmap photo) {
        activity.showPhotoInfo(pollTarget, photo);
    }

    public static void accessShowMessage(DeepLinkActivity activity, String message) {
        activity.showMessage(message);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden spinner takes up no layout space.
     */
    public final void setProgressVisible(boolean progressVisible) {
        this.progressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBroadcast(Intent intent) {
        String intentId = intent.getAction();
        if ("RefreshSingle".equals(intentId) || "RefreshGroup".equals(intentId)) {
            // Only broadcasts whose "ContactId" extra names the token currently shown are acted
            // on.
            Token syncId = ActivityLauncher.pollIdFromString(intent.getStringExtra("ContactId"));
            if (Token.equalsNullSafe(syncId, this.target)) {
                SyncItem syncItem = this.contact;
                if (syncItem != null) {
                    // showGroupInfo recomputes membership from the contact list, so after a join
                    // succeeds the button label changes, for example from join group to view
                    // group.
                    showGroupInfo(this.target, syncItem);
                    return;
                }
                return;
            }
            return;
        }
        if ("RefreshFacet".equals(intentId)) {
            Token facetId = ActivityLauncher.pollIdFromString(intent.getStringExtra("ContactId"));
            if (Token.equalsNullSafe(facetId, this.target)) {
                // An initialized facet for the target means the enterprise join has completed, so
                // the preference entry keyed by the token string and the target's chats are
                // cleared.
                EnterpriseFacet facet = SyncService.INSTANCE.enterpriseCentral.getFacetFor(this.target);
                if (facet != null && facet.isInitialized()) {
                    ActivityLauncher.getPrefStore().remove2(this.target.toString());
                    SyncService.INSTANCE.enterpriseCentral.removeChats(new Token[]{this.target});
                    EnterpriseFacet enterpriseFacet = SyncService.INSTANCE.enterpriseCentral.getFacet();
                    // The sheet closes only when the enterprise facet itself is also initialized;
                    // otherwise it stays as it is.
                    if (enterpriseFacet != null && enterpriseFacet.isInitialized()) {
                        finish();
                        return;
                    }
                    return;
                }
                // The facet is not ready yet, so the cached preview is drawn again instead.
                SyncItem syncItem2 = this.contact;
                if (syncItem2 != null) {
                    showGroupInfo(this.target, syncItem2);
                }
            }
        }
    }

    /**
     * Replaces the container with a single centered message. Only the OK
     * button is shown, and it closes the activity.
     */
    public final void showMessage(String str) {
        setProgressVisible(false);
        setProgressVisible(false);
        this.container.removeAllViews();
        // Inflated without a parent, so the root's XML layout_* attributes are not applied when it
        // is added to the container.
        TextView top = (TextView) LayoutInflater.from(this).inflate(R.layout.chat_list_item_text, null);
        top.setText(str);
        top.setGravity(Gravity.CENTER);
        int padding = (int) getResources().getDimension(R.dimen.default_gap);
        top.setPadding(padding, padding, padding, padding);
        this.positiveButton.setVisibility(View.VISIBLE);
        this.negativeButton.setVisibility(View.GONE);
        this.positiveButton.setText(SyncService.INSTANCE.context.getString(R.string.btn_ok));
        this.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeepLinkActivity.this.finish();
            }
        });
        this.container.addView(top);
    }

    @Override
    public void joinByToken() {
        // Only requests a preview while none has arrived; once target is set this does nothing.
        if (this.target == null) {
            ActivityLauncher.runWithName(getActivityId(), this.deepLinkToken);
        }
    }

    /**
     * Three paths: already connected requests at once; network present but client offline starts a
     * connection, shows the spinner and re-checks after 20000 ms; no network shows the no-internet
     * message straight away.
     */
    public final void checkAndJoin() {
        if (SyncService.INSTANCE.syncChatClient.isConnected()) {
            ActivityLauncher.runWithName(getActivityId(), this.deepLinkToken);
        } else if (AndroidUtils.isNetworkAvailable()) {
            SyncCentral.connectNetwork(0L);
            setProgressVisible(true);
            // Gives the connection 20 seconds before reporting the service as unreachable
            Runnable canceler = new Runnable() {
                @Override
                public void run() {
                    // If a preview arrived during the wait, target is set and the delayed check
                    // does nothing; otherwise it uses isReady, not isConnected, to decide between
                    // requesting and giving up.
                    if (DeepLinkActivity.this.target == null) {
                        if (SyncService.INSTANCE.syncChatClient.isReady()) {
                            ActivityLauncher.runWithName(DeepLinkActivity.this.getActivityId(), DeepLinkActivity.this.deepLinkToken);
                        } else {
                            DeepLinkActivity activity = DeepLinkActivity.this;
                            activity.showMessage(activity.getResources()
                                    .getString(R.string.str_service_not_reachable_please_try_later));
                        }
                    }
                }
            };
            AndroidUtils.mainHandler.postDelayed(canceler, 20000L);
            return;
        } else {
            showMessage(getResources().getString(R.string.str_could_not_connect_to_internet));
        }
    }

    @Override
    public void retry() {
    }

    @Override
    public void registerActions(IntentFilter filter) {
        // The feature must be requested before setContentView below, or the framework throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Registering both handlers is what routes their replies to the two deliver overloads
        // below.
        registerPageHandler(new SingleAddGroupsByLink());
        registerPageHandler(new PreviewByLinkGet());
        // These are the actions onBroadcast later tests for.
        filter.addAction("RefreshSingle");
        filter.addAction("RefreshOnline");
        filter.addAction("RefreshGroup");
        filter.addAction("RefreshFacet");
        setContentView(getLayoutInflater().inflate(R.layout.dialog_invite_link, null));
        // Read after the layout is set; if the extra is missing, the token is null and is passed
        // on as null.
        this.deepLinkToken = getIntent().getStringExtra("DeepLinkToken");
        Window window = getWindow();
        if (window != null) {
            // The transparent background plus full width, 200 dp height and bottom gravity make
            // the activity look like a bottom sheet.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // A colour value of 0 is fully transparent, so only the inflated layout is visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(AndroidUtils.getScreenWidth(), AndroidUtils.dpToPx(200));
            window.setGravity(Gravity.BOTTOM);
            window.getAttributes().windowAnimations = R.style.dialog_animation;
        }
        this.container = (FrameLayout) findViewById(R.id.container);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.positiveButton = (EmojiTextView) findViewById(R.id.positiveBtn);
        this.negativeButton = (EmojiTextView) findViewById(R.id.negativeBtn);
        // The spinner stays up until a message or preview replaces it.
        setProgressVisible(true);
        Runnable starter = new Runnable() {
            @Override
            public void run() {
                DeepLinkActivity.accessCheckAndJoin(DeepLinkActivity.this);
            }
        };
        // Posting the check, instead of calling it, makes it run after registerActions has
        // returned and the views are in place.
        AndroidUtils.mainHandler.postDelayed(starter, 300L);
    }

    @Override
    public void deliver(SingleAddGroupsByLink request, Intent intent, DataInput in) {
        // A null payload is ignored and leaves the screen unchanged.
        if (in != null) {
            ByteReader src = (ByteReader) in;
            // The reply starts with a success flag; on failure an error byte follows.
            if (!src.readBoolean()) {
                byte errorCode = src.readByte();
                // Codes map as 1 banned link, 3 enterprise error, 4 follower denied; anything
                // else, for example 2, shows the revoked-link message.
                if (errorCode == 1) {
                    showMessage(getString(R.string.str_banned_link_error));
                } else if (errorCode == 3) {
                    // Code 3 with no further bytes shows nothing, leaving the current preview on
                    // screen.
                    if (src.hasRemaining()) {
                        ActivityLauncher.showEnterpriseError(src.readInt(), src.readStrings());
                    }
                } else if (errorCode == 4) {
                    showMessage(getString(R.string.str_channel_follower_denied_msg));
                } else {
                    showMessage(getString(R.string.str_revoke_link_err));
                }
            } else if (!this.target.isTypeNine()) {
                if (this.target.isTypeOneToThree()) {
                    // Assumes the contact of a type one to three token is a channel contact; any
                    // other class makes the cast fail.
                    GroupItem channel = (GroupItem) this.contact;
                    if (channel != null) {
                        String autoCreateChannelShortCut = ((ChannelContact) channel).channelKey.properties.getValue("autoCreateShortCut");
                        // Boolean.valueOf is case-insensitive, so "TRUE" adds a shortcut but "yes"
                        // or a missing property does not.
                        boolean shouldAddShortCut = autoCreateChannelShortCut != null ? Boolean.valueOf(autoCreateChannelShortCut).booleanValue() : false;
                        if (shouldAddShortCut) {
                            AndroidUtils.addShortcut(this.contact);
                        }
                    }
                }
                // The joined chat opens and the sheet closes.
                ActivityLauncher.openChat(this, this.target, false, false);
                finish();
            } else if (this.target.isTypeNine()) {
                // For type nine only a shortcut is added; the sheet stays open.
                AndroidUtils.addShortcut(this.contact);
            }
        }
    }

    @Override
    public void deliver(PreviewByLinkGet request, Intent intent, DataInput in) {
        if (in != null) {
            // A stored referrer code equal to this token is cleared before the success check, so
            // it is used up even when the link turns out to be bad.
            String code = ActivityLauncher.getPrefStore().getString2("PrefReferrerCode");
            if (Utils.equalsSafe(code, this.deepLinkToken)) {
                ActivityLauncher.getPrefStore().putString2("PrefReferrerCode", (String) null);
            }
            ByteReader src = (ByteReader) in;
            // The preview reply knows only two errors: code 1 is a banned link; any other code
            // shows the revoked-link message.
            if (!src.readBoolean()) {
                byte errorCode = src.readByte();
                if (errorCode == 1) {
                    showMessage(getString(R.string.str_banned_link_error));
                    return;
                } else {
                    showMessage(getString(R.string.str_revoke_link_err));
                    return;
                }
            }
            // The token is read from the same reader, and the serialized item follows it as a
            // length-prefixed buffer read by readBuffer.
            this.target = Token.parseToken(src);
            // Links name users, groups and channels alike; all of them are contact entries.
            if (ProtocolConstants.isUserToken(this.target) || ProtocolConstants.isMulticastToken(this.target)) {
                this.contact = ContactCentral.createEntry(src.readBuffer());
                showGroupInfo(this.target, this.contact);
            } else if (ProtocolConstants.isFacetToken(this.target)) {
                this.contact = FacetCentral.createFacet(src.readBuffer());
                showGroupInfo(this.target, this.contact);
            } else if (ProtocolConstants.isPollToken(this.target)) {
                // For polls the container is emptied but the spinner is left visible; a
                // high-priority DrainMessageTask is posted with a callback holding this activity,
                // the id and the poll.
                PollState poll = PollState.deserialize(src.readBuffer());
                Token contactId = this.target;
                this.container.removeAllViews();
                DeepLinkPreviewCallback callback = new DeepLinkPreviewCallback(this, contactId, poll);
                SyncService.postHigh("PollUtils.addPoll", new DrainMessageTask(contactId, poll, true, callback));
            } else {
                // Token kinds this code does not handle lead to an upgrade hint.
                showMessage(getResources().getString(R.string.str_upgrade_version_advice));
            }
        }
    }

    public final void showPhotoInfo(Token multicastId, Bitmap photo) {
        setProgressVisible(false);
        this.container.removeAllViews();
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_invite_poll_info, null);
        ImageView photoImageView = (ImageView) view.findViewById(R.id.photo);
        EmojiTextView emojiTopLeft = (EmojiTextView) view.findViewById(R.id.topLeft);
        String displayLabel = SyncCentral.getDisplayLabel(multicastId);
        // With no label the text is cleared but its visibility is left as the layout sets it.
        if (displayLabel != null && !displayLabel.isEmpty()) {
            emojiTopLeft.setText(displayLabel);
            emojiTopLeft.setTextColor(getResources().getColor(R.color.syncapp_text_1));
            emojiTopLeft.setVisibility(View.VISIBLE);
        } else {
            emojiTopLeft.setText("");
        }
        // A null photo hides the image view so the label takes the space.
        if (photo != null) {
            photoImageView.setVisibility(View.VISIBLE);
            photoImageView.setImageBitmap(photo);
        } else {
            photoImageView.setVisibility(View.GONE);
        }
        this.positiveButton.setVisibility(View.VISIBLE);
        this.negativeButton.setVisibility(View.VISIBLE);
        this.positiveButton.setText(getString(R.string.str_browse_post));
        this.negativeButton.setText(getResources().getString(R.string.str_cancel));
        this.positiveButton.setOnClickListener(new PollSelectClickListener(this, multicastId));
        this.negativeButton.setOnClickListener(new CloseClickListener(this));
        // Set explicitly because the poll path reaches here after clearing the container.
        this.container.setVisibility(View.VISIBLE);
        this.container.addView(view);
    }

    public final void showGroupInfo(Token pollId, SyncItem poll) {
        setProgressVisible(false);
        this.container.removeAllViews();
        // A token that SyncCentral flags counts as not joined even if it is in the contact list.
        boolean isMember = !SyncCentral.isFlagged(pollId) && SyncService.INSTANCE.contacts.findContact(pollId) != null;
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        SpannableStringBuilder handle = null;
        LinearLayout view = (LinearLayout) layoutInflaterAndroid.inflate(R.layout.layout_invite_multicast_info, null);
        ImageView photoImageView = (ImageView) view.findViewById(R.id.photo);
        EmojiTextView emojiBottomLeft = (EmojiTextView) view.findViewById(R.id.bottomLeft);
        EmojiTextView emojiTopLeft = (EmojiTextView) view.findViewById(R.id.topLeft);
        String displayLabel = poll.getName();
        if (displayLabel != null && !displayLabel.isEmpty()) {
            ActivityLauncher.setEmojiText(emojiTopLeft, displayLabel);
            emojiTopLeft.setTextColor(getResources().getColor(R.color.syncapp_text_1));
            emojiTopLeft.setVisibility(View.VISIBLE);
        } else {
            emojiTopLeft.setText("");
        }
        // Requires the item to be a ContactEntry, which includes the facet objects passed from the
        // preview reply; the handle line is hidden when the handle is null or empty.
        String referrerCode = ((ContactEntry) poll).handle;
        if (referrerCode == null || referrerCode.isEmpty()) {
            emojiBottomLeft.setVisibility(View.GONE);
        } else {
            if (referrerCode != null && !referrerCode.isEmpty()) {
                handle = ActivityLauncher.toSpannable(referrerCode, true);
                handle.toString();
            }
            ActivityLauncher.setEmojiText(emojiBottomLeft, handle);
            emojiBottomLeft.setTextColor(getResources().getColor(R.color.syncapp_text_2));
            emojiBottomLeft.setVisibility(View.VISIBLE);
        }
        // The thumbnail is taken from the attachment cache; a circle-cropped letter drawable
        // coloured by contactId stands in until the image loads.
        File file = SyncService.INSTANCE.attachmentCache.thumbnailFileOrFetch(pollId, poll.getKey(), false);
        Drawable placeHolder = BitmapLoader.createLetterDrawable(poll.getName(), getResources().getColor(R.color.syncapp_text_inverse_1), ColorPalette.colorFor(((ContactEntry) poll).contactId));
        RequestBuilder<Drawable> requestBuilder = ImageLoader.loadDrawable(this, file);
        requestBuilder.apply(RequestOptions.circleCropTransform().placeholder(placeHolder));
        requestBuilder.into(photoImageView);
        this.positiveButton.setVisibility(View.VISIBLE);
        this.negativeButton.setVisibility(View.VISIBLE);
        // Members see browse, view enterprise or view group; non-members see follow, join
        // enterprise or join group, chosen by token type.
        if (isMember) {
            if (ProtocolConstants.isChannelToken(pollId)) {
                this.positiveButton.setText(getResources().getString(R.string.str_browse_channel));
            } else if (ProtocolConstants.isFacetToken(pollId)) {
                this.positiveButton.setText(getResources().getString(R.string.str_view_enterprise));
            } else {
                this.positiveButton.setText(getResources().getString(R.string.str_view_group));
            }
        } else if (ProtocolConstants.isChannelToken(pollId)) {
            this.positiveButton.setText(getResources().getString(R.string.str_follow_channel));
        } else if (ProtocolConstants.isFacetToken(pollId)) {
            this.positiveButton.setText(getResources().getString(R.string.str_join_enterprise));
        } else {
            this.positiveButton.setText(getResources().getString(R.string.str_join_group));
        }
        this.negativeButton.setText(getResources().getString(R.string.str_cancel));
        this.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isMember is fixed when the sheet is drawn; a refresh broadcast redraws it with a
                // fresh value.
                if (isMember) {
                    // Members of types one to five open the chat and type nine opens the browser
                    // contact; any other type just closes the sheet.
                    if (pollId.isTypeOneToThree() || pollId.isTypeFourOrFive()) {
                        ActivityLauncher.openChat(DeepLinkActivity.this, pollId, false, false);
                    } else if (pollId.isTypeNine()) {
                        ActivityLauncher.launchBrowserContact(DeepLinkActivity.this, pollId);
                    }
                    DeepLinkActivity.this.finish();
                } else {
                    // The sheet stays open and the join reply is handled by the
                    // SingleAddGroupsByLink deliver; pressing again sends another request.
                    new SingleAddGroupsByLinkRequest(DeepLinkActivity.this.getActivityId(), DeepLinkActivity.this.deepLinkToken).send();
                }
            }
        });
        this.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeepLinkActivity.this.finish();
            }
        });
        this.container.addView(view);
    }

    /**
     * Told whether the previewed poll could be loaded, from the task that loads it.
     */
    public interface Listener {
        void onPreviewResult(boolean success);
    }
}
