/*
 * Feeds the inherited bitmap preloader as the list scrolls. For each position it takes the
 * adapter's selectable item and skips it unless it is current. It then looks up the sync item for
 * the item's source token and, when one exists, preloads that item's cached thumbnail file at
 * button size.
 */
package app.main.tabs;

import android.support.v7.widget.RecyclerView;

import app.browser.viewholder.SelectableAdapter;
import app.dialog.PreloadScrollListener;
import app.library.tree.Item;
import app.library.tree.SourcedItem;
import app.sync.model.SyncItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;

import java.io.File;

/** Preloads the avatar bitmaps of chat items while the list scrolls.
 */
public class ChatItemActionHandler extends PreloadScrollListener.BitmapPreloadScrollListener
{

  public ChatItemActionHandler(RecyclerView parent)
  {
    super(parent, 2);
  }

  @Override public void preloadItem(int position)
  {
    SelectableAdapter adapter=(SelectableAdapter) this.adapter;
    Item current = adapter.getSelectableItem(position);
    // Only current items are preloaded, and those are cast to SourcedItem below.
    if(!current.isCurrent()) return;
    Token syncId = ((SourcedItem)current).getSource();
    SyncItem syncItem=SyncCentral.getChatHandler(syncId);
    if(syncItem != null) {
      File uri=SyncService.INSTANCE.attachmentCache.thumbnailFile(syncItem, false);
      preloadBitmap(adapter.hostActivity, uri, AndroidUtils.getButtonSize());
    }
  }

}
