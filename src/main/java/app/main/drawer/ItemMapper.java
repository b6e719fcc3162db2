/*
 * Maps a drawer item to three row texts: the display label of its source, then two null slots for
 * the bottom text and the badge.
 */
package app.main.drawer;

import app.library.tree.SourcedItem;
import app.sync2.SyncCentral;

/**
 * Turns a drawer list item into the plain texts of its row: the chat's label on top, nothing below
 * and no badge, before the adapter adds the enterprise's own state.
 */
public class ItemMapper {

  public static CharSequence[] toRow(SourcedItem item) {
    return new CharSequence[]{SyncCentral.getDisplayLabel(item.getSource()), null, null};
  }
}
