/*
 * Lists the top-level settings entries and opens the detail page for the entry pressed. buildItems
 * places six single items, each wrapping one ItemType, into an ItemGroup. Every row uses a
 * TextIconViewHolder, whose title and tinted icon are chosen by the row's type code. A long press
 * on the web entry calls ActivityLauncher.openSyncAppWeb. Any other entry starts SettingItemDetail
 * with its title string as the "Title" extra, and the detail page uses that string to choose its
 * rows. A scanned QR code returned to this activity is queued as an AcceptQrCodeTask.
 */
package com.lorvalix.view.updater.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;

import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemType;
import app.library.tree.SingleItem;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.ui.selector.BaseActivity;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.browser.viewholder.TextIconViewHolder;
import app.updater.settings.items.SettingItem;
import app.ui.util.ActivityLauncher;
import app.util.StringUtils;
import app.sync2.SyncService;
import app.tasks.AcceptQrCodeTask;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.lorvalix.R;

/**
 * Holds the fixed entry list and handles the scan result.
 */
public class UpdaterSettings extends BaseActivity  {
    public UpdaterSettingsAdapter adapter;

    @Override
    public void registerActions(IntentFilter filter) {

        // onBroadcast rebuilds the list for any delivered intent, although the entries themselves
        // never change.
        filter.addAction("RefreshSingles");
        filter.addAction("RefreshSingle");

        // The adapter inflates the view that becomes the whole content of this activity.
        adapter = new UpdaterSettingsAdapter(this, R.layout.base_activity_intercept_network);
        setContentView(adapter.inflateView());
    }

    @Override
    public void createToolbar(int style) {
        super.createToolbar(style);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
    }

    @Override
    public void onAfterBroadcast() {
        adapter.buildItems();
        adapter.refreshOnIdle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume, together with a rebuild of the list.
        getToolbar().setTitle(getString(R.string.str_settings));
        adapter.buildItems();
        adapter.refreshOnIdle();
    }

    @Override
    public void onBroadcast(Intent intent) {
        adapter.handleIntent(intent);
    }

    @Override
    public void handleActivityResult(int requestCode, Intent data) {
        // The base class sees every result first; the scan check below runs as well.
        super.handleActivityResult(requestCode, data);
        // The web session's QR code, scanned from the web row.
        if (requestCode == 49374) {
            // parseActivityResult is always given RESULT_OK, because this method receives no
            // result code; a scan with no contents is left out by the null checks below.
            IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, RESULT_OK, data);
            if (scan != null && scan.getContents() != null) {
                // The scanned text is passed unchanged to the task, which runs from the download
                // queue.
                SyncService.INSTANCE.downloadQueue.enqueue(new AcceptQrCodeTask(scan.getContents()));
            }
        }
    }

    public static class UpdaterSettingsAdapter extends SelectableAdapter implements
            SelectableAdapter.SelectionListener {

        public UpdaterSettingsAdapter(ActionBarActivityBase activity, int layoutId) {
            super(activity, layoutId, null);
            buildItems();
        }

        public final void buildItems() {
            // Six fixed slots in display order: privacy, chats, notifications, account, web and
            // help.
            ItemContainer[] groups = new ItemContainer[6];

            SingleItem privacyItem = new SingleItem(ItemType.SETTINGS_PRIVACY);
            SingleItem chatsItem = new SingleItem(ItemType.SETTINGS_CHATS);
            SingleItem notificationsItem = new SingleItem(ItemType.SETTINGS_NOTIFICATIONS);
            SingleItem accountItem = new SingleItem(ItemType.SETTINGS_ACCOUNT);
            SingleItem virtualDepositoryItem = new SingleItem(ItemType.SETTINGS_WEB);
            SingleItem helpItem = new SingleItem(ItemType.SETTINGS_HELP);

            groups[ 0] = privacyItem;
            groups[ 1] = chatsItem;
            groups[ 2] = notificationsItem;
            groups[ 3] = accountItem;
            groups[ 4] = virtualDepositoryItem;
            groups[ 5] = helpItem;

            // A new data source is built on every call; callers follow with refreshOnIdle.
            setDataSource(new ItemGroup(groups));
        }

        // ---------------------------------------------------------------------------------
        // method SelectableAdapter
        // ---------------------------------------------------------------------------------

        @Override
        public void handleIntent(Intent intent) {
            // Every broadcast intent triggers a rebuild and a refresh, whatever its action.
            buildItems();
            refreshOnIdle();
        }

        // ---------------------------------------------------------------------------------
        // method RecyclerView.Adapter
        // ---------------------------------------------------------------------------------

        @Override
        public int getItemViewType(int i) {
            // Same type rule as the detail page: expandable items give an ItemType code, other
            // rows a SettingItem type.
            return typeOf(getSelectableItem(i));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

            SelectableViewHolder holder;
            // All six entry types share one holder class; only the binding differs.
            switch (type) {

                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 65:
                    TextIconViewHolder textHolder = new TextIconViewHolder(parent, this);
                    holder = textHolder;
                    break;

                default:
                    // A type outside the six entry codes throws when a holder is created.
                    throw new IllegalArgumentException(StringUtils.format("Unknown viewType, ", type));

            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            Item item = getSelectableItem(i);
            int type = typeOf(item);
            // Each branch sets the same gravity and text color. Only the title string and the
            // icon, tinted with the primary color, differ by type: 23 privacy, 24 chats, 25
            // notifications, 26 help, 27 account, 65 web.
            if (type == 23) {
                TextIconViewHolder holder = ((TextIconViewHolder) viewHolder);
                holder.setTitle(resources().getString(R.string.str_privacy_settings));
                holder.setTitleGravity(Gravity.START|Gravity.CENTER);
                holder.setTitleColor(resources().getColor(R.color.syncapp_text_2));
                holder.setIcon(ActivityLauncher.getTintedDrawable(R.drawable.ic_setting_privacy, R.color.color_primary, hostActivity));

            } else if (type == 24) {
                TextIconViewHolder holder = ((TextIconViewHolder) viewHolder);
                holder.setTitle(resources().getString(R.string.str_chat_settings));
                holder.setTitleGravity(Gravity.START|Gravity.CENTER);
                holder.setTitleColor(resources().getColor(R.color.syncapp_text_2));
                holder.setIcon(ActivityLauncher.getTintedDrawable(R.drawable.ic_setting_chats, R.color.color_primary, hostActivity));

            } else if (type == 25) {
                TextIconViewHolder holder = ((TextIconViewHolder) viewHolder);
                holder.setTitle(resources().getString(R.string.str_notification_settings));
                holder.setTitleGravity(Gravity.START|Gravity.CENTER);
                holder.setTitleColor(resources().getColor(R.color.syncapp_text_2));
                holder.setIcon(ActivityLauncher.getTintedDrawable(R.drawable.ic_setting_notifications, R.color.color_primary, hostActivity));

            } else if (type == 26) {
                TextIconViewHolder holder = ((TextIconViewHolder) viewHolder);
                holder.setTitle(resources().getString(R.string.str_help_setting));
                holder.setTitleGravity(Gravity.START|Gravity.CENTER);
                holder.setTitleColor(resources().getColor(R.color.syncapp_text_2));
                holder.setIcon(ActivityLauncher.getTintedDrawable(R.drawable.ic_setting_help, R.color.color_primary, hostActivity));

            } else if (type == 27) {
                TextIconViewHolder holder = ((TextIconViewHolder) viewHolder);
                holder.setTitle(resources().getString(R.string.str_account_setting));
                holder.setTitleGravity(Gravity.START|Gravity.CENTER);
                holder.setTitleColor(resources().getColor(R.color.syncapp_text_2));
                holder.setIcon(ActivityLauncher.getTintedDrawable(R.drawable.ic_setting_panic, R.color.color_primary, hostActivity));

            } else if (type == 65) {
                TextIconViewHolder holder = ((TextIconViewHolder) viewHolder);
                holder.setTitle(resources().getString(R.string.str_syncapp_web));
                holder.setTitleGravity(Gravity.START|Gravity.CENTER);
                holder.setTitleColor(resources().getColor(R.color.syncapp_text_2));
                holder.setIcon(ActivityLauncher.getTintedDrawable(R.drawable.ic_qr_code, R.color.color_primary, hostActivity));

            }else {
                // Mirrors the unknown-type check in onCreateViewHolder.
                throw new IllegalArgumentException(StringUtils.format("Unknown viewType, ", type));
            }

        }

        // ---------------------------------------------------------------------------------
        // interface SelectableAdapter.SelectionListener
        // ---------------------------------------------------------------------------------

        @Override
        public void onItemClick(SelectableViewHolder viewHolder,
                                int position,
                                boolean itemExists) {
            // Empty
        }

        @Override
        public void onItemLongClick(SelectableViewHolder viewHolder,
                                    int position,
                                    boolean itemExists) {
            // The web entry opens its own screen and returns before any detail page is started.
            final int itemViewType = typeOf(getSelectableItem(position));
            if (itemViewType == 65) {
                ActivityLauncher.openSyncAppWeb(hostActivity);
                return;
            }
            // The tag is the same string resource that SettingItemDetail compares its title
            // against, so each section here must use the resource that page checks.
            String tag;
            switch (itemViewType) {
                case 23:
                    tag = resources().getString(R.string.str_privacy_settings);

                    break;
                case 24:
                    tag = resources().getString(R.string.str_chat_settings);

                    break;
                case 25:
                    tag = resources().getString(R.string.str_notification_settings);

                    break;
                case 26:
                    tag = resources().getString(R.string.str_help_setting);

                    break;
                case 27:
                    tag = resources().getString(R.string.str_account_setting);

                    break;

                default:
                    tag = null;
                    break;

            }
            Activity activity = hostActivity;
            // The detail page reads this extra in registerActions before building its adapter.
            Intent intent = new Intent(activity, SettingItemDetail.class);
            intent.putExtra("Title", tag);
            activity.startActivity(intent);
        }

        // ---------------------------------------------------------------------------------
        // static method
        // ---------------------------------------------------------------------------------

        public static int typeOf(Item item) {
            // Expandable items are cast to ItemType for their code, other rows to SettingItem; any
            // other item throws ClassCastException.
            return item.isExpandable() ? ((ItemType)item).code : ((SettingItem)item).type;
        }
    }
}
