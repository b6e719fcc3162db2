/*
 * Shows the invite link for a channel, group, poll or enterprise chat, and offers to send, copy,
 * share, revoke or print it. registerExtraActions reads the chat id from the intent, builds the
 * layout and wires every button to onClick. The link code is read from SessionCache.recentNames.
 * onResume fetches it when it is absent, and notifyReady fills the text when it arrives. The shown
 * link text is the single source for the click actions, so the buttons do nothing until a link is
 * displayed.
 */
package com.lorvalix.view.acceptor.invite;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.print.PrintHelper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync.model.SyncConstants;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.ui.selector.BaseActivity;
import app.contact.activity.BaseMenuHandler;
import app.contact.activity.ActionToolbar;
import app.chat.menu.SessionCache;
import app.chat.forward.DeepLinkGet;
import app.ui.invite.InviteConfirmListener;
import app.ui.invite.InviteDismissListener;
import app.token.Token;
import contact.ProtocolConstants;
import app.util.TextUtils2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorvalix.R;
import com.lorvalix.view.updater.extphns.UpdaterExtPhns;

public class InviteLinkActivity
extends BaseActivity
    implements  View.OnClickListener,
                DeepLinkGet.DeepLinkListener,
                DeepLinkGet.DeepLinkFailureListener
{
    /**
     * Decides every type-specific text: header, toolbar title, follow text and bulk-invite text.
     */
    public Token chatId;

    /**
     * Stays empty until a link code is cached, and onClick ignores taps while it is empty.
     */
    public TextView linkText;

    @Override
    public void registerExtraActions(IntentFilter filter, Bundle b) {
        setMenuHandler(new QrMenuHandler(this));
        registerActions(filter);

        DeepLinkGet handler = new DeepLinkGet();
        registerPageHandler(handler);

        Intent intent = getIntent();
        chatId = ActivityLauncher.parseJidExtra(intent, "ChatId");
        boolean allowRevoke = intent.getBooleanExtra("AllowRevoke", false);

        setContentView(R.layout.invite_link_activity);

        linkText = findViewById(R.id.txtLink);

        LinearLayout senLnk = findViewById(R.id.sendLink);
        LinearLayout copyLnk = findViewById(R.id.copyLink);
        LinearLayout shareLnk = findViewById(R.id.shareLink);
        LinearLayout revokeLnk = findViewById(R.id.revokeLink);
        LinearLayout linkHeader = findViewById(R.id.linkHeader);
        LinearLayout bulkSmsInvite = findViewById(R.id.bulkInviteViaSms);
        LinearLayout bulkEmailInvite = findViewById(R.id.bulkInviteViaEmail);
        TextView header = findViewById(R.id.header);
        AndroidUtils.setLocaleTextDirection(header);
        AndroidUtils.setLocaleTextDirection(linkText);

        AndroidUtils.setLocaleTextDirection(findViewById(R.id.labelSendLink));
        AndroidUtils.setLocaleTextDirection(findViewById(R.id.labelCopyLink));
        AndroidUtils.setLocaleTextDirection(findViewById(R.id.labelShareLink));
        AndroidUtils.setLocaleTextDirection(findViewById(R.id.labelRevokeLink));
        AndroidUtils.setLocaleTextDirection(findViewById(R.id.labelBulkInviteViaSms));
        AndroidUtils.setLocaleTextDirection(findViewById(R.id.labelBulkInviteViaEmail));

        // Any token that is not a channel, group or facet gets the poll header.
        if (ProtocolConstants.isChannelToken(chatId)) {
            header.setText(getResources().getString(R.string.str_invite_page_channel_header));
        } else if (ProtocolConstants.isGroupToken(chatId)) {
            header.setText(getResources().getString(R.string.str_invite_page_group_header));
        } else if (ProtocolConstants.isFacetToken(chatId)) {
            header.setText(getResources().getString(R.string.str_invite_page_enterprise_header));
        } else {
            header.setText(getResources().getString(R.string.str_invite_page_poll_header));
        }

        // The revoke button shows only when the caller passed AllowRevoke as true; the extra
        // defaults to false.
        revokeLnk.setVisibility(allowRevoke ? View.VISIBLE : View.GONE);

        senLnk.setOnClickListener(this);
        copyLnk.setOnClickListener(this);
        shareLnk.setOnClickListener(this);
        revokeLnk.setOnClickListener(this);
        linkHeader.setOnClickListener(this);
        bulkSmsInvite.setOnClickListener(this);
        bulkEmailInvite.setOnClickListener(this);
    }

    @Override
    public int getMenuId() {
        return R.menu.invite_link_activity;
    }

    @Override
    public void createToolbar(int color) {
        super.createToolbar(color);

        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        // A token matching none of the four checks keeps typeName null and gets the plain
        // invite-link title, without a type name.
        String typeName = null;
        if (ProtocolConstants.isChannelToken(chatId)) {
            typeName = getResources().getString(R.string.str_channel);
            } else if (ProtocolConstants.isGroupToken(chatId)) {
                typeName = getResources().getString(R.string.str_group);
            } else if (ProtocolConstants.isPollToken(chatId)) {
                typeName = getResources().getString(R.string.str_post);
            } else if (ProtocolConstants.isFacetToken(chatId)) {
                typeName = getResources().getString(R.string.str_enterprise);
            }
        String title = null;
        if (typeName == null) {
            title = getResources().getString(R.string.str_invite_link);
        } else {
            title = getResources().getString(R.string.arg_invite_link, typeName);
        }
        getToolbar().setTitle(title);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The link code is cached in SessionCache by chat. When it is absent, a fetch is started,
        // and notifyReady fills the text once it arrives.
        String linkCode = SessionCache.recentNames.get(chatId);
        if (linkCode == null) {
            ActivityLauncher.fetchInviteLink(getActivityId(), chatId, false);
        } else {
            String inviteLink = getInviteLink();
            if (inviteLink != null) {
                linkText.setText(inviteLink);
            }
        }
    }

    /**
     * Reads the cache again, so the text is filled once the fetch started in onResume has stored
     * the code.
     */
    @Override
    public void notifyReady() {
        String inviteLink = getInviteLink();
        if (inviteLink != null) {
            linkText.setText(inviteLink);
        }
    }

    /**
     * Returns null until a code is cached for chatId. Otherwise it returns a fixed deep-link base
     * followed by the code.
     */
    public final String getInviteLink() {
        String linkCode = SessionCache.recentNames.get(chatId);
        if (linkCode == null) {
            return null;
        }
        SyncConstants.getServerUrl();
        String linkUrl = "https://deep.msgbridge.example:8443/" + linkCode;
        return linkUrl;
    }

    /**
     * Returns 0 for tokens of no known type. shareLink and the bulk invites treat 0 as "no text"
     * and do nothing.
     */
    public final int getInviteFollowTextRes() {
        if (ProtocolConstants.isChannelToken(chatId)) {
            return R.string.arg_follow_this_link_to_subscribe_my_channel;
        } else if (ProtocolConstants.isGroupToken(chatId)) {
            return R.string.arg_follow_this_link_to_join_my_group;
        } else if (ProtocolConstants.isPollToken(chatId)) {
            return R.string.arg_follow_this_link_to_subscribe_my_poll;
        } else if (ProtocolConstants.isFacetToken(chatId)) {
            return R.string.arg_follow_this_link_to_join_enterprise;
        }
        return 0;
    }

    @Override
    public void onDeepLinkFailed() {
        finish();
    }

    /**
     * The follow string is filled with the chat title and the link. With openSelector it opens the
     * in-app selector with request code 1029; otherwise it opens the system chooser with a
     * plain-text send intent.
     */
    public final void shareLink(String inviteLink, boolean openSelector) {
        int followTextRes = getInviteFollowTextRes();
        if (followTextRes == 0) {
            return;
        }
        String chatTitle = SyncCentral.resolveDisplayName(chatId, null, true, false);
        Resources resources = SyncService.getResources();
        String inviteText = resources.getString(followTextRes, chatTitle, inviteLink);

        if (openSelector) {
            String[] texts = new String[] { inviteText };
            ActivityLauncher.openSelectorMain(this, 1029, "ShareTexts", texts, true);
        } else {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, inviteText);
            sendIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.str_share_invite_link));
            startActivity(sendIntent);
        }
    }

    @Override
    public void onClick(View view) {
        // Every action uses the displayed text, so nothing runs before a link is loaded.
        String text = linkText.getText().toString();
        if (TextUtils2.isNullOrEmpty(text)) {
            return;
        }
        switch (view.getId()) {
            case R.id.sendLink: {
                shareLink(text, true);
                break;
            }
            case R.id.copyLink: {
                AndroidUtils.copyToClipboard(this, text, true);
                break;
            }
            case R.id.linkHeader:
            // Tapping the header shares the link the same way as the share button.
            case R.id.shareLink: {
                shareLink(text, false);
                break;
            }
            case R.id.revokeLink: {
                String message = getResources().getString(R.string.str_revoke_link_alert);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.btn_ok), new InviteConfirmListener(this))
                    .setNegativeButton(getString(R.string.str_cancel), new InviteDismissListener(this));
                AlertDialog alert = builder.create();
                alert.show();
                break;
            }
            case R.id.bulkInviteViaEmail:
            // Email and SMS bulk invites both open UpdaterExtPhns with the chat id and the
            // finished invite text. That screen gets the text ready-made and does not rebuild it.
            case R.id.bulkInviteViaSms: {
                int followTextRes = getInviteFollowTextRes();
                if (followTextRes == 0) {
                    break;
                }
                String chatTitle = SyncCentral.getDisplayLabel(chatId);
                String inviteLink = text;
                Resources resources = SyncService.getResources();
                String inviteText =resources.getString(followTextRes, chatTitle, inviteLink);
                Token targetChatId = chatId;

                Intent intent = new Intent(this, UpdaterExtPhns.class);
                ActivityLauncher.putEncodedUserExtra(intent, "ChatId", targetChatId);
                intent.putExtra("inviteText", inviteText);
                startActivity(intent);
            }
            default: {
                break;
            }
        }
    }

    /**
     * Serves the print item of the invite menu and reports any other id as unhandled by returning
     * false.
     */
    public class QrMenuHandler extends BaseMenuHandler<InviteLinkActivity> {

        public QrMenuHandler(InviteLinkActivity context) {
            super(context, R.menu.invite_link_activity);
        }

        @Override
        public boolean handleItemId(int menuItemId) {
            switch (menuItemId) {
                case R.id.menu_print_qr_code: {
                    InviteLinkActivity.generateQrCode(InviteLinkActivity.this);
                    return true;
                }
            } // end switch
            return false;
        }
    }

    /**
     * Encodes the invite link as a 256×256 QR matrix and copies it into an RGB_565 bitmap one
     * module at a time. Set modules become black and the rest white; the bitmap is then sent to
     * the print service. It does nothing when no link is cached.
     */
    public static void generateQrCode(InviteLinkActivity activity) {
        String inviteLink = activity.getInviteLink();
        if (inviteLink == null) {
            return;
        }
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(inviteLink, BarcodeFormat.QR_CODE, 256, 256);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    int pixel = -1; // Color.White
                    boolean isBlack = matrix.get(x, y);
                    if (isBlack) {
                        pixel = -16777216; // Color.Black
                    }
                    bitmap.setPixel(x, y, pixel);
                }
            }
            PrintHelper printHelper = new PrintHelper(activity);
            // The bitmap is scaled to fit the page.
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            // A random id serves as the print job title.
            String title = AndroidUtils.generateRandomId();
            printHelper.printBitmap(title, bitmap);
        } catch (WriterException e) {
            AppLogger.logError(e, "generateQrCode");
        }
    }
}
