/*
 * Runs the app's main screen: a side drawer, a tab pager with pins, channels and recent chats, a
 * floating action button and a bottom bar, all driven by toolbar, list, broadcast and
 * activity-result callbacks. registerExtraActions builds the whole view tree and every controller
 * field, so every later callback that touches mainScreen, tabController, fabController,
 * bottomBarController, menuHelper or tipBanner needs it to have run first. Broadcast actions
 * registered there reach onBroadcast, which updates the toolbar and menus and then passes each
 * intent on to the three tab views and the drawer. Page handlers registered there report back
 * through the listener and deliver methods further down. onResume re-sends any profile name or
 * photo change still marked pending in the self preferences and then refreshes everything.
 */
package com.lorvalix.view.main;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.sync.model.GroupItem;
import app.library.tree.Item;
import app.library.tree.ItemEntry;
import app.library.tree.ItemType;
import app.library.tree.SourcedItem;
import app.ui.util.ActivityLauncher;
import app.ui.util.SelfPrefs;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.cache.store.DiskCacheChannelEvraLioIds;
import app.enterprise.EnterpriseFacet;
import chat.media.MediaGate;
import app.facet.db.FacetRecord;
import evralio.cache.EvraLioEntry;
import app.notify.contact.ChannelContact;
import app.db.roster.RosterFilter;
import app.conversation.filter.ChannelVisibility;
import app.conversation.filter.SessionChecker;
import app.task.send.PhoneDirQueryTask;
import app.tasks.AcceptQrCodeTask;
import app.sync.task2.ProfilePhotoUploadTask;
import app.ui.AndroidUtils;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.contact.activity.MenuBuilder;
import app.ui.arrow.ArrowHelper;
import app.torrifen.bridge.ResultCallback;
import app.cart.view.CatalogStore;
import app.chat.poll.PollDialog;
import app.core.view.picker.result.FileResultHelper;
import app.main.tabs.FabController;
import app.main.tabs.ItemSelectionListener;
import app.main.tabs.MainActivityMenuHandler;
import app.main.tabs.MainFabController;
import app.main.tabs.MainPagerAdapter;
import app.main.tabs.TipBanner;
import app.main.cache.PendingItems;
import app.main.drawer.MainDrawerAdapter;
import app.chat.forward.BrowseChannel;
import app.chat.forward.ChannelBrowser;
import app.chat.forward.ContactSearch;
import app.chat.forward.DeepLinkGet;
import app.chat.forward.EnterpriseChangeRole;
import app.chat.forward.FacetExit;
import app.chat.forward.FacetTransferAdmin;
import app.chat.forward.GroupExit;
import app.chat.forward.MixSharedPollsGet;
import app.chat.forward.PollGet;
import app.chat.forward.PollVotesBrowser;
import app.chat.forward.SingleUpdate;
import contact.DataInput;
import contact.ProtocolConstants;
import app.binary.ByteReader;
import app.form.logic.Settings2;
import app.contact.model.ContactRecord;
import app.notify.contact.ContactEntry;
import app.poll.vote.PollStateView;
import app.enterprise.editor.ChatGroup;
import app.enterprise.editor.EnterpriseEditor;
import app.token.Token;
import app.util.Utils;

import com.google.zxing.integration.android.IntentIntegrator;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.browser.single.TorriFenSingle;
import com.weltatix.dto.entity.DtoSignal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends ActionBarActivityBase implements ItemSelectionListener, ActionToolbar.SettingsAction,
        ActionToolbar.ForwardAction, ActionToolbar.NavigationClickable, ArrowHelper.Listener, ResultCallback,
        ActionToolbar.SearchListener, SingleUpdate.SingleUpdateListener, DeepLinkGet.DeepLinkListener, BrowseChannel.BrowseChannelListener,
        ActionToolbar.RefreshAction, ActionToolbar.TableReportAction, PollGet.PollGetListener, EnterpriseChangeRole.EnterpriseChangeRoleListener, ContactSearch.ContactSearchListener {
    /**
     * Elapsed-realtime stamp of the last accepted click on the expandable item with code 32, used
     * to drop repeat clicks within one second.
     */
    public long lastClickTime;
    public TipBanner tipBanner;
    public View drawerContainer;
    public DrawerLayout drawerLayout;
    /**
     * Tab index passed to runSearchAfterDelay after an item opens; it starts at 1 and nothing in
     * this class assigns it again.
     */
    public int currentTabIndex = 1;

    /**
     * Drawer adapter that inflates the activity's content view, so it is created before any
     * findViewById call in registerExtraActions.
     */
    public MainDrawerAdapter mainScreen;
    public MainPagerAdapter tabController;
    public FabController fabController;
    public MainFabController bottomBarController;
    public MenuBuilder menuHelper;

    /**
     * Routes the toolbar's settings action through the same menu handler path as the settings menu
     * item, so both behave the same way.
     */
    @Override
    public void openSettings() {
    	((MainActivityMenuHandler) getMenuHandler()).handleItemId(R.id.menu_settings);
    }

    @Override
    public void forward() {
        // Opens the forward flow for the signed-in user's own single id, under the tag
        // "ForwardChannel".
        ActivityLauncher.forwardChannel(this, ActivityLauncher.getSingleUserId(), "ForwardChannel");
    }

    @Override
    public void registerExtraActions(IntentFilter filter, Bundle savedInstanceState) {
        // Registers twelve page handlers; their results come back to this activity through the
        // listener interfaces it implements, such as deliver and onSelected.
        registerPageHandler(new SingleUpdate());
        registerPageHandler(new FacetExit());
        registerPageHandler(new ChannelBrowser());
        registerPageHandler(new PollVotesBrowser());
        registerPageHandler(new DeepLinkGet());
        registerPageHandler(new FacetTransferAdmin());
        registerPageHandler(new PollGet());
        registerPageHandler(new BrowseChannel());
        registerPageHandler(new GroupExit());
        registerPageHandler(new EnterpriseChangeRole());
        registerPageHandler(new MixSharedPollsGet());
        registerPageHandler(new ContactSearch());

        // The menu handler is installed before the content is built because later steps here cast
        // getMenuHandler() to MainActivityMenuHandler.
        setMenuHandler(new MainActivityMenuHandler(this));
        setDefaultKeyMode(Activity.DEFAULT_KEYS_DISABLE);
        // Twenty broadcast actions are added to the filter; each one that arrives goes through
        // onBroadcast, and every one is also handed to the tab views and the drawer.
        filter.addAction("RefreshSingles");
        filter.addAction("RefreshGroups");
        filter.addAction("RefreshRecents");
        filter.addAction("RefreshPoll");
        filter.addAction("RefreshPollList");
        filter.addAction("RefreshSingle");
        filter.addAction("RefreshOnline");
        filter.addAction("RefreshGroup");
        filter.addAction("RefreshMessage");
        filter.addAction("RefreshMessages");
        filter.addAction("RefreshAudioTrack");
        filter.addAction("ProfilePhotoUploadComplete");
        filter.addAction("LocalPhoneDirComplete");
        filter.addAction("GroupCreated");
        filter.addAction("RefreshLocale");
        filter.addAction("RefreshFacet");
        filter.addAction("RefreshFacets");
        filter.addAction("RefreshDashboard");
        filter.addAction("RefreshDashboardFailed");
        filter.addAction("RefreshReport");

        mainScreen = new MainDrawerAdapter(this);
        // The drawer adapter inflates the root layout, so drawer_layout and drawerContainer can
        // only be found after this call.
        setContentView(mainScreen.inflateView());
        mainScreen.bindSelfDetail();
        mainScreen.bindSyncappCard();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerContainer = findViewById(R.id.drawerContainer);
        // The tab, FAB and bottom bar controllers all take this activity and are built after
        // setContentView, which gives them their views.
        tabController = new MainPagerAdapter(this);
        fabController = new FabController(this);
        bottomBarController = new MainFabController(this);
        // The drawer's list gets its data now: its adapter drops the broadcasts (own name, status,
        // photo) that arrive before it has a data source.
        mainScreen.selectCurrentItem();
        menuHelper = new MenuBuilder(this, true);
        tipBanner = new TipBanner(this);
        // Opens on the channels tab, looked up by type so it stays correct if the tab order
        // changes.
        int channelsIndex = tabController.indexOfTab(MainPagerAdapter.TabType.CHANNELS);
        tabController.pager.setCurrentItem(channelsIndex);

        // A deep-link token from the launching intent takes precedence; the stored referrer code
        // is only a fallback when the intent carries none.
        String mCode = getIntent().getStringExtra("DeepLinkToken");
        if (mCode == null) {
            mCode = ActivityLauncher.getPrefStore().getString2("PrefReferrerCode");
        }
        if (mCode != null) {
            AndroidUtils.hideKeyboard(this);
            Intent intent = new Intent(this, DeepLinkActivity.class);
            intent.putExtra("DeepLinkToken", mCode);
            // Request code 1037 brings the deep-link screen's result back to handleActivityResult,
            // which shows the selected poll.
            startActivityForResult(intent, 1037);
        }

        // Reads the launching intent through the menu handler's activity reference.
        Intent intent = ((MainActivityMenuHandler) getMenuHandler()).activity.getIntent();
        if(intent.hasExtra("SyncId")) {
            Token token = ActivityLauncher.pollIdFromString(intent.getStringExtra("SyncId"));
            // Only user tokens are considered, and only when the roster filter, fetched as
            // component 106, reports the token as blocked, does it become the active enterprise
            // and the current chat.
            if (ProtocolConstants.isUserToken(token)) {
                RosterFilter blocklist = (RosterFilter) ActivityLauncher.getComponent((byte) 106);
                if (blocklist.isBlocked(token)) {
                    ActivityLauncher.getPrefStore().setActiveEnterprise(token);
                    SyncService.INSTANCE.enterpriseCentral.updateChat(token);
                }
            }
        }
    }

    @Override
    public void onItemSelected(RecyclerView recyclerView, Item item, boolean selection) {
        if (!item.isExpandable()) {
            if (item.isCurrent()) {
                Token item2 = ((SourcedItem) item).getSource();
                // Switching to a type-nine source hides the FAB and updates the enterprise chat;
                // the drawer is only closed when selection is false.
                if (item2.isTypeNine()) {
                    fabController.setVisible(false);
                    SyncService.INSTANCE.enterpriseCentral.updateChat(item2);
                    if (!selection) {
                        openDrawer();
                    }
                }
            }
        } else {
            ItemType node = (ItemType) item;
            // Codes not listed below fall through and do nothing.
            switch (node.code) {
                case 31:
                    ActivityLauncher.startSingleSelector(this, new Token[]{ActivityLauncher.getSingleUserId()}, false, true);
                    break;
                case 32:
                    // Ignore repeated clicks within one second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    // Online, the action runs for this activity's id; offline, the poll finder
                    // opens instead. Either way a search runs on the current tab after 500 ms.
                    if (AndroidUtils.isNetworkAvailable()) {
                        ActivityLauncher.executeForId(getActivityId());
                    } else {
                        ActivityLauncher.findPoll(this);
                    }
                    tabController.runSearchAfterDelay(currentTabIndex, 500);
                    break;
                case 36:
                    ActivityLauncher.findContactField((ActionBarActivityBase) this, (String) null);
                    break;
                case 61:
                    // Without a session this code does nothing; with one, the enterprise state is
                    // cleared, the FAB reappears and the drawer closes.
                    if (SyncService.INSTANCE.visibilityFacade.serviceState.hasSession()) {
                        SyncService.INSTANCE.enterpriseCentral.clearState();
                        fabController.reshow();
                        openDrawer();
                    }
                    break;
                case 64:
                    ActivityLauncher.openAddContact(this);
                    break;
            }
        }
    }

    @Override
    public void onItemDeselected(RecyclerView recyclerView, Item item, boolean selection) {
        if (!item.isExpandable()) {
            SourcedItem feedItem = (SourcedItem) item;
            if (selection) {
                final Token chatToken = feedItem.getSource();
                // A current type-nine item switches chats in place; any item not of type nine gets
                // the list's context menu instead.
                if (feedItem.isCurrent() && chatToken.isTypeNine()) {
                    fabController.setVisible(false);
                    SyncService.INSTANCE.enterpriseCentral.updateChat(chatToken);
                }
                if (!chatToken.isTypeNine()) {
                    openContextMenu(recyclerView);
                }
            } else {
                if (feedItem.isCurrent()) {
                    Token source1 = feedItem.getSource();
                    // System tokens never open anything from here.
                    if (ProtocolConstants.isSystemToken(source1)) {
                        return;
                    }
                    // A poll token opens as a dialog only if its stored state exists and may be
                    // opened; otherwise it falls through and opens like any other chat.
                    if (ProtocolConstants.isPollToken(source1)) {
                        PollStateView state = SyncService.INSTANCE.dbPollCentral.lookup(source1);
                        if (state != null && ActivityLauncher.canOpenPoll(state)) {
                            tabController.runSearchAfterDelay(currentTabIndex, 500);
                            PollDialog.show(this, source1);
                            return;
                        }
                    }

                    // Chats that are not of type two or three skip the catalog check and open
                    // directly.
                    EnterpriseFacet enterpriseFacet = SyncService.INSTANCE.enterpriseCentral.getFacet();
                    if (source1.isTypeTwoOrThree()) {
                        GroupItem groupItem = (GroupItem) SyncCentral.getChatHandler(source1);
                        // A group opens as a catalog if the enterprise or the group itself says so
                        boolean isCatalog = false;
                        // The enterprise facet's per-group viewer setting is checked first, and
                        // the group's own "dataViewer" property is read only when that check does
                        // not already give "Catalog".
                        if (enterpriseFacet != null) {
                            EnterpriseEditor viewerSettings = enterpriseFacet.facet;
                            if (viewerSettings != null) {
                                ChatGroup viewer = viewerSettings.multicastsById.get(source1);
                                isCatalog = viewer != null && "Catalog".equals(viewer.dataViewer);
                            }
                        }
                        if (!isCatalog) {
                            isCatalog = groupItem != null
                                    && "Catalog".equals(((ChannelContact) groupItem).channelKey.properties.getValue("dataViewer"));
                        }
                        // The member id cache for the group is fetched on every open, catalog or
                        // not, before the access check reads members.
                        DiskCacheChannelEvraLioIds.fetchEvraLioIds(source1, (AtomicBoolean) null, true);

                        if (isCatalog) {
                            ChannelVisibility channelVisibility =
                                    SyncService.INSTANCE.visibilityFacade.channelVisibility;
                            EnterpriseFacet session = channelVisibility.getCurrentSession();
                            boolean isAllowedForContact = false;
                            // With a session, the first member that passes any of three checks
                            // grants access: a public tag on its resolved read roles, being public
                            // for that id, or the item itself being allowed in the session. An
                            // empty member list leaves access denied.
                            if (session != null) {
                                List<EvraLioEntry> groupMembers = (List<EvraLioEntry>) (List) session.getMemberNames(source1);
                                for (EvraLioEntry member : groupMembers) {
                                    boolean isAllowedForAll;
                                    // The current session is read again for each member; if it has
                                    // gone null since the loop began, the member counts as allowed
                                    // for all.
                                    if (channelVisibility.getCurrentSession() != null) {
                                        Settings2 settings = channelVisibility.helper.resolveSettings(member.evraLioId, channelVisibility.getCurrentSession());
                                        isAllowedForAll = channelVisibility.helper.hasPublicTag(channelVisibility.getCurrentSession(),
                                                settings == null ? null : settings.readRoles);
                                    } else {
                                        isAllowedForAll = true;
                                    }
                                    if (isAllowedForAll) {
                                        isAllowedForContact = true;
                                        break;
                                    } else if (channelVisibility.isPublicFor(member.evraLioId)) {
                                        isAllowedForContact = true;
                                        break;
                                    } else if (channelVisibility.isAllowedForItem(session, source1)) {
                                        isAllowedForContact = true;
                                        break;
                                    }
                                }
                            } else {
                                // Without a session, only the contact cards are checked, and any
                                // member public for its id is enough.
                                List<EvraLioEntry> groupMembers = (List<EvraLioEntry>) (List) SyncCentral.getContactCards(source1);
                                for (EvraLioEntry member : groupMembers) {
                                    if (channelVisibility.isPublicFor(member.evraLioId)) {
                                        isAllowedForContact = true;
                                        break;
                                    }
                                }
                            }

                            // A denied catalog runs with maxSelection 0 in the extras instead of
                            // opening the chat.
                            int maxSelection = 0;
                            if (!isAllowedForContact) {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("maxSelection", maxSelection);
                                ActivityLauncher.executeWithExtras(getActivityId(), source1, null, null, resultIntent);
                            } else {
                                ActivityLauncher.openChat(this, source1, false, false);
                            }
                        } else {
                            ActivityLauncher.openChat(this, source1, false, false);
                        }
                    } else {
                        ActivityLauncher.openChat(this, source1, false, false);
                    }
                    // Every chat open path through here, catalog or not, ends with a delayed
                    // search on the tab at currentTabIndex.
                    tabController.runSearchAfterDelay(currentTabIndex, 500);
                } else if (item.isHeader()) {
                    // A header item opens the contact field search with its key's string form.
                    ActivityLauncher.findContactField(this, ((ItemEntry) item).key.toString());
                }
            }
        }
    }

    @Override
    public void handleUnauthorized(Intent intent) {
        super.handleUnauthorized(intent);
        // Only error code 5 refreshes the tip banner; a missing extra reads as 0 and is ignored.
        byte errorCode = intent.getByteExtra("ErrorCode", (byte) 0);
        if (errorCode == 5) {
            tipBanner.updateTip();
        }
    }

    @Override
    public void createToolbar(int menuRes) {
        super.createToolbar(menuRes);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.PRIMARY);
        getToolbar().setTitleClickable(true);
        ActionToolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.applyStyle(ActionToolbar.ToolbarStyle.PRIMARY);
        }

        updateToolbar();
        Token self = ActivityLauncher.getPrefStore().getActiveEnterprise();

        getToolbar().setMenuItemVisible(R.id.menu_table_report, hasReportContent());

        // With an active enterprise set, the seven create, add, refresh, invite, forward and
        // settings items and the FAB are hidden. onBroadcast sets them again when a facet refresh
        // arrives.
        if (self != null) {
            getToolbar().setMenuItemVisible(R.id.menu_create_channel_text_menu, false);
            getToolbar().setMenuItemVisible(R.id.menu_create_group_text_menu, false);
            getToolbar().setMenuItemVisible(R.id.menu_contact_add_text_menu, false);
            getToolbar().setMenuItemVisible(R.id.menu_refresh, false);
            getToolbar().setMenuItemVisible(R.id.menu_invite_friends, false);
            getToolbar().setMenuItemVisible(R.id.menu_forward, false);
            getToolbar().setMenuItemVisible(R.id.menu_settings, false);
            fabController.setVisible(false);
        }
    }

    @Override
    public void onShow() {
        fabController.fab.hide();
    }

    @Override
    public void onHide() {
        ActionToolbar toolbar = getToolbar();
        if (toolbar != null && toolbar.isSearchVisible()) {
            fabController.reshow();
        }
    }

    @Override
    public void refresh() {
        // The toolbar hands the Refresh item here; its phone book sync is the menu handler's.
        ((MainActivityMenuHandler) getMenuHandler()).handleItemId(R.id.menu_refresh);
        // Unlike refreshAll, this also refreshes the drawer and does not rebuild the toolbar
        // title.
        tipBanner.updateTip();
        tabController.pinsView.refresh();
        tabController.channelsView.refresh();
        tabController.recentChatsView.refresh();
        mainScreen.refresh();
    }

    @Override
    public void showTableReport() {
        MenuItem cannedReports = getToolbar().findMenuItem(R.id.menu_table_report);
        if (cannedReports != null) {
            cannedReports.getSubMenu().clear();
            boolean singleDashboard = SyncService.INSTANCE.visibilityFacade.channelVisibility.getDashboardItems().size() == 1;
            if (singleDashboard) {
                try {
                    List<String> dashboardItems = SyncService.INSTANCE.visibilityFacade.channelVisibility.getDashboardItems();
                    // The list is fetched again here and opened only if it still holds one entry.
                    if (dashboardItems.size() == 1) {
                        ActivityLauncher.openDashboardItem(this, dashboardItems.get(0), null);
                    }
                } catch (Exception e) {
                }

            } else {
                menuHelper.addForKey((Menu) cannedReports.getSubMenu(), (String) null);
            }
        }
    }

    /**
     * True only when an enterprise facet chat exists and the dashboard list is non-empty, so
     * without a facet chat the dashboard list is never read.
     */
    public boolean hasReportContent() {
        if (SyncService.INSTANCE.enterpriseCentral.getFacetChat() == null) {
            return false;
        }
        List<String> report = SyncService.INSTANCE.visibilityFacade.channelVisibility.getDashboardItems();
        return !report.isEmpty();
    }

    public void openDrawer() {
        // Closes the drawer container with animation after a 200 ms delay; item taps, code 61 and
        // the back key all go through this.
        drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = MainActivity.this;
                activity.drawerLayout.closeDrawer(activity.drawerContainer, true);
            }
        }, 200L);
    }

    /**
     * Updates the toolbar, the tip banner and the three tab views, but not the drawer; onResume
     * and onNetworkConnected both end here.
     */
    public final void refreshAll() {
        updateToolbar();
        tipBanner.updateTip();
        tabController.pinsView.refresh();
        tabController.channelsView.refresh();
        tabController.recentChatsView.refresh();
    }

    public final void updateToolbar() {
        ActionToolbar toolbar = getToolbar();
        LinearLayout tlayout = (LinearLayout) toolbar.toolbar.findViewById(R.id.titleWrapper);
        // Clears the title wrapper's background before the title is restyled.
        tlayout.setBackgroundDrawable(null);

        if (toolbar.toolbar != null) {
            EmojiTextView titleView = (EmojiTextView) toolbar.toolbar.findViewById(R.id.title);
            if (titleView != null) {
                // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to
                // avoid scaling the value a second time.
                float titleSize = toolbar.toolbar.getResources().getDimension(R.dimen.font_17);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            }
        }

        updateTitle();
        // The unread badge is refreshed together with the title, so every toolbar update also
        // recounts it.
        bottomBarController.updateUnreadBadge();
    }

    @Override
    public void onNavigationIconClick() {
        // The drawer's list is reselected before the drawer opens, so it shows the current item.
        mainScreen.selectCurrentItem();
        drawerLayout.openDrawer(drawerContainer);
    }

    @Override
    public void onBackPressed() {
        ActionToolbar toolbar = getToolbar();
        // Back closes an open search first, then the drawer, and only then falls through to the
        // default behaviour.
        if (toolbar.isSearchVisible()) {
            toolbar.closeSearch();
        } else if (drawerLayout.isDrawerOpen(drawerContainer)) {
            openDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The three empty views are recomputed after a configuration change, such as a rotation,
        // that this activity handles itself.
        tabController.pinsView.updateEmptyView();
        tabController.channelsView.updateEmptyView();
        tabController.recentChatsView.updateEmptyView();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // menuHelper gets the first chance at the item, and the base class sees it only when
        // menuHelper returns false.
        return menuHelper.handleItemSelected(item, null) || super.onMenuItemClick(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        AndroidUtils.hideKeyboard(this);
    }

    @Override
    public void onResume() {
        // Each resume restyles the toolbar, releases media, queues a phone book query, refreshes
        // badges, retries pending profile changes, clears the screen-capture block flag and
        // refreshes all views.
        super.onResume();
        ActionToolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.applyStyle(ActionToolbar.ToolbarStyle.PRIMARY);
        }

        MediaGate.releaseAll();
        SyncService service = SyncService.INSTANCE;
        PhoneDirQueryTask phoneDirTask = new PhoneDirQueryTask(false);
        service.downloadQueue.enqueue(phoneDirTask);
        SyncService.INSTANCE.dbBadgeCentral.refresh();
        SelfPrefs p1 = ActivityLauncher.getFavoriteCache();

        // Upload a pending profile name change
        String upLoadName = p1.getCacheName();
        // "CacheName" holds a name still waiting for the server. If the stored name already equals
        // it, the marker is cleared; otherwise it is sent again with command 11.
        if (upLoadName != null) {
            String name = p1.getName();
            if (Utils.equalsSafe(name, upLoadName)) {
                p1.putStringCommit("CacheName", null);
            } else {
                ActivityLauncher.enqueueByteCommand(getActivityId(), (byte) 11, upLoadName, true);
            }
        } else if (p1.getName() == null) {
            String name = SyncCentral.getContactName(ActivityLauncher.getSingleUserId());
            ActivityLauncher.enqueueByteCommand(getActivityId(), (byte) 11, name, true);
        }

        // Upload a pending profile photo change
        SelfPrefs p2 = ActivityLauncher.getFavoriteCache();
        String uploadPhotoId = p2.getString2("CachePhoto");
        // For example, with "CachePhoto" and the stored photo id both "p1", the upload is done and
        // the marker is cleared. A different id whose file is gone is also cleared; otherwise the
        // file is queued for upload.
        if (Utils.equalsSafe(uploadPhotoId, p2.getPhotoId()) && uploadPhotoId != null) {
            p2.putStringCommit("CachePhoto", null);
        } else if (uploadPhotoId != null) {
            File file = SyncService.INSTANCE.attachmentCache.profileFile(uploadPhotoId);
            if (!file.exists()) {
                p2.putStringCommit("CachePhoto", null);
            } else {
                ProfilePhotoUploadTask uploadTask = new ProfilePhotoUploadTask(getActivityId(), file, null);
                SyncService.INSTANCE.downloadQueue.enqueue(uploadTask);
            }
        }
        ActivityLauncher.maybeRefreshChannel(getActivityId());
        // The screen-capture block preference is reset to false on every resume of this screen.
        ActivityLauncher.getPrefStore().putBoolean2("PrefBlockScreenCapture", false);
        refreshAll();
    }

    @Override
    public void notifyReady() {
        PollDialog.shareAndDismiss();
    }

    @Override
    public int getMenuId() {
        return R.menu.main_activity;
    }

    public final void updateTitle() {
        // Without an enterprise facet the title is the app name; with one, it is the display label
        // of the facet's chat id.
        EnterpriseFacet enterprise = SyncService.INSTANCE.enterpriseCentral.getFacet();
        String title;
        if (enterprise == null) {
            title = getResources().getString(R.string.app_name);
        } else {
            title = SyncCentral.getDisplayLabel(enterprise.getChatId());
        }
        getToolbar().setTitle(title);
    }

    @Override
    public void onNetworkConnected() {
        SyncService service = SyncService.INSTANCE;
        PhoneDirQueryTask phoneDirTask = new PhoneDirQueryTask(false);
        service.downloadQueue.enqueue(phoneDirTask);

        refreshAll();
        ActivityLauncher.maybeRefreshChannel(getActivityId());
    }

    @Override
    public void onNetworkDisconnected() {
        // Going offline only asks the recent chats view to refresh when idle.
        tabController.recentChatsView.refreshOnIdle();
    }

    @Override
    public void onSearchToggled(boolean expanded) {
        MainFabController bottomBar = this.bottomBarController;
        if (expanded) {
            if (bottomBar.scrollView.getTag() instanceof Integer) {
                HorizontalScrollView scrollView = bottomBar.scrollView;
                AndroidUtils.animateIntValue(scrollView, 0, 0, ((Integer) scrollView.getTag()).intValue(), null);
            }
        } else {
            // Remember the bar height so it can be restored when the search closes
            HorizontalScrollView scrollView = bottomBar.scrollView;
            scrollView.setTag(Integer.valueOf(scrollView.getHeight()));
            HorizontalScrollView collapsingView = bottomBar.scrollView;
            AndroidUtils.animateIntValue(collapsingView, 0, collapsingView.getHeight(), 0, null);
        }
        // The FAB shows only while expanded is true and there is no enterprise facet.
        fabController.setVisible(expanded && !SyncService.INSTANCE.enterpriseCentral.hasFacet());
        // On the recent chats tab, the filter is reset to an empty query, with the flag set to the
        // opposite of expanded.
        if (tabController.pager.getCurrentItem() == tabController.indexOfTab(MainPagerAdapter.TabType.RECENT_CHAT)) {
            tabController.searchWithFilter("", !expanded);
        }
    }

    @Override
    public void onSearchQueryChanged(String newText) {
        // A query on the channels tab runs a plain search, and on recent chats it runs the
        // filtered search; other tabs ignore it.
        if (tabController.pager.getCurrentItem() == tabController.indexOfTab(MainPagerAdapter.TabType.CHANNELS)) {
            tabController.search(newText);
        } else if (tabController.pager.getCurrentItem() == tabController.indexOfTab(MainPagerAdapter.TabType.RECENT_CHAT)) {
            tabController.searchWithFilter(newText, true);
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();

        Log.i("TestIssue", action);
        // Only a refresh of the user's own contact id updates the toolbar and tip banner.
        if ("RefreshSingle".equals(action)) {
            Token pollId1 = ActivityLauncher.pollIdFromString(intent.getStringExtra("ContactId"));
            if (Token.equalsNullSafe(pollId1, ActivityLauncher.getSingleUserId())) {
                updateToolbar();
                tipBanner.updateTip();
            }
        }

        if ("RefreshPoll".equals(action) || "RefreshAudioTrack".equals(action)) {
            PollDialog.refreshCurrent();
        }

        if ("LocalPhoneDirComplete".equals(action)) {
            // Only error code 1 shows the "contacts updated" toast; a missing extra reads as -1.
            int errorCode = intent.getIntExtra("ErrorCode", -1);
            if (errorCode == 1) {
                String updated = getString(R.string.arg_updated, getString(R.string.str_contacts));
                AndroidUtils.makeCenteredToast(updated);
            }
        }

        if ("GroupCreated".equals(action)) {
            // The progress dialog is dismissed before the created or failed toast, and the flag
            // chooses between the channel and group wording.
            dismissProgressDialog();
            boolean groupOrChannel = intent.getBooleanExtra("GroupOrChannel", false);
            String res = groupOrChannel ? getString(R.string.str_channel) : getString(R.string.str_group);
            boolean success = intent.getBooleanExtra("GroupOrChannelCreated", false);
            String groupCreated = success ? getString(R.string.arg_created, res) :
                    getString(R.string.arg_failed_to_create, res.toLowerCase());
            AndroidUtils.makeCenteredToast(groupCreated);
        }

        if ("RefreshLocale".equals(action)) {
            // A locale change rebuilds the whole activity so every string is loaded again.
            recreate();
        }

        if ("RefreshFacet".equals(action) ||
        "RefreshFacets".equals(action)) {
            SessionChecker checker = SyncService.INSTANCE.visibilityFacade.serviceState;
            // With no current user, the create, add and refresh items show; invite, forward and
            // settings follow the checker's noSession result.
            boolean noSession = ((SyncService) checker.provider).getCurrentUser() == null;
            ActionToolbar toolbar = getToolbar();
            toolbar.setMenuItemVisible(R.id.menu_create_channel_text_menu, noSession);
            toolbar.setMenuItemVisible(R.id.menu_create_group_text_menu, noSession);
            toolbar.setMenuItemVisible(R.id.menu_contact_add_text_menu, noSession);
            toolbar.setMenuItemVisible(R.id.menu_refresh, ((SyncService) checker.provider).getCurrentUser() == null);
            toolbar.setMenuItemVisible(R.id.menu_invite_friends, checker.noSession());
            toolbar.setMenuItemVisible(R.id.menu_forward, checker.noSession());
            toolbar.setMenuItemVisible(R.id.menu_settings, checker.noSession());
            toolbar.setMenuItemVisible(R.id.menu_table_report, hasReportContent());
            updateTitle();

            // The FAB shows either with a ready facet on the recent chats tab or whenever no facet
            // exists; with a facet in any other state its visibility is left unchanged.
            if (SyncService.INSTANCE.enterpriseCentral.hasFacet() && SyncService.INSTANCE.visibilityFacade.readiness.isReady() &&
                    tabController.tabTypeAt(tabController.getCurrentPosition()) == MainPagerAdapter.TabType.RECENT_CHAT) {
                this.fabController.setVisible(true);
                bottomBarController.updateFab();
            }
            if (!SyncService.INSTANCE.enterpriseCentral.hasFacet()) {
                this.fabController.setVisible(true);
                bottomBarController.updateFab();
            }

            EnterpriseFacet enterprise = SyncService.INSTANCE.enterpriseCentral.getFacet();
            String displayName = enterprise == null ? null : enterprise.getDisplayName();
            // The wallpaper path follows the enterprise display name, which is null without a
            // facet.
            SyncService.INSTANCE.wallpaperManager.applyPath(displayName);

            if (enterprise != null) {
                // A guest account shows the expired subtitle, an account of kind two shows payment
                // due, and any other account gets an empty subtitle.
                boolean allowedAction = enterprise.isGuestAccount() ||
                        (enterprise.account != null && ((FacetRecord) enterprise.account).isKindTwo());
                if (!allowedAction) {
                    toolbar.setSubtitle("");
                } else {
                    toolbar.setSubtitle(enterprise.isGuestAccount() ? getResources().getString(R.string.str_expired) : getResources().getString(R.string.str_payment_due));
                }
            } else {
                toolbar.setSubtitle("");
            }

            // When the "PrefRegUserDetail" flag is set, the user's own name replaces whatever
            // subtitle was set above.
            if (ActivityLauncher.getPrefStore().getBoolean2("PrefRegUserDetail")) {
                SelfPrefs prefStore = ActivityLauncher.getFavoriteCache();
                String selfLabel = prefStore.getName();
                getToolbar().setSubtitle(selfLabel);
            }

        }

        if ("RefreshDashboard".equals(action)) {
            dismissWorkingDialog();
            ActivityLauncher.openPollVotes(this, intent);
        } else if ("RefreshReport".equals(action)) {
            dismissWorkingDialog();
            ActivityLauncher.openPollVotes(this, intent);
        } else if ("RefreshDashboardFailed".equals(action)) {
            // The failure only dismisses the working dialog if its activity id matches this
            // activity's id; a missing extra reads as 0.
            long activityId = intent.getLongExtra("activityId", 0);
            if (activityId == getActivityId()) {
                dismissWorkingDialog();
            }
        }

        // Every broadcast, handled above or not, ends here and is passed to all three tab views
        // and, when present, the drawer.
        tabController.pinsView.onNewIntent(intent);
        tabController.channelsView.onNewIntent(intent);
        tabController.recentChatsView.onNewIntent(intent);
        if (mainScreen != null) {
            mainScreen.onNewIntent(intent);
        }
    }

    @Override
    public void onSelected(Token pollId) {
        if (ProtocolConstants.isPollToken(pollId)) {
            PollDialog.show(this, pollId);
        } else {
            Intent intent = new Intent(this, TorriFenSingle.class);
            ActivityLauncher.putEncodedUserExtra(intent, "ChatId", ProtocolConstants.SYSTEM_ID);
            ActivityLauncher.putEncodedUserExtra(intent, "PollId", pollId);
            // The info screen takes the chat's media strip, read on the service thread as BrowserLauncher reads it.
            SyncService.postNormal("MainActivity.onSelected", new Runnable() {
                @Override
                public void run() {
                    intent.putExtra("MediaStrip", new ArrayList<>(SyncService.INSTANCE.messages.getMessagesForContact(pollId)));
                    SyncService.INSTANCE.loadTracker.broadcastStartActivity(getActivityId(), TorriFenSingle.class, intent, -1);
                }
            });
        }
    }

    @Override
    public void handleActivityResult(int requestCode, Intent intent) {
        // The base class sees every result first; the switch then routes by request code, and a
        // null intent is tolerated only where it is checked.
        super.handleActivityResult(requestCode, intent);
        switch (requestCode) {
            case 1009: {
                // 1009 carries the edited profile name, trimmed; nothing is sent when it equals
                // the stored name.
                String data = AndroidUtils.getTrimmedExtra(intent, "Text");
                String existingName = ActivityLauncher.getFavoriteCache().getName();
                if (!Utils.equalsSafe(existingName, data)) {
                    // Pending until the server's data brings it back: the resume that follows sends
                    // it again rather than the fallback name of a user who has none.
                    ActivityLauncher.getFavoriteCache().putStringCommit("CacheName", data);
                    ActivityLauncher.enqueueByteCommand(getActivityId(), (byte) 11, data, false);
                }
                break;
            }
            case 1012:
                // A result flagged as coming from a group creator is passed on as 1017; any other
                // result, including a null intent, switches to the first tab.
                if (intent != null && intent.getBooleanExtra("IsGroupCreator", false)) {
                    tabController.handleResult(1017, intent);
                } else  {
                    tabController.pager.setCurrentItem(0);
                }
                break;
            case 1037: {
                // A deep-link screen closed without a result returns no intent, and nothing is
                // shown then.
                if (intent == null) {
                    break;
                }
                Token selectedId = ActivityLauncher.pollIdFromString(intent.getStringExtra("PollId"));

                PollDialog.show(this, selectedId);
                break;
            }
            case 6709: {
                // The drawer's photo state is reset before the cropped file is read, so it resets
                // even when no file comes back.
                mainScreen.resetPhotoState();
                File imageResultFile = FileResultHelper.fromIntent(intent);
                if (imageResultFile != null) {
                    ProfilePhotoUploadTask uploadTask = new ProfilePhotoUploadTask(getActivityId(), imageResultFile, null);
                    startBusyTask(uploadTask);
                }
                break;
            }
            case 1017:
            case 1018:
                // 1017 and 1018 are handled entirely by the tab controller.
                tabController.handleResult(requestCode, intent);
                break;
        }
        // QR code scan result
        if (49374 == requestCode && intent != null) {
            // The scan result is parsed as RESULT_OK regardless of the real result code, and only
            // non-null contents queue the accept task.
            String code = IntentIntegrator.parseActivityResult(requestCode, RESULT_OK, intent).getContents();
            if (code != null) {
                SyncService.INSTANCE.downloadQueue.enqueue(new AcceptQrCodeTask(code));
            }
        }
    }

    @Override
    public void onTitleClick() {
        // Tapping the title opens the facet chat's contact only when an enterprise facet exists.
        if (SyncService.INSTANCE.enterpriseCentral.hasFacet()) {
            ActivityLauncher.launchBrowserContact(this, SyncService.INSTANCE.enterpriseCentral.getFacetChat());
        }
    }

    @Override
    public void deliver(BrowseChannel baseTask, Intent intent, DataInput data) {
        // Empty or null data is ignored. Otherwise a nested buffer is read, its leading string is
        // skipped, and the rest goes to the catalog screen.
        ByteReader reader = (ByteReader) data;
        if (reader == null || !reader.hasRemaining()) {
            return;
        }
        ByteReader reader2 = (ByteReader) reader.readBuffer();
        reader2.readString();
        CatalogStore.openCatalog(MainActivity.this, reader2, intent, null, null, false);
    }

    @Override
    public void deliver(PollStateView state, Bundle args) {
        // A delivered poll state opens its item form straight away.
        ActivityLauncher.openItemForm(this, state, 0, true, true);
    }

    @Override
    public void deliver(Intent intent) {
        if (mainScreen != null) {
            mainScreen.refresh();
        }
        String progressId = intent.getStringExtra("RpcProgressId");
        String result = "";
        if (String.valueOf(11).equals(progressId)) {
            String name = SyncService.INSTANCE.context.getString(R.string.str_name);
            result = SyncService.INSTANCE.context.getString(R.string.arg_updated, name);
        } else if (String.valueOf(12).equals(progressId)) {
            String name = SyncService.INSTANCE.context.getString(R.string.str_status);
            result = SyncService.INSTANCE.context.getString(R.string.arg_updated, name);
        } else if (String.valueOf(13).equals(progressId)) {
            String name = SyncService.INSTANCE.context.getString(R.string.str_photo);
            result = SyncService.INSTANCE.context.getString(R.string.arg_updated, name);
        }
        if (!result.isEmpty()) {
            AndroidUtils.makeCenteredToast(result);
        }

    }


    @Override
    public void onSearchAction() {
    }

    @Override
    public void onRoleChanged(String roleName) {
    }

    @Override
    public void onSignal(DtoSignal signal) {
        // Every signal delivered here shows the same fixed toast, whatever it contains.
        AndroidUtils.showToast(R.string.str_nothing_to_see, new Object[0]);
    }

    @Override
    public void deliver(Intent intent, int maxSelection, List<ContactEntry> entries) {
        List<ContactRecord> contacts = new ArrayList<>(entries.size());
        for (ContactEntry entry : entries) {
            contacts.add(new ContactRecord.ContactBasic(null, entry.name, null, null, null, null, null,
                    new HashMap<String, String>(), entry.contactId, null, entry.createdAt));
        }
        PendingItems.getInstance().items = contacts;

        // Only maxSelection 101 opens the contact selector. Its title is the enterprise chat name
        // with a "select contacts" label, or the "select contacts" title alone without a facet.
        if (maxSelection == 101) {
            EnterpriseFacet enterprise = SyncService.INSTANCE.enterpriseCentral.getFacet();
            String title;
            String channelName;

            if (enterprise != null) {
                title = enterprise.getChatName();
                channelName = getString(R.string.str_select_contacts);
            } else {
                title = getString(R.string.str_select_contacts);
                channelName = "";
            }
            ActivityLauncher.openContactSelector(this, title, channelName, null, true, false);
        }
    }

}
