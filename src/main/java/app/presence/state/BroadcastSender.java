/*
 * Builds Android intents named by fixed action strings, fills them with extras that describe what
 * changed, and hands each one to sendBroadcast. sendBroadcast posts the delivery to SyncService,
 * and LocalBroadcastManager then sends it inside the process. Every public broadcast method ends
 * in sendBroadcast, and none returns a result. Tokens are written with
 * ActivityLauncher.putEncodedUserExtra under keys such as ContactId, ChatId or PollId, so a
 * receiver must read the same key, decoded the same way, for the action it listens to. The class
 * holds no state, so any instance sends the same broadcasts.
 */
package app.presence.state;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;
import app.ui.cell.CellPathBundles;
import contact.ProtocolConstants;
import app.form.state.CellPath;
import app.token.Token;

import com.weltatix.model.poll.SyncLocationInfo;

import java.io.File;

public class BroadcastSender
{
  /**
   * Delivery is deferred: the posted Runnable captures the intent and sends it only when
   * SyncService runs it, so a caller must not change the intent after this call. The
   * LocalBroadcastManager is looked up from SyncService.INSTANCE.context when the Runnable runs,
   * not when this method is called.
   */
  public void sendBroadcast(final Intent intent)
  {
    SyncService.postNormal("BroadcastCentral.fireIntent", new Runnable()
      {
        @Override
        public void run()
        {
          LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(SyncService.INSTANCE.context);
          localBroadcastManager.sendBroadcast(intent);
        }
      });
  }

  //====================
  // App
  //====================

  public void broadcastLaunchMainActivity()
  {
    Intent intent = new Intent("LaunchMainActivity");
    sendBroadcast(intent);
  }

  public void broadcastProfilePhotoUploadComplete()
  {
    Intent intent = new Intent("ProfilePhotoUploadComplete");

    sendBroadcast(intent);
  }

  /**
   * The checks run in this order, so a token that passes isUserToken is sent as RefreshSingle even
   * if a later check would also match it.
   */
  public void broadcastContactRefresh(Token contactId)
  {
    // A token that is none of single, group (or channel) or facet sends nothing.
    if (ProtocolConstants.isUserToken(contactId))
      broadcastSingleRefresh(contactId);
    else if (ProtocolConstants.isMulticastToken(contactId))
      broadcastGroupRefresh(contactId);
    else if (ProtocolConstants.isFacetToken(contactId))
      broadcastFacetRefresh(contactId);
  }

  public void broadcastSingleRefresh(Token contactId)
  {
    Intent intent = new Intent("RefreshSingle");
    // The token goes through putEncodedUserExtra, not a plain putExtra, so receivers must decode
    // ContactId the same way rather than reading it as a plain extra.
    ActivityLauncher.putEncodedUserExtra(intent, "ContactId", contactId);

    sendBroadcast(intent);
  }

  public void broadcastGroupRefresh(Token contactId)
  {
    Intent intent = new Intent("RefreshGroup");
    ActivityLauncher.putEncodedUserExtra(intent, "ContactId", contactId);

    sendBroadcast(intent);
  }

  public void broadcastFacetRefresh(Token contactId)
  {
    Intent intent = new Intent("RefreshFacet");
    ActivityLauncher.putEncodedUserExtra(intent, "ContactId", contactId);

    sendBroadcast(intent);
  }

  public void broadcastSinglesRefresh()
  {
    Intent intent = new Intent("RefreshSingles");
    sendBroadcast(intent);
  }

  public void broadcastFacetsRefresh()
  {
    Intent intent = new Intent("RefreshFacets");
    sendBroadcast(intent);
  }

  public void broadcastGroupsRefresh()
  {
    Intent intent = new Intent("RefreshGroups");
    sendBroadcast(intent);
  }

  public void broadcastRecentsRefresh()
  {
    Intent intent = new Intent("RefreshRecents");
    sendBroadcast(intent);
  }

  public void broadcastTasksUpdate()
  {
    Intent intent = new Intent("TasksUpdate");
    sendBroadcast(intent);
  }

  public void broadcastSnapSingleRefresh(Token contactId)
  {
    Intent intent = new Intent("RefreshSnapSingle");
    ActivityLauncher.putEncodedUserExtra(intent, "ContactId", contactId);

    sendBroadcast(intent);
  }

  /**
   * ErrorCode is an int extra here but a byte in broadcastLoginUnauthorized, so a receiver must
   * read it with the getter that matches the action it handles.
   */
  public void broadcastLocalPhoneDirComplete(int resultCode)
  {
    Intent intent = new Intent("LocalPhoneDirComplete");
    intent.putExtra("ErrorCode", resultCode);

    sendBroadcast(intent);
  }

  public void broadcastProfilePhotoDownloadFailed(Token contactId)
  {
    Intent intent = new Intent("ProfilePhotoDownloadFailed");
    ActivityLauncher.putEncodedUserExtra(intent, "ContactId", contactId);

    sendBroadcast(intent);
  }

  public void broadcastAudioTrackRefresh(Token contactId, long rowId)
  {
    Intent intent = new Intent("RefreshAudioTrack");
    // The contact token goes under ChatId here, not ContactId, and the message row id goes under
    // MsgRowId.
    ActivityLauncher.putEncodedUserExtra(intent, "ChatId", contactId);
    intent.putExtra("MsgRowId", rowId);

    sendBroadcast(intent);
  }

  public void broadcastMessagesRefresh(Token contactId, String instructionName)
  {
    Intent intent = new Intent("RefreshMessages");
    ActivityLauncher.putEncodedUserExtra(intent, "ChatId", contactId);
    intent.putExtra("RefreshKind", instructionName);

    sendBroadcast(intent);
  }

  public void broadcastVerificationSmsCode(String verificationCode)
  {
    Intent intent = new Intent("VerificationSmsCode");
    intent.putExtra("VerificationCode", verificationCode);

    sendBroadcast(intent);
  }

  /**
   * The first refresh goes out at once; chatId is final so that the delayed Runnable can capture
   * it.
   */
  public void broadcastOnlineRefresh(final Token chatId, boolean addEndTypingDelay)
  {
    Intent intent = new Intent("RefreshOnline");
    ActivityLauncher.putEncodedUserExtra(intent, "ChatId", chatId);

    sendBroadcast(intent);

    // Send the same refresh again after 1500ms.
    if (addEndTypingDelay)
    {
      // The repeat builds a new intent and goes through sendBroadcast again, so it is posted a
      // second time after the delay. 1500 ms is past the 1200 ms window used by TypingTracker, so
      // unless the chat is marked again, a status read on this refresh no longer sees the typing
      // that was current at the first one.
      SyncService.postDelayed("BroadcastCentral.fireRefreshOnline",
        new Runnable()
        {
          @Override
          public void run()
          {
            Intent intent = new Intent("RefreshOnline");
            ActivityLauncher.putEncodedUserExtra(intent, "ChatId", chatId);

            sendBroadcast(intent);
          }
        }, 1500L);
    }
  }

  public void broadcastLinkPreviewRefresh()
  {
    Intent intent = new Intent("RefreshLinkPreview");
    sendBroadcast(intent);
  }

  public void broadcastMessageRefresh(Token chatId, long msgRowId)
  {
    Intent intent = new Intent("RefreshMessage");
    ActivityLauncher.putEncodedUserExtra(intent, "ChatId", chatId);
    intent.putExtra("MsgRowId", msgRowId);

    sendBroadcast(intent);
  }

  public void broadcastReplyMessageRefresh(Token chatId)
  {
    Intent intent = new Intent("RefreshReplyMessage");
    ActivityLauncher.putEncodedUserExtra(intent, "ChatId", chatId);

    sendBroadcast(intent);
  }

  public void broadcastMessageReceiptRefresh(long rowId)
  {
    Intent intent = new Intent("RefreshMessageReceipt");
    intent.putExtra("MsgRowId", rowId);

    sendBroadcast(intent);
  }

  public void broadcastPollListRefresh()
  {
    Intent intent = new Intent("RefreshPollList");
    sendBroadcast(intent);
  }

  public void broadcastStickerPackRefresh(String artistId, String stickerPackId)
  {
    Intent intent = new Intent("RefreshStickerPack");
    intent.putExtra("StickerArtist", artistId);
    intent.putExtra("StickerPack", stickerPackId);

    sendBroadcast(intent);
  }

  public void broadcastGroupCreated(boolean groupOrChannel, boolean groupOrChannelCreated)
  {
    Intent intent = new Intent("GroupCreated");
    intent.putExtra("GroupOrChannel", groupOrChannel);
    intent.putExtra("GroupOrChannelCreated", groupOrChannelCreated);

    sendBroadcast(intent);
  }

  public void broadcastPreviewedChannelAdded(Token newChannelTokenId)
  {
    Intent intent = new Intent("PreviewedChannelAdded");
    ActivityLauncher.putEncodedUserExtra(intent, "ChatId", newChannelTokenId);

    sendBroadcast(intent);
  }

  /**
   * One of two actions is chosen and neither carries extras, so receivers tell the two states
   * apart only by action.
   */
  public void broadcastNetworkState(boolean available)
  {
    if (available)
    {
      Intent  intent  = new Intent("NetworkConnected");
      sendBroadcast(intent);
    }
    else
    {
      Intent  intent  = new Intent("NetworkDisconnected");
      sendBroadcast(intent);
    }
  }

  public void broadcastLoginUnauthorized(byte errorStatus)
  {
    Intent  intent  = new Intent("LoginUnauthorized");
    intent.putExtra("ErrorCode", errorStatus);

    sendBroadcast(intent);
  }

  /**
   * Only the absolute path string is sent, under the lowercase key fileInfo, so the receiver has
   * to rebuild the File from that path.
   */
  public void broadcastImageRefresh(File imageFile)
  {
    Intent  intent  = new Intent("RefreshImage");
    intent.putExtra("fileInfo",  imageFile.getAbsolutePath());

    sendBroadcast(intent);
  }

  public void broadcastStartActivity(long callerId, Class cls, Intent resultIntent, int requestCode)
  {
    // A requestCode of -1 gives StartActivity, and any other value, for example 7, gives
    // StartActivityResult; RequestCode carries the value in both cases.
    String broadcastName = (requestCode == -1 ? "StartActivity" : "StartActivityResult");
    Intent intent = new Intent(broadcastName);
    intent.putExtra("localCallCallerId", callerId);
    // The Class is stored as a Serializable extra, since java.lang.Class implements Serializable.
    intent.putExtra("argToActivity", cls);
    intent.putExtra("localCallResultIntent", resultIntent);
    intent.putExtra("RequestCode", requestCode);

    sendBroadcast(intent);
  }

  /**
   * LocalCallStart and LocalCallEnd use the same localCallCallerId key as the start-activity
   * broadcast, so a receiver can match them by that id.
   */
  public void broadcastLocalCallStart(long callerId)
  {
    Intent intent = new Intent("LocalCallStart");
    intent.putExtra("localCallCallerId", callerId);

    sendBroadcast(intent);
  }

  public void broadcastLocalCallEnd(long callerId, Intent resultIntent)
  {
    Intent intent = new Intent("LocalCallEnd");
    intent.putExtra("localCallCallerId", callerId);
    intent.putExtra("localCallResultIntent", resultIntent);

    sendBroadcast(intent);
  }

  public void broadcastPollShowForm(long callerId, Token pollId)
  {
    Intent intent = new Intent("RefreshPollShowForm");
    intent.putExtra("localCallCallerId", callerId);

    ActivityLauncher.putEncodedUserExtra(intent, "PollId", pollId);

    sendBroadcast(intent);
  }

  public void broadcastPollRefresh(Token pollId)
  {
    Intent intent = new Intent("RefreshPoll");
    ActivityLauncher.putEncodedUserExtra(intent, "PollId", pollId);

    sendBroadcast(intent);
  }

  public void broadcastEvraLioRefresh(Token evraLioId)
  {
    Intent intent = new Intent("RefreshEvraLio");
    ActivityLauncher.putEncodedUserExtra(intent, "EvraLioId", evraLioId);

    sendBroadcast(intent);
  }

  /**
   * cellPath arrives as a ready Bundle and is stored as is, unlike the vote document and location
   * methods, which convert a CellPath through CellPathBundles.
   */
  public void broadcastDashboardRefresh(long ownerKey, Token pollId, boolean showForm, int requestCode, boolean singlePollView, Bundle cellPath)
  {
    Intent intent = new Intent("RefreshDashboard");
    intent.putExtra("CellPath", cellPath);
    intent.putExtra("activityId", ownerKey);
    intent.putExtra("RequestCode", requestCode);
    intent.putExtra("SingleSelect", singlePollView);
    intent.putExtra("showForm", showForm);

    ActivityLauncher.putEncodedUserExtra(intent, "PollId", pollId);
    sendBroadcast(intent);
  }

  public void broadcastDashboardFailed(long ownerKey)
  {
    Intent intent = new Intent("RefreshDashboardFailed");
    intent.putExtra("activityId", ownerKey);

    sendBroadcast(intent);
  }

  public void broadcastReportRefresh(long ownerKey)
  {
    Intent intent = new Intent("RefreshReport");
    intent.putExtra("activityId", ownerKey);

    sendBroadcast(intent);
  }

  public void broadcastWebValidate(String text)
  {
    Intent intent = new Intent("WebValidate");
    intent.putExtra("Text", text);

    sendBroadcast(intent);
  }

  public void broadcastWebRefresh(String text)
  {
    Intent intent = new Intent("WebRefresh");
    intent.putExtra("Text", text);

    sendBroadcast(intent);
  }

  public void broadcastWebTextGet(long ownerKey, String text, Bundle cellPath)
  {
    Intent intent = new Intent("WebTextGet");
    intent.putExtra("activityId", ownerKey);
    intent.putExtra("Text", text);
    intent.putExtra("CellPath", cellPath);

    sendBroadcast(intent);
  }

  public void broadcastVotePhotoUploadStatus(long ownerKey, byte statusId, Intent resultIntent, String fileInfo)
  {
    Intent intent = new Intent("VotePhotoUploadStatus");
    intent.putExtra("localCallCallerId", ownerKey);
    intent.putExtra("Status", statusId);
    intent.putExtra("fileInfo", fileInfo);

    // putExtras copies every extra of resultIntent after the fixed ones are set, so a key of the
    // same name in resultIntent, such as Status, replaces the value put above.
    if (resultIntent != null)
      intent.putExtras(resultIntent);

    sendBroadcast(intent);
  }

  public void broadcastVoteDocumentUploadStatus(long ownerKey, byte statusId, CellPath cellPath, String fileInfo)
  {
    Intent intent = new Intent("VoteDocumentUploadStatus");
    intent.putExtra("localCallCallerId", ownerKey);
    intent.putExtra("Status", statusId);
    // The file text goes under Details here, not under fileInfo as in the photo status broadcast.
    intent.putExtra("Details", fileInfo);

    intent.putExtra("CellPath", CellPathBundles.toBundle(cellPath));

    sendBroadcast(intent);
  }

  public void broadcastCatalogItemListRefresh(boolean addingImage)
  {
    Intent intent = new Intent("CatalogItemListRefresh");
    // Status is a boolean here, while both upload status broadcasts put a byte under the same key.
    intent.putExtra("Status", addingImage);

    sendBroadcast(intent);
  }

  public void broadcastLocationInfoUpdate(SyncLocationInfo locationInfo, CellPath cellPath)
  {
    // This action starts with a lowercase letter, unlike the others, and action matching is case
    // sensitive, so a receiver must register this exact string.
    Intent intent = new Intent("locationInfoUpdate");
    // The location is sent as its CSV line, a plain string, so the receiver has to parse that line
    // back.
    intent.putExtra("argLocationInfo", locationInfo.toCsvLine());
    intent.putExtra("CellPath", CellPathBundles.toBundle(cellPath));

    sendBroadcast(intent);
  }
}
