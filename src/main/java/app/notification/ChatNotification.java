/*
 * Builds and posts one Android notification for either a chat message text (type "2") or an
 * announcement that a contact is on the app (type "3"). Only a type "3" instance sets chatId,
 * copied from chatKey when show() runs. The title, large icon and tap target come from chatId when
 * it is known, and otherwise fall back to the app name, the launcher icon and LauncherActivity.
 * The random notificationId ties together the posted notification, its tap intent and its delete
 * intent. show() depends on SyncService.INSTANCE already holding a context.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import app.sync.model.SyncItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.Utils;
import contact.ProtocolConstants;

import com.lorvalix.R;
import com.lorvalix.service.receivers.NotificationDeleteReceiver;
import com.lorvalix.view.chat.ChatActivity;
import com.lorvalix.view.login.LauncherActivity;

import java.io.File;
import java.util.Random;

public class ChatNotification
{
    public NotificationCompat.Builder notificationBuilder;
    public String type;

    public String messageText;
    public Token chatKey;

    /**
     * Picked once per instance, so calling show() again on the same object replaces its own
     * notification instead of adding a second one.
     */
    public int notificationId = new Random().nextInt();
    public Token chatId = null;

    /**
     * Text notification: the message becomes the body, and chatId stays null, so the title is the
     * app name and a tap opens LauncherActivity.
     */
    public ChatNotification(String messageText, StringTask dummyArgumentToAvoidTypeErasure)
    {
        type = "2";
        this.messageText = messageText;
        chatKey = null;
    }

    /**
     * Join announcement for the given chat; the token is kept in chatKey until show() copies it
     * into chatId.
     */
    public ChatNotification(Token chatId, StringTask dummyArgumentToAvoidTypeErasure)
    {
        type = "3";
        this.chatKey = chatId;
        this.messageText = null;
    }

    public final void show()
    {
        SyncService.updateUiThreadFlag();
        Context context = SyncService.INSTANCE.context;
        NotificationManager nm = (NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE);
        // A new builder on every call, so nothing from an earlier show() carries over.
        notificationBuilder = new NotificationCompat.Builder(context, null);
        if(Utils.equalsSafe(type, "3"))
            chatId = chatKey;

        // Show cached synced profile photo or the default photo
        SyncItem item = null;
        boolean cacheImageFound = false;
        // The cached thumbnail is looked up only for user or multicast tokens that have a chat
        // handler.
        if(ProtocolConstants.isUserToken(chatId) || ProtocolConstants.isMulticastToken(chatId))
        {
            item = SyncCentral.getChatHandler(chatId);
            if(item != null)
            {
                File cacheFile = SyncService.INSTANCE.attachmentCache.thumbnailFile(item, false);
                if(cacheFile != null && cacheFile.exists())
                {
                    Bitmap bm = BitmapFactory.decodeFile(cacheFile.getPath());
                    if(bm != null)
                    {
                        notificationBuilder.setLargeIcon(bm);
                        cacheImageFound = true;
                    }
                }
            }
        }
        // Reached when there is no handler, no thumbnail file, or the file does not decode to a
        // bitmap.
        if(cacheImageFound == false)
            notificationBuilder.setLargeIcon(
                BitmapFactory.decodeResource(SyncService.getResources(), R.mipmap.ic_launcher));

        // Set big notification title
        String title = chatId == null ? null : SyncCentral.getDisplayLabel(chatId);
        // getDisplayLabel may yield null for an unknown chat; the app name is used then.
        if(title == null)
            notificationBuilder.setContentTitle(SyncService.getResources().getString(R.string.app_name));
        else
            notificationBuilder.setContentTitle(title);

        // Text Type Notification
        if(Utils.equalsSafe(type, "2") == true)
        {
            // Only text notifications get the big-text style; join announcements keep the default
            // layout.
            NotificationCompat.BigTextStyle bs = new NotificationCompat.BigTextStyle();
            notificationBuilder.setStyle(bs);
        }

        // Show big view content
        String addedString = Utils.equalsSafe(type, "3") == true ? SyncCentral.getDisplayLabel(chatId) : null; // Announces that the contact joined the app
        if(addedString != null)
            addedString = SyncService.getResources().getString(R.string.arg_is_on_syncapp, addedString);

        // Type "3" shows the announcement, type "2" the message text, and any other type an empty
        // body.
        String bodyText = Utils.equalsSafe(type, "3") == true ? addedString : Utils.equalsSafe(type, "2") == true ? messageText : null;
        notificationBuilder.setContentText(bodyText);
        // DEFAULT_ALL applies the system's default sound, vibration and lights.
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

        // Setup small alert properties
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_mono);
        // Tapping dismisses the notification.
        notificationBuilder.setAutoCancel(true);
        // Reposting under the same id updates it without sounding or vibrating again.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setWhen(System.currentTimeMillis());

        // Set pending intent to go to the respective Activity
        if(chatId != null)
        {
            // Launch ChatActivity on tapping on the notification
            // The ChatId is passed as an intent parameter
            Intent resultIntent = new Intent(context, ChatActivity.class);
            // The chat token travels to ChatActivity encoded under the key "ChatId".
            ActivityLauncher.putEncodedUserExtra(resultIntent, "ChatId", chatId);

            TaskStackBuilder stackBuilder =
                TaskStackBuilder.create(context);
            // Adds the manifest-declared parents, so Back from the opened chat goes to its parent
            // activity rather than leaving the app.
            stackBuilder.addParentStack(ChatActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // The request code is the notification id, so FLAG_UPDATE_CURRENT only refreshes this
            // notification's pending intent and leaves other chats' intents alone.
            notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else
        {
            // Launch LauncherActivity on tapping on the notification
            Intent resultIntent = new Intent(context, LauncherActivity.class);
            TaskStackBuilder stackBuilder =
                TaskStackBuilder.create(context);
            stackBuilder.addParentStack(LauncherActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Setup on notification cancel receiver
        Intent intent = new Intent(context, NotificationDeleteReceiver.class);
        // Lets NotificationDeleteReceiver tell which notification the user swiped away.
        intent.putExtra("com.lorvalix.notificationId", notificationId);

        // Same request code as the tap intent, so each notification keeps its own delete
        // broadcast.
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId,
            intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setDeleteIntent(pi);

        // Fire the notification
        if(nm != null)
            nm.notify(notificationId, notificationBuilder.build());
    }
}
