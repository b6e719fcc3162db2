/*
 * Table fragment for a votes report that drives its toolbar, per-row popup menu, clipboard copy
 * and export from the report state's source, which every method casts to GridSession. updateMenu
 * derives item visibility from the column-axis selection, the server state and channel visibility.
 * onSelectionChanged builds a popup of options when exactly one row is selected, sending chosen
 * paths either to the menu builder with the row's values from collectRowValues or to the state's
 * handler. export lets the user pick a format, then showSaveDialog builds a file name and hands a
 * ReportExportListener carrying that format index to SaveReportDialog.
 */
package app.browser.votes;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.contact.activity.ActionToolbar.CopyRowAction;
import app.contact.activity.ActionToolbar.ExportReportAction;
import app.contact.activity.ActionToolbar.HtmlReportAction;
import app.contact.activity.ActionToolbar.LocationReportAction;
import app.contact.activity.ActionToolbar.PagerAction;
import app.contact.activity.ActionToolbar.PdfReportAction;
import app.contact.activity.MenuBuilder;
import app.ui.AndroidUtils;
import app.table.model.CellKey;
import app.contact.activity.text.RowTextBuilder;
import app.conversation.filter.ChannelVisibility;
import app.dialog.SaveReportDialog;
import app.grid.session.GridSession;
import app.grid.snapshot.MenuOptions;
import app.core.model.web.WebFormItem;
import app.reports.votes.ReportState;
import app.serialization.JsonObject;
import app.sync2.SyncService;
import app.table.cell.TableCellValue;
import app.table.model.Cell;
import app.table.model.ColumnKey;
import app.table.model.ColumnMap;
import app.table.model.SelectionSet;
import app.table.spec.Snapshot;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import app.util.TextUtils2;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportFragment
        extends VotesTableFragment
        implements LocationReportAction, CopyRowAction, ExportReportAction, PagerAction, HtmlReportAction, PdfReportAction, View.OnClickListener {

    /**
     * The popup from the most recent single-row selection; it is replaced each time one is shown
     * and dismissed by its own click listener.
     */
    public PopupMenu popupMenu;
    /**
     * Created on first use and then reused; it maps popup item ids back to option paths.
     */
    public MenuBuilder menuBuilder;
    /**
     * Set through attachView; while it is null the popup anchors to the table's recycler view.
     */
    public View anchorView;

    @Override
    public void onClick(View view) {
        RowActionHandler handler = getReportState().handler;
        view.getId();
        handler.onPause();
    }

    @Override
    public void updateMenu() {
        // Returns before anything else, including super.updateMenu, until the table view exists.
        if (tableHolder == null)
            return;
        super.updateMenu();
        ReportState state = getReportState();
        Snapshot snapshot = state.reportSource;
        GridSession sess = (GridSession) snapshot;
        ColumnMap selectionState = sess.getColAxis();
        boolean hasSelection = !selectionState.selection.isEmpty();
        ChannelVisibility filtered = SyncService.INSTANCE.visibilityFacade.channelVisibility;
        String title = state.title;

        // show location report
        boolean visibleForce = false;
        WebFormItem serverState = sess.getServerState();
        // The location report needs server data with polylines or cluster items, and the title
        // must also be selectable under channel visibility.
        if (serverState != null && (serverState.polylines != null || serverState.clusterItems != null))
            visibleForce = true;
        boolean showReport = filtered.isItemSelectable(title) && visibleForce;

        int rowCount = selectionState.size();
        boolean hasRows = rowCount > 0;
        // Export needs at least one row, no selection and a title allowed by channel visibility.
        // For example, 12 rows with none selected and an allowed title show the export item, and
        // the subtitle formats "12" into str_row_count.
        boolean canExport = hasRows && !hasSelection && filtered.isItemAllowed(title);
        // While rows are selected, the location report and export are hidden, and copy and pager
        // are shown instead.
        boolean showLocationReport = showReport && !hasSelection;

        // html and pdf reports
        boolean hasHtmlReport = serverState != null && !TextUtils2.isNullOrEmpty(serverState.htmlReport);
        boolean hasPdfReport = serverState != null && serverState.hasPdf();

        // common menu options
        List<String> commonOptions = null;
        // menuOptions is read only when server state exists, so commonOptions stays null without
        // it.
        if (serverState != null && serverState.tableResult.menuOptions != null)
            commonOptions = serverState.tableResult.menuOptions.commonOptions;
        boolean hasCommonOptions = commonOptions != null && !commonOptions.isEmpty();


        ActionToolbar toolbar = ReportFragment.this.toolbar;
        // With no rows the subtitle is cleared, not left stale.
        toolbar.setSubtitle(hasRows ? String.format(this.getString(R.string.str_row_count), String.valueOf(rowCount)) : "");
        if (hasCommonOptions) {
            RowActionHandler handler = state.handler;
            toolbar.getMenu();
            handler.onStart();
        }
        toolbar.setMenuItemVisible(R.id.menu_location_report, showLocationReport);
        toolbar.setMenuItemVisible(R.id.menu_copy_row, hasSelection);
        toolbar.setMenuItemVisible(R.id.menu_export_report, canExport);
        toolbar.setMenuItemVisible(R.id.menu_show_pager, hasSelection);
        toolbar.setMenuItemVisible(R.id.menu_html_report, hasHtmlReport);
        toolbar.setMenuItemVisible(R.id.menu_pdf_report, hasPdfReport);
    }

    @Override
    public void onDataChanged() {
        // Each link in the chain is checked, so nothing happens until the holder, its adapter and
        // its dialog all exist.
        if (tableHolder != null && tableHolder.adapter != null && tableHolder.adapter.dialog != null) {
            tableHolder.adapter.dialog.reloadImage();
        }
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    @SuppressLint("NewApi")
    public void onSelectionChanged() {
        ReportState state = getReportState();
        GridSession sess = (GridSession) state.reportSource;
        WebFormItem serverState = sess.getServerState();


        // get single opts
        List<String> singleOpts = (serverState != null && serverState.tableResult.menuOptions != null) ? serverState.tableResult.menuOptions.singleSelectionOptions : null;
        boolean hasOpts = singleOpts != null && !singleOpts.isEmpty();

        // exactly one row selected
        boolean singleRow = sess.getColAxis().selection.set.size() == 1;

        // Without server state, a local option list is built from the handler's channel. "Open
        // post" is added whenever a channel is found, "Forward post" when it can be forwarded, and
        // "Delete post" when it is enabled and a contact is set. If no channel is found, the list
        // stays empty and no popup appears.
        if (serverState == null && singleRow) {
            singleOpts = new ArrayList<String>();
            Token chan = state.handler.findChannel();
            if (chan != null) {
                ChannelVisibility filter = SyncService.INSTANCE.visibilityFacade.channelVisibility;
                boolean canSend = filter.canForward(chan);
                boolean canView = filter.isEnabledFor(chan);
                singleOpts.add("Open post");
                if (canSend)
                    singleOpts.add("Forward post");
                if (canView && state.contact != null) {
                    singleOpts.add("Delete post");
                }
            }
            hasOpts = !singleOpts.isEmpty();
        }

        if (hasOpts && singleRow) {
            ActionBarActivityBase activity = (ActionBarActivityBase) getActivity();
            if (this.menuBuilder == null)
                this.menuBuilder = new MenuBuilder(activity, true);
            // A new popup is created on every qualifying selection and anchored to anchorView, or
            // to the recycler view when none was attached.
            PopupMenu popup = this.popupMenu = new PopupMenu(activity, anchorView == null?tableHolder.recyclerView: anchorView, 5);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // The clicked item id is mapped back to its option path; the path is null
                        // when the builder has no node for it.
                        MenuBuilder.MenuNode node = menuBuilder.itemsById.get(item.getItemId());
                        String path = node != null?node.getPath(): null;
                        // Paths outside KNOWN_OPTIONS go to the menu builder with the selected
                        // row's values, and its result is returned as is, without dismissing here.
                        // Known paths go to the handler, and the popup is then dismissed. Any
                        // exception is swallowed and still leads to dismissal.
                        if (!MenuOptions.KNOWN_OPTIONS.isKnown(path)) {
                            JsonObject obj = collectRowValues();
                            boolean handled = menuBuilder.handleItemSelected(item, obj);
                            return handled;
                        }
                        getReportState().handler.onActionSelected(ReportFragment.this, path);
                    } catch (Exception ex) {
                    }
                    popupMenu.dismiss();
                    return true;
                }
            });
            // The paths must be added before show so the menu has its items when it opens.
            menuBuilder.addPaths(popup.getMenu(), singleOpts);
            popupMenu.show();
        }
    }

    /**
     * Builds a JSON object for the first selected key only. For each row-axis entry it puts
     * entryKey.toString() mapped to cell.toString() and skips null cells. For example, entries A
     * and B where B's cell is null give {"A": value}. It returns null when the selection is empty
     * or any step throws.
     */
    public final JsonObject collectRowValues() {
        try {
            Snapshot snapshot = getReportState().reportSource;
            GridSession sess = (GridSession) snapshot;
            ColumnMap selectionState = sess.getColAxis();

            SelectionSet selection = selectionState.selection;
            if (!selection.isEmpty()) {
                JsonObject obj = new JsonObject();
                ColumnKey key = selection.first();
                for (Map.Entry<ColumnKey, Cell> item : sess.getRowAxis()) {
                    ColumnKey cellKey = item.getKey();
                    TableCellValue cell = sess.getCell(cellKey, key);
                    if (cell != null) {
                        String name = cellKey.toString();
                        String value = cell.toString();
                        obj.put(name, value);
                    }
                }
                return obj;
            }
        }
        catch(Exception ex) {}
        return null;
    }

    /**
     * Copies the selected rows to the clipboard as "column: value" lines, a blank line between
     * rows; hidden columns are left out.
     */
    public void copyRows() {
        GridSession sess = (GridSession) getReportState().reportSource;
        StringBuilder text = new StringBuilder();
        for (ColumnKey row : sess.getColAxis().selection) {
            RowTextBuilder b = new RowTextBuilder();
            for (Map.Entry<ColumnKey, Cell> column : sess.getRowAxis()) {
                // Row-axis keys are assumed to be CellKey instances, since the cast would fail
                // otherwise.
                if (((CellKey) column.getKey()).hidden) {
                    continue;
                }
                TableCellValue cell = sess.getCell(column.getKey(), row);
                // The label comes from the entry's value, not its key, and a missing cell is
                // written as an empty value.
                b.appendField(column.getValue().toString(), cell == null ? "" : cell.toString());
            }
            // The blank-line separator goes only between rows, never before the first.
            text.append(text.length() == 0 ? "" : "\n\n").append(b.toString());
        }
        if (text.length() > 0) {
            AndroidUtils.copyToClipboard(getActivity(), text.toString(), true);
        }
    }

    @Override
    public void attachView(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * Builds a file name and opens the save dialog. An empty title falls back to str_report.
     * Otherwise, each of \ / : * ? " < > | becomes "_". A stamp with commas removed and the time
     * with colons turned to "_" is appended, and finally spaces become "_". For example, "Votes:
     * May" becomes "Votes_ May" and then starts "Votes__May_".
     */
    public static void showSaveDialog(ReportFragment f, int i) {
        ReportState state = f.getReportState();
        Snapshot snapshot = state.reportSource;
        ActionBarActivityBase activity = (ActionBarActivityBase) f.getActivity();
        String title = state.title;
        if (TextUtils2.isNullOrEmpty(title))
            title = f.getResources().getString(R.string.str_report);
        else
            title = title.replaceAll("[\\\\/:*?\"<>|]", "_");
        long now = System.currentTimeMillis();
        String stamp = DateUtils2.formatFileStamp(now);
        title += " "+stamp.replace(",", "")+" "+DateUtils2.formatMediumTime(now).replace(":", "_");
        title  = title.replace(" ", "_");
        // i is passed unchanged as the export format index.
        final SaveReportDialog d = new SaveReportDialog(activity, title, new ReportExportListener(f, i, snapshot));
        d.show();
    }

    @Override
    public void export() {
        final ActionBarActivityBase activity = (ActionBarActivityBase) this.getActivity();
        // The dialog opens only when ensureGranted returns true; otherwise export does nothing
        // here.
        if (ActivityLauncher.ensureGranted(activity, 1072)) {
            // The item order fixes the index: CSV is 0 and HTML is 1, and that index reaches
            // ReportExportListener as which.
            String[] items = new String[] { activity.getString(R.string.str_save_as_csv), activity.getString(R.string.str_save_as_html) };
            ActivityLauncher.showItemsDialog(activity, activity.getString(R.string.btn_export), items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showSaveDialog(ReportFragment.this, which);
                }
            });
        }
    }
}
