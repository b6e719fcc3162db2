/*
 * Builds the intent for a crop request from a source file and an output file, and reads the output
 * file back from the crop result through the same extra.
 */
package app.core.view.picker.result;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * The crop request (code 6709): intent carries the source image as its data and the file to write
 * as the MediaStore.EXTRA_OUTPUT uri; the crop screen returns that same extra in its result.
 */
public class FileResultHelper {
    public final Intent intent;

    public FileResultHelper(File source, File output) {
        this.intent = new Intent();
        this.intent.setData(Uri.fromFile(source));
        this.intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
    }

    // The cropped file named by a crop result, or null when there is no result or no output.
    public static File fromIntent(Intent result) {
        Uri output = result == null ? null : (Uri) result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is rebuilt from the uri's path, so for a uri made by Uri.fromFile it names the
        // output file given to the constructor.
        return output == null ? null : new File(output.getPath());
    }
}
