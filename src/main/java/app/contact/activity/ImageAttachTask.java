/*
 * Crop task that checks the source file is readable and non-empty, then pairs it with a fresh,
 * randomly named .jpg from the attachment cache's profile area in a FileResultHelper. On failure
 * only errorResId is set, and result stays null.
 */
package app.contact.activity;

import app.core.view.picker.result.FileResultHelper;
import app.sync2.SyncService;
import app.ui.AndroidUtils;

import com.lorvalix.R;

import java.io.File;

/**
 * Readies a picked or captured picture to be cropped into a profile photo: the crop request reads
 * the picture and writes the cropped one to a new profile file. Runs on the service thread;
 * CropLauncher then opens the crop screen with the result, or shows errorResId when there is none.
 */
public final class ImageAttachTask implements CropTask {
    public final File source;
    public FileResultHelper result;
    public int errorResId;

    public ImageAttachTask(File source) {
        this.source = source;
    }

    @Override
    public void run() {
        // The short-circuit order keeps canRead and length from being called on a null file.
        if (source == null || !source.canRead() || source.length() == 0) {
            errorResId = R.string.str_invalid_file_data;
            return;
        }
        File output = SyncService.INSTANCE.attachmentCache.profileFile(AndroidUtils.generateRandomId() + ".jpg");
        result = new FileResultHelper(source, output);
    }
}
