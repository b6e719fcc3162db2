/*
 * Holds the working state of one notification pass: the chat messages to show, the unread total,
 * the set of row ids shown earlier, the counters and chat tokens that NotificationCenter fills in
 * while building, and the builder it posts. The constructor takes the first message's row id and
 * target token from the list it receives, before the later mute filtering replaces messages. The
 * static lastVibrateTime outlives each batch, so it throttles sound and vibration across passes.
 */
package app.notification;

import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import app.media.ComparablePlayable;
import app.sync2.SyncService;
import app.chat.store.ChatMessage;
import app.token.Token;

import com.lorvalix.R;

import java.util.List;
import java.util.Set;

/**
 * Temp object used to pass references for building the notification
 */
public class NotificationBatch {


  /**
   * Unread total from the badge store; buildSummary adds "+" after the count when this exceeds
   * messages.size().
   */
  public final int totalCount;
  public Token latestChat;
  public Token firstChat;
  public Token lastChat;
  public Token topChat;
  public int newCount;
  public int chatCount;
  public boolean hasAlert;
  /**
   * Set only when a message not shown before is unmuted or its mute has expired, unlike hasAlert,
   * which muted but enabled chats also set; it picks the silent or alerting channel.
   */
  public boolean alerting;

  public List<ComparablePlayable> messages;
  public Set<Long> seenIds;
  public Token firstSender;
  public Long firstId;
  public NotificationCompat.Builder builder;
    /**
     * Epoch milliseconds of the last pre-channel alert, shared by every batch; 0 means no alert
     * yet.
     */
    public static volatile long lastVibrateTime = 0;

  public NotificationBatch(int totalCount, Set<Long> notifiedIds,
      List<ComparablePlayable> chatList) {
    firstChat = null;
    lastChat = null;
    topChat = null;
    newCount = 0;
    chatCount = 0;
    hasAlert = false;
    alerting = false;

    this.totalCount = totalCount;
    seenIds = notifiedIds;
    // Casts assume each item is a ChatMessage; an empty list leaves firstId and firstSender null.
    firstId = chatList.isEmpty() ? null : ((ChatMessage) chatList.get(0)).rowId;
    firstSender = chatList.isEmpty() ? null :
            ((ChatMessage) chatList.get(0)).targetJid;
    messages = chatList;
  }

  /**
   * With 3 messages, totalCount 5 and chatCount 2, includeAll gives "3+ " plus the plural string
   * plus " from 2 chats", and without it "3+ " plus the plural string. An empty list returns "".
   * chatCount is only counted in the inbox loop, so the includeAll form must come after it.
   */
  public final String buildSummary(boolean includeAll) {
    StringBuilder builder = new StringBuilder();
    int messagesCount = this.messages.size();
    if (includeAll) {
      if (messagesCount > 0) {
        builder.append(messagesCount);
        builder.append(totalCount <= messagesCount ? " " : "+ ");
        if (chatCount <= 1) {
          builder.append("new ");
        }
        Resources resources = SyncService.getResources();
        builder.append(messagesCount == 1 ? resources.getString(R.string.str_message_lwr)
                : resources.getString(R.string.str_messages_lwr));
        if (chatCount > 1) {
          builder.append(" from ");
          builder.append(chatCount);
          builder.append(" chats");
        }
      }
    } else {
      if (messagesCount > 0) {
        builder.append(messagesCount);
        builder.append(totalCount <= messagesCount ? " " : "+ ");
        Resources resources = SyncService.getResources();
        builder.append(messagesCount == 1 ? resources.getString(R.string.str_message_lwr)
                : resources.getString(R.string.str_messages_lwr));
      }
    }
    String summaryLines = builder.toString();
    return summaryLines;
  }
}
