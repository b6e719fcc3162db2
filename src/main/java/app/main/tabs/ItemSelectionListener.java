/*
 * Callbacks that tell a listener an item in a RecyclerView was selected or deselected, along with
 * a multi-select flag.
 */
package app.main.tabs;

import android.support.v7.widget.RecyclerView;

import app.library.tree.Item;

public interface ItemSelectionListener
{
  void onItemSelected(RecyclerView parent, Item itemView, boolean multiSelect);
  void onItemDeselected(RecyclerView parent, Item itemView, boolean multiSelect);
}
