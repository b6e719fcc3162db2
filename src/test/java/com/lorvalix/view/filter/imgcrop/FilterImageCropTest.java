/*
 * Checks that the crop screen, asked for a 1:1 crop of a wide picture, writes a square cut to the
 * requested output file and reports success. The test writes a 300 by 100 PNG into a temporary
 * folder, starts the screen with an intent that names that file as its data and a second file as
 * MediaStore.EXTRA_OUTPUT, calls done() directly, and then decodes what was written.
 */
package com.lorvalix.view.filter.imgcrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilterImageCropTest {
    /**
     * Files made here are removed after the test, so the source and output never outlive it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aWidePhotoIsCutToTheCentredSquareAndWritten() throws Exception {
        File source = folder.newFile("wide.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // A blank 300 by 100 image: with aspect 1:1 the largest square is bounded by the
            // height, so the expected output is 100 by 100.
            Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File output = new File(folder.getRoot(), "profile.jpg");
        // The picture to crop travels as the intent's data URI, the destination as EXTRA_OUTPUT,
        // and the ratio as the aspect_x and aspect_y extras.
        Intent request = new Intent().setData(Uri.fromFile(source))
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output))
                .putExtra("aspect_x", 1).putExtra("aspect_y", 1);

        ActivityController<FilterImageCrop> screen = Robolectric.buildActivity(FilterImageCrop.class, request).setup();
        FilterImageCrop crop = screen.get();
        // Called directly rather than through a button, so the crop runs on the test thread before
        // the result is checked.
        crop.done();
        // A screen left resumed would keep the app's service loading in the next test.
        screen.pause().stop().destroy();

        // The result code recorded by the shadow must be RESULT_OK, and the written file must
        // decode to the 100 by 100 square traced above.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(crop).getResultCode());
        assertTrue(output.exists());
        Bitmap written = BitmapFactory.decodeFile(output.getPath());
        assertEquals(100, written.getWidth());
        assertEquals(100, written.getHeight());
    }
}
