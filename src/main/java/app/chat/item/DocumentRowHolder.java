/*
 * Shows a document message as one row with its name, size and type, and opens the file in an
 * outside viewer when tapped. bindFile stores the file, extension and MIME type in fields and
 * fills the texts. It shows the bitmap preview only for a pdf that has a thumbnail. onItemClick
 * reads those fields, so bindFile must run first; before that the file is null and a click only
 * shows the missing-document toast. After the permission check, it opens the file with ACTION_VIEW
 * through a URI from AndroidUtils.getFileUri.
 */
package app.chat.item;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.lorvalix.R;

import java.io.File;

public class DocumentRowHolder implements ChatItemView {

    public final View view;
    public final Activity activity;

    //the content
    public LinearLayout container;

    //the pdf preview image
    public ImageView pdfPreview;

    //the name of the file and the size of the file
    public TextView fileNameText;
    public TextView fileSizeText;
    public TextView fileTypeText;
    public File file;
    public String extension;
    public String mimeType;

    public DocumentRowHolder(Activity activity) {
        this.activity = activity;
        this.view = LayoutInflater.from(activity).inflate(R.layout.chat_list_item_document, null);
        this.fileNameText = (TextView) view.findViewById(R.id.fileNameText);
        this.fileSizeText = (TextView) view.findViewById(R.id.fileSizeText);
        this.fileTypeText = (TextView) view.findViewById(R.id.fileTypeText);
        //set the text direction of the file name and size
        AndroidUtils.setLocaleTextDirection(this.fileNameText);
        AndroidUtils.setLocaleTextDirection(this.fileSizeText);
        this.pdfPreview = (ImageView)view.findViewById(R.id.pdfImageView);
        this.container = (LinearLayout) view.findViewById(R.id.container);
    }

    @Override
    public View getView() {
        return view;
    }

    //bind the file on this document
    public void bindFile(File file, String fileName, long fileLen, String extension, String mimeType,
                        Bitmap thumb, boolean outgoing) {
        this.file = file;
        this.extension = extension;
        this.mimeType = mimeType;

        // The dot is added to the extension so the contains check below matches a real suffix.
        String ext = new StringBuilder(".").append(extension).toString();
        // Worked example: name "report" with extension "pdf" becomes "report.pdf", while
        // "report.pdf" is left as is because it already contains ".pdf". A null or empty extension
        // leaves the name unchanged, which also stops the string ".null" from being appended.
        String docName = new StringBuilder(fileName)
                .append(TextUtils2.isNullOrEmpty(extension) || fileName.contains(ext) ? "" : ext).toString();
        //get the type of the file to display
        this.fileNameText.setText(docName);
        this.fileSizeText.setText(AndroidUtils.formatFileSize(fileLen));
        // The badge shows the extension in upper case, or nothing when it is null.
        this.fileTypeText.setText(this.extension != null ? this.extension.toUpperCase() : "");

        // The match ignores case, so "PDF" and "pdf" both show the preview, but only when a
        // thumbnail was passed in.
        if(extension != null && extension.toLowerCase().equals("pdf") && thumb != null) {
            //show the pdf preview
            this.pdfPreview.setVisibility(View.VISIBLE);
            this.pdfPreview.setImageBitmap(thumb);

            //set the background of the main body
            int res = outgoing ? R.drawable.rect_bubble_in : R.drawable.rect_bubble_out;
            this.container.setBackgroundResource(res);
        } else {
            //hide the pdf preview
            this.pdfPreview.setVisibility(View.GONE);
            //set the background of the main body
            this.container.setBackgroundColor(0);
        }
    }

    @Override
    public boolean onItemClick(View v) {
        // findViewById also matches the root itself, so a tap on the row or on any view inside it
        // is handled. The click counts as consumed even when the permission check fails.
        if(this.view.findViewById(v.getId()) != null) {
            if(ActivityLauncher.ensureGranted(activity, 1028)) {
                //open the file in a viewer
                Intent open = new Intent(Intent.ACTION_VIEW);

                if(this.file == null || !this.file.exists()) {
                    AndroidUtils.makeCenteredToast(activity.getResources().getString(R.string.str_document_does_not_exist));
                } else {

                    Uri uri = AndroidUtils.getFileUri(this.activity, this.file);

                    // Read access is granted only when a URI was built; a null URI still goes out
                    // as the intent's data.
                    if(uri != null) {
                        open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // With no stored MIME type, one is looked up from the extension and saved in
                    // the field, so later clicks skip the lookup.
                    if(TextUtils2.isNullOrEmpty(this.mimeType)) {
                        MimeTypeMap map = MimeTypeMap.getSingleton();
                        this.mimeType = map.getMimeTypeFromExtension(this.extension);
                        open.setDataAndType(uri, this.mimeType);
                    } else {
                        open.setDataAndType(uri, mimeType);
                    }

                    // If starting the viewer throws, for example because no app handles the type,
                    // a not-supported toast is shown.
                    try {
                        this.activity.startActivity(open);
                    } catch (Exception e) {
                        AndroidUtils.makeCenteredToast(this.activity.getString(R.string.str_file_not_supported));
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Selection mode leaves this row's look unchanged.
     */
    @Override
    public void setSelected(boolean selected) {}
}
