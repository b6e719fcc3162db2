/*
 * Shows a report rendered by the server as HTML in a WebView and controls which report actions the
 * toolbar offers. The HTML, map data, table result and PDF flag all come from the server state of
 * the report's GridSession, and updateMenu combines them with visibility checks on the report
 * title. Export builds a file name from the title and the current time, then hands the save to
 * ExportListener.
 */
package app.reports.votes.html;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.conversation.filter.ChannelVisibility;
import app.dialog.SaveReportDialog;
import app.grid.session.GridSession;
import app.core.model.web.WebFormItem;
import app.reports.votes.ReportState;
import app.reports.votes.VotesTabFragment;
import app.sync2.SyncService;
import app.table.spec.Snapshot;
import app.util.DateUtils2;
import app.util.TextUtils2;

import com.lorvalix.R;

public class  HtmlFragment extends VotesTabFragment implements ActionToolbar.TableReportAction,
        ActionToolbar.LocationReportAction, ActionToolbar.PdfReportAction, ActionToolbar.ExportReportAction {

    /**
     * Assigned in onCreateView and read by updateMenu and export.
     */
    public ReportState state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        state = getReportState();
        View rootView = inflater.inflate(R.layout.browser_reports_votes_html, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Overview mode with a wide viewport fits the page to the screen width, and the built-in
        // controls allow pinch zoom.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient());
        // reportSource must be a GridSession; without a server state the WebView stays blank.
        WebFormItem serverState = ((GridSession) state.reportSource).getServerState();
        if (serverState != null) {
            webView.loadDataWithBaseURL(null, serverState.htmlReport, "text/html", "UTF-8", null);
        }
        return rootView;
    }

    @Override
    public void updateMenu() {
        ChannelVisibility itemFactory = SyncService.INSTANCE.visibilityFacade.channelVisibility;
        String title = state.title;

        boolean isGeographicProperty = itemFactory.isItemSelectable(title);
        WebFormItem reportData = ((GridSession) state.reportSource).getServerState();
        // A map report needs polylines or cluster items, and a table needs a table result. Each
        // item also needs its title check to pass; for example, polylines present with
        // isItemSelectable false still hide the location item.
        boolean isMapReport = reportData != null && ((
                reportData.polylines != null ||
                reportData.clusterItems != null));

        boolean showTableView = itemFactory.isItemNamedVisible(title);
        boolean isScalar = reportData != null && ((reportData.tableResult != null));
        boolean showLocation = isGeographicProperty && isMapReport;
        boolean showTable = showTableView && isScalar;
        boolean showPdf = reportData != null && reportData.hasPdf();
        ActionToolbar toolbar = this.toolbar;
        toolbar.setMenuItemVisible(R.id.menu_location_report, showLocation);
        toolbar.setMenuItemVisible(R.id.menu_table_report, showTable);
        toolbar.setMenuItemVisible(R.id.menu_pdf_report, showPdf);
        boolean isItemViewable = itemFactory.isItemAllowed(title);
        // Export visibility depends only on isItemAllowed, not on the server state.
        toolbar.setMenuItemVisible(R.id.menu_export_report, isItemViewable);
    }

    @Override
    public void showTableReport() {
        getVotesActivity().showPollFragment();
    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public void export() {
        Snapshot session = state.reportSource;
        ActionBarActivityBase activity = (ActionBarActivityBase) getActivity();
        String title = getReportState().title;
        // file name: report title without path-unsafe characters, followed by the current date and time
        String name = TextUtils2.isNullOrEmpty(title) ? getResources().getString(R.string.str_report) :
                title.replaceAll("[\\\\/:*?\"<>|]", "_");
        long milliseconds = System.currentTimeMillis();
        name += " " + (DateUtils2.formatMediumDate(milliseconds).replace(",", "") + " " +
                DateUtils2.formatMediumTime(milliseconds).replace(":", "_"));
        // Spaces become underscores last, so A/B ends up as A_B_ followed by the date with its
        // commas removed, an underscore, and the time with its colons replaced by underscores.
        name = name.replace(" ", "_");
        SaveReportDialog reportDialog = new SaveReportDialog(activity, name, new ExportListener
                (this,
                session));
        reportDialog.show();

    }
}
