/*
 * Backs the drawer's RecyclerView with selectable items. getItemViewType gives expandable items
 * their ItemType code and every other item 28, and onCreateViewHolder maps 3, 4, 28 and 61 to
 * holders, throwing on any other code. onBindViewHolder binds a profile row, the enterprise card,
 * or a channel row with match highlighting, a production marker, preview text, an unread badge and
 * a status tag. selectCurrentItem rebuilds the data source from SortedChannelItems and records the
 * row of the chat now selected in selectedPosition, which binding also updates. Clicks go to the
 * host activity, which must implement ItemSelectionListener.
 */
package app.main.drawer;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.library.tree.Item;
import app.library.tree.ItemSet;
import app.library.tree.ItemType;
import app.library.tree.SearchableItem;
import app.library.tree.SourcedItem;
import app.library.tree.FilterNode;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.conversation.filter.SessionChecker;
import app.browser.viewholder.ActionViewHolder;
import app.browser.viewholder.GapHolder;
import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.ProfileViewHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.contact.activity.ActionBarActivityBase;
import app.enterprise.EnterpriseCentral;
import app.enterprise.EnterpriseFacet;
import app.enterprise.editor.Theme;
import app.image.loader.BitmapLoader;
import app.model.ref.OverrideMap;
import app.notify.badge.DbBadgeCentral;
import app.notify.contact.ContactEntry;
import app.facet.db.FacetRecord;
import app.sync.model.SyncItem;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.main.tabs.ItemSelectionListener;
import app.util.ArrayUtils;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.main.MainActivity;

import java.util.HashSet;

public class MainEnterpriseListAdapter extends SelectableAdapter implements SelectableAdapter.SelectionListener {

  public SessionChecker sessionRef;
  /**
   * True disables selection and gives an empty threshold of 0 instead of 2.
   */
  public boolean enterprise;
  /**
   * Channel tokens to leave out, handed to SortedChannelItems when the data source is rebuilt.
   */
  public HashSet<Token> excludedChannels;
  /**
   * Row index of the currently selected facet chat; set by selectCurrentItem and by binding, and
   * reset to 0 by the drawer's enterprise card.
   */
  public int selectedPosition;

  public MainEnterpriseListAdapter(ActionBarActivityBase hostActivity,
                            int layoutId,
                            ItemSet dataSource,
                            HashSet<Token> channels,
                            boolean isChannel) {
    super(hostActivity, layoutId, dataSource);
    sessionRef = SyncService.INSTANCE.visibilityFacade.serviceState;
    enterprise = isChannel;
    excludedChannels = channels;
  }


  @Override
  public void onItemClick(SelectableViewHolder profile, int position, boolean isSelectionMode) {
    Item item = getSelectableItem(position);
    // A short click reaches the host through onItemDeselected and a long click through
    // onItemSelected; a host that does not implement ItemSelectionListener fails this cast with a
    // ClassCastException.
    ItemSelectionListener callback = (ItemSelectionListener) hostActivity;
    callback.onItemDeselected(recyclerView, item, isSelectionMode);
  }

  @Override
  public void onItemLongClick(SelectableViewHolder profile, int position, boolean isSelectionMode) {
    Item item = getSelectableItem(position);
    ItemSelectionListener callback = (ItemSelectionListener) hostActivity;
    callback.onItemSelected(recyclerView, item, isSelectionMode);
  }

  @Override
  public void refresh() {
    super.refresh();
    // The bottom bar is refreshed only when the host is a MainActivity.
    if (hostActivity instanceof MainActivity) {
      ((MainActivity) hostActivity).bottomBarController.refresh();
    }
  }


  @Override
  public int getItemViewType(int position) {
    Item item = getSelectableItem(position);
    int type;
    // Expandable items are cast to ItemType and use its code, so an item with code 61 gets an
    // ActionViewHolder, while all others become list rows of type 28.
    if (item.isExpandable()) {
      type = ((ItemType) item).code;
    } else {
      type = 28;
    }
    return type;
  }

  @Override
  public View inflateView() {
    return super.inflateView();
  }

  @Override
  public int getEmptyThreshold() {
    return (enterprise ? 0 : 2);
  }

  @Override
  public boolean isSelectionDisabled() {
    return enterprise;
  }

  public void selectCurrentItem() {

    SortedChannelItems itemGroup = new SortedChannelItems(excludedChannels);
    // Each call replaces the data source with a term filter over a freshly built channel group,
    // leaving out excludedChannels.
    setDataSource(new FilterNode.TermFilter(itemGroup));
    try {
      Item item;
      SearchableItem nineItem;
      Token selectedChat;
      // The first searchable item whose source equals the selected facet chat sets
      // selectedPosition and ends the scan; with no match or no selected chat the old value stays,
      // and any exception is logged and swallowed.
      for (int i=0; i < dataSource.getCount(); i++) {

        item = dataSource.getItem(i);

        selectedChat = SyncService.INSTANCE.enterpriseCentral.getFacetChat();
        if (item.isSearchable()) {
          nineItem = (SearchableItem) item;
          if (selectedChat != null && Token.equalsNullSafe(nineItem.getSource(), selectedChat)) {
            selectedPosition = i;
            break;
          }
        }
      }
    }
    catch (Exception e) {
      AppLogger.logError(e, "MainEnterpriseListViewAdapter.findSelectedItem");
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
    SelectableViewHolder holder = (SelectableViewHolder) holder0;
    Resources res = resources();

    Item item = getSelectableItem(position);

    if (item.isExpandable()) {
      ItemType selectableItem = (ItemType) item;

      if (selectableItem.isType4()) {

        ProfileViewHolder profileView = (ProfileViewHolder) holder;
        profileView.bind();
      }
      else {

        // Expandable items other than type 4 are bound only for code 61; a gap of code 3 gets no
        // binding here.
        boolean isEnterprise = (selectableItem.code == 61);

        if (isEnterprise) {
          ActionViewHolder profile = (ActionViewHolder) holder;
          profile.topLeftText.setText(R.string.str_syncapp);
          int enterpriseNameColor = res.getColor(R.color.syncapp_text_2);
          profile.topLeftText.setTextColor(enterpriseNameColor);
          profile.bottomLeftText.setText(R.string.str_enterprise_desc);
          profile.photoView.setImageDrawable(res.getDrawable(R.mipmap.ic_launcher));

          boolean hasSession = sessionRef.hasSession();
          Drawable enterpriseBackground = (hasSession) ? null : new ColorDrawable(res.getColor(R.color.bkg_secondary));
          holder.itemView.setBackgroundDrawable(enterpriseBackground);

          int notReadNetworkCount = SyncService.INSTANCE.dbBadgeCentral.countFor(null, null);
          // Unlike the drawer's own card, this badge does not depend on a session.
          if ( notReadNetworkCount > 0 ) {

            String countStr = String.valueOf(notReadNetworkCount);
            profile.bottomRightText.setText(countStr);
            profile.bottomRightText.setVisibility(View.VISIBLE);
          }
          else {

            profile.bottomRightText.setText("");
            profile.bottomRightText.setVisibility(View.GONE);
          }
        }
      }
    }
    else {

      SourcedItem facetItem;
      DbBadgeCentral badgeCentral;
      int badgeCount;
      FacetRecord facet;
      String messageStr;
      boolean isManufacturing = false;
      FilterNode filterItemList;

      // Non-expandable items must be SourcedItems, and their holders ListItemHolders created for
      // type 28.
      facetItem = (SourcedItem) item;
      ListItemHolder row = (ListItemHolder) holder;
      row.bindRow(ItemMapper.toRow(facetItem));
      // Recycled rows can carry a highlight, so the background is cleared before the selected row
      // gets its colour again.
      holder.itemView.setBackgroundDrawable(null);
      if (facetItem.isCurrent()) {

        Token chatId = facetItem.getSource();
        EnterpriseCentral enterpriseCentral = SyncService.INSTANCE.enterpriseCentral;
        Token selectedChat = enterpriseCentral.getFacetChat();
        // The row of the selected chat is highlighted and its position recorded.
        if (selectedChat != null && Token.equalsNullSafe(chatId, selectedChat)) {
          selectedPosition = position;
          holder.itemView.setBackgroundColor(res.getColor(R.color.bkg_secondary));
        }

        EnterpriseFacet enterpriseFacet = enterpriseCentral.getFacetFor(chatId);

        if ( enterpriseFacet != null ) {
          Theme theme = enterpriseFacet.getFacetInfo();

          // The red marker shows only when the facet's theme settings list "Mark production"; a
          // missing facet or theme hides it.
          if ( theme != null && ArrayUtils.contains(theme.settings.items, "Mark production", true) ) {
            isManufacturing = true;
          }
          else {
            isManufacturing = false;
          }
          if ( isManufacturing ) {
            row.marker.setVisibility(View.VISIBLE);
            row.marker.setImageResource(R.drawable.bkg_marker_red);
          }
          else {
            row.marker.setVisibility(View.GONE);
          }
        }
        else {
          row.marker.setVisibility(View.GONE);
        }

        SyncItem chatHandler = SyncCentral.getChatHandler(chatId);

        // Title, preview, badge and tag are bound only for type nine tokens that have a chat
        // handler; the highlight step casts dataSource to FilterNode, which holds once
        // selectCurrentItem has set it.
        if (chatHandler != null && chatId.isTypeNine()) {

          filterItemList = (FilterNode) dataSource;
          AndroidUtils.highlightMatches(filterItemList, row.topLeft, SyncCentral.getDisplayLabel(chatId));
          row.topLeft.setTextColor(row.topTextColor);

          String speaker = ((ContactEntry) chatHandler).profile.plainText;
          // An empty preview becomes the browse prompt in the hint colour; a non-empty one goes
          // through OverrideMap only for the selected chat.
          if (TextUtils2.isNullOrEmpty(speaker)) {
            row.bottomLeft.setTextColor(res.getColor(R.color.syncapp_text_hint));
            speaker = res.getString(R.string.str_browse_enterprise);
          }
          else {

            if (selectedChat != null && Token.equalsNullSafe(chatId, selectedChat)) {
              speaker = OverrideMap.lookup(speaker);
            }
            row.bottomLeft.setTextColor(row.bottomTextColor);
          }
          badgeCentral = SyncService.INSTANCE.dbBadgeCentral;
          // Any pending badge reload is fired before the count is read.
          badgeCentral.fireReloadIfPending();
          badgeCount = badgeCentral.countFor(chatId, null);

          // The selected chat never shows a badge, so 5 unread in the open chat stay hidden.
          if ( badgeCount > 0  && ! Token.equalsNullSafe(chatId, selectedChat)) {

            String countStr = String.valueOf(badgeCount);
            row.bottomRight.setText(countStr);
            row.bottomRight.setVisibility(View.VISIBLE);
          }
          else {

            row.bottomRight.setText("");
            row.bottomRight.setVisibility(View.GONE);
          }
          ActivityLauncher.setEmojiText(row.bottomLeft, speaker);
          row.bindItem(chatHandler);

          facet = (FacetRecord) chatHandler;
          // The expired and payment-due tags take precedence over the "A" tag for facets the user
          // owns; with none of these the tag is cleared and hidden.
          if ( facet.isKindOne() || facet.isKindTwo() ) {

            messageStr = ( facet.isKindOne() ) ? res.getString(R.string.str_expired) : res.getString(R.string.str_payment_due);

            row.topRight2.setTextColor(res.getColor(R.color.syncapp_highlight));
            row.topRight2.setBackgroundResource(R.drawable.bkg_indicator_highlight_inverse);
            row.topRight2.setText(messageStr);
            row.topRight2.setVisibility(View.VISIBLE);
          }
          else if ( facet.isOwnedByMe() ) {

            messageStr = "A";

            row.topRight2.setTextColor(res.getColor(R.color.syncapp_accent));
            row.topRight2.setBackgroundResource(R.drawable.bkg_indicator_inverse);
            row.topRight2.setText(messageStr);
            row.topRight2.setVisibility(View.VISIBLE);
          }
          else {

            row.topRight2.setText(null);
            row.topRight2.setVisibility(View.GONE);
          }
        }
      }
      // The photo is made non-clickable so taps fall to the row.
      row.photo.setClickable(false);
      row.photo.setOnClickListener(null);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    SelectableViewHolder row;

    switch ( viewType ) {

      case 3:
        row = new GapHolder(parent, this);
        break;
      case 4:
        row = new ProfileViewHolder(parent, this);
        break;
      case 28:
        ListItemHolder listRow = ListItemHolder.create(parent, this, enterprise);
        row = listRow;
        // Channel rows set their bottom-left text to compact mode.
        listRow.bottomLeft.compactMode = true;
        break;
      case 61:
        row = new ActionViewHolder(parent, this);
        break;
      default:
        throw new IllegalArgumentException("ViewType = " + viewType);
    }
    return row;
  }

  @Override
  public void handleIntent(Intent intent) {

    String action = intent.getAction();

    // "ProfilePhotoUploadComplete" schedules a refresh on idle, the four refresh actions refresh
    // at once, and any other action is ignored.
    switch ( action ) {

      case "ProfilePhotoUploadComplete":
        refreshOnIdle();
        break;
      case "RefreshFacets":
      case "RefreshFacet":
      case "RefreshMessages":
      case "RefreshMessage":
        refresh();
        break;
    }
  }



  @Override
  public View getEmptyView() {
    // The adapter supplies no empty view; the drawer subclass toggles its own.
    return null;
  }

}
