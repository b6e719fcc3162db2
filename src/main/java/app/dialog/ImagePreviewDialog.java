/*
 * Alert dialog that shows one cached image, with optional remove and edit buttons and a cancel
 * button; tapping the image opens a full image pager. getImageFile maps the path to a cached file
 * and queues a download when that file is missing. Both the constructor and reloadImage load
 * whatever file it returns into the square view without animation, so calling reloadImage after
 * the download finishes shows the new file. shareImage shows a downloading toast while the file is
 * still absent.
 */
package app.dialog;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.image.loader.ImageLoader;
import app.sync.task2.PhotoDownloadTask;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;
import com.lorvalix.view.base.ImageViewSquare;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ImagePreviewDialog extends AlertDialog {
   public ImageViewSquare photoView;
   public String imagePath;
   public ActionBarActivityBase activity;

   /**
    * imagePath may be null, in which case no file is resolved and nothing is downloaded. onRemove
    * and onEdit may each be null, which hides their button.
    */
   public ImagePreviewDialog(final ActionBarActivityBase activity, String title, String imagePath, View.OnClickListener onRemove, View.OnClickListener onEdit) {
      super(activity);
      this.activity = activity;
      this.imagePath = imagePath;
      this.setCancelable(true);
      // The back key still cancels, but touches outside the dialog do not.
      this.setCanceledOnTouchOutside(false);
      this.setTitle(title);
      View view = activity.getLayoutInflater().inflate(R.layout.form_cell_image_dialog, null);
      this.photoView = (ImageViewSquare)view.findViewById(R.id.photo);
      // Calling getImageFile here means that simply building the dialog queues a download when the
      // cached file is missing.
      RequestBuilder<Drawable> builder = ImageLoader.loadDrawableFromActivity(activity, this.getImageFile());
      builder.apply(new RequestOptions().dontAnimate());
      builder.into(this.photoView);
      this.photoView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ImagePreviewDialog.shareImage(ImagePreviewDialog.this);
         }
      });
      View btnRemove = view.findViewById(R.id.btnRemove);
      // Each optional button is hidden when no listener is given.
      btnRemove.setVisibility(onRemove == null ? View.GONE : View.VISIBLE);
      btnRemove.setOnClickListener(onRemove);
      View btnEdit = view.findViewById(R.id.btnEdit);
      btnEdit.setVisibility(onEdit == null ? View.GONE : View.VISIBLE);
      btnEdit.setOnClickListener(onEdit);
      View btnCancel = view.findViewById(R.id.btnCancel);
      btnCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ImagePreviewDialog.this.dismiss();
         }
      });
      this.setView(view);
   }

   /**
    * Returns the cached path even when the file is not yet on disk, or null when imagePath is
    * null. Every call that finds the file missing enqueues a new PhotoDownloadTask for it.
    */
   public File getImageFile() {
      File imageFile = this.imagePath != null ? SyncService.INSTANCE.attachmentCache.tnProfFile(this.imagePath) : null;
      if (imageFile != null && !imageFile.exists()) {
         PhotoDownloadTask job = new PhotoDownloadTask(null, imageFile, true);
         SyncService.INSTANCE.downloadQueue.enqueue(job);
      }

      return imageFile;
   }

   public void reloadImage() {
      File imageFile = this.getImageFile();
      RequestBuilder<Drawable> builder = ImageLoader.loadDrawableFromActivity(this.activity, imageFile);
      builder.apply(new RequestOptions().dontAnimate());
      builder.into(this.photoView);
   }

   /**
    * Opens the pager with a one-item list holding this file, starting on that file. If the file is
    * null or not yet downloaded, a downloading toast appears instead, and the getImageFile call
    * here has already queued the download.
    */
   public static void shareImage(final ImagePreviewDialog owner) {
      File file = owner.getImageFile();
      if (file != null && file.exists()) {
         ActivityLauncher.launchImagePager(owner.activity, new ArrayList(Collections.singletonList(file)), file, file.getName(), null, null);
      } else {
         AndroidUtils.showToast(R.string.str_downloading);
      }

   }
}
