/*
 * Receives the path chosen in the save dialog, exports the report snapshot to that file and offers
 * the resulting file for sharing.
 */
package app.reports.votes.html;

import app.contact.activity.ActionBarActivityBase;
import app.dialog.SaveReportDialog;
import app.grid.session.GridSession;
import report.export.ExportFormats;
import app.table.spec.Snapshot;
import app.ui.util.ActivityLauncher;

import java.io.File;
import java.util.ArrayList;

public class ExportListener implements SaveReportDialog.SaveListener {

    public final HtmlFragment htmlFragment;
    public final Snapshot source;

    public ExportListener(HtmlFragment htmlFragment, Snapshot source) {
        this.htmlFragment = htmlFragment;
        this.source = source;
    }

    @Override
    public void onSave(String filePath) {
        // exports with the third registered format
        String formatName = new ArrayList<String>(ExportFormats.formats.keySet()).get(2);
        File file = ExportFormats.formats.get(formatName).exportToFile((GridSession) source, filePath);
        // A null result means no file was produced, and no share is offered.
        if (file != null) {
            ActivityLauncher.shareFile((ActionBarActivityBase) htmlFragment.getActivity(), file, null);
        }
    }
}
