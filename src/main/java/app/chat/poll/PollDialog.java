/*
 * Shows one poll message in a dialog: a PollMessageView presenter renders the poll, and a footer
 * sits under it. With no item state, the footer offers share and forward icons; with an item
 * state, it offers remove, edit and cancel buttons. The static current field keeps at most one
 * dialog open. showDialog sets the fields, then show() runs onCreate, which builds the presenter
 * and calls refreshFooter to bind fresh data from the provider. The dismiss listener clears
 * current so another dialog can open. shareAndDismiss removes the footer and shares the rest of
 * the view as an image.
 */
package app.chat.poll;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync.model.SyncConstants;
import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;
import chat.media.MediaGate;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.chat.menu.SessionCache;
import app.chat.holder.BaseMessageHolder;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.form.state.CellPath;
import app.token.Token;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.CircularProgressBar;

public class PollDialog extends Dialog implements PollMessageView.PollMessageCallback, View.OnClickListener
{
    /**
     * The one open dialog. showDialog sets it and the dismiss listener clears it. The static
     * methods and the button listeners reach the dialog through it.
     */
    public static PollDialog current;

    /**
     * Supplies poll state for a chat id. A null result makes showDialog return without opening and
     * makes refreshFooter dismiss the dialog.
     */
    public static interface Provider {
        PollStateView provide(Token chatId);
    }

    /**
     * The host must implement this when an item state is given, because the remove and edit
     * listeners cast host to it.
     */
    public static interface VoteListener {
        void onEdit(CellPath itemState);
        void onRemove(CellPath itemState);
    }

    /**
     * Returns the same item for any chat id passed in.
     */
    public static class FixedProvider implements Provider {
        public final PollStateView item;

        public FixedProvider(PollStateView item) {
            this.item = item;
        }

        @Override
        public PollStateView provide(Token chatId) {
            return item;
        }
    }

    /**
     * Used by show; it reads poll state from SyncService's dbPollCentral.
     */
    public static Provider defaultProvider = new Provider() {
        @Override
        public PollStateView provide(Token chatId) {
            return SyncService.INSTANCE.dbPollCentral.fetch(chatId);
        }
    };

    /**
     * Assigned in showDialog before show(), since onCreate and refreshFooter read it.
     */
    public ActionBarActivityBase host;
    /**
     * showDialog sets chatId and otherChatId to the poll's creator id. chatId keys the lookups,
     * share and forward; otherChatId goes to the presenter.
     */
    public Token chatId;
    public Token otherChatId;
    public Provider provider;

    /**
     * The caller must set host, provider and the flags before show(), because onCreate uses them.
     */
    public PollDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Holds the same class lock as show, showDialog and shareAndDismiss, so a refresh never
     * overlaps opening or sharing.
     */
    public static synchronized void refreshCurrent() {
        if (current != null)
            current.refreshFooter();
    }

    /**
     * Does nothing unless a dialog exists and is showing.
     */
    public static void shareAndDismiss() {
        synchronized (PollDialog.class) {
            if (current != null && current.isShowing()) {
                String url = "";
                String nickName = SessionCache.recentNames.get(current.chatId);

                // Both heights are read before the footer is removed, so the shared image covers
                // only the poll body. A 900-pixel root with a 120-pixel footer gives 780.
                int footerHeight = current.presenter.clickHandler.footerView.getHeight();
                int height = ((ViewGroup) current.presenter.rootView).getHeight() - footerHeight;
                ((ViewGroup) current.presenter.rootView).removeView(current.presenter.clickHandler.footerView);

                // A link is built only when a nickname is cached for the chat id.
                if (nickName != null && !nickName.isEmpty()) {
                    SyncConstants.getServerUrl();
                    url = "https://link.messenger.example:8443/" + nickName;
                }

                AndroidUtils.shareViewAsImage(current.host,
                        (ViewGroup) current.presenter.rootView,
                        height, current.chatId.toString(), url);

                // Dismissing runs the dismiss listener, which clears current.
                current.dismiss();
            }

        }
    }

    /**
     * Hides the download progress and size views. Each lookup may return null and is then skipped;
     * the progress bar stands in when there is no separate clickable view.
     */
    @Override
    public void onViewClick(View v)
    {
        // Make download UI invisible
        TextView itemAttachSize = (TextView) v.findViewById(R.id.itemAttachSize);
        CircularProgressBar itemProgressBar = (CircularProgressBar) v.findViewById(R.id.itemProgressBar);
        View clickable = v.findViewById(R.id.itemProgressBarClickable);
        if (clickable == null)
            clickable = itemProgressBar;
        if (itemProgressBar != null)
            itemProgressBar.setVisibility(View.GONE);
        if (itemAttachSize != null)
            itemAttachSize.setVisibility(View.GONE);
        if (clickable != null)
            clickable.setVisibility(View.GONE);
    }

    /**
     * Closes the dialog when the presenter reports an update. PollFooter.openChatFromFooter
     * triggers this after launching a chat from a host that is not a chat screen.
     */
    @Override
	public void onUpdate() {
        dismiss();
	}

    /**
     * Null until onCreate builds it.
     */
    public PollMessageView presenter;

    /**
     * readOnly goes to the presenter's constructor. isOwner decides whether remove and edit are
     * shown.
     */
    public boolean readOnly;
    public boolean isOwner;

    /**
     * Null selects the share/forward footer. Otherwise the remove/edit/cancel buttons appear, and
     * this value is handed to the VoteListener.
     */
    public CellPath itemState;

    /**
     * Fetches fresh poll state through the provider and rebinds the presenter. A null fetch
     * dismisses the dialog and stops here, so the footer is left untouched.
     */
    public void refreshFooter() {
        if (presenter != null) {
            PollStateView fileData = provider.provide(chatId);
            if (fileData == null) {
                dismiss();
                return;
            }

            presenter.bind(0L, fileData, null);
            presenter.bindContent((byte) 0, null, 0L);
        }

        // The footer is configured only when showFooter is set.
        if (showFooter) {
            View footer = presenter.clickHandler.footerView;

            // Clears any listener on the footer container itself; only the icons and buttons below
            // get click handlers.
            footer.setOnClickListener(null);

            if (itemState == null) {
                // Dimensions come back as float pixels and are truncated to int.
                int buttonSize = (int) (host.getResources().getDimension(R.dimen.default_button_size_half));
                int midgap = (int) (host.getResources().getDimension(R.dimen.default_quarter_gap));
                int gap = (int) (host.getResources().getDimension(R.dimen.default_half_gap_and_min_gap));
                // The share/forward mode hides the container that holds the remove, edit and
                // cancel buttons.
                footer.findViewById(R.id.bottomContainer).setVisibility(View.GONE);

                // These margin params are applied only to the forward icon.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(gap, 0, gap, 0);
                params.gravity = Gravity.CENTER_VERTICAL;

                ((ImageView) footer.findViewById(R.id.imgComment)).setVisibility(View.GONE);

                // The comment text view becomes a share button for channels with shared access; a
                // click on it reaches onClick's textComment case.
                TextView commentIcon = (TextView) presenter.clickHandler.footerView.findViewById(R.id.textComment);
                if (SyncService.INSTANCE.visibilityFacade.channelVisibility.hasSharedAccess(chatId)) {
                    commentIcon.setHeight(buttonSize);
                    commentIcon.setWidth(buttonSize);
                    commentIcon.setBackgroundDrawable(ActivityLauncher.tintDrawable(host.getResources().getDrawable(R.drawable.ic_ab_share)
                            , R.color.color_primary, host));
                    commentIcon.setText(null);
                    commentIcon.setPadding(midgap, midgap, midgap, midgap);
                    commentIcon.setOnClickListener(this);
                } else {
                    commentIcon.setVisibility(View.GONE);
                }

                // The date text view becomes a forward button. INVISIBLE, used when the poll has a
                // pollId, keeps its layout space, whereas GONE would not.
                if (SyncService.INSTANCE.visibilityFacade.channelVisibility.canForward(chatId)) {
                    TextView forwardIcon = (TextView) presenter.clickHandler.footerView.findViewById(R.id.textDate);
                    forwardIcon.setVisibility(
                            ((PollState)presenter.message).pollId != null ? View.INVISIBLE : View.VISIBLE);

                    forwardIcon.setHeight(buttonSize);
                    forwardIcon.setWidth(buttonSize);
                    forwardIcon.setBackgroundDrawable(ActivityLauncher.tintDrawable(host.getResources().getDrawable(R.drawable.ic_ab_forward)
                            , R.color.color_primary, host));
                    forwardIcon.setText(null);
                    forwardIcon.setPadding(midgap, midgap, midgap, midgap);
                    forwardIcon.setLayoutParams(params);

                    forwardIcon.setOnClickListener(this);
                }
            } else {
                // The item mode hides the footerBottom row and shows the button container in its
                // place.
                footer.findViewById(R.id.footerBottom).setVisibility(View.GONE);
                View bottomView = footer.findViewById(R.id.bottomContainer);
                bottomView.setVisibility(View.VISIBLE);

                View remove = bottomView.findViewById(R.id.btnRemove);
                // Remove and edit appear only for the owner, while cancel is always wired up.
                remove.setVisibility(isOwner ? View.VISIBLE : View.GONE);
                remove.setOnClickListener(new RemoveClickListener(this));

                View edit = bottomView.findViewById(R.id.btnEdit);
                edit.setVisibility(isOwner ? View.VISIBLE : View.GONE);
                edit.setOnClickListener(new EditClickListener(this));

                View cancel = bottomView.findViewById(R.id.btnCancel);
                cancel.setOnClickListener(new CancelClickListener(this));
            }
        }
    }

    /**
     * Handles the share icon (textComment) and the forward icon (textDate) set up in
     * refreshFooter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textComment: {
                String nickname = SessionCache.recentNames.get(chatId);
                // With no cached nickname, it opens the invite link instead of sharing.
                if (nickname == null) {
                    ActivityLauncher.openInviteLink(host.getActivityId(), chatId, false);
                    return;
                }
                // Goes through the static path, which acts on current; that is this dialog while
                // it is showing.
                PollDialog.shareAndDismiss();
                break;
            }
            case R.id.textDate:
                ActivityLauncher.appendLink(host, chatId, "ForwardChannel");
                break;
            default:
                break;
        }
    }

    /**
     * The order matters: the window is set up first, then the presenter is built, and
     * refreshFooter runs last because it needs the presenter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_browser_poll);
        try {
            Window window = getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // Width is the screen width minus one large gap and two small gaps. For example,
                // 1080 − 48 − 2×16 gives 1000.
                window.setLayout(AndroidUtils.getScreenWidth() - BaseMessageHolder.horizontalGapLarge
                        - 2 * BaseMessageHolder.horizontalGapSmall, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception e) {
            // If this fails, the error is only logged and the dialog keeps its default window
            // settings.
            AppLogger.logError(e, "Dialog background set failed");
        }

        ViewGroup dialogContainer = (ViewGroup) findViewById(R.id.container);

        // The presenter is built for otherChatId, and the showFooter and readOnly flags are passed
        // through.
        presenter = new PollMessageView(host, otherChatId, SessionCache.getInstance(), false,
                showFooter, false, readOnly);
        // The dialog registers as the presenter's callback only when a footer is shown.
        presenter.listener = showFooter ? this : null;

        // Clears the container so that only the presenter's root view is inside it.
        dialogContainer.removeAllViews();
        dialogContainer.addView(presenter.rootView);

        refreshFooter();
    }

    /**
     * Defaults to true, and showDialog also sets it to true.
     */
    public boolean showFooter = true;

    /**
     * Wraps the view in a ThrottledClickListener built with the visibility flag, which forwards
     * clicks to presenter.onItemClick.
     */
    @Override
    public void onVisibilityChanged(View visibleView, boolean visible) {
        visibleView.setOnClickListener(new ThrottledClickListener(visible) {

            @Override
            public void onClicked(View v) {
                presenter.onItemClick(v);
            }
        });
    }

    /**
     * Opens with the default provider, no item state, isOwner true and readOnly false.
     */
    public static synchronized void show(ActionBarActivityBase host, Token chatId) {
        showDialog(host, chatId, defaultProvider, null, true, false);
    }

    /**
     * Returns without doing anything if a dialog is already open or the provider has no data.
     * Every field is set inside the lock, before show().
     */
    public static void showDialog(ActionBarActivityBase host, Token chatId, Provider provider,
                                  CellPath itemState, boolean isOwner, boolean readOnly) {
        PollDialog dialog;
        synchronized(PollDialog.class) {
            // Prevent message multiple open
            if (current != null)
                return;

            // The provider runs under the class lock. Its result must be a PollState, because it
            // is cast below.
            PollStateView fileData = provider.provide(chatId);
            if (fileData == null)
                return;

            current = new PollDialog(host, R.style.MainActivity_dialog_theme);
            current.provider = provider;
            current.itemState = itemState;
            current.isOwner = isOwner;
            current.readOnly = readOnly;
            // --- No second opens after this point

            dialog = current;
            Token creatorId = ((PollState)fileData).getCreatorId();
            dialog.host = host;
            dialog.chatId = ((PollState)fileData).getCreatorId();
            dialog.otherChatId = creatorId;
            dialog.showFooter = true;

            // Releasing media and clearing current here is what lets the next showDialog open a
            // dialog.
            current.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MediaGate.releaseAll();
                    current = null;
                }
            });

            // Showing the dialog the first time runs onCreate.
            dialog.show();
        }
    }

    /**
     * Always returns false.
     */
    @Override
	public boolean isEnabled() {
		return false;
	}
}
