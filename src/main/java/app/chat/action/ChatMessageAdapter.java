/*
 * Supplies the preloadItem hook of a scroll listener attached to the fragment's recycler view,
 * with 2 as the listener's second argument. For each requested position it passes that item to
 * CursorCentral.countMessages, together with an ImageLoader built from the fragment and its chat
 * id.
 */
package app.chat.action;

import app.chat.cursor.CursorCentral;
import app.dialog.PreloadScrollListener;
import app.image.loader.ImageLoader;

public class ChatMessageAdapter extends PreloadScrollListener {
  public final MessageListAdapter adapter3;
  public final ImageLoader viewBinder;

  public ChatMessageAdapter(MessageListAdapter adapter3, ChatListFragment fragment) {
    super(fragment.recyclerView, 2);
    this.adapter3 = adapter3;
    viewBinder = new ImageLoader(fragment, fragment.chatId);
  }

  @Override public void preloadItem(int position) {
    // Positions at or past the item count are ignored, so a request beyond the last item does no
    // lookup.
    if (position < adapter3.getItemCount()) {
      CursorCentral.countMessages(viewBinder, adapter3.items.get(position));
    }
  }
}
