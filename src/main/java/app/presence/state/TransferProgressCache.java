/*
 * Keeps the latest progress value for each token in one static map shared by all instances, and
 * reacts when a value reaches 100. isActiveTransfer reads that map through getProgress for polls
 * whose template marks them as a transfer. updateProgress writes to the map and, at 100 or more,
 * may delete the chat data tied to the token.
 */
package app.presence.state;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.chat.store.ChatMessage;
import app.chat.store.DbMessageCentral;
import app.ui.util.ActivityLauncher;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.form.logic.Template;
import app.token.Token;
import app.util.Utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransferProgressCache
{
  public static Map<Token, ProgressEntry> entries = new LinkedHashMap<Token, ProgressEntry>();

  public TransferProgressCache()
  {
  }

  public Integer getProgress(Token smackToken)
  {
    ProgressEntry progressEntry = entries.get(smackToken);
    // A stored entry whose progress is null also returns null, so callers cannot tell it apart
    // from a token that is missing.
    return (progressEntry != null ? progressEntry.progress : null);
  }

  public boolean isActiveTransfer(PollStateView pollStateView)
  {
    PollState pollState = (PollState)pollStateView;
    Template template = (Template)pollState.getRecord();

    String sVoteTargetType = template.lookupString((byte) 86);

    // Any non-null lookup for 86 marks the poll active. Only when lookup 88 equals "1" or "2" is
    // that narrowed to whether the cache holds a non-null progress for the creator id.
    boolean activeTransfer = (sVoteTargetType != null);

    if (activeTransfer)
    {
      String sTargetKind = template.lookupString((byte) 88);

      if (sTargetKind != null)
      {
        if (Utils.equalsSafe(String.valueOf(1), sTargetKind) ||
            Utils.equalsSafe(String.valueOf(2), sTargetKind))
        {
          // Only active while the cache holds a progress value for this poll.
          Integer progress = getProgress(pollState.getCreatorId());
          activeTransfer = (progress != null);
        }
      }
    }

    return activeTransfer;
  }

  public void updateProgress(Token smackToken, Integer progress, long readStamp)
  {
    SyncService.updateUiThreadFlag();

    ProgressEntry progressEntry = new ProgressEntry(progress, readStamp);
    entries.put(smackToken, progressEntry);

    // For example, progress 100 on a poll for which isOwnPoll is false and whose lookup 86 equals
    // "1" deletes each chat message, then the contact data, then the recent-chat entry. A null or
    // lower value only stores the entry.
    if ((progress != null) && (progress.intValue() >= 100))
    {
      // Handle the end of the upload.
      PollStateView pollState = SyncService.INSTANCE.dbPollCentral.lookup(smackToken);

      if (pollState != null)
      {
        if (!ActivityLauncher.isOwnPoll(pollState))
        {
          Template template = (Template)((PollState)pollState).getRecord();

          String sVoteTargetType = template.lookupString((byte) 86);

          if ((sVoteTargetType != null) &&
              Utils.equalsSafe(sVoteTargetType, String.valueOf(1)))
          {
            DbMessageCentral messageCentral = SyncService.INSTANCE.messages;

            List<ChatMessage> chatMsgList = (List<ChatMessage>) (List) messageCentral.store.loadChatMessages(smackToken);

            Iterator<ChatMessage> iter = chatMsgList.iterator();

            while (iter.hasNext())
            {
              ChatMessage chatMessage = iter.next();

              SyncCentral.deleteMessages(chatMessage.jid, new long[] { chatMessage.rowId });
            }

            messageCentral.deleteContactData(smackToken);

            SyncService.INSTANCE.recentChatCentral.removeEntry(smackToken);
          }
        }
      }
    }
  }

  public void clearProgress()
  {
    SyncService.updateUiThreadFlag();

    entries.clear();
  }
}
