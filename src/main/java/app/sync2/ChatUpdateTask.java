/*
 * Sends the content of the source chats to each target chat, choosing a sender for each target by
 * the type of its token. The cache entry of a lone source is looked up once and shared by every
 * image sender built in the loop.
 */
package app.sync2;

import app.chat.menu.ChatCache;
import app.chat.send.ImageSendTask;
import app.chat.send.MessageRefItem;
import app.chat.send.MessageSender;
import app.media.ComparablePlayable;
import app.token.Token;

public final class ChatUpdateTask implements Runnable {

  public final Token[] sourceChats;
  public final Token[] targetChats;

  public ChatUpdateTask(Token[] sourceChats, Token[] targetChats) {
    this.sourceChats = sourceChats;
    this.targetChats = targetChats;
  }

  public void run() {
    final Token[] targetChats = this.targetChats;
    final Token[] sources = this.sourceChats;
    ComparablePlayable sourceEntry;
    // Only exactly one source gets a cache entry; with null, zero or several sources the image
    // senders receive null.
    if (sources == null || sources.length != 1) {
      sourceEntry = null;
    } else {
      sourceEntry = ChatCache.getEntry(sources[0]);
    }
    for (int i = 0; i < targetChats.length; ++i) {
      Token target = targetChats[i];
      MessageSender imageSendTask;
      // Tokens of type zero, two or three get an ImageSendTask and type four gets a
      // MessageRefItem; type five and any other type get no sender and are skipped.
      if (!target.isTypeZero() && !target.isTypeTwoOrThree()) {
        if (!target.isTypeFourOrFive() || target.isTypeFive()) {
          imageSendTask = null;
        } else {
          imageSendTask = new MessageRefItem(target);
        }
      } else {
        imageSendTask = new ImageSendTask(target, sourceEntry);
      }
      if (imageSendTask != null) {
        // The whole source array, which may be null, is handed to each sender.
        imageSendTask.dispatch(sources);
      }
    }
  }
}
