/*
 * Shows a report built from the table query result that SyncService shares, choosing a fragment
 * from the layout and the server state. registerActions either finishes at once, when no result is
 * shared, or sets up the broadcast actions and page handlers, reads the launch extras and builds
 * reportModel. It then picks a first fragment and calls refreshReport, which applies the cached
 * result of the pending request. Later broadcasts re-apply cached results, rebuild reportModel
 * when addressed to this activity, or open a poll form. Most methods cast reportModel.reportSource
 * to GridSession.
 */
package com.lorvalix.view.browser.reports.votes;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;
import app.sync.query.table.QueryResult;
import app.enterprise.EnterpriseFacet;
import app.sync.task2.WebDashboardTask;
import app.sync.task2.WebTask;
import app.ui.AndroidUtils;
import app.ui.selector.BaseActivity;
import app.reports.votes.ReportState;
import app.reports.votes.VoteContextMenu;
import app.reports.votes.VotesTabFragment;
import app.reports.votes.html.HtmlFragment;
import app.browser.report.list.ListFragment;
import app.browser.report.map.PolylineLayer;
import app.browser.report.map.VectorMarkerLayer;
import app.reports.votes.table.TableFragment;
import app.browser.votes.ReportFragment;
import app.browser.votes.RowActionHandler;
import app.browser.votes.VotesSelectFragment;
import app.browser.votes.VotesTableFragment;
import app.chat.forward.ApiRequest;
import app.chat.forward.EnterpriseChangeRole;
import app.chat.forward.PollGet;
import app.core.model.web.WebFormItem;
import app.poll.vote.PollStateView;
import app.table.spec.LayoutKind;
import app.grid.session.ActionList;
import app.grid.session.GridAction;
import app.grid.session.GridSession;
import app.serialization.JsonObject;
import app.token.Token;
import app.util.TextUtils2;

import com.lorvalix.R;

import java.io.File;
import java.io.FileOutputStream;

public class BrowserPollVotes extends BaseActivity
        implements PollGet.PollGetListener, EnterpriseChangeRole.EnterpriseChangeRoleListener {

    /**
     * Read from the "RequestCode" extra, or -1 if it is absent; the value 1078 makes
     * showPollFragment use the selection fragment.
     */
    public int requestCode;
    public boolean singleSelect = false;
    /**
     * Built in registerActions and rebuilt on RefreshDashboard or RefreshReport broadcasts; all
     * fragment choices read it.
     */
    public ReportState reportModel;

    @Override
    public void handleActivityResult(int resultCode, Intent data) {
        super.handleActivityResult(resultCode, data);
        RowActionHandler actions = reportModel.handler;
        // The controller's parent key is used as the dashboard name for the lookup below.
        String dashboard = actions.controller.parentKey;

        boolean isDashboard = false;
        EnterpriseFacet account = SyncService.INSTANCE.enterpriseCentral.getFacet();

        // With no account facet, isDashboard stays false and nothing is reloaded.
        if (account != null && account.facet != null) {
            isDashboard = account.facet.dashboardsByName.get(dashboard) != null;
        }
        // If this is a dashboard reload it
        if (isDashboard) {
            WebDashboardTask.launch(this, dashboard, actions.controller.timeInfo, null);
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();

        // This action carries no activity id check, so any such broadcast re-applies the cached
        // pending result here.
        if ("WebTableGet".equals(action)) {
            refreshReport();
        }
        else if ("RefreshDashboard".equals(action)
                || "RefreshReport".equals(action)) {
            // An intent without the extra reads as 0, so it is handled only if this activity's id
            // is also 0.
            if (intent.getLongExtra("activityId", 0L) == getActivityId()) {
                dismissWorkingDialog();
                QueryResult report = (QueryResult) SyncService.INSTANCE.tableQueryFactory.get();

                // With no shared result, the current state and fragment are kept.
                if (report != null) {
                    reportModel = new ReportState(report);
                    showPollFragment();
                }
            }
        }
        else if ("RefreshDashboardFailed".equals(action)) {
            if (intent.getLongExtra("activityId", 0L) == getActivityId()) {
                dismissWorkingDialog();
                finish();
            }
        }
        else if ("RefreshImage".equals(action)) {
            // The cast comes before the type check, and only a table fragment is told its data
            // changed.
            VotesTabFragment fragment = (VotesTabFragment)
                    getContentFragment();

            if (fragment instanceof VotesTableFragment) {
                fragment.onDataChanged();
            }
        }
        else if ("RefreshPollShowForm".equals(action)) {
            VotesTabFragment fragment = (VotesTabFragment)
                    getContentFragment();

            if (fragment instanceof VotesTableFragment) {
                String pollIdArg = intent.getStringExtra("PollId");
                Token pollId = ActivityLauncher.pollIdFromString(pollIdArg);
                long callerId = intent.getLongExtra("localCallCallerId", 0L);

                // Only the activity that asked for the form acts; if the poll id cannot be parsed
                // or the poll is not found, it shows a toast.
                if (callerId == getActivityId()) {
                    if (pollId != null) {
                        PollStateView poll = ActivityLauncher.getPoll(pollId);

                        if (poll != null) {
                            ActivityLauncher.openItemForm(this,
                                    poll, 0, true, true);
                            // Returning here skips the error toast below.
                            return;
                        }
                    }

                    AndroidUtils.showToast(R.string.str_oops);
                }
            }
        }
    }

    public void showReportContent() {
        // Checks run in a fixed order: polylines, cluster items, HTML, PDF, then table. A form
        // with both polylines and HTML therefore shows only the polyline layer.
        WebFormItem form = ((GridSession) reportModel.reportSource).getServerState();

        if (form == null) {
            AndroidUtils.showToast(R.string.str_nothing_to_see);
        }
        else if (form.polylines != null) {
            showFragment(new PolylineLayer());
        }
        else if (form.clusterItems != null) {
            showFragment(new VectorMarkerLayer());
        }
        else if (!TextUtils2.isNullOrEmpty(form.htmlReport)) {
            showFragment(new HtmlFragment());
        }
        else {
            byte[] pdf = form.pdfReport;

            // A null or empty PDF array falls through to the table fragment.
            if (pdf != null && pdf.length > 0) {
                openPdf();
            } else {
                showFragment(new TableFragment());
            }
        }
    }

    public final void refreshReport() {
        GridSession content = (GridSession) reportModel.reportSource;
        String pending = content.pendingRequest;
        // The cached JSON is keyed by the session's pending request and is applied to the same
        // session.
        JsonObject jsonTable = WebTask.takeCached(pending);

        content.applyResult(pending, jsonTable);
        WebFormItem form = ((GridSession) reportModel.reportSource).getServerState();

        // With no server state, the current fragment stays as it is.
        if (form != null) {
            // A table result goes to the poll fragment; any other content goes through
            // showReportContent.
            if (form.tableResult != null) {
                showPollFragment();
            } else {
                showReportContent();
            }
        }
    }

    public void openPdf() {
        try {
            GridSession content = (GridSession) reportModel.reportSource;
            WebFormItem form = content.getServerState();
            byte[] pdf = form.pdfReport;
            String root = getCacheDir().getAbsolutePath();
            // The name is fixed in the cache directory, so only one report file exists at a time.
            String path = root + "/report.pdf";
            File file = new File(path);
            // Replace a report saved earlier so the current one is written and shown
            file.delete();

            // If the file cannot be created, no viewer is started.
            if (file.createNewFile()) {
                new FileOutputStream(file).write(pdf);

                // The viewer reads the file through the app's file provider.
                Uri uri = AndroidUtils.getFileUri(this, file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                // The read grant lets the external viewer open the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        }
        catch (Exception error) {
            // Saving or opening the report failed; nothing is shown
        }
    }

    public final void showPollFragment() {
        VotesTabFragment fragment;

        // 1078 opens the selection fragment, which is told through its arguments whether one row
        // or many may be picked.
        if (requestCode == 1078) {
            fragment = new VotesSelectFragment();

            Bundle params = new Bundle();
            params.putBoolean("SingleSelect", singleSelect);
            fragment.setArguments(params);
        } else {
            fragment = new ReportFragment();
        }
        showFragment(fragment);
    }

    @Override
    public void registerActions(IntentFilter filter) {
        QueryResult report = (QueryResult) SyncService.INSTANCE.tableQueryFactory.get();

        // Without a shared query result there is nothing to show, so the activity finishes.
        if (report != null) {
            filter.addAction("RefreshReportViews");
            filter.addAction("WebTableGet");
            filter.addAction("RefreshImage");
            filter.addAction("RefreshPollShowForm");
            filter.addAction("RefreshDashboard");
            filter.addAction("RefreshDashboardFailed");
            filter.addAction("RefreshReport");

            registerPageHandler(new PollGet());
            registerPageHandler(new EnterpriseChangeRole());
            registerPageHandler(new ApiRequest("v1/messageRemove"));
            setContentView(R.layout.browser_reports_votes);

            requestCode = getIntent().getIntExtra("RequestCode", -1);
            singleSelect = getIntent().getBooleanExtra("SingleSelect", false);
            reportModel = new ReportState(report);
            setMenuHandler(new VoteContextMenu(this));

            // A list layout always uses the list fragment, whatever actions are pending.
            if (LayoutKind.LIST.equals(reportModel.settings)) {
                showFragment(new ListFragment());
            } else {
                ActionList actionList = ((GridSession) reportModel.reportSource).pendingActions;
                boolean hasActions = false;

                // One pending action that supports undo is enough to open the table fragment
                // instead of the poll fragment.
                if (actionList != null) {
                    for (GridAction action : actionList.actions) {
                        if (action.supportsUndo()) {
                            hasActions = true;
                            break;
                        }
                    }
                }
                if (hasActions) {
                    showFragment(new TableFragment());
                } else {
                    showPollFragment();
                }
            }
            // This runs after the first fragment is shown and may replace it with one that fits
            // the server state.
            refreshReport();
        } else {
            finish();
        }
    }

    public void showFragment(VotesTabFragment fragment) {
        VotesTabFragment current = (VotesTabFragment) getContentFragment();

        // A fragment of the same class is refreshed in place rather than replaced.
        if (current != null && current.getClass().equals(fragment.getClass())) {
            current.refresh();
        } else {
            showFragment(fragment, fragment.isFilterEnabled());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    //  Poll Get

    @Override
    public void deliver(PollStateView poll, Bundle extra) {
        // Same call as the RefreshPollShowForm path except the last flag, which is false here.
        ActivityLauncher.openItemForm(this,
                poll, 0, true, false);
    }

    @Override
    public void onRoleChanged(String role) {
        // A role change makes the row handler run its resume step again.
        reportModel.handler.onResume();
    }
}
