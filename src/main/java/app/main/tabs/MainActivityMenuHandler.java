/*
 * Builds and answers the main activity's options and context menus. Options picks arrive either by
 * id in handleItemId, which acts itself or forwards a localized label to handleTitle, or by label
 * in handleTitle, which compares against string resources. onCreateContextMenu adds entries for
 * the floating action button or for one selected list item. Each item entry gets an Intent
 * carrying the item's token under "SyncId", which handleIntent later decodes to dispatch on the
 * chosen title by token kind.
 */
package app.main.tabs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import app.browser.viewholder.SelectableAdapter;
import app.chat.poll.PollDialog;
import app.conversation.filter.ConversationVisibility;
import app.contact.activity.BaseMenuHandler;
import app.enterprise.EnterpriseFacet;
import app.facet.db.FacetRecord;
import app.library.tree.ItemSet;
import app.library.tree.SourceItem;
import app.notify.contact.ChatContact;
import app.sync.model.ChatItem;
import app.model.ref.Version;
import app.sync.model.SyncItem;
import app.sync2.ClearChatClickListener;
import app.sync2.DeleteChatClickListener;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.task.send.PhoneDirQueryTask;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import contact.ProtocolConstants;

import com.lorvalix.R;
import com.lorvalix.view.main.MainActivity;
import com.lorvalix.view.updater.settings.UpdaterSettings;

public class MainActivityMenuHandler extends BaseMenuHandler<MainActivity>
{

  public MainActivityMenuHandler(MainActivity activity)
  {
    super(activity, R.menu.main_activity);
  }

  /**
   * Returns true once a label matches one of the string resources below and its screen has been
   * opened, and false for any other label. The add-mobile-number and add-contact labels both open
   * the same add-contact screen.
   */
  @Override public boolean handleTitle(CharSequence label)
  {
    if(matchesString(label, R.string.str_add_mobile_number)){
       ActivityLauncher.openAddContact(activity);
       return true;
    }
    else if(matchesString(label, R.string.str_create_channel))
    {
      ActivityLauncher.openChannelCreator(activity);
      return true;
    }
    else if(matchesString(label, R.string.str_create_group))
    {
      // Group creation starts the single selector with an array holding only getSingleUserId().
      ActivityLauncher.startSingleSelector(activity, new Token[]{ActivityLauncher.getSingleUserId()}, false, true);
      return true;
    }
    else if(matchesString(label, R.string.str_settings))
    {
      Activity root=activity;
      // Settings opens UpdaterSettings with the localized settings label passed as the "Title"
      // extra.
      Intent intent=new Intent(root, UpdaterSettings.class);
      intent.putExtra("Title", root.getString(R.string.str_settings));
      root.startActivity(intent);
      return true;
    }
    else if (matchesString(label, R.string.str_invite_friends))
    {
      ActivityLauncher.findContactField(activity, (String) null);
      return true;
    }
    else if (matchesString(label, R.string.str_add_contact)) {
      ActivityLauncher.openAddContact(activity);
      return true;
    }
    else if (matchesString(label, R.string.str_syncapp_web)) {
      ActivityLauncher.openSyncAppWeb(activity);
      return true;
    }
    return false;
  }

  /**
   * Settings and invite-friends ids are turned into their localized labels and passed to
   * handleTitle, so both menu paths share one implementation. Unknown ids return false.
   */
  @Override public boolean handleItemId(int itemId)
  {
    switch(itemId){
      case R.id.menu_create_group:
        ActivityLauncher.startSingleSelector(activity, new Token[]{ActivityLauncher.getSingleUserId()}, false, true);
        return true;
      case R.id.menu_settings:
        return handleTitle(getString3(R.string.str_settings));
      case R.id.menu_refresh:
        // Refresh queues a new PhoneDirQueryTask on the sync service's download queue and returns
        // at once.
        SyncService.INSTANCE.downloadQueue.enqueue(new PhoneDirQueryTask(true));
        return true;
      case R.id.menu_invite_friends:
        return handleTitle(getString3(R.string.str_invite_friends));
      case R.id.menu_contact_add_icon:
        // The add-contact label always matches in handleTitle, so ignoring its result and
        // returning true gives the same answer.
        handleTitle(getString3(R.string.str_add_contact));
        return true;

    }
    return false;

  }

  /**
   * Recovers the token that onCreateContextMenu stored under "SyncId" and takes one of three
   * branches: poll tokens, tokens for which isTypeNine holds, and any other token with a chat
   * handler. A token that fits none of these returns false.
   */
  @Override public boolean handleIntent(Intent intent, CharSequence title)
  {
    String idString=intent.getStringExtra("SyncId");
    final Token id=ActivityLauncher.pollIdFromString(idString);
    String[] roles = null;
    // Poll tokens consume every title, returning true even when no label below matches.
    if(ProtocolConstants.isPollToken(id)) {
      if (matchesString(title, R.string.str_unpin_chat)) {
          ActivityLauncher.showStringDialog(activity, R.string.str_unpin_chat, new DeleteChatClickListener(id));
      }
      else if (matchesString(title, R.string.str_delete_chat)) {
          ActivityLauncher.showStringDialog(activity, R.string.str_delete_chat, new ClearChatClickListener(id));
      }
      else if (matchesString(title, R.string.str_clear_chat)) {
          SyncCentral.showClearChatDialog(activity, id);
      }
      else if(matchesString(title, R.string.str_view_info)) {
          ActivityLauncher.openMessageInfo(activity, null, -1L, id);
      }
      else if(matchesString(title, R.string.str_forward)) {
          ActivityLauncher.appendLink(activity, id, "ForwardChannel");
      }
      else if(matchesString(title, R.string.str_share)) {
          PollDialog.show(activity, id);
      }
      else if(matchesString(title, R.string.str_clear_chat)) {
          SyncCentral.showClearChatDialog(activity, id);
      }
      return true;
    }
    else if(id.isTypeNine()){
      SyncItem item = SyncCentral.getChatHandler(id);
      if(matchesString(title, R.string.str_view_info)) {
        ActivityLauncher.launchBrowserContact(activity, id);
        return true;
      }
      if(matchesString(title, R.string.str_exit_facet)) {
        SyncCentral.showExitOrDeleteDialog(activity, true, id);
        return true;
      }
      FacetRecord fSettings = (FacetRecord) item;
      if(fSettings.isKindOne()) {
        AndroidUtils.showToast(R.string.str_enterprise_err_expired);
        return true;
      }
      if(matchesString(title, R.string.str_transfer_admin)) {
          ActivityLauncher.startContactPicker(activity, 4, 1058, null, id);
        return true;
      }
      if (matchesString(title, R.string.str_change_role)) {
        EnterpriseFacet enterpriseFacet =  SyncService.INSTANCE.enterpriseCentral.getFacetFor(id);
        if(enterpriseFacet != null) {
          // roles stays null when the enterprise central has no facet for this token, and the
          // selector is then opened with null.
          roles = enterpriseFacet.getSettings().items;
        }
        ActivityLauncher.openRolesSelector(activity, id, ActivityLauncher.getSingleUserId(), roles);
        return true;
      }
      if(matchesString(title, R.string.str_ensure_shortcut)) {
          AndroidUtils.addShortcut(fSettings);
        return true;
      }
    }else if(SyncCentral.getChatHandler(id) != null) {
      if(matchesString(title, R.string.str_delete_chat)) {
        ActivityLauncher.showStringDialog(activity, R.string.str_delete_chat, new ClearChatClickListener(id));
      }
      else if(matchesString(title, R.string.str_clear_chat)) {
        SyncCentral.showClearChatDialog(activity, id);
      }
      else if(matchesString(title, R.string.str_view_info)) {
          ActivityLauncher.launchBrowserContact(activity, id);
      }
      else if(matchesString(title, R.string.str_forward_contact)) {
          ActivityLauncher.appendLink(activity, id, "ForwardChannel");
      }
      else if (matchesString(title, R.string.str_delete_contact)) {
          ActivityLauncher.showStringDialog(activity, R.string.str_delete_contact, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              // The recipient task runs only from the dialog's click listener, not when the menu
              // entry itself is chosen.
              ActivityLauncher.runTaskWithRecipients(activity.getActivityId(), (byte) 63, null, id);
          }
        });
      }
      else if(matchesString(title, R.string.str_exit_group)
          || matchesString(title, R.string.str_exit_channel)
          || matchesString(title, R.string.str_exit_exchange))
      {
        // The exit and delete variants of group, channel and exchange share one dialog call,
        // passing true for the exit titles and false for the delete titles.
        SyncCentral.showExitOrDeleteDialog(activity, true, id);
      }

      else if(matchesString(title, R.string.str_delete_group)
          || matchesString(title, R.string.str_delete_channel)
          || matchesString(title, R.string.str_delete_exchange))
      {
        SyncCentral.showExitOrDeleteDialog(activity, false, id);
      }
      else if (matchesString(title, R.string.str_forward_channel)){
          ActivityLauncher.appendLink(activity, id, "ForwardChannel");
      }
      else{
          activity.showToast(SyncCentral.getDisplayLabel(id)+" >> "+title);
      }
      return true;
    }
    return false;
  }

  /**
   * Called for the floating action button and for the list views. The pager view gets no menu, and
   * any other view is treated as a RecyclerView whose adapter is a SelectableAdapter.
   */
  @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    MainPagerAdapter adapter=activity.tabController;
    boolean fabSelected = v == activity.fabController.fab;
    if(fabSelected) {
      int position=adapter.getCurrentPosition();
      // Tab positions 0 to 4 all get the same three entries; at any other position the button's
      // menu stays empty.
      if(position == 0
          || position == 1
          || position == 2
          || position == 3
          || position == 4
          ) {
        menu.add(R.string.str_add_mobile_number);
        menu.add(R.string.str_create_channel);
        menu.add(R.string.str_settings);
      }
      return;
    }
    if(adapter.pager == v) return;
    ItemSet selectedItems=((SelectableAdapter) ((RecyclerView) v).getAdapter()).selection;
    // Entries are offered only when exactly one item is selected and it is current; that item is
    // then cast to SourceItem for its token.
    if(selectedItems.size() != 1 || !selectedItems.first().isCurrent()) return;
    Token syncId=((SourceItem) selectedItems.first()).source;
    Intent intent=new Intent();
    // Every entry below shares this Intent, so handleIntent decodes the same token whichever entry
    // is picked.
    ActivityLauncher.putEncodedUserExtra(intent, "SyncId", syncId);
    if(adapter.pager == v) return;
    if(ProtocolConstants.isPollToken(syncId)) {
      int position=adapter.getCurrentPosition();
      MainPagerAdapter.TabType tabType=adapter.tabTypeAt(position);
      // Poll tokens get unpin, view-info, delete and clear entries only on the PIN tab; on other
      // tabs they get none.
      if(tabType == MainPagerAdapter.TabType.PIN) {
        menu.add(R.string.str_unpin_chat).setIntent(intent);
        menu.add(R.string.str_view_info).setIntent(intent);
        menu.add(R.string.str_delete_chat).setIntent(intent);
        menu.add(R.string.str_clear_chat).setIntent(intent);
      }
    }
    else {
      ConversationVisibility cep=SyncService.INSTANCE.visibilityFacade.accessChecker;
      SyncItem top=SyncCentral.getChatHandler(syncId);
      // Without a chat handler the token gets no header and no entries.
      if(top != null) {

        menu.setHeaderTitle(SyncCentral.getDisplayLabel(syncId));
        if(ProtocolConstants.isUserToken(syncId)) {
          menu.add(R.string.str_view_info).setIntent(intent);
          // Forward-contact is offered only while no enterprise is active.
          if (ActivityLauncher.getPrefStore().getActiveEnterprise() == null)
          menu.add(R.string.str_forward_contact).setIntent(intent);
        }
        else if(ProtocolConstants.isMulticastToken(syncId))
        {
          menu.add(R.string.str_view_info).setIntent(intent);
        }

        int position=adapter.getCurrentPosition();
        MainPagerAdapter.TabType tabType=adapter.tabTypeAt(position);

        // On the recent-chat tab every non-facet token gets delete and clear chat. Before those, a
        // group token for which accessChecker.isBlocked holds gets exit when not flagged, or
        // delete when flagged. The branches below apply on other tabs, or to facet tokens on this
        // tab.
        if (tabType == MainPagerAdapter.TabType.RECENT_CHAT && !ProtocolConstants.isFacetToken(syncId)){
          if(cep.isBlocked(syncId) && ProtocolConstants.isGroupToken(syncId)) {
            MenuItem item;
            if (!SyncCentral.isFlagged(syncId))
              item = menu.add(R.string.str_exit_group);
            else
              item = menu.add(R.string.str_delete_group);
            item.setIntent(intent);
          }
          menu.add(R.string.str_delete_chat).setIntent(intent);
          menu.add(R.string.str_clear_chat).setIntent(intent);
        }
        else if(ProtocolConstants.isUserToken(syncId)) {
          Version cs=((ChatContact) top).stats;
          // A user token gets delete-contact when its stats are not among the phone contacts, or
          // when the chat is starred.
          if(!SyncService.INSTANCE.phoneContacts.contains(cs) || SyncCentral.isStarred(syncId))
            menu.add(R.string.str_delete_contact).setIntent(intent);
        }
        else if(ProtocolConstants.isMulticastToken(syncId)) {
          // Flagged multicast tokens get only a delete entry, chosen in this order: exchange when
          // hasTypeThree holds, else channel for channel tokens, else group.
          MenuItem item;
          // delete only
          if (SyncCentral.isFlagged(syncId)) {
            if (ProtocolConstants.hasTypeThree(syncId)) {
              item = menu.add(R.string.str_delete_exchange);
            } else if (ProtocolConstants.isChannelToken(syncId))
              item = menu.add(R.string.str_delete_channel);
            else
              item = menu.add(R.string.str_delete_group);
            item.setIntent(intent);
          }
          // exit + delete
          else {
            // Unflagged tokens: channels get forward when channel visibility allows it, blocked
            // ones get an exit entry with the same exchange-first precedence, and channels also
            // get clear chat.
            boolean isChannel = ProtocolConstants.isChannelToken(syncId);

            if (isChannel) {
              if(SyncService.INSTANCE.visibilityFacade.channelVisibility.canForward(syncId)) {
                item = menu.add(R.string.str_forward_channel);
                item.setIntent(intent);
              }
            }
            if(cep.isBlocked(syncId)) {
              if (isChannel) {
                item = menu.add(ProtocolConstants.hasTypeThree(syncId)?R.string.str_exit_exchange:R.string.str_exit_channel);
              } else {
                item = menu.add(ProtocolConstants.hasTypeThree(syncId)?R.string.str_exit_exchange:R.string.str_exit_group);
              }
              item.setIntent(intent);
            }
              if(isChannel) {
                        menu.add(R.string.str_clear_chat).setIntent(intent);
              }
          }
        }
        else if(ProtocolConstants.isFacetToken(syncId)) {
          ChatItem chatItem = (ChatItem) SyncCentral.getChatHandler(syncId);
          boolean isOwner = chatItem!=null && ((FacetRecord) chatItem).isOwnedByMe();
          EnterpriseFacet enterpriseFacet =  SyncService.INSTANCE.enterpriseCentral.getFacetFor(syncId);
          // Owners, and non-owners whose enterprise facet allows role changes, get change-role
          // plus shortcut. Everyone else gets the shortcut only, and a missing chat item counts as
          // not owned.
          if(isOwner) {
            menu.add(R.string.str_change_role).setIntent(intent);
            menu.add(R.string.str_ensure_shortcut).setIntent(intent);
          } else if (enterpriseFacet != null && enterpriseFacet.canChangeRole()){
            menu.add(R.string.str_change_role).setIntent(intent);
            menu.add(R.string.str_ensure_shortcut).setIntent(intent);
          } else {
            menu.add(R.string.str_ensure_shortcut).setIntent(intent);
          }
          menu.add(R.string.str_view_info).setIntent(intent);
          // Owners are offered transfer-admin; everyone else gets exit.
          if(chatItem != null && ((FacetRecord)chatItem).isOwnedByMe() ) {
            menu.add(R.string.str_transfer_admin).setIntent(intent);
          } else {
              menu.add(R.string.str_exit_facet).setIntent(intent);
          }
        }
      }
    }

  }
}
