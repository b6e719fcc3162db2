/*
 * Shows a selectable list of phone-number entries in two expandable sections, contacts and address
 * book, and returns the chosen entries to the caller. registerActions reads the intent extras,
 * builds the item tree with buildItems, wraps it in a search-term filter and hands it to the
 * presenter, and each registered broadcast rebuilds the tree the same way. PhoneNumberAdapter
 * picks a holder for each view type and binds rows. Its checkbox listeners keep a strip of
 * removable chips in selectorContainer in step with the presenter's selection through
 * addSelectedChip, removeSelectedChip and updateSelectionCount. done turns the selection into
 * parallel arrays of encoded ids and names, sets them as the result and finishes, or shows a toast
 * when nothing is selected.
 */
package com.lorvalix.view.selector.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import app.util.ColorPalette;
import app.token.Token;
import app.sync.model.SyncItem;
import app.model.ref.Version;
import app.library.tree.ExpandableNode;
import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemEntry;
import app.library.tree.ItemGroup;
import app.library.tree.ItemSet;
import app.library.tree.ItemType;
import app.library.tree.SearchableItem;
import app.library.tree.SingleItem;
import app.library.tree.SourcedItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.notify.contact.ChatContact;
import app.notify.contact.ContactEntry;
import app.image.loader.BitmapLoader;
import app.image.loader.ImageLoader;
import app.channel.list.ContactListBuilder;
import app.ui.AndroidUtils;
import app.selector.phone.PhoneNumbersClearTask;
import app.contact.activity.ActionToolbar;
import app.contact.activity.ThrottledClickListener;
import app.dialog.PermissionDialog;
import app.browser.viewholder.CheckListItemHolder;
import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.NoPhotoViewHolder;
import app.browser.viewholder.SectionViewHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.browser.viewholder.WarnHolder;
import app.ui.selector.BaseListActivity;
import app.ui.selector.BaseListAdapter;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import app.ui.util.ActivityLauncher;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SelectorPhoneNumbers extends BaseListActivity implements ActionToolbar.DoneAction
        , ActionToolbar.SearchListener
{
    /**
     * Read from the "maxSelection" extra, with 0 when absent. The checkbox listeners and
     * addSelectedChip test against it, the toolbar subtitle shows it as the denominator, and done
     * echoes it back in the result.
     */
    public int maxSelection = 0;
    /**
     * Read from the "SingleSelect" extra, with true when absent. It decides whether the adapter
     * shows checkboxes and whether the done menu item is visible.
     */
    public boolean singleSelect;
    /**
     * Parsed from the "SyncId" extra and passed to both ContactListBuilder calls in buildItems, so
     * it must be set before the tree is built.
     */
    public Token syncId;
    /**
     * Placed in the address-book slot when permission 1027 is not granted. View type 8 creates a
     * WarnHolder, and the permission-prompt branch of bindItemToHolder fills it.
     */
    public SingleItem fallbackItem = new SingleItem(ItemType.TYPE_8);
    /**
     * The same flag objects are given to every ExpandableNode built for the contacts section and
     * read back when binding its header. This lets each rebuild see the current expanded state.
     */
    public AtomicBoolean contactsHeaderChecked = new AtomicBoolean();
    public AtomicBoolean addressBookHeaderChecked = new AtomicBoolean();

    /**
     * Binds the item tree to the rows and turns checkbox changes into chip and subtitle updates on
     * the hosting activity.
     */
    public static class PhoneNumberAdapter extends BaseListAdapter
    {
        /**
         * Mirrors the multi-select flag given to the base adapter and decides whether row
         * checkboxes are visible or gone.
         */
        public boolean multiSelect;


        public PhoneNumberAdapter(SelectorPhoneNumbers activity, boolean singleSelect)
        {
            super(activity, !singleSelect);
            multiSelect = !singleSelect;
        }

        @Override
        public void onItemClick(SelectableViewHolder holder, final int position, boolean longClick)
        {
            // A click while the activity is not finishing completes the selection at once, so
            // tapping a row acts like pressing done.
            if(!hostActivity.isFinishing())
            {
                // The cast holds because the constructor only accepts a SelectorPhoneNumbers as
                // the host.
                SelectorPhoneNumbers activity = (SelectorPhoneNumbers) hostActivity;
                activity.done();
            }
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            SelectableViewHolder holder;

            // Type 28 is returned for header entries, 29 for other leaf rows, and expandable items
            // return their own code. That code is 8 for the warning row or 12 or 13 for section
            // headers.
            switch(viewType)
            {
                case 28:
                    holder = new NoPhotoViewHolder(parent, this, true);
                    break;

                case 29:
                {
                    ListItemHolder listHolder = ListItemHolder.create(parent, this, true);
                    listHolder.bottomLeft.compactMode = true;
                    holder = listHolder;
                    break;
                }

                case 8:
                    holder = new WarnHolder(parent, this);
                    break;

                case 12:
                case 13:
                    holder = new SectionViewHolder(parent, this, true);
                    break;

                default:
                    // Any other code fails at once, with the offending value in the message.
                    throw new IllegalArgumentException("ViewType = " + viewType);
            }
            return holder;
        }

        /**
         * Expandable items are section headers or the permission prompt and are cast to ItemType.
         * Other rows are SearchableItem wrappers whose inner item is a SourcedItem, and the inner
         * item decides which kind of row is drawn.
         */
        @Override public void bindItemToHolder(SelectableViewHolder viewHolder, final Item Item)
        {
            final SelectorPhoneNumbers activity = (SelectorPhoneNumbers) hostActivity;

            if(Item.isExpandable())
            {
                ItemType nodeData = (ItemType) Item;
                Resources resources = resources();

                if(nodeData.isPhoneDirectory())
                {
                    SectionViewHolder sectionHolder = (SectionViewHolder) viewHolder;

                    // The header shows the shared flag's state rather than a per-holder state, so
                    // it stays the same across rebinds and rebuilds.
                    sectionHolder.setExpanded(activity.addressBookHeaderChecked.get());
                    // On devices where isNonPhoneDeviceCheck is true the section reads as the
                    // address book, otherwise as phone contacts. Both labels are upper-cased.
                    sectionHolder.topLeftText.setText(AndroidUtils.isNonPhoneDeviceCheck()
                            ? resources.getString(R.string.str_address_book).toUpperCase()
                            : resources.getString(R.string.str_phone_contacts).toUpperCase());
                }
                else if(nodeData.isContacts())
                {
                    SectionViewHolder sectionHolder = (SectionViewHolder) viewHolder;

                    sectionHolder.setExpanded(activity.contactsHeaderChecked.get());
                    sectionHolder.topLeftText.setText(resources.getString(R.string.str_contacts).toUpperCase());
                }
                else if (nodeData.isPermissionPrompt())
                {
                    WarnHolder warnHolder = (WarnHolder) viewHolder;
                    warnHolder.messageView.setText(R.string.str_permission_msg_contact);
                    warnHolder.actionView.setText(R.string.str_allow_contacts_access);
                    warnHolder.iconView.setVisibility(View.INVISIBLE);
                    // Request code 1027 is the same one buildItems checks to choose between this
                    // prompt and the real address-book section.
                    warnHolder.actionView.setOnClickListener(new ThrottledClickListener()
                    {
                        @Override public void onClicked(View v)
                        {
                            PermissionDialog.create(hostActivity, 1027).show();
                        }
                    });
                }
            }
            else
            {
                final SearchableItem searchable = (SearchableItem) Item;
                final SourcedItem item = (SourcedItem) searchable.item;

                if(item.isHeader())
                {
                    NoPhotoViewHolder photoViewHolder = (NoPhotoViewHolder) viewHolder;
                    // The row's checked look comes from whether the inner entry is in the
                    // selection.
                    boolean isSelectedItem = selection.contains(item);
                    photoViewHolder.setSelectedState(isSelectedItem);
                    ItemEntry entry = (ItemEntry) item;
                    FilterNode filter = (FilterNode) dataSource;
                    // Highlights the filter's current search term inside the label.
                    AndroidUtils.highlightMatches(filter, photoViewHolder.primaryText, searchable.label);
                    // The second line shows the entry's key in its string form.
                    photoViewHolder.secondaryText.setText(entry.key.toString());
                    photoViewHolder.checkBox.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
                    // Each bind installs a new listener that captures this row's item, replacing
                    // the one from the holder's previous row.
                    photoViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            // Once the selection holds more than maxSelection entries, a check is
                            // undone with a toast. For example, with maxSelection 3 and 4
                            // selected, a newly checked box is deselected again.
                            if (selection.size() > activity.maxSelection && isChecked)
                            {
                                AndroidUtils.makeCenteredToast(String.format(hostActivity.getString(R.string.arg_you_can_select_maximum_phone_number), activity.maxSelection));
                                SelectorPhoneNumbers.deselectItem(activity, searchable);
                            }
                            else if(isChecked && selection.contains(Item))
                            {
                                // A null chat item is accepted here because addSelectedChip takes
                                // header entries without one and gives them a letter avatar.
                                activity.addSelectedChip(null, Item);
                            }
                            else if(!selection.contains(Item))
                            {
                                activity.removeSelectedChip(Item);
                            }
                            // The subtitle is refreshed after every change, including undone ones,
                            // and reaching zero collapses the chip strip.
                            activity.updateSelectionCount();
                        }
                    });
                }
                else if(item.isCurrent())
                {
                    Token source = item.getSource();
                    // May be null when no chat handler exists for the source. The rest of the bind
                    // and the chip code check for that.
                    final SyncItem chatItem = SyncCentral.getChatHandler(source);
                    CheckListItemHolder photoViewHolder = (CheckListItemHolder) viewHolder;

                    photoViewHolder.setSelectedState(selection.contains(item));
                    photoViewHolder.hidePhoto();
                    photoViewHolder.topLeft.setVisibility(View.VISIBLE);
                    FilterNode filter = (FilterNode) dataSource;
                    AndroidUtils.highlightMatches(filter, photoViewHolder.topLeft, searchable.label);
                    photoViewHolder.checkBox.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
                    photoViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            if (selection.size() > activity.maxSelection && isChecked)
                            {
                                AndroidUtils.makeCenteredToast(String.format(hostActivity.getString(R.string.arg_you_can_select_maximum_phone_number), activity.maxSelection));
                                SelectorPhoneNumbers.deselectItem(activity, searchable);
                            }
                            else if(isChecked && selection.contains(Item))
                            {
                                // The chat item is passed so that the chip can load that contact's
                                // avatar thumbnail.
                                activity.addSelectedChip(chatItem, Item);
                            }
                            else if(!selection.contains(Item))
                            {
                                activity.removeSelectedChip(Item);
                            }
                            activity.updateSelectionCount();
                        }
                    });

                    // For another user's entry, the bottom line and photo come from the chat item.
                    // When that item is null they are left as the holder had them.
                    if (!Token.equalsNullSafe(ActivityLauncher.getSingleUserId(), source))
                    {
                        if (chatItem != null)
                        {
                            ActivityLauncher.setEmojiText(photoViewHolder.bottomLeft, ((ContactEntry) chatItem).profile.spannable);
                            photoViewHolder.bindItem(chatItem);
                        }
                    }
                    else
                    {
                        // the entry belongs to the current user: show the own avatar
                        ActivityLauncher.setEmojiText(photoViewHolder.bottomLeft, ActivityLauncher.getFavoriteCache().getStatusValue().spannable);
                        photoViewHolder.refreshPhoto();
                    }
                }
            }

        }

        /**
         * Leaf rows use 28 for header entries and 29 otherwise. onCreateViewHolder maps these
         * codes back to holder classes, so the two must change together.
         */
        @Override public int getItemViewType(int position)
        {
            Item item = getSelectableItem(position);

            if(item.isExpandable())
            {
                return ((ItemType) item).code;
            }
            else if(item.isHeader())
            {
                return 28;
            }
            else
            {
                return 29;
            }
        }

        @Override public Drawable getDividerDrawable(SelectableViewHolder holder)
        {
            // Returning null leaves rows without dividers.
            return null;
        }
    }

    /**
     * Search actions need no handling here because filtering follows onSearchQueryChanged.
     */
    @Override public void onSearchAction(){}

    @Override
    public void registerActions(IntentFilter filter)
    {
        // Broadcasts with either action reach onBroadcast, which rebuilds the whole tree.
        filter.addAction("RefreshSingles");
        filter.addAction("RefreshSingle");
        singleSelect = getIntent().getBooleanExtra("SingleSelect", true);
        syncId = ActivityLauncher.parseJidExtra(getIntent(), "SyncId");
        // singleSelect and syncId are read before the super call and before buildItems, which
        // reads syncId.
        super.registerActions(filter);
        AndroidUtils.setupFastScroll(this, presenter.recyclerView, presenter.rootView);
        // The tree is wrapped in a term filter so that applySearchQuery can narrow it and the
        // adapter can highlight matches.
        presenter.setDataSource(wrapWithTermFilter(buildItems()));
        // buildItems does not read maxSelection, so reading it after the tree is built is enough
        // for the listeners.
        maxSelection = getIntent().getIntExtra("maxSelection", 0);
        fab.setImageResource(R.drawable.ic_ab_done);
        // The floating button completes the selection exactly as the done action does.
        fab.setOnClickListener(new ThrottledClickListener()
        {
            @Override public void onClicked(View v)
            {
                done();
            }
        });
        fab.show();
    }

    @Override
    public void done()
    {
        // The keyboard is hidden first, since done may finish the activity.
        AndroidUtils.hideKeyboard((Activity) presenter.hostActivity);
        ItemSet list = getSelectionModel();

        if(list.values().size() > 0)
        {
            List<String> items = new ArrayList<>();
            List<String> names = new ArrayList<>();

            // The selection values are viewed as SourcedItem through a raw cast. Each value is
            // handled as a current-user entry or a header entry, and any other kind adds nothing.
            for(SourcedItem sourceItem : (Collection<SourcedItem>) (Collection) list.values())
            {
                if(sourceItem.isCurrent())
                {
                    Token source = sourceItem.getSource();
                    SyncItem chatItem = SyncCentral.getChatHandler(source);

                    // An entry is added only when both its chat handler and its stats exist. The
                    // id and name are always added together, so the two lists stay the same
                    // length.
                    if (chatItem != null)
                    {
                        Version stats = ((ChatContact) chatItem).stats;

                        if (stats != null)
                        {
                            String id = stats.encode();
                            // The name comes from the display label for the contact id, not from
                            // the row label.
                            String name = SyncCentral.getDisplayLabel(((ContactEntry) chatItem).contactId);

                            items.add(id);
                            names.add(name);
                        }
                    }
                }
                else if(sourceItem.isHeader())
                {
                    ItemEntry data = (ItemEntry) sourceItem;
                    // Header entries give the encoded key as the id and their own name field.
                    String id = data.key.encode();
                    String name = data.name;

                    items.add(id);
                    names.add(name);
                }
            }
            Intent result = new Intent();
            result.putExtra("maxSelection", maxSelection);
            // The "CellPath" bundle from the incoming intent is passed back unchanged so the
            // caller can match the result to its request.
            result.putExtra("CellPath", getIntent().getBundleExtra("CellPath"));
            // phoneNumbers and nameList are parallel, with index i in each describing the same
            // entry.
            result.putExtra("phoneNumbers", items.toArray(new String[items.size()]));
            result.putExtra("nameList", names.toArray(new String[names.size()]));
            setResult(Activity.RESULT_OK, result);
            finish();
        }
        else
        {
            showToast(getString(R.string.str_select_one_or_more_contacts));
        }
    }

    @Override
    public void onSearchQueryChanged(String search)
    {
        applySearchQuery(search);
    }

    @Override
    public void createToolbar(int id)
    {
        super.createToolbar(id);

        // The done menu item is shown only in multi-select mode. The floating button stays
        // available in both modes.
        if(singleSelect)
        {
            getToolbar().setMenuItemVisible(R.id.menu_done, false);
        }
        else
        {
            getToolbar().setMenuItemVisible(R.id.menu_done, true);
        }

        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().enableLayoutTransition(true);
    }

    @Override
    public void onNetworkConnected()
    {
        // Only refreshes the current tree, unlike onBroadcast, which rebuilds it.
        presenter.refreshOnIdle();
    }

    @Override
    public SelectableAdapter createPresenter()
    {
        // The adapter takes singleSelect as it stands at the time of this call.
        return new PhoneNumberAdapter(this, singleSelect);
    }

    /**
     * Builds two sections: contacts whose numbers can be used, and either the address book or the
     * permission prompt.
     */
    public final ItemContainer buildItems()
    {
        Token syncId = this.syncId;
        HashSet<Token> sources = new HashSet<>();

        // Only type-zero sources whose chat handler exists and whose phone number is valid are
        // collected; this set limits what the builder puts into the groups.
        for(SearchableItem searchableItem : ContactListBuilder.buildList(syncId, null, null, null, null, true, true, 3, null))
        {

            Token source = searchableItem.getSource();
            SyncItem chatItem = SyncCentral.getChatHandler(source);

            // For example, a type-zero source whose chat handler has valid stats is kept, while
            // one with null stats is dropped.
            if (chatItem != null && source.isTypeZero() && ((ChatContact) chatItem).stats != null && ((ChatContact) chatItem).stats.isValid())
            {
                sources.add(source);
            }
        }

        // Index 0 holds the contacts section and index 1 the address book section, matching the
        // two slots filled by the builder.
        ItemContainer[] sections = new ItemContainer[2];
        ItemContainer[] groups = new ItemContainer[2];

        // load fills both slots of groups in place, giving contacts at index 0 and the address
        // book at index 1.
        new ContactListBuilder(syncId, null, sources, false, true, false, null).load(groups);
        // The builder leaves the contacts slot null when no contact has a number; the group skips it.
        sections[0] = groups[0] == null ? null : new ExpandableNode(ItemType.TYPE_13, groups[0], contactsHeaderChecked);

        // Without permission 1027 the address-book section is replaced by the single warning item,
        // so its group is not used.
        if (!ActivityLauncher.checkPermissions(1027))
        {
            sections[1] = fallbackItem;
        }
        else
        {
            sections[1] = new ExpandableNode(ItemType.TYPE_12, groups[1], addressBookHeaderChecked);
        }
        return new ItemGroup(sections);
    }

    /**
     * With a non-empty selection the subtitle reads count over limit, for example "2/5" with 2
     * selected and maxSelection 5. At zero the subtitle is cleared and the strip's height is
     * animated from its measured value to 0, after which PhoneNumbersClearTask runs.
     */
    public final void updateSelectionCount()
    {
        int selectionCount = presenter.selection.size();

        if (selectionCount > 0)
        {
            getToolbar().setSubtitle(selectionCount + "/" + maxSelection);
        }
        else
        {
            getToolbar().setSubtitle("");
            AndroidUtils.animateIntValue(selectorScrollView, 0, selectorScrollView.getMeasuredHeight(), 0, new PhoneNumbersClearTask(this));
        }
    }

    @Override public void onBroadcast(Intent intent)
    {
        // A full rebuild repeats the source scan and the permission check, then a refresh is
        // queued.
        presenter.setDataSource(wrapWithTermFilter(buildItems()));
        presenter.refreshOnIdle();
    }

    /**
     * Synchronized so that the duplicate check and the insertion run as one step on this activity.
     * A chip is made only for header entries or entries that have a chat handler. Otherwise the
     * whole body is skipped, including the clearing of the search text.
     */
    public final synchronized void addSelectedChip(final SyncItem chatItem, final Item Item)
    {
        final SourcedItem sourceItem = (SourcedItem) ((SearchableItem)Item).item;

        if(chatItem != null || sourceItem.isHeader())
        {
            // The size test only guards chip creation. Clearing the search text below still
            // happens when the limit is exceeded.
            if(presenter.selection.size() <= maxSelection)
            {
                // Each chip carries its item as a tag, so an item that already has a chip returns
                // early without adding a second one.
                for (int i = 0; i < selectorContainer.getChildCount(); i++)
                {
                    Item taggedItem = (Item) selectorContainer.getChildAt(i).getTag();

                    if (taggedItem.equals(Item))
                    {
                        return;
                    }
                }
                // Inflated without attaching and then added, so the chip takes the container's
                // layout params. It stays invisible until the scale-in animation shows it.
                final View chip = getLayoutInflater().inflate(R.layout.base_icon_cancellable, selectorContainer, false);

                chip.setTag(Item);
                chip.setVisibility(View.INVISIBLE);
                selectorContainer.addView(chip);
                // Tapping a chip deselects its item and removes the chip itself.
                chip.setOnClickListener(new ThrottledClickListener()
                {
                    @Override public void onClicked(View v)
                    {
                        deselectItem(SelectorPhoneNumbers.this, Item);
                        selectorContainer.removeView(chip);
                    }

                });
                ImageView image = (ImageView) chip.findViewById(R.id.photo);
                EmojiTextView name = (EmojiTextView) chip.findViewById(R.id.name);
                String text = ((SearchableItem)Item).label;

                // chips show only the first word of the label
                int pos = text.indexOf(" ");

                // For example, a label of "Front Desk" becomes "Front"; a label without a space is
                // kept whole.
                if(pos != -1)
                {
                    text = text.substring(0, pos);
                }
                name.setText(text);

                // For current-user entries, forceUpdate is true when the contact id is not found
                // in the contact store. The thumbnail file is then requested with that flag.
                // Header entries get no file and only the letter placeholder.
                if(sourceItem.isCurrent())
                {
                    boolean forceUpdate = SyncService.INSTANCE.contacts.findContact(((ContactEntry) chatItem).contactId) == null;
                    File avatar = SyncService.INSTANCE.attachmentCache.thumbnailFile(chatItem, forceUpdate);

                    loadAvatar(avatar, image, text, ((ContactEntry)chatItem).contactId);
                }
                else
                {
                    loadAvatar(null, image, text, null);
                }
                // The strip scrolls to its right end 250 ms later, which brings the newest chip,
                // added last, into view.
                AndroidUtils.animateScaleIn(chip, 250, 250);
                selectorScrollView.postDelayed(new Runnable()
                {
                    @Override public void run()
                    {
                        selectorScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    }
                }, 250);

                // A hidden strip is made visible, measured and its height animated from 0 up to
                // the measured height. This is the reverse of the collapse in
                // updateSelectionCount.
                if(selectorScrollView.getVisibility() == View.GONE)
                {
                    selectorScrollView.setVisibility(View.VISIBLE);
                    selectorScrollView.measure(0, 0);
                    AndroidUtils.animateIntValue(selectorScrollView, 0, 0, selectorScrollView.getMeasuredHeight(), null);
                }
            }
            ActionToolbar toolbar = getToolbar();

            // After a chip is added the search field is emptied, so the full list shows again.
            if(toolbar != null && toolbar.isSearchVisible())
            {
                EditText searchText = toolbar.getSearchText();

                if(searchText != null)
                {
                    searchText.setText("");
                }
            }
        }
    }

    /**
     * Removes the first chip whose tag equals the item, then collapses the strip if the selection
     * has become empty.
     */
    public final synchronized void removeSelectedChip(Item Item)
    {
        int index = 0;

        // index always equals i when the match is found, so the view removed is the matching one.
        for (int i = 0; i < selectorContainer.getChildCount(); i++)
        {
            Item taggedItem = (Item) selectorContainer.getChildAt(i).getTag();

            if (taggedItem.equals(Item))
            {
                selectorContainer.removeView(selectorContainer.getChildAt(index));
                break;
            }
            index++;
        }

        if(presenter.selection.size() <= 0 )
        {
            AndroidUtils.animateIntValue(selectorScrollView, 0, selectorScrollView.getMeasuredHeight(), 0, new PhoneNumbersClearTask(this));
        }
    }

    /**
     * Static so that listeners holding only the activity can use it. It clears the item in the
     * presenter, queues a refresh and updates the subtitle, which may also collapse the strip.
     */
    public static void deselectItem(SelectorPhoneNumbers activity, Item Item)
    {
        activity.presenter.setSelected(Item, false);
        activity.presenter.refreshOnIdle();
        activity.updateSelectionCount();
    }

    @Override
    public void onSearchToggled(boolean visible)
    {
        // The floating button is hidden while the search field is open and shown again when it
        // closes.
        if (visible)
        {
            fab.hide();
        }
        else
        {
            fab.show();
        }
    }

    /**
     * Loads the avatar file into the view as a circle scaled to the button size. Until the load
     * completes, and for a null file, a letter drawable made from the name is shown, coloured by
     * contactId.
     */
    public final void loadAvatar(File avatar, ImageView imageView, String name, Token contactId)
    {
        int size = AndroidUtils.getButtonSize();
        RequestBuilder<Drawable> loader = ImageLoader.loadDrawable((Context) presenter.hostActivity, avatar);
        RequestOptions options = RequestOptions.circleCropTransform().override(size, size);
        options = options.placeholder(BitmapLoader.createLetterDrawable(name, getResources().getColor(R.color.bkg_primary),
                ColorPalette.colorFor(contactId)));
        loader.apply(options);
        loader.into(imageView);
    }
}
