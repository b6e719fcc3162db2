/*
 * Lets the user pick one or more contacts from a list and returns their tokens. The tokens go back
 * directly, after a confirmation dialog, or through the group creator screen. registerActions
 * reads the launch extras, installs a SingleSelectorLoader as the data source, derives
 * selectionLimit from the title and wires the floating button to done. SingleSelectorAdapter binds
 * each row and, on checkbox changes, enforces the limit, adds or removes a chip in the selector
 * strip and refreshes the count subtitle. Broadcasts of the two registered refresh actions rebuild
 * the loader, and handleActivityResult returns the group creator's result as this activity's own.
 */
package com.lorvalix.view.selector.single;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import app.library.tree.Item;
import app.library.tree.SearchableItem;
import app.library.tree.SourceItem;
import app.sync.model.SyncItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.contact.activity.ActionToolbar;
import app.contact.activity.ThrottledClickListener;
import app.browser.viewholder.CheckListItemHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.enterprise.EnterpriseFacet;
import app.image.loader.BitmapLoader;
import app.image.loader.ImageLoader;
import app.main.cache.PendingItems;
import app.notify.contact.ContactEntry;
import app.contact.model.ContactRecord;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.ColorPalette;
import app.ui.selector.BaseListActivity;
import app.ui.selector.BaseListAdapter;
import selector.single.ui.ClearSelectorRunnable;
import selector.single.ui.SingleSelectorLoader;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.creator.group.CreatorGroup;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SelectorSingle extends BaseListActivity implements ActionToolbar.DoneAction, ActionToolbar.SearchListener {

    /**
     * Stays 0 unless the title matches the hosts or members string. It is compared with the
     * selection size by the checkbox handler and addSelectedChip, and shown after the slash in the
     * subtitle.
     */
    public int selectionLimit = 0;

    /**
     * Must be non-zero; the values 4 and 5 make done ask for confirmation before returning.
     */
    public int selectorType;
    public boolean singleSelect;
    public Token[] filterSingleIds;
    /**
     * Null unless the "ShowOnlySyncIds" extra is present and parses to an array.
     */
    public HashSet<Token> showOnlySyncIds;
    /**
     * Taken from the PendingItems singleton once, when the activity starts.
     */
    public List<ContactRecord> candidates;
    /**
     * Copied into the result under "FacetId" when present.
     */
    public Token facetId = null;

    @Override
    public void registerActions(IntentFilter filter) {
        // Registering these lets onBroadcast rebuild the list when either action is sent.
        filter.addAction("RefreshSingles");
        filter.addAction("RefreshSingle");
        facetId = ActivityLauncher.parseJidExtra(getIntent(), "FacetId");
        selectorType = getIntent().getIntExtra("SelectorType",0);
        // A missing extra yields the default 0, so launching without a selector type fails at
        // once.
        if(selectorType == 0) throw new IllegalArgumentException("Unknown selector type");
        candidates = PendingItems.getInstance().drainItems();
        // Defaults to single selection when the caller does not say otherwise.
        singleSelect = getIntent().getBooleanExtra("SingleSelect", true);
        filterSingleIds = ActivityLauncher.getPollIdsExtra(getIntent(), "FilterSingleIds");

        if(getIntent().hasExtra("ShowOnlySyncIds")) {
            Token[] ids = ActivityLauncher.getPollIdsExtra(getIntent(), "ShowOnlySyncIds");
            if(ids != null) {
                showOnlySyncIds = new HashSet<>();
            Collections.addAll(showOnlySyncIds, ids);
            }
        }
        // Runs after the extras are read, since createPresenter reads singleSelect. presenter and
        // fab are used only after this call.
        super.registerActions(filter);
        AndroidUtils.setupFastScroll(this, presenter.recyclerView, presenter.rootView);
        presenter.setDataSource(new SingleSelectorLoader(this));

        // Members already present count against the limit. For example, 3 filtered ids give 10 - 3
        // = 7 for hosts or 500 - 3 = 497 for members, and any other title leaves the limit at 0.
        int substract = filterSingleIds != null ? filterSingleIds.length : 0;

        if (getIntent().getStringExtra("Title").equals(getResources().getString(R.string.str_select_hosts))) {
            selectionLimit = 10 - substract;
        } else if (getIntent().getStringExtra("Title").equals(getResources().getString(R.string.str_select_members))) {
            selectionLimit = 500 - substract;
        }

        fab.setImageResource(R.drawable.ic_ab_done);
        fab.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClicked(View v) {
                done();
            }
        });
        fab.show();
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Replaces the data source with a new loader passed through wrapWithTermFilter, then
        // reloads once the list is idle. This happens for either registered refresh action.
        presenter.setDataSource(wrapWithTermFilter(new SingleSelectorLoader(this)));
        presenter.refreshOnIdle();
    }

    @Override
    public void onNetworkConnected() {
        this.presenter.refreshOnIdle();
    }

    @Override
    public void onSearchToggled(boolean searchVisible) {
        // The done button is hidden while the search field is open and shown again when it closes.
        if (searchVisible) {
            fab.hide();
        }  else {
            fab.show();
        }
    }

    @Override
    public SelectableAdapter createPresenter() {
        return new SingleSelectorAdapter(this, singleSelect);
    }


    /**
     * The subtitle reads count/limit, for example "3/7". When nothing is selected, the subtitle is
     * cleared and the chip strip animates from its measured height to 0, with a
     * ClearSelectorRunnable passed to run afterwards.
     */
    public final void updateCountTitle() {
        int count = presenter.selection.size();

        if (count > 0) {
            getToolbar().setSubtitle(count + "/" + selectionLimit);
        } else {
            getToolbar().setSubtitle("");
            AndroidUtils.animateIntValue(selectorScrollView, 0,
                    selectorScrollView.getMeasuredHeight(), 0, new ClearSelectorRunnable(this));
        }
    }

    /**
     * Adds a removable chip for item to the selector strip while the selection is within the
     * limit. A null syncItem returns at once, and an item that already has a chip returns from
     * inside the loop. Both early exits skip clearing the search text at the end.
     */
    public final synchronized void addSelectedChip(SyncItem syncItem , Item item) {
        if(syncItem == null) return;
        if (presenter.selection.size() <= selectionLimit) {
            // Chips are matched by the item stored as their tag, so each item gets at most one
            // chip.
            for (int i = 0; i < selectorContainer.getChildCount(); i++) {
                View childView = selectorContainer.getChildAt(i);
                Item tag = (Item) childView.getTag();
                if(tag.equals(item)) {
                    // already contains
                    return;
                }
            }
            final View mainView = getLayoutInflater().inflate(R.layout.base_icon_cancellable, selectorContainer, false);
            mainView.setTag(item);
            // Added invisible, then revealed by the scale-in animation below.
            mainView.setVisibility(View.INVISIBLE);
            selectorContainer.addView(mainView);
            mainView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onClicked(View v) {
                    // Tapping a chip unselects the item in the list and removes the chip itself.
                    deselectMember(SelectorSingle.this, item);
                    selectorContainer.removeView(mainView);
                }
            });

            ImageView photo = (ImageView) mainView.findViewById(R.id.photo);
            EmojiTextView nameView = (EmojiTextView) mainView.findViewById(R.id.name);
            String name = ((SearchableItem)item).label;
            // Only the first word of the label is kept, so "Ann Lee" becomes "Ann". This short
            // name also feeds the letter placeholder.
            int endIndex = name.indexOf(" ");
            if (endIndex != -1)
                name = name.substring(0, endIndex);
            nameView.setText(name);
            // fetch is true when the contact is not found locally, and is passed on to
            // thumbnailFile.
            boolean fetch = SyncService.INSTANCE.contacts.findContact(((ContactEntry) syncItem).contactId) == null;
            File thumb = SyncService.INSTANCE.attachmentCache.thumbnailFile(syncItem, fetch);
            Token contactId = ((ContactEntry) syncItem).contactId;
            int size = AndroidUtils.getButtonSize();
            // The placeholder letter sits on a color picked from the contact id. It shows while
            // the image request loads the thumbnail, which is cropped to a circle of button size.
            Drawable placeholder = BitmapLoader.createLetterDrawable(name,
                    getResources().getColor(R.color.bkg_primary),
                    ColorPalette.colorFor(contactId));
            RequestBuilder<Drawable> request = ImageLoader.loadDrawable((Context) presenter.hostActivity, thumb);
            request.apply(RequestOptions.circleCropTransform().override(size, size).placeholder(placeholder));
            request.into(photo);

            AndroidUtils.animateScaleIn(mainView,250,250);
            // Scrolls the strip to its right end after 250 ms, the same as the scale-in time, so
            // the new chip comes into view.
            selectorScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectorScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }, 250);

            if (selectorScrollView.getVisibility() == View.GONE) {
                selectorScrollView.setVisibility(View.VISIBLE);
                // Measuring with unspecified specs gives the strip's natural height, and the
                // animation grows the strip from 0 to that height.
                selectorScrollView.measure(0, 0);
                AndroidUtils.animateIntValue(selectorScrollView, 0,
                        0, selectorScrollView.getMeasuredHeight(),null);
            }
        }
        // Clears any typed search text once the chip step has run.
        ActionToolbar toolbar = getToolbar();
        if (toolbar != null && toolbar.isSearchVisible()) {
            EditText editText = toolbar.getSearchText();
            if (editText != null) editText.setText("");
        }
    }

    public final synchronized void removeSelectedChip(Item item) {
        int index = 0;
        // Finds the first chip tagged with item. index advances together with i, so the child
        // removed is the one that matched.
        for (int i = 0; i < selectorContainer.getChildCount(); i++) {
            View childView = selectorContainer.getChildAt(i);
            Item tag = (Item) childView.getTag();
            if(tag.equals(item)) {
                childView = selectorContainer.getChildAt(index);
                selectorContainer.removeView(childView);
                break;
            }
            index++;
        }
        // When the selection is empty, the strip collapses the same way it does in
        // updateCountTitle.
        if (presenter.selection.size() <= 0) {
            AndroidUtils.animateIntValue(selectorScrollView, 0,
                    selectorScrollView.getMeasuredHeight(), 0, new ClearSelectorRunnable(this));
        }
    }

    @Override
    public void createToolbar(int resourceId) {
        super.createToolbar(resourceId);
        // The done menu item is only offered in multi-select mode; in single-select mode a row
        // click finishes instead.
        if (singleSelect) {
            getToolbar().setMenuItemVisible(R.id.menu_done, false);
        } else {
            getToolbar().setMenuItemVisible(R.id.menu_done, true);
        }
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().enableLayoutTransition(true);
        // For request code 1058 the title shows the enterprise facet's chat name and a
        // select-contact subtitle, but only if a facet exists.
        if (getIntent().getIntExtra("RequestCode", -1) == 1058) {
            EnterpriseFacet facet = SyncService.INSTANCE.enterpriseCentral.getFacet();
            if (facet != null) {
                getToolbar().setTitle(facet.getChatName());
                getToolbar().setSubtitle(getResources().getString(R.string.str_select_contact));
            }
        }
    }

    @Override
    public void done() {
        final Token[] tokens = getSelectionModel().toSources();
        // With no tokens, only a toast is shown and the activity stays open.
        if (tokens.length > 0) {
            if (!getIntent().getBooleanExtra("IsGroupCreator", false)) {
                // Without the IsGroupCreator flag, the result goes back in the launching intent,
                // so the caller's extras are returned too.
                final Intent resultIntent = getIntent();
                if (facetId != null) {
                    ActivityLauncher.putEncodedUserExtra(resultIntent, "FacetId", facetId);
                }
                // Types 4 and 5 show a confirmation naming the first selected contact. Confirming
                // returns the tokens, while cancelling only dismisses the dialog and leaves the
                // screen open.
                if (selectorType == 4) {
                    String toContactName = SyncCentral.getDisplayLabel(tokens[0]);
                    String message = getResources().getString(R.string.str_transfer_admin_msg, toContactName);
                    ActivityLauncher.showAlert(this, message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deliverSelection(SelectorSingle.this, resultIntent, tokens);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            null);
                } else if (selectorType == 5) {
                    String toContactName = SyncCentral.getDisplayLabel(tokens[0]);
                    String message = getResources().getString(R.string.str_forward_to) + " " + toContactName;
                    ActivityLauncher.showAlert(this, message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deliverSelection(SelectorSingle.this, resultIntent, tokens);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            null);
                } else {
                    ActivityLauncher.putEncodedUsersExtra(resultIntent, "Selection", tokens);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            } else {
                // For group creation, nothing is launched while offline. Otherwise CreatorGroup
                // receives the tokens, and its result arrives in handleActivityResult under
                // request 1017.
                if (checkConnected()) {
                    Intent creatorIntent = new Intent(this, CreatorGroup.class);
                    ActivityLauncher.putEncodedUsersExtra(creatorIntent, "Selection", tokens);
                    startActivityForResult(creatorIntent, 1017);
                }
            }
        } else {
            showToast(getString(R.string.str_please_add_members));
        }
    }

    /**
     * Stores the tokens under "Selection", sets RESULT_OK and closes.
     */
    public final void finishWithSelection(Intent resultIntent, Token[] tokens) {
        ActivityLauncher.putEncodedUsersExtra(resultIntent, "Selection", tokens);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * List adapter for the contact rows. The base class is given !singleSelect, which onItemClick
     * reads back as showIndicator.
     */
    public static class SingleSelectorAdapter extends BaseListAdapter {

        public SingleSelectorAdapter(SelectorSingle hostActivity,
                                     boolean singleSelect) {
            super(hostActivity, !singleSelect);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CheckListItemHolder holder = (CheckListItemHolder) super.onCreateViewHolder(parent, viewType);
            // Rows hide their right-hand corners and use compact bottom-left text.
            holder.bottomRight.setVisibility(View.GONE);
            holder.bottomLeft.compactMode = true;
            holder.topRight.setVisibility(View.GONE);

            // listen over scroll
            holder.itemView.setTag("PhotoDividerOverScroll");
            return holder;
        }

        @Override
        public void bindItemToHolder(SelectableViewHolder holder, final Item item) {
            super.bindItemToHolder(holder, item);
            CheckListItemHolder checkHolder = (CheckListItemHolder) holder;
            final SearchableItem searchItem = (SearchableItem) item;
            checkHolder.setSelectedState(isSelected(searchItem));
            final SelectorSingle selector = (SelectorSingle) hostActivity;
            // Resolved from the row's source and captured by the listener, which hands it to
            // addSelectedChip.
            final SyncItem chatItem = SyncCentral.getChatHandler(((SourceItem)searchItem.item).source);
            checkHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // With a limit of 7, a check that leaves the selection at 8 exceeds it and is
                    // undone with a toast. The hosts title gets its own message, and every other
                    // title gets the admins one.
                    if (selection.size() > selector.selectionLimit && isChecked) {
                        String title = selector.getIntent().getStringExtra("Title");
                        if (resources().getString(R.string.str_select_hosts).equals(title)) {
                            selector.showToast(selector.getString(R.string.str_number_of_hosts_exceed_limit));
                        } else {
                            selector.showToast(selector.getString(R.string.str_number_of_admins_exceed_limit));
                        }
                        deselectMember(selector, searchItem);
                    } else if (isChecked && selection.contains(item)) {
                        selector.addSelectedChip(chatItem,item);
                    } else if(!selection.contains(item)) {
                        selector.removeSelectedChip(searchItem);
                    }
                    selector.updateCountTitle();
                }
            });

            // Rows without a chat item keep only the base binding and get no contact subtitle,
            // though their checkbox listener is already set.
            if (chatItem == null)
                return;

            checkHolder.bottomLeft .setText(((ContactEntry)chatItem).profile.spannable);
            checkHolder.bindItem(chatItem);
        }

        @Override
        public void onItemClick(SelectableViewHolder holder, int pos, boolean isSelected) {
            if(!showIndicator) {
                // in single-select mode a click completes the selection
                ((SelectorSingle) hostActivity).done();
            }
        }

        @Override
        public Drawable getDividerDrawable(SelectableViewHolder holder) {
            // Returning null leaves the rows without a divider.
            return null;
        }
    }

    /**
     * Unselects item in the presenter, schedules a refresh so its checkbox updates, and refreshes
     * the subtitle. Both chip taps and the limit check use it.
     */
    public static void deselectMember(SelectorSingle selector , Item item) {
        selector.presenter.setSelected(item,false);
        selector.presenter.refreshOnIdle();
        selector.updateCountTitle();
    }

    /**
     * Used by the confirmation dialogs in done; it finishes with the given tokens.
     */
    public static void deliverSelection(final SelectorSingle selectorSingle , final Intent resultIntent, final Token[] tokens) {
        selectorSingle.finishWithSelection(resultIntent, tokens);
    }

    @Override
    public void handleActivityResult(int requestCode, Intent result) {
        super.handleActivityResult(requestCode, result);
        // The group creator's result is returned as this activity's result, marked with
        // IsGroupCreator so the caller can tell the two paths apart.
        if (requestCode == 1017) {
            result.putExtra("IsGroupCreator", true);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onSearchQueryChanged(String query) {
        applySearchQuery(query);
    }

    @Override
    public void onSearchAction() {

    }
}
