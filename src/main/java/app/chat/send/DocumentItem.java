/*
 * Wraps a picked document for sending with type byte 43, filling its display name, extension, MIME
 * type and URI once in the constructor. A plain file on disk is read directly, and anything else
 * is looked up through the content resolver. Unreadable input is reported with
 * setStatusFromResource rather than an exception. describeFile later pairs these fields with a
 * stored copy's name and length, and sendAll hands the item to the download queue as a single
 * SendDocsEvent for all recipients.
 */
package app.chat.send;

import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import app.form.content.ReferencePart;
import app.media.ComparablePlayable;
import app.sync2.SyncService;
import app.task.send.SendDocsEvent;
import app.token.Token;
import app.util.TextUtils2;

import com.lorvalix.R;

import java.io.File;

public class DocumentItem extends MessageSender {
    public final String fileName;
    public final String extension;
    public final String mimeType;
    public final Uri uri;

    public DocumentItem(Uri dataSource, ComparablePlayable heapObject) {
        super((byte) 43);

        this.message = heapObject;

        // A null source leaves every field null, and the final fields must still be assigned
        // before returning.
        if (dataSource == null) {
            this.setStatusFromResource(R.string.str_could_not_read_media);
            uri = null;
            this.fileName = null;
            extension = null;
            this.mimeType = null;
            return;
        }

        File file = new File(dataSource.getPath());
        if (file.exists()) {
            String fileName1 = file.getName();
            String fileFormat = MimeTypeMap.getFileExtensionFromUrl(dataSource.toString());
            // Strips the extension from the name: report.pdf with extension pdf gives report.
            // replace removes every occurrence of .pdf, not just the last one.
            String displayName = fileName1.replace("." + fileFormat, "");
            String fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFormat);
            Uri fileUri = Uri.fromFile(file);
            this.isSizeAllowed(file.length());
            uri = fileUri;
            this.fileName = displayName;
            extension = fileFormat;
            this.mimeType = fileMimeType;
            return;
        }

        // Not a plain file: read name, type and size from the content provider
        Cursor returnCursor = null;
        String displayName = null;
        String fileFormat = null;
        String fileMimeType = null;
        try {
            returnCursor = SyncService.INSTANCE.context.getContentResolver().query(dataSource, null, null, null, null);
            // No row means the item is unreadable. The finally block still runs and assigns the
            // fields, here with nulls.
            if (returnCursor == null || !returnCursor.moveToFirst()) {
                this.setStatusFromResource(R.string.str_could_not_read_media);
                return;
            }

            displayName = returnCursor.getString(returnCursor.getColumnIndex("_display_name"));
            // Falls back to the title column when the provider gives no display name.
            if (TextUtils2.isNullOrEmpty(displayName)) {
                displayName = returnCursor.getString(returnCursor.getColumnIndex("title"));
            }

            int mimeTypeIndex = returnCursor.getColumnIndex("mime_type");
            // getColumnIndex returns -1 when the provider has no mime_type column, so the type is
            // then asked of the resolver directly.
            if (mimeTypeIndex > -1) {
                fileMimeType = returnCursor.getString(mimeTypeIndex);
            } else {
                fileMimeType = SyncService.INSTANCE.context.getContentResolver().getType(dataSource);
            }

            // extension stays null when MimeTypeMap knows no extension for this type.
            fileFormat = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMimeType);
            this.isSizeAllowed(returnCursor.getLong(returnCursor.getColumnIndex("_size")));
        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
            // Assigning in finally sets each final field on every exit path, including the early
            // return above.
            uri = dataSource;
            this.fileName = displayName;
            extension = fileFormat;
            this.mimeType = fileMimeType;
        }
    }

    @Override
    public String getExtension() {
        return extension;
    }

    public String describeFile(File placeholder) {
        return new ReferencePart(placeholder.getName(), placeholder.length(), fileName, extension, mimeType).serialize();
    }

    @Override
    public boolean sendAll(Token[] recipientKeys) {
        SyncService.INSTANCE.downloadQueue.enqueue(new SendDocsEvent(recipientKeys, this));
        return true;
    }
}
