/*
 * Takes the file name chosen in the save dialog, exports the report snapshot through one of the
 * registered export formats and offers the resulting file for sharing. The format is picked by
 * position: index selects the key at that place in the iteration order of ExportFormats.formats.
 */
package app.browser.votes;

import app.contact.activity.ActionBarActivityBase;
import app.dialog.SaveReportDialog;
import app.grid.session.GridSession;
import app.table.spec.Snapshot;
import app.ui.util.ActivityLauncher;
import report.export.ExportFormats;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ReportExportListener implements SaveReportDialog.SaveListener {
    public final ReportFragment fragment;
    public final int index;
    public final Snapshot source;

    public ReportExportListener(ReportFragment fragment, int i, Snapshot snapshot) {
        this.fragment = fragment;
        index = i;
        source = snapshot;
    }

    @Override
    public void onSave(String fileName) {
        Set<String> files = ExportFormats.formats.keySet();
        List<String> posts_fmt = new ArrayList<String>(files);

        File out = ExportFormats.formats.get(posts_fmt.get(index)).export((GridSession) source, fileName);
        // A null result skips the share step.
        if (out != null) {
            ActivityLauncher.shareFile((ActionBarActivityBase) fragment.getActivity(), out, null);
        }
    }
}
