/*
 * Shows one settings sub-page, picked by the "Title" intent extra: privacy, chat, notification,
 * account or help rows in a RecyclerView. registerActions reads the title and the network state,
 * then creates SettingItemAdapter. Its buildItems compares that title with string resources to
 * choose the rows and gives each row a sequential key. Resuming, broadcasts and picker results
 * each rebuild the rows and queue a refresh, so the list shows preferences written elsewhere. The
 * adapter maps each row's type code to a view holder and binds it, and a long press runs the row's
 * own onClick.
 */
package com.lorvalix.view.updater.settings;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.ItemType;
import app.sync2.SyncService;
import app.locale.LocaleManager.Language;
import app.wallpaper.WallpaperManager.WallpaperType;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.ui.selector.BaseActivity;
import app.browser.viewholder.CheckListItemHolder;
import app.browser.viewholder.GapHolder;
import app.browser.viewholder.NoPhotoViewHolder;
import app.browser.viewholder.NudgeViewHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.browser.viewholder.TextViewHolder;
import app.chat.forward.PrivacyUpdate;
import app.updater.settings.items.ClearStickersItem;
import app.updater.settings.items.DebugDashboardItem;
import app.updater.settings.items.DeleteAccountItem;
import app.updater.settings.items.DeveloperSettingsItem;
import app.updater.settings.items.LanguageItem;
import app.updater.settings.items.MediaDownloadItem;
import app.updater.settings.items.NotificationToneItem;
import app.updater.settings.items.PhoneNumberItem;
import app.updater.settings.items.PickerItem;
import app.updater.settings.items.PrivacyItem;
import app.updater.settings.items.PrivacyOptionItem;
import app.updater.settings.items.ProxyItem;
import app.updater.settings.items.SettingItem;
import app.updater.settings.items.TermsItem;
import app.updater.settings.items.ToggleItem;
import app.updater.settings.items.VersionItem;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import contact.ProtocolConstants;
import app.util.StringUtils;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the adapter and routes picker results into preferences or the wallpaper manager before
 * rebuilding the rows.
 */
public class SettingItemDetail extends BaseActivity implements ActionToolbar.DeleteAction {

    /**
     * Gates the privacy and account lists in buildItems. It starts true only if the network is
     * available when the page opens, and onAfterBroadcast sets it to true.
     */
    public boolean isAccountReady = false;
    /**
     * Must be set before the adapter is built, because buildItems compares it with string
     * resources to choose the rows. A null title throws there.
     */
    public String title;
    public SettingItemAdapter adapter;
    /**
     * Banner shown in place of the settings list. buildItems hides it again whenever one of its
     * branches produced a list.
     */
    public View noInternetView;

    @Override
    public void registerActions(IntentFilter filter) {
        registerPageHandler(new PrivacyUpdate());

        filter.addAction("RefreshSingles");
        filter.addAction("RefreshSingle");

        // Read before the adapter is created, because the adapter's constructor already calls
        // buildItems and needs the title.
        title = getIntent().getStringExtra("Title");

        if (AndroidUtils.isNetworkAvailable())
            isAccountReady = true;

        adapter = new SettingItemAdapter(this, R.layout.base_activity_intercept_network);
        View view = adapter.inflateView();

        setContentView(view);
        // Assigned only after the adapter's first buildItems has run, which is why buildItems
        // checks this view for null.
        noInternetView = view.findViewById(R.id.no_internet_view);
        noInternetView.setVisibility(View.GONE);

        if (!isAccountReady && title.equals(getResources().getString(R.string.str_privacy_settings))
                || title.equals(getResources().getString(R.string.str_account_setting))) {
            noInternetView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void createToolbar(int style) {
        super.createToolbar(style);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        // This page has no delete action, so the shared toolbar's delete item is hidden here and
        // again in onMenuRefreshed.
        getToolbar().toolbar.getMenu().findItem(R.id.menu_delete).setVisible(false);
    }

    @Override
    public void deleteItem() {}

    @Override
    public void onAfterBroadcast() {
        // A broadcast marks the account as ready, so the next rebuild can include the privacy or
        // account list that was held back.
        isAccountReady = true;
        adapter.buildItems();
        adapter.refreshOnIdle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds on every resume so that values changed in screens opened from these rows show
        // up on return.
        adapter.buildItems();
        adapter.refreshOnIdle();
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Skips the call while adapter is still null; adapter is only created inside
        // registerActions.
        if (adapter != null) adapter.handleIntent(intent);
    }

    @Override
    public void onMenuRefreshed(Menu menu) {
        menu.findItem(R.id.menu_delete).setVisible(false);
        // The shared menu's cart and deleted-contact items are other screens'; the refresh after a
        // privacy change would show them.
        menu.findItem(R.id.menu_cart).setVisible(false);
        menu.findItem(R.id.show_deleted_contact).setVisible(false);
    }

    @Override
    public void handleActivityResult(int request, Intent data) {
        switch(request) {
            // Both wallpaper request codes share this handling. A result whose Action extra is
            // "ActionCancel" changes nothing. Any other result, including one with no Action
            // extra, applies the returned type and details, with WallpaperType.None used when the
            // type extra is missing.
            case 1034:
            case 1035:
                if (!data.hasExtra("Action")
                        || !data.getStringExtra("Action").equals("ActionCancel")) {
                    int type = data.getIntExtra("WallpaperType", WallpaperType.None.value);
                    String details = data.getStringExtra("Details");
                    WallpaperType wallpaperType = WallpaperType.fromValue(type);
                    SyncService.INSTANCE.wallpaperManager.apply(wallpaperType, details);
                }
                break;
            case 1013:
                // The three tone request codes differ only in the preference key they write:
                // single chats, groups or channels. These are the same keys passed to the
                // NotificationToneItem rows, and the rebuild afterwards shows the newly picked
                // tone.
                Uri ringUri1 = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                ActivityLauncher.getPrefStore().putToneUri("PrefNotificationToneSingle", ringUri1);
                adapter.buildItems();
                adapter.refreshOnIdle();
                break;
            case 1014:
                Uri ringUri2 = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                ActivityLauncher.getPrefStore().putToneUri("PrefNotificationToneGroup", ringUri2);
                adapter.buildItems();
                adapter.refreshOnIdle();
                break;
            case 1015:
                Uri ringUri3 = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                ActivityLauncher.getPrefStore().putToneUri("PrefNotificationToneChannel", ringUri3);
                adapter.buildItems();
                adapter.refreshOnIdle();
                break;
            default:
                // Request codes not handled here fall through to the base activity.
                super.handleActivityResult(request, data);
                break;
        }
    }

    /**
     * Builds and binds the rows for whichever sub-page the host's title selects. It also acts as
     * its own selection listener.
     */
    public static class SettingItemAdapter extends SelectableAdapter
            implements SelectableAdapter.SelectionListener {

        public SettingItemAdapter(ActionBarActivityBase activity, int itemLayoutId) {
            super(activity, itemLayoutId, null);
            // Builds rows during construction, so the host activity must already hold its title.
            buildItems();
        }

        public final void buildItems() {
            // Works only with a SettingItemDetail host; for any other activity the cast throws
            // ClassCastException.
            SettingItemDetail activity = (SettingItemDetail) hostActivity;
            // One slot. At most one branch below fills it; if none matches it stays null.
            ItemContainer[] groups = new ItemContainer[1];

            // Keys count up from zero in the order rows are added, so they are positions within
            // this build only. For example, the privacy page with the tip shown gets keys 0
            // through 7, and without the tip 0 through 6.
            int key = 0;
            // The privacy list is built only when isAccountReady is true. Otherwise the later
            // title checks also fail and groups[0] stays null.
            if (activity.title.equals(resources().getString(R.string.str_privacy_settings))
                    && activity.isAccountReady) {
                List<Item> list = new ArrayList<>();

                list.add(createTextItem(28, key++, R.string.btn_manage_my_personal_info));
                list.add(new PrivacyItem(activity, key++, (byte) 21));

                // The level for code 21 is extracted from the favorite cache's packed privacy
                // value. When that level maps to the "nobody" label, a tip row is added straight
                // after that privacy row.
                byte level = ProtocolConstants.extractPrivacy((byte) 21,
                        ActivityLauncher.getFavoriteCache().getPrivacyVar());
                if (PrivacyItem.lastSeenLabels[level] == R.string.str_nobody) {
                    list.add(createTextItem(29, key++, R.string.str_settings_last_seen_tip));
                }
                list.add(new PrivacyItem(activity, key++, (byte) 20));
                list.add(new PrivacyItem(activity, key++, (byte) 22));

                // Type 33 with string id 0 makes an untitled gap row, which onBindViewHolder
                // leaves unbound.
                list.add(createTextItem(33, key++, 0));

                list.add(new PrivacyOptionItem(activity, key++, (byte) 61));
                list.add(new PrivacyOptionItem(activity, key++, (byte) 62));

                groups[0] = new ItemList(list);
            } else if (activity.title.equals(resources().getString(R.string.str_chat_settings))) {
                // A stored value equal to a language's code or to its enum constant name selects
                // that language. Anything else, including null, leaves English.
                String code = ActivityLauncher.getPrefStore().getAppLanguage();
                Language language = Language.English;
                for (Language lang : Language.values()) {
                    if (lang.code.equals(code) || lang.name().equals(code)) {
                        language = lang;
                        break;
                    }
                }

                // The row shows the enum's toString, not the stored code.
                String title = language.toString();
                List<Item> list = new ArrayList<>();
                list.add(new LanguageItem(activity, key++, title));
                list.add(new MediaDownloadItem(activity, key++, ActivityLauncher.getPrefStore().getMediaDownload()));
                list.add(new ToggleItem(activity, key++, R.string.str_enter_is_send, R.string.str_enter_key_will_send_message,
                        R.string.str_enter_key_will_add_new_line, "PrefEnterIsSend"));
                // Type 34 is bound through TextViewHolder with only its title set.
                list.add(new PickerItem(activity, 34, key++, R.string.str_wallpaper));
                list.add(new ClearStickersItem(activity, key++));

                groups[0] = new ItemList(list);
            } else if (activity.title.equals(resources().getString(R.string.str_notification_settings))) {

                List<Item> list = new ArrayList<>();
                // Passes the same string as both the second and third text arguments.
                list.add(new ToggleItem(activity, key++, R.string.str_conversation_tones,
                        R.string.str_play_sound_for_messages, R.string.str_play_sound_for_messages, "PrefConversationTones"));

                // The three blocks below each repeat a gap, a heading, a tone row and vibrate and
                // light toggles, for single chats, groups and channels, each with its own
                // preference keys.
                list.add(createTextItem(33, key++, 0));
                list.add(createTextItem(28, key++, R.string.str_messages));
                list.add(new NotificationToneItem(activity, key++, "PrefNotificationToneSingle"));
                list.add(new ToggleItem(activity, key++, R.string.str_vibrate, "PrefNotificationVibrateSingle"));
                list.add(new ToggleItem(activity, key++, R.string.str_light, "PrefNotificationLedSingle"));

                list.add(createTextItem(33, key++, 0));
                list.add(createTextItem(28, key++, R.string.str_groups));
                list.add(new NotificationToneItem(activity, key++, "PrefNotificationToneGroup"));
                list.add(new ToggleItem(activity, key++, R.string.str_vibrate, "PrefNotificationVibrateGroup"));
                list.add(new ToggleItem(activity, key++, R.string.str_light, "PrefNotificationLedGroup"));

                list.add(createTextItem(33, key++, 0));
                list.add(createTextItem(28, key++, R.string.str_channels));
                list.add(new NotificationToneItem(activity, key++, "PrefNotificationToneChannel"));
                list.add(new ToggleItem(activity, key++, R.string.str_vibrate, "PrefNotificationVibrateChannel"));
                list.add(new ToggleItem(activity, key++, R.string.str_light, "PrefNotificationLedChannel"));

                groups[0] = new ItemList(list);

            } else if (activity.title.equals(resources().getString(R.string.str_account_setting))
                    && activity.isAccountReady) {
                // Reached only when the account title matches and isAccountReady is true.
                List<Item> list = new ArrayList<>();
                list.add(new PhoneNumberItem(activity, key++));
                list.add(new DeleteAccountItem(activity, key++));

                groups[0] = new ItemList(list);

            } else if (activity.title.equals(resources().getString(R.string.str_help_setting))) {
                List<Item> list = new ArrayList<>();
                list.add(new VersionItem(key++, this));
                list.add(createTextItem(33, key++, 0));
                list.add(new TermsItem(activity, key++));

                // Developer, proxy and debug rows only appear once the version row has turned the
                // debug report on.
                if (ActivityLauncher.getPrefStore().isDebugReportEnabled()) {
                    list.add(new DeveloperSettingsItem(key++));

                    // The stored proxy value is handed to ProxyItem along with the activity and
                    // the row's key.
                    final String host = ActivityLauncher.getPrefStore().getString2("PrefEnterpriseProxy");
                    list.add(new ProxyItem(activity, host, key++));

                    list.add(new DebugDashboardItem(activity, key++));
                }

                groups[0] = new ItemList(list);
            }

            // The null check covers the constructor's first build, which runs before the activity
            // has looked up this view. When no branch matched, the banner keeps its current
            // visibility.
            if (activity.noInternetView != null && groups[0] != null)
                activity.noInternetView.setVisibility(View.GONE);

            // Replaces the whole data source on each call; callers follow with refreshOnIdle to
            // redraw.
            setDataSource(new ItemGroup(groups));
        }

        public final SettingItem createTextItem(int type, long key, int stringId) {
            // String id 0 gives an empty title instead of a resource lookup, which is how gap rows
            // are made.
            return new SettingItem(type, key, stringId == 0 ? "" : hostActivity.getString(stringId), null);
        }

        // ---------------------------------------------------------------------------------
        // method SelectableAdapter
        // ---------------------------------------------------------------------------------

        @Override
        public void handleIntent(Intent intent) {
            // Every broadcast passed in, whatever its action, triggers a full rebuild and a
            // refresh.
            buildItems();
            refreshOnIdle();
        }

        // ---------------------------------------------------------------------------------
        // method RecyclerView.Adapter
        // ---------------------------------------------------------------------------------

        @Override
        public int getItemViewType(int i) {
            // The view type is the item's own type code, so the codes below must match the codes
            // of the rows buildItems creates.
            return typeOf(getSelectableItem(i));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            SelectableViewHolder holder;
            // Any code without a case here throws IllegalArgumentException when a holder is
            // created.
            switch (type) {
                case 28:
                    holder = new NudgeViewHolder(parent, this);
                    break;

                case 29:
                case 34:
                    holder = new TextViewHolder(parent, this);
                    break;

                // Types 30 and 32 wrap their secondary text over several lines instead of cutting
                // it off with an ellipsis.
                case 30:
                case 32:
                    NoPhotoViewHolder noPhotoViewHolder = new NoPhotoViewHolder(parent, this, false);
                    holder = noPhotoViewHolder;
                    noPhotoViewHolder.secondaryText.setEllipsize(null);
                    noPhotoViewHolder.secondaryText.setSingleLine(false);
                    noPhotoViewHolder.secondaryText.setHorizontallyScrolling(false);
                    break;

                // Type 31 reuses the checklist holder as a switch row. Check handling is
                // suppressed, the photo and checkbox are hidden, the switch is shown and the lower
                // text wraps.
                case 31:
                    holder = new CheckListItemHolder(parent, this);
                    ((CheckListItemHolder) holder).suppressCheck = true;
                    ((CheckListItemHolder) holder).bottomLeft.setEllipsize(null);
                    ((CheckListItemHolder) holder).bottomLeft.setSingleLine(false);
                    ((CheckListItemHolder) holder).bottomLeft.setHorizontallyScrolling(false);
                    ((CheckListItemHolder) holder).hidePhoto();
                    ((CheckListItemHolder) holder).checkBox.setVisibility(View.GONE);
                    ((CheckListItemHolder) holder).switchButton.setVisibility(View.VISIBLE);
                    break;

                case 33:
                    holder = new GapHolder(parent, this);
                    break;

                default:
                    throw new IllegalArgumentException(StringUtils.format("Unknown viewType, ", type));
            }
            return holder;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

            Item item = getSelectableItem(i);
            int type = typeOf(item);

            if (type == 28) {
                SettingItem textItem = (SettingItem) item;
                NudgeViewHolder holder = ((NudgeViewHolder) viewHolder);
                holder.label.setText(textItem.title);
                // getDimension returns pixels as a float; it is truncated to an int and applied to
                // the left and right sides only.
                int gap = (int) resources().getDimension(R.dimen.default_gap);
                AndroidUtils.setPaddingRect(holder.label, gap, 0, gap, 0);

            } else if (type == 29) {
                SettingItem textItem = (SettingItem) item;
                TextViewHolder holder = ((TextViewHolder) viewHolder);
                holder.setSubHead(textItem.title);
                holder.setSubHeadAppearance(R.style.SyncApp_List_Item_Subtitle);
                TextView textView = (TextView) holder.itemView.findViewById(R.id.subHead);
                AndroidUtils.setPaddingRect(textView, 10, 10, 10, 10);

                // Tip rows get a separate background color on their inner root view.
                int color = resources().getColor(R.color.bkg_transparent_2);
                View view = holder.itemView.findViewById(R.id.itemTextSubRootView);
                view.setBackgroundColor(color);

            } else if (type == 31) {
                // Every type 31 row must be a ToggleItem, since the switch state is read from isOn
                // after a cast. The photo container is shown only when the row has a subtitle.
                SettingItem textItem = (SettingItem) item;
                CheckListItemHolder holder = ((CheckListItemHolder) viewHolder);
                ActivityLauncher.setEmojiText(holder.topLeft, textItem.title);
                String subtitle = textItem.getSubtitle();
                holder.photo.setVisibility(View.GONE);
                holder.photoContainer.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);

                ActivityLauncher.setEmojiText(holder.bottomLeft, subtitle);

                ((CheckListItemHolder) viewHolder).checkBox.setVisibility(View.GONE);
                ((CheckListItemHolder) viewHolder).switchButton.setVisibility(View.VISIBLE);
                ((CheckListItemHolder) viewHolder).switchButton.setChecked(((ToggleItem) textItem).isOn());

            } else if (type == 30 || type == 32) {
                // Types 30 and 32 bind the title and subtitle, with emoji handled by setEmojiText.
                SettingItem textItem = (SettingItem) item;
                NoPhotoViewHolder holder = ((NoPhotoViewHolder) viewHolder);
                ActivityLauncher.setEmojiText(holder.primaryText, textItem.title);
                ActivityLauncher.setEmojiText(holder.secondaryText, textItem.getSubtitle());

            } else if (type == 33) {
                // gap rows need no binding

            } else if (type == 34) {
                SettingItem textItem = (SettingItem) item;
                TextViewHolder holder = ((TextViewHolder) viewHolder);
                holder.setSubHead(textItem.title);

            } else {
                // Mirrors the unknown-type check in onCreateViewHolder.
                throw new IllegalArgumentException(StringUtils.format("Unknown viewType, ", type));
            }
        }

        // ---------------------------------------------------------------------------------
        // interface SelectableAdapter.SelectionListener
        // ---------------------------------------------------------------------------------

        @Override
        public void onItemClick(SelectableViewHolder viewHolder,
                                int position, boolean itemExists) {
        }

        /**
         * This long-press callback is where row actions run: the row at the position is cast to
         * SettingItem and its onClick does the work. The plain item-click callback above does
         * nothing.
         */
        @Override
        public void onItemLongClick(SelectableViewHolder viewHolder,
                                    int position,
                                    boolean itemExists) {
            ((SettingItem) getSelectableItem(position)).onClick();
        }

        // ---------------------------------------------------------------------------------
        // static method
        // ---------------------------------------------------------------------------------

        public static int typeOf(Item item) {
            // Expandable items give their view type as an ItemType code, other rows as the
            // SettingItem type field. An item that is neither causes a ClassCastException.
            return item.isExpandable() ? ((ItemType)item).code : ((SettingItem)item).type;
        }
    }
}
