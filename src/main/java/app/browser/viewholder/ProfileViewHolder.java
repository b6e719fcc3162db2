/*
 * Shows the signed-in user's own row: photo, camera badge, name, status, phone number and three
 * progress bars. The constructor wires fixed listeners on the status and name areas and a touch
 * listener on the photo. bind() reads the saved self data, fills the texts and photo, picks the
 * photo menu labels, and sets the camera and photo click handlers. showActionDialog reads
 * actionItems, which only bind() assigns, so bind must run before either click can open the menu.
 * Menu picks map by position to image capture, a request launch, or a profile photo upload with no
 * contact.
 */
package app.browser.viewholder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import app.contact.activity.ThrottledClickListener;
import app.image.loader.BitmapLoader;
import app.image.loader.ImageLoader;
import app.sync.task2.ProfilePhotoUploadTask;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.ui.util.SelfPrefs;
import app.util.ColorPalette;
import app.util.TextUtils2;

/**
 *
 * It shows the self user.
 */
public class ProfileViewHolder extends SelectableViewHolder {

    public ProfileViewHolder (ViewGroup parent, SelectableAdapter adapter) {
        // The lookups below depend on ids in this layout.
        super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_profile), adapter);
        photoView =                 itemView.findViewById(R.id.profilePhoto);
        cameraView =        itemView.findViewById(R.id.camera);
        statusText =             itemView.findViewById(R.id.textStatus);
        nameText =             itemView.findViewById(R.id.textName);
        phoneText =             itemView.findViewById(R.id.textPhoneNo);

        AndroidUtils.setLocaleTextDirection(statusText);
        nameProgress = itemView.findViewById(R.id.progressBarForName);
        statusProgress = itemView.findViewById(R.id.progressBarForStatus);
        photoProgress = itemView.findViewById(R.id.progressBarForPhoto);

        LinearLayout statusLayout =             itemView.findViewById(R.id.statusLayout);
        LinearLayout nameLayout =             itemView.findViewById(R.id.nameLayout);

        // These listeners are set once here and are not replaced by bind, unlike the camera and
        // photo click listeners.
        statusLayout.setOnClickListener(new StatusClickListener(this, adapter));
        nameLayout.setOnClickListener(new NameClickListener(this, adapter));
        photoView.setOnTouchListener(new ProfilePhotoTouchListener(this));
    }

    final public ImageView photoView;
    final public ImageView cameraView;
    final public EmojiTextView nameText;
    final public EmojiTextView statusText;
    final public TextView phoneText;
    final public ProgressBar nameProgress;
    final public ProgressBar statusProgress;
    final public ProgressBar photoProgress;
    /**
     * Stays null until bind runs, and each bind chooses it again based on whether a photo exists.
     */
    public CharSequence[] actionItems;

    /**
     * Builds and shows a new dialog on the host activity on each call. Positions 0 to 2 correspond
     * to the labels in actionItems, and other positions do nothing.
     */
    public final void showActionDialog() {

        AlertDialog.Builder actionDialog = new AlertDialog.Builder(host.hostActivity);
        actionDialog.setTitle(R.string.str_choose_an_action);
        actionDialog.setItems(actionItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // These request codes are the same ones DialogMenuListener passes.
                    ActivityLauncher.openImageCapture(host.hostActivity, 1003, null, null);
                } else if (which == 1) {
                    ActivityLauncher.launchForRequest(host.hostActivity, 1002);
                } else if (which == 2) {
                    // The upload task gets null as its third argument here, where the header menu
                    // passes its contact.
                    host.hostActivity.startBusyTask(new ProfilePhotoUploadTask(host.hostActivity.getActivityId(), null, null));
                    dialog.dismiss();
                }
            }
        });
        actionDialog.show();
    }

    /**
     * This static wrapper lets the anonymous listeners in bind open the dialog for this holder.
     */
    public static void openActionDialog(ProfileViewHolder profileViewHolder) {
        profileViewHolder.showActionDialog();
    }

    /**
     * Reads the self preferences once and fills every view from them. The click listeners created
     * here capture that same preferences object.
     */
    public void bind() {
        SelfPrefs self =  ActivityLauncher.getFavoriteCache();
        ActivityLauncher.setEmojiText(nameText, SyncCentral.getSelfName());
        nameText.setTextColor(SyncService.getResources().getColor(R.color.syncapp_text_1));
        // With no saved status, the prompt string is shown in the accent colour. Otherwise, the
        // status is converted to a spannable and shown in the secondary text colour.
        if (TextUtils2.isNullOrEmpty(self.getStatus())) {
            statusText.setText(R.string.str_what_are_you_up_to_confirmation);
            statusText.setTextColor(SyncService.getResources().getColor(R.color.syncapp_accent));
        }
        else {
            String status = self.getStatus();
            SpannableStringBuilder ss = null;
            EmojiTextView emojiTextView = statusText;
            if (status != null && !status.isEmpty()) {
                ss = ActivityLauncher.toSpannable(status, true);
                String str = ss.toString();
            }
            ActivityLauncher.setEmojiText(emojiTextView, ss);
            statusText.setTextColor(SyncService.getResources().getColor(R.color.syncapp_text_2));
        }

        // The camera badge is always shown. Only its tint and the menu labels depend on hasPhoto:
        // accent colour when true, primary colour when false.
        cameraView.setVisibility(View.VISIBLE);
        if (self.hasPhoto()) {
            int color = ContextCompat.getColor(itemView.getContext(), R.color.syncapp_accent);
            cameraView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            actionItems = SyncService.getResources().getStringArray(R.array.str_arr_select_image_items_without_photo);
        } else {
            int color = ContextCompat.getColor(itemView.getContext(), R.color.color_primary);
            cameraView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            actionItems = SyncService.getResources().getStringArray(R.array.str_arr_select_image_items_with_photo);
        }

        // Looks up the file by the signed-in user id and the saved photo id. The photo is circle
        // cropped, and its placeholder is a letter drawable built from the self name and coloured
        // by that same user id.
        File photoId = SyncService.INSTANCE.attachmentCache.fetchProfileFile(ActivityLauncher.getSingleUserId(), ActivityLauncher.getFavoriteCache().getPhotoId());
        final RequestBuilder<Drawable> load = ImageLoader.loadDrawableFromActivity(host.hostActivity, photoId);

        load.apply(RequestOptions.circleCropTransform()
                .placeholder(BitmapLoader.createLetterDrawable(SyncCentral.getSelfName(), SyncService.getResources().getColor(R.color.syncapp_text_inverse_1), ColorPalette.colorFor((ActivityLauncher.getSingleUserId())))));
        load.into(photoView);
        // A new listener replaces the previous one on every bind.
        cameraView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClicked(View v) {
                openActionDialog(ProfileViewHolder.this);
            }
        });

        // When the phone number is not valid, the phone text is left as it was.
        if (self.getPhoneNumber().isValid()) {
            final String phoneNo = self.getPhoneNumber().toString();
            phoneText.setText(phoneNo);
        }

        photoView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClicked(View v) {
                // With a photo, the menu opens. Without one, the profile file for the saved photo
                // id is looked up and shown in the pager only if it exists on disk, so a click may
                // do nothing.
                if (self.hasPhoto())
                    openActionDialog(ProfileViewHolder.this);
                else {
                    File profileFile = SyncService.INSTANCE.attachmentCache.fetchProfileFile(ActivityLauncher.getSingleUserId(), self.getPhotoId());

                    if (profileFile != null && profileFile.exists())
                        ActivityLauncher.launchImagePager(host.hostActivity, new ArrayList<File>(Collections.singletonList(profileFile)), profileFile, SyncCentral.getSelfName(), null, ActivityLauncher.getSingleUserId());
                }
            }
        });

        // Each progress bar is shown or hidden on every bind. The byte values go unchanged to
        // isSingleUpdateEnabled, and the photo bar follows whether the progress registry holds an
        // entry under the key "self".
        nameProgress.setVisibility( ActivityLauncher.isSingleUpdateEnabled((byte) 11) ? View.VISIBLE : View.GONE);
        statusProgress.setVisibility( ActivityLauncher.isSingleUpdateEnabled((byte) 12) ? View.VISIBLE : View.GONE);
        photoProgress.setVisibility (SyncService.INSTANCE.progressRegistry.get("self") != null ? View.VISIBLE : View.GONE);
    }

}
