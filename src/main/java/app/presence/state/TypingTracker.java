/*
 * Tracks who is typing, using one TypingState for typing outside any chat and one for each chat
 * token. Each state maps typers to the time they were last marked. A typer counts as typing for
 * 1200 ms after being marked. isTyping removes expired entries lazily, and only after a change has
 * set the dirty flag. Every outer method is synchronized on the tracker, while TypingState takes
 * no lock of its own.
 */
package app.presence.state;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TypingTracker
{
  public Map<Token, TypingState> typingByChat = new LinkedHashMap<Token, TypingState>();
  public TypingState globalTyping = new TypingState();

  public synchronized void setTyping(Token typerId, Token chattableId)
  {
    // A null chat records the typer in the global state, which getTypingText checks for tokens
    // where isTypeZero holds.
    if (chattableId == null)
    {
      globalTyping.markTyping(typerId);
    }
    else
    {
      // Chat tokens that fail isTypeOneToThree are ignored, so no state is created for them.
      if (chattableId.isTypeOneToThree())
      {
        TypingState typingState = typingByChat.get(chattableId);

        if (typingState == null)
        {
          typingState = new TypingState();
          typingByChat.put(chattableId, typingState);
        }

        typingState.markTyping(typerId);
      }
    }
  }

  public synchronized void removeTyper(Token contactId)
  {
    if (globalTyping.typingTimes.remove(contactId) != null)
      globalTyping.dirty = true;

    Iterator<TypingState> iterChat = typingByChat.values().iterator();

    while (iterChat.hasNext())
    {
      TypingState typingState = iterChat.next();

      if (typingState.typingTimes.remove(contactId) != null)
        typingState.dirty = true;

      // A chat state left empty is dropped, so typingByChat does not keep chats with no typers.
      if (typingState.typingTimes.size() == 0)
        iterChat.remove();
    }
  }

  public synchronized void clearTyping()
  {
    globalTyping.typingTimes.clear();
    globalTyping.dirty = false;

    typingByChat.clear();
  }

  public synchronized void collectTypers(Set<Token> allContacts)
  {
    // Chat tokens are added along with their typers, so each chat also gets a refresh from
    // PresenceManager.clearAll.
    allContacts.addAll(globalTyping.typingTimes.keySet());

    for (Map.Entry<Token, TypingState> entryChat : typingByChat.entrySet())
    {
      allContacts.add(entryChat.getKey());
      allContacts.addAll(entryChat.getValue().typingTimes.keySet());
    }
  }

  public synchronized String getTypingText(Token chatId)
  {
    if (chatId.isTypeZero())
    {
      if (globalTyping.isTyping(chatId))
        return SyncService.getResources().getString(R.string.str_typing);
    }
    else
    {
      TypingState typingState = typingByChat.get(chatId);

      if (typingState != null)
      {
        Token typerId = typingState.getLatestTyper();

        if (typerId != null)
        {
          String typerName = SyncCentral.getDisplayLabel(typerId);

          // Without a display label, the generic typing text is shown and no count is added.
          if (typerName == null)
            return SyncService.getResources().getString(R.string.str_typing);

          String typingText = SyncService.getResources().getString(R.string.arg_typing_lwr, typerName);

          // The count is the map size after getLatestTyper has run isTyping, which may have
          // removed expired entries. With three typers, the text becomes "[3] " followed by the
          // arg_typing_lwr string.
          int numTypers = typingState.typingTimes.size();

          if (numTypers > 1)
            typingText = "[" + numTypers + "] " + typingText;

          return typingText;
        }
      }
    }

    return null;
  }

  public static class TypingState
  {
    public long lastTimestamp;
    public boolean dirty;
    public Map<Token, Long> typingTimes;

    public TypingState()
    {
      this.typingTimes = new LinkedHashMap<Token, Long>();
    }

    public void markTyping(Token typerId)
    {
      dirty = true;

      Map<Token, Long> typingTimes = this.typingTimes;

      long curTime = System.currentTimeMillis();

      // Keep timestamps distinct when the clock has not advanced.
      if (curTime == this.lastTimestamp)
        ++curTime;

      this.lastTimestamp = curTime;

      // Because of the bump above, two marks in the same millisecond get different times, so
      // getLatestTyper's strict comparison picks the later one.
      typingTimes.put(typerId, curTime);
    }

    public boolean isTyping(Token typerId)
    {
      long curTime = System.currentTimeMillis();

      // Keep timestamps distinct when the clock has not advanced.
      if (curTime == this.lastTimestamp)
        ++curTime;

      this.lastTimestamp = curTime;

      // Drop expired entries after a change.
      if (this.dirty)
      {
        this.dirty = false;

        Collection<Long> timeValues = this.typingTimes.values();
        Iterator<Long> iterTime = timeValues.iterator();

        while (iterTime.hasNext())
        {
          long typingTime = iterTime.next();

          long timeDiff = curTime - typingTime;

          // For example, an entry marked at 1000 and read at 2300 gives 1300, which is over 1200,
          // so it is removed; read at 2100, it gives 1100 and stays.
          if (timeDiff > 1200L)
            iterTime.remove();
        }
      }

      // Once dirty has been cleared, stale entries remain in the map, so the typer is checked
      // against the window again here.
      Long timeObj = this.typingTimes.get(typerId);

      if (timeObj != null)
      {
        long timeDiff = curTime - timeObj;

        if (timeDiff <= 1200L)
          return true;
      }

      return false;
    }

    public Token getLatestTyper()
    {
      long maxTime    = 0L;
      Token maxTyper  = null;

      // The entries are copied first because isTyping can remove entries from typingTimes, which
      // would break an iteration over the live map.
      List<Map.Entry<Token,Long>> entryList =
        new ArrayList<Map.Entry<Token,Long>>(this.typingTimes.entrySet());

      Iterator<Map.Entry<Token,Long>> iterEntry = entryList.iterator();
      while (iterEntry.hasNext())
      {
        Map.Entry<Token, Long> entry = iterEntry.next();

        Token typerId = entry.getKey();

        if (this.isTyping(typerId))
        {
          long typeTime = entry.getValue();

          if ((maxTyper == null) ||
              (typeTime > maxTime))
          {
            maxTyper = typerId;
            maxTime  = typeTime;
          }
        }
      }

      return maxTyper;
    }
  }
}
