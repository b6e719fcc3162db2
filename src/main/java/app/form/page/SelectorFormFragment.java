/*
 * Hosts a selector form as a ViewPager with one SelectorFragment per visible page group, plus the
 * toolbar and bottom buttons that act on it. The bridge must be assigned before the view or
 * toolbar is built; the controller's navigator.currentIndex is the shared page position that
 * swipes, resetPage and openCart all read or write. Done, Send, the OK button and, for locked
 * items, the table report action all run done(), which validates in two passes, checks for
 * duplicates and then hands the selection to the SelectorForm activity or to a web text task.
 * Cart, refresh and report actions read settings from the item's Template source.
 */
package app.form.page;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.sync2.SyncService;
import app.conversation.filter.ChannelVisibility;
import app.location.LocationManager;
import app.sync.task2.GetWebRefreshTask;
import app.sync.task2.RefreshWebTextTask;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.contact.activity.BaseToolbarFragment;
import app.contact.activity.MenuBuilder;
import app.form.cell2.AttachmentCell;
import app.cart.view.CatalogStore;
import app.selector.form.item.PollItem;
import app.serialization.JsonObject;
import app.form.state.BoundField;
import app.form.state.DuplicateCheck;
import app.form.cell2.FormCell;
import app.form.state.FormController;
import app.form.state.FormField;
import app.form.state.FormNavigator;
import app.form.state.RowGroup;
import app.form.state.Siblings;
import app.form.state.ValidationError;
import app.form.logic.Template;
import app.model.ref.OverrideMap;
import app.token.Token;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.selector.form.SelectorForm;
import com.weltatix.gson.GsonException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectorFormFragment extends BaseToolbarFragment implements ActionToolbar.DoneAction, ActionToolbar.SaveAction, ActionToolbar.SendAction, ActionToolbar.TableReportAction, ActionToolbar.RefreshAction {
    /**
     * Page controls; they are built in onCreateView and refreshed whenever the visible page
     * changes.
     */
    public PageNavigator controls;
    /**
     * Null until onCreateView runs; SelectorFormBridge.reloadCurrentPage checks for that.
     */
    public List<SelectorFragment> pages;
    public ViewPager pager;
    public MenuBuilder menuHelper;
    public ActionBarActivityBase activity;
    public boolean canReport;
    public ChannelVisibility formStore = SyncService.INSTANCE.visibilityFacade.channelVisibility;
    public SectionPagerAdapter pagerAdapter;
    /**
     * Set only when the cart menu item is shown; updateCartBadge does nothing while it is null.
     */
    public View cartView;
    /**
     * Must be set before onCreateView or createToolbar, since both read it at once.
     */
    public SelectorFormBridge bridge;
    public Button editButton;
    /**
     * Built on first use by showPopupMenu and then reused, so its entries stay as they were when
     * it was first built.
     */
    public PopupMenu popupMenu;

    /**
     * Counts the form items that channel visibility lists for the template's title; report buttons
     * and openSingleForm depend on this count.
     */
    public final int countAvailableForms() {
        return SyncService.INSTANCE.visibilityFacade.channelVisibility.getFormItems(((Template) bridge.manager.source).getTitle()).size();
    }

    @Override
    public int getMenuResource() {
        return R.menu.selector_activity;
    }

    @Override
    public void createToolbar(int overrideMenu) {
        super.createToolbar(overrideMenu);
        boolean active = bridge.manager.isLocked();
        bridge.manager.isWebFilterForm();
        boolean enabled = bridge.manager.isRequired();
        boolean option = bridge.manager.settings.enabled;
        // isTable requires the item to be unlocked and at least one available form.
        boolean isTable = !active && countAvailableForms() > 0;
        FormController controller = this.bridge.selectorModel;
        boolean noValidate = controller != null && controller.canSkipValidation();

        // The cart item appears only when settings are enabled, the catalog is forced open, and a
        // cart cell is found that is neither hidden nor read-only.
        boolean hasCart = false;
        if (option) {
            boolean hasCatalog = ((Template) bridge.manager.source).getCatalog().isForceOpen();
            BoundField entry;
            if (hasCatalog) {
                entry = findChannelEntry();
            } else {
                entry = null;
            }
            hasCart = entry != null && !entry.rules.hidden && !entry.rules.readOnly;
        }

        ActionToolbar actionToolbar = this.toolbar;
        actionToolbar.applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        // Done and Send are mutually exclusive on isRequired: with settings enabled, an unlocked
        // item and validation not skippable, a required item shows Send and hides Done.
        actionToolbar.setMenuItemVisible(R.id.menu_done, option && !enabled && !active && !noValidate);
        actionToolbar.setMenuItemVisible(R.id.menu_send, option && enabled && !active && !noValidate);
        actionToolbar.setMenuItemVisible(R.id.menu_save, false);
        actionToolbar.setMenuItemVisible(R.id.menu_cart, hasCart);
        // Table report needs enabled settings, canReport and either a locked item or isTable, and
        // it is hidden whenever validation can be skipped.
        actionToolbar.setMenuItemVisible(R.id.menu_table_report, option && canReport && (active || isTable) && !noValidate);
        // refresh is offered when the template has a value under key 118
        actionToolbar.setMenuItemVisible(R.id.menu_refresh, ((Template) bridge.manager.source).hasValue((byte) 118));
        if (hasCart) {
            MenuItem cart = actionToolbar.findMenuItem(R.id.menu_cart);
            if (cart != null) {
                // The custom action view takes its own click listener, so taps go to openCart, and
                // the badge is filled in right away.
                cartView = cart.getActionView();
                cartView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCart();
                    }
                });
                updateCartBadge();
            }
        }
        // With skippable validation there is no back arrow; both content insets are set to
        // default_gap instead.
        if (!noValidate) {
            actionToolbar.setNavigationIconRes(R.drawable.ic_ab_arrow_back);
        } else {
            int inset = (int) getResources().getDimension(R.dimen.default_gap);
            actionToolbar.toolbar.setContentInsetsAbsolute(inset, inset);
            actionToolbar.toolbar.setContentInsetsRelative(inset, inset);
        }
        if (bridge.manager.isLocked()) {
            // Locked items are cast to PollItem; dots in the name become separators, so "a.b"
            // shows as "a > b".
            actionToolbar.setTitle(((PollItem) bridge.manager).name.replace(".", " > "));
        } else {
            String title = bridge.manager.getTitle();
            // A single page holding a single field whose name starts with "section" (any case)
            // shows the template title instead of the item title.
            if (bridge.selectorModel.forms.length == 1 && bridge.selectorModel.getCurrentForm().items.length == 1) {
                if (bridge.selectorModel.getCurrentForm().getName().toLowerCase().startsWith("section")) {
                    title = ((Template) bridge.manager.source).getTitle();
                }
            }
            actionToolbar.setTitle(OverrideMap.lookup(title));
            updateTitle();
        }
    }

    /**
     * Scans pages in order, looking only at each page's first field, and returns the first cell
     * found; with a channelId the cell is found by visibility against it. Returns null when no
     * page yields one.
     */
    public final BoundField findChannelEntry() {
        Token jid = ActivityLauncher.parseJidExtra(activity.getIntent(), "channelId");
        for (int i = 0; i < this.bridge.selectorModel.forms.length; i++) {
            FormField form = bridge.selectorModel.forms[i].items[0];
            BoundField entry;
            if (jid == null) {
                // without a channel id, take the first hidden cell of the page's first field
                entry = null;
                for (BoundField cell : form.cells.values()) {
                    if (cell.definition.isEleven()) {
                        entry = cell;
                        break;
                    }
                }
            } else {
                entry = form.findCellByVisibility(jid);
            }
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    public void updateCartBadge() {
        if (cartView != null) {
            Token jid = ActivityLauncher.parseJidExtra(activity.getIntent(), "channelId");
            // The badge normally counts CatalogStore entries; with no channelId or an empty store
            // it falls back to counting items for the cart cell's label in that cell's page group.
            // With a channelId and 3 stored entries, the badge reads "3".
            int countAll = CatalogStore.getInstance().getEntries().size();
            if (jid == null || countAll == 0) {
                BoundField found = findChannelEntry();
                if (found != null) {
                    FormController controller = bridge.selectorModel;
                    BoundField entry = found;
                    int index = entry.owner.pageIndex;
                    RowGroup group = controller.forms[index];
                    countAll = ActivityLauncher.countItemsIn(group, entry.definition.getLabel()).size();
                }
            }
            TextView badge = (EmojiTextView) cartView.findViewById(R.id.cartBadge);
            // A zero count hides the badge, but its text is still set.
            badge.setVisibility(countAll > 0 ? View.VISIBLE : View.GONE);
            badge.setText(String.valueOf(countAll));
            ImageView icon = (ImageView) cartView.findViewById(R.id.cartIcon);
            ActivityLauncher.tintDrawable(icon.getDrawable(), R.color.color_primary, cartView.getContext());
        }
    }

    public void updateTitle() {
        if (toolbar != null) {
            String title = OverrideMap.lookup(bridge.selectorModel.getCurrentForm().getName());
            // The "section" test runs on the override-mapped name here, while createToolbar tests
            // the raw name.
            if (bridge.selectorModel.forms.length == 1 && bridge.selectorModel.getCurrentForm().items.length == 1 && title.toLowerCase().startsWith("section")) {
                title = "";
            }
            // The subtitle reads "template title > page name" with overrides applied, and is empty
            // when the page name is empty or was blanked above.
            toolbar.setSubtitle(OverrideMap.lookup(TextUtils2.isNullOrEmpty(title) ? "" : OverrideMap.lookup(((Template) bridge.manager.source).getTitle()) + " > " + title));
        }
    }

    @Override
    public void done() {
        boolean haltSubmit;
        View focus = activity.getCurrentFocus();
        // Focus is cleared from a focused edit field before any values are validated or read.
        if (focus instanceof EditText) {
            focus.clearFocus();
        }

        haltSubmit = formStore.isRestrictedFor(((Template) bridge.manager.source).getKeys());
        // When the template's keys are restricted, submission goes on only if the location
        // settings check passes or a valid location exists; otherwise done returns without any
        // message. The location calls run only in the restricted case.
        if (!haltSubmit || LocationManager.checkLocationSettings(activity) || LocationManager.hasValidLocation()) {
            boolean saveSubmit = false;
            ValidationError requiredError = new ValidationError();
            RowGroup[] groupItems = bridge.selectorModel.forms;
            int length = groupItems.length;
            int i = 0;
            // First pass: each group applies its fields in order until one reports an error, then
            // also applies its previous and next sibling fields. The loop stops at the first group
            // that leaves an error, and the field stored in form is the one shown.
            while (true) {
                boolean primaryInvalid = true;
                if (i >= length) {
                    break;
                }
                RowGroup group = groupItems[i];
                FormField[] fields = group.items;
                int fieldCount = fields.length;
                int fieldIndex = 0;
                while (true) {
                    if (fieldIndex >= fieldCount) {
                        primaryInvalid = false;
                        break;
                    }
                    FormField current = fields[fieldIndex];
                    current.applyError(requiredError);
                    if (requiredError.hasError()) {
                        requiredError.form = current;
                        break;
                    }
                    fieldIndex++;
                }
                Siblings sibs = group.getGroup();
                FormField previous = sibs.previous;
                if (previous != null) {
                    previous.applyError(requiredError);
                    if (requiredError.hasError()) {
                        requiredError.form = sibs.previous;
                    }
                }
                FormField next = sibs.next;
                if (next != null) {
                    next.applyError(requiredError);
                    if (requiredError.hasError()) {
                        requiredError.form = sibs.next;
                    }
                }
                if (primaryInvalid || requiredError.hasError()) {
                    break;
                } else {
                    i++;
                }
            }
            if (requiredError.hasError()) {
                showValidationError(requiredError);
                return;
            }
            // The second pass runs only when hasErrors() is true, and only that path fills
            // selectedIds; later branches use null to mean it was skipped.
            int[] selectedIds = null;
            if (bridge.selectorModel.hasErrors()) {
                RowGroup[] rowGroups = bridge.selectorModel.forms;
                int rowCount = rowGroups.length;
                int rowIndex = 0;
                while (true) {
                    if (rowIndex >= rowCount) {
                        break;
                    }
                    RowGroup row = rowGroups[rowIndex];
                    FormField[] rowFields = row.items;
                    int rowFieldCount = rowFields.length;
                    int rowFieldIndex = 0;
                    while (true) {
                        if (rowFieldIndex >= rowFieldCount) {
                            saveSubmit = false;
                            break;
                        }
                        if (rowFields[rowFieldIndex].hasInvalidCell()) {
                            saveSubmit = true;
                            break;
                        }
                        rowFieldIndex++;
                    }
                    // Only rows with at least one field passing hasInvalidCell are checked, and
                    // within them only fields that pass it and hold a value.
                    if (saveSubmit) {
                        FormField[] checkedFields = row.items;
                        for (int fieldPos = 0; fieldPos < checkedFields.length; fieldPos++) {
                            FormField field = checkedFields[fieldPos];
                            if (!field.hasInvalidCell() || !field.hasValue()) {
                                continue;
                            } else {
                                for (BoundField cel : field.getCells()) {
                                    if (cel.rules.getRequired()) {
                                        cel.checkRequired(requiredError);
                                    }

                                    // Email checks apply only to visible, editable cells of type
                                    // "email" with non-empty text, and only when the required
                                    // check left no error.
                                    if (!requiredError.hasError() && !cel.rules.readOnly && !cel.rules.hidden && cel.definition.type.equals("email")) {
                                        String emailText = cel.getDisplayText();
                                        if (!TextUtils2.isNullOrEmpty(emailText) && !AndroidUtils.isValidEmail(emailText)) {
                                            requiredError.cell = cel.definition;
                                            requiredError.errorType = ValidationError.ErrorType.EMAIL_INVALID;
                                        }
                                    }

                                    if (requiredError.hasError()) {
                                        break;
                                    }
                                }

                                if (requiredError.hasError()) {
                                    requiredError.form = field;
                                    break;
                                }
                            }
                        }

                        if (requiredError.hasError()) {
                            break;
                        }
                    }

                    rowIndex++;
                }

                if (requiredError.hasError()) {
                    showValidationError(requiredError);
                    return;
                }

                DuplicateCheck duplicateCheck = bridge.selectorModel.findDuplicate();
                // A duplicate conflict is shown as a toast with its name, key and value, and stops
                // submission.
                if (duplicateCheck != null && duplicateCheck.hasConflict()) {
                    String msg2 = getResources().getString(R.string.arg_err_unique, duplicateCheck.conflictName, duplicateCheck.conflictKey, duplicateCheck.conflictValue);
                    AndroidUtils.makeCenteredToast(msg2);
                    return;
                }

                selectedIds = bridge.getSelectedIds();
            }

            MenuItem menuItem = toolbar.findMenuItem(R.id.menu_done);
            if (menuItem != null) {
                final MenuItem doneItem = menuItem;
                // The Done item is disabled for 1000 ms so repeated taps cannot run the submission
                // again in that time.
                doneItem.setEnabled(false);
                AndroidUtils.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doneItem.setEnabled(true);
                    }
                }, 1000L);
            }

            // Submission goes ahead when the item is not required, the second pass ran, or the
            // item is locked. Otherwise a required item asks the user for confirmation first, and
            // confirming submits three nulls.
            if (!bridge.manager.isRequired() || selectedIds != null || bridge.manager.isLocked()) {
                String hello = ((Template) bridge.manager.source).lookupString((byte) 114);
                // Without a string under key 114, or when hasErrors() is false, the selection goes
                // straight to the activity; otherwise the web text task receives the checker
                // tokens, that string and both value exports, and its exceptions are logged under
                // "SelectorForm.SetResult".
                if (TextUtils2.isNullOrEmpty(hello) || !bridge.selectorModel.hasErrors()) {
                    ((SelectorForm) activity).submitSelection(bridge.getSelectedValues(), bridge.getSelectedRecords(), selectedIds);
                    return;
                }

                try {
                    Token writeTok = bridge.selectorModel.writeChecker;
                    RefreshWebTextTask.refreshWebText(activity, bridge.selectorModel.readChecker, writeTok, hello, bridge.selectorModel.exportValues(), bridge.selectorModel.exportAllValues(), bridge.manager);
                } catch (final Exception ex) {
                    AppLogger.logError(ex, "SelectorForm.SetResult");
                }
            } else {
                ActivityLauncher.showAlert(activity, getString(R.string.str_send_empty_form), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((SelectorForm) activity).submitSelection((String[]) null, (List) null, (int[]) null);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }, null);
            }
        }
    }

    /**
     * Only the required-missing and invalid-email types produce a toast; any other error type is
     * passed over silently.
     */
    public final void showValidationError(ValidationError validationError) {
        ValidationError.ErrorType et = validationError.errorType;
        if (et == ValidationError.ErrorType.REQUIRED_MISSING) {
            AndroidUtils.makeCenteredToast(SyncService.INSTANCE.context.getString(R.string.arg_err_required, validationError.describe()));
        } else if (et == ValidationError.ErrorType.EMAIL_INVALID) {
            AndroidUtils.makeCenteredToast(SyncService.INSTANCE.context.getString(R.string.arg_err_email, validationError.describe()));
        }
    }

    @Override
    public void showTableReport() {
        // A locked item treats the report action as a submit.
        if (bridge.manager.isLocked()) {
            done();
        } else {
            if (openSingleForm()) {
                return;
            }
            MenuItem item = toolbar.findMenuItem(R.id.menu_table_report);
            if (item != null) {
                // The submenu is cleared before refilling so repeated taps do not add duplicate
                // entries.
                item.getSubMenu().clear();
                String title = ((Template) bridge.manager.source).getTitle();
                menuHelper.addForKey(item.getSubMenu(), title);
            }
        }
    }

    @Override
    public void send() {
        // Send uses done(), so both actions validate the same way.
        done();
    }

    @Override
    public void refresh() {
        Template form = (Template) bridge.manager.source;
        // The refresh URI comes from the template's key 118 string; when that string is empty
        // nothing happens. Failures are logged, not rethrown.
        String uri = form.lookupString((byte) 118);
        if (!TextUtils2.isNullOrEmpty(uri)) {
            try {
                Token code = form.getKeys();
                GetWebRefreshTask.fetchRefresh(activity, bridge.selectorModel.readChecker, code, uri, bridge.selectorModel.exportValues(), bridge.selectorModel.exportAllValues(), bridge.manager);
            } catch (final Exception error) {
                AppLogger.logError(error, "SelectorForm.onRefresh");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.selector_form_fragment, parent, false);
        controls = new PageNavigator(bridge, view);
        this.pages = new ArrayList<>();
        this.activity = (ActionBarActivityBase) getActivity();
        this.menuHelper = new MenuBuilder(activity, false);
        FormController controller = bridge.selectorModel;
        List<RowGroup> list = controller.navigator.getVisibleForms();
        // Every page shares the activity and the bridge, and gets its own visible group.
        for (RowGroup section : list) {
            SelectorFragment page = new SelectorFragment();
            page.env = activity;
            page.state = bridge;
            page.section = section;
            pages.add(page);
        }
        FormNavigator nav = controller.navigator;
        int target = bridge.manager.position;
        int total = nav.owner.getFormCount();
        boolean placed = true;
        List<FormField> fieldList = nav.owner.getForms();
        Iterator<FormField> fieldIterator = fieldList.iterator();

        FormField topField = null;
        // Finds the field whose formIndex equals the item's position. If none matches, a position
        // past the end uses the last field's page: with 5 fields and position 7, that is the page
        // of field 4. Any other position indexes formList directly.
        do {
            if (!fieldIterator.hasNext()) {
                placed = false;
                break;
            }

            topField = fieldIterator.next();
        } while (topField.formIndex != target);

        int pageIndex;
        if (placed) {
            pageIndex = topField.pageIndex;
        } else if (target >= total) {
            pageIndex = nav.owner.getFormAt(total - 1).pageIndex;
        } else {
            FormField firstField = nav.owner.formList.get(target);
            pageIndex = firstField.pageIndex;
        }

        nav.selectIndex(pageIndex);
        pagerAdapter = new SectionPagerAdapter(activity.getSupportFragmentManager(), pages);
        pager = (ViewPager) view.findViewById(R.id.viewPager);
        pager.setAdapter(pagerAdapter);
        // The pager starts on the navigator's index, set just above, without animation.
        pager.setCurrentItem(nav.currentIndex, false);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                AndroidUtils.hideKeyboard(activity);
                // Swipes write the new page back to the navigator so resetPage and openCart stay
                // in step with it.
                bridge.selectorModel.navigator.currentIndex = page;
                controls.refresh();
                pages.get(page).refresh();
                updateTitle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        view.setFocusableInTouchMode(true);
        if (controller.canSkipValidation()) {
            int gap = (int) (activity.getResources().getDimension(R.dimen.default_gap));
            int defHeight = (int) getResources().getDimension(R.dimen.default_poll_line);
            // Compact layout: the pager is one gap plus four poll lines tall, so a 16 px gap and
            // 48 px lines give 208 px.
            pager.getLayoutParams().height = gap + (defHeight * 4);
            if (bridge.selectorModel.getFormCount() == 1) {
                pager.setPadding(0, gap, 0, 0);
            }
            view.findViewById(R.id.btnRemove).setVisibility(View.GONE);
            editButton = (Button) view.findViewById(R.id.btnEdit);
            boolean enabled = bridge.manager.settings.enabled;
            // The report button shows only with enabled settings, an unlocked item, canReport and
            // at least one available form; tapping it opens the popup menu.
            boolean visible = enabled && !bridge.manager.isLocked() && canReport && countAvailableForms() > 0;
            editButton.setText(getResources().getString(R.string.str_report));
            editButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View u) {
                    showPopupMenu(SelectorFormFragment.this);
                }
            });
            view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View u) {
                    // Cancel acts like Back, but only while the fragment is still attached to an
                    // activity.
                    if (getActivity() != null)
                        getActivity().onBackPressed();
                }
            });
            Button okButton = (Button) view.findViewById(R.id.btnOk);
            okButton.setText(bridge.manager.isLocked() ? activity.getResources().getString(R.string.str_report) : activity.getResources().getString(R.string.btn_ok));
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done();
                }
            });
            // Web filter forms show the remove button again, and it clears the selection on the
            // activity.
            if (bridge.manager.isWebFilterForm()) {
                Button emptyBtn = (Button) view.findViewById(R.id.btnRemove);
                emptyBtn.setVisibility(View.VISIBLE);
                emptyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SelectorForm) activity).clearSelection();
                    }
                });
            }

        } else {
            view.findViewById(R.id.bottomContainer).setVisibility(View.GONE);
        }
        // When the current page's owner chain ends in an owner, it is cast to SelectorFormBridge
        // and its pager is moved to the navigator's page.
        FormController.Owner link = controller.getCurrentForm().owner.owner;
        if (link != null) {
            ((SelectorFormBridge) link).resetPage();
        }
        return view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled;
        try {
            // The menu helper receives the exported values; if exporting throws a GsonException,
            // the base class handles the click.
            handled = this.menuHelper.handleItemSelected(menuItem, this.bridge.selectorModel.exportValues());
        } catch (GsonException e) {
            e.printStackTrace();
            handled = super.onMenuItemClick(menuItem);
        }

        return handled;
    }

    public void openCart() {
        try {
            BoundField cartCell = this.findChannelEntry();
            if (cartCell != null) {
                FormField targetForm = cartCell.owner;
                // Before the attachment picker opens, the navigator, the item's position and the
                // pager are moved to the cart cell's page, so the form reopens there. Without a
                // cart cell a toast is shown, and any exception is logged.
                this.bridge.selectorModel.navigator.selectIndex(targetForm.pageIndex);
                this.bridge.manager.position = targetForm.formIndex;
                FormController.Owner link = this.bridge.selectorModel.getCurrentForm().owner.owner;
                if (link != null) {
                    ((SelectorFormBridge) link).resetPage();
                }

                AttachmentCell.pickAttachment(this.activity, cartCell);
            } else {
                AndroidUtils.showToast(R.string.str_nothing_to_see, new Object[0]);
            }
        } catch (Exception e) {
            AppLogger.logError(e, "SelectorForm cart open");
        }
    }

    /**
     * With exactly one available form, that form opens directly with the exported values and the
     * call counts as handled; with any other count it returns false so callers show a menu.
     */
    public final boolean openSingleForm() {
        boolean handled;
        if (this.countAvailableForms() == 1) {
            try {
                List channelStore = SyncService.INSTANCE.visibilityFacade.channelVisibility.getFormItems(((Template) this.bridge.manager.source).getTitle());
                JsonObject initValues = this.bridge.selectorModel.exportValues();
                if (channelStore.size() == 1) {
                    ActivityLauncher.openDashboardItem(this.activity, (String) channelStore.get(0), initValues);
                }
            } catch (Exception e) {
                // failures are ignored; the single form counts as handled either way
            }

            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    public static void showPopupMenu(SelectorFormFragment form) {
        if (!form.openSingleForm()) {
            if (form.popupMenu == null) {
                View container;
                // The popup is anchored to the edit button when it is visible, otherwise to the
                // toolbar's second child view.
                if (form.editButton != null && form.editButton.getVisibility() == View.VISIBLE) {
                    container = form.editButton;
                } else {
                    container = form.toolbar.toolbar.getChildAt(1);
                }

                form.popupMenu = new PopupMenu(form.getContext(), container);
                form.popupMenu.setOnMenuItemClickListener(new MenuClickListener(form));
                String title = ((Template) form.bridge.manager.source).getTitle();
                form.menuHelper.addForKey(form.popupMenu.getMenu(), title);
            }

            form.popupMenu.show();
        }
    }
}
