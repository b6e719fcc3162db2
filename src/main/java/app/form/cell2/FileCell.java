/*
 * Shows a document field as a selectable cell and opens a menu to view, replace or remove the
 * attached file. Viewing resolves the file in the attachment cache. If the file is known but not
 * yet on disk, a download is queued instead. Replacing goes through a cell picker launched for a
 * result. ItemChoiceListener maps the menu choice back to these static helpers.
 */
package app.form.cell2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import app.contact.activity.ActionBarActivityBase;
import app.form.content.ReferencePart;
import app.form.field.DocumentField;
import app.form.state.ValueSlot;
import app.sync.task2.DocumentDownloadTask;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.lorvalix.R;

import java.io.File;

public class FileCell extends SelectableCell {


public FileCell(ActionBarActivityBase activity, ValueSlot cell) {
    super(activity, cell, false);
}


@Override
public void refresh() {
    refreshText();
}


public static void openAttachment(FileCell cell) {
    // Stops silently unless the permission request under code 1028 is already granted.
    if (!ActivityLauncher.ensureGranted((Activity) cell.activity, 1028))
        return;
    DocumentField field = (DocumentField) cell.cell.definition;
    ReferencePart rref = field.toDocument(cell.cell.model);
    File file = SyncService.INSTANCE.attachmentCache.resolveTypedFile(rref.tag, false, rref.key);
    // Null means the cache cannot map this reference to a file. A file that exists but is not yet
    // on disk is downloaded in the background, and the user must tap again once it arrives.
    if (file == null) {
        AndroidUtils.makeCenteredToast(cell.activity.getResources().getString(R.string.str_document_does_not_exist));
    } else if (!file.exists()) {
        DocumentDownloadTask downloadTask = new DocumentDownloadTask(file, true);
        SyncService.INSTANCE.downloadQueue.enqueue(downloadTask);
        AndroidUtils.makeCenteredToast(cell.activity.getResources().getString(R.string.str_downloading));
    } else {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri attachment = AndroidUtils.getFileUri(cell.activity, file);
        if (attachment != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The stored MIME type wins. If it is empty, the type is looked up from the extension in
        // secondValue, and that lookup may return null.
        String mimeType = rref.thirdValue;
        if (TextUtils2.isNullOrEmpty(mimeType)) {
            MimeTypeMap singleton = MimeTypeMap.getSingleton();
            mimeType = singleton.getMimeTypeFromExtension(rref.secondValue);
            intent.setDataAndType(attachment, mimeType);
        } else {
            intent.setDataAndType(attachment, mimeType);
        }
        // Throws when no installed app handles the type, which is reported as an unsupported file.
        try {
            cell.activity.startActivity(intent);
        } catch (Exception e) {
            AndroidUtils.makeCenteredToast(cell.activity.getString(R.string.str_file_not_supported));
        }
    }
}


public static void requestCellPicker(FileCell cell) {
    cell.startCellPicker();
}


/**
 * The picker options are written onto the activity's own intent as "CellPath" before launching
 * under request code 1025.
 */
public final void startCellPicker() {
    Intent intent = this.activity.getIntent();
    intent.putExtra("CellPath", CellPathBundles.toBundle(this.cell.getOptions()));
    ActivityLauncher.launchForRequest(this.activity, 1025);
}


@Override
public void onClick(View view) {
    AndroidUtils.hideKeyboard((Activity) this.activity);
    // With no file yet, the picker opens directly, but only when isEditable() returns false.
    if (this.cell.model == null) {
        if (!this.cell.isEditable())
            startCellPicker();
    } else {
        String[] itemIds;
        Resources res = SyncService.getResources();
        // The order of these items is the index contract used by ItemChoiceListener: 0 view, 1
        // edit, 2 remove. The one-item list only exposes view.
        if (!this.cell.isEditable()) {
            itemIds = new String[]{
                    res.getString(R.string.str_view),
                    res.getString(R.string.str_edit),
                    res.getString(R.string.str_remove)
            };
        } else {
            itemIds = new String[]{
                    res.getString(R.string.str_view)
            };
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        ItemChoiceListener listener = new ItemChoiceListener(this);
        builder.setItems(itemIds, listener);
        builder.show();
    }
}
}
