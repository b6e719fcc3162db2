/*
 * Keeps presence state for each contact: a set of contacts marked online, a map of last-seen
 * stamps, and a TypingTracker for typing. After each change to one contact, an online refresh for
 * that contact is sent through SyncService.INSTANCE.loadTracker. getStatusText reads all three to
 * build the status line, with typing first, then online, then last seen.
 */
package app.presence.state;

import android.content.res.Resources;

import app.sync2.SyncService;
import app.token.Token;
import app.util.DateUtils2;

import com.lorvalix.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PresenceManager
{
  public Set<Token> onlineContacts;
  public Map<Token, Long> lastSeen;

  public TypingTracker typingTracker;

  public PresenceManager()
  {
    // The synchronized wrappers make each single call on these collections atomic.
    this.onlineContacts = Collections.synchronizedSet(new HashSet<Token>());
    this.lastSeen       = Collections.synchronizedMap(new HashMap<Token, Long>());

    this.typingTracker  = new TypingTracker();
  }

  public boolean isOnline(Token contactId)
  {
    return onlineContacts.contains(contactId);
  }

  public void removeContact(Token contactId)
  {
    onlineContacts.remove(contactId);
    typingTracker.removeTyper(contactId);
    lastSeen.remove(contactId);

    SyncService.INSTANCE.loadTracker.broadcastOnlineRefresh(contactId, false);
  }

  public void updatePresence(Token contactId, byte presenceValue, long lastSeenValue)
  {
    // Value 25 only adds the contact to the online set. Value 26 records last seen and removes the
    // contact from online and typing. Any other value changes nothing, but the refresh below still
    // goes out.
    if (presenceValue == 25)
    {
      onlineContacts.add(contactId);
    }
    else if (presenceValue == 26)
    {
      // A stamp of 0 or below removes any stored last-seen time instead of keeping an old one.
      if (lastSeenValue <= 0L)
      {
        lastSeen.remove(contactId);
      }
      else
      {
        lastSeen.put(contactId, Long.valueOf(lastSeenValue));
      }

      onlineContacts.remove(contactId);
      typingTracker.removeTyper(contactId);
    }

    SyncService.INSTANCE.loadTracker.broadcastOnlineRefresh(contactId, false);
  }

  public void resetPresence()
  {
    // Unlike clearAll, this swaps in new empty containers and sends no refresh.
    this.onlineContacts = Collections.synchronizedSet(new HashSet<Token>());
    this.lastSeen       = Collections.synchronizedMap(new HashMap<Token, Long>());

    typingTracker       = new TypingTracker();
  }

  public void clearAll()
  {
    // Contacts are gathered before clearing so that each one still gets a refresh afterwards. The
    // LinkedHashSet sends only one refresh per contact, even if that contact was online, typing
    // and had a last-seen time.
    Set<Token> allContacts = new LinkedHashSet<Token>();

    allContacts.addAll(onlineContacts);
    typingTracker.collectTypers(allContacts);
    allContacts.addAll(lastSeen.keySet());

    onlineContacts.clear();
    typingTracker.clearTyping();
    lastSeen.clear();

    for (Token contactId : allContacts)
      SyncService.INSTANCE.loadTracker.broadcastOnlineRefresh(contactId, false);
  }

  public String getStatusText(Token chatId, boolean filterByMode)
  {
    Resources resources = SyncService.getResources();

    String typingText = typingTracker.getTypingText(chatId);

    if (typingText != null)
      return typingText;

    if (onlineContacts.contains(chatId))
      return resources.getString(R.string.str_online);

    // With filterByMode set, only typing or online text is returned, and last seen is skipped.
    if (filterByMode)
      return null;

    Long lastSeenTime = lastSeen.get(chatId);

    if (lastSeenTime != null)
    {
      String dateText = DateUtils2.formatRelative(lastSeenTime.longValue());
      return resources.getString(R.string.arg_last_seen_at_lwr, dateText);
    }

    return null;
  }
}
