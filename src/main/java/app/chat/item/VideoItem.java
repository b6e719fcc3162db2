/*
 * Shows a video attachment as a thumbnail with a duration label and play button, and opens the
 * file in an external player on tap. bind shows the given bitmap at once. When the file exists, it
 * loads the file through ImageLoader with that bitmap as placeholder and reads the duration with
 * MediaPlayer. durationFile records which file the current label belongs to, so rebinding the same
 * file reuses the text. setSelected hides the play button while the item is selected.
 */
package app.chat.item;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import app.contact.activity.ActionBarActivityBase;
import app.image.loader.ImageLoader;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import app.util.TextUtils2;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;

public class VideoItem implements ChatItemView {
    public final ActionBarActivityBase context;
    public View view;
    public ImageView thumbnail;
    public EmojiTextView durationText;
    public ImageView playButton;
    public File file;
    /**
     * Holds the file whose duration is in durationText. It is set only after a successful read.
     */
    private File durationFile;

    public VideoItem(final ActionBarActivityBase context) {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.chat_list_item_video, null);

        thumbnail = view.findViewById(R.id.thumbnailImage);
        durationText = view.findViewById(R.id.videoDurationText);
        durationText.setTextColor(SyncService.getResources().getColor(R.color.syncapp_text_inverse_1));
        playButton = view.findViewById(R.id.playButton);
    }

    public void bind(final int width, final int height, final Bitmap bitmap, final File file) {
        this.file = file;

        thumbnail.setImageBitmap(bitmap);
        // The label stays hidden until a duration is known. It remains hidden if the file is
        // missing, the permission check fails or the player cannot be created.
        durationText.setVisibility(View.GONE);

        if (file != null && file.exists()) {
            final RequestBuilder<Drawable> builder = ImageLoader.loadDrawable(context, file.getAbsoluteFile())
                    .apply(new RequestOptions()
                            .placeholder(new BitmapDrawable(bitmap))
                            .override(width, height)
                            .dontAnimate());

            builder.into(thumbnail);

            // The duration is read once per file, or while the text is empty; later binds of the
            // same file just show the cached text. Needs permission 1028.
            if (!file.equals(durationFile) || TextUtils2.isNullOrEmpty(durationText.getOriginal())) {
                // MediaPlayer.create returns null when the file cannot be opened. The player is
                // released right after its duration, in milliseconds, is read.
                if (ActivityLauncher.checkPermissions(1028)) {
                    final MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(file));
                    if (mp != null) {
                        durationText.setText(DateUtils2.formatClock(mp.getDuration()));
                        durationFile = file;
                        durationText.setVisibility(View.VISIBLE);
                        mp.release();
                    }
                }
            } else {
                durationText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public boolean onItemClick(final View host) {
        // Only a click on the item's root id is handled. It is consumed even when permission is
        // refused or the file is missing.
        if (view.getId() == host.getId()) {
            if (ActivityLauncher.ensureGranted((Activity) context, 1028)) {
                if (file != null && file.exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    final Uri fileUri = AndroidUtils.getFileUri(context, file);
                    // The read grant flag is added only when a content URI was obtained.
                    if (fileUri != null) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    String url = Uri.fromFile(file).toString();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    // The MIME type comes from the URL extension: "clip.mp4" gives "mp4" and then
                    // "video/mp4". An unknown extension yields null, and the intent is sent with
                    // no type.
                    String mimetype = myMime.getMimeTypeFromExtension(extension);
                    intent.setDataAndType(fileUri, mimetype);

                    // A missing handler or any other launch failure shows the unsupported-file
                    // toast instead of crashing.
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        AndroidUtils.makeCenteredToast(context.getString(R.string.str_file_not_supported));
                    }
                } else {
                    AndroidUtils.makeCenteredToast(context.getString(R.string.str_media_file_does_not_exist));
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void setSelected(boolean selected) {
        // The play button is hidden while selected and shown again when deselected.
        playButton.setVisibility(selected ? View.GONE : View.VISIBLE);
    }
}
