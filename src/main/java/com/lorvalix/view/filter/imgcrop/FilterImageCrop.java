/*
 * Crop screen for a single picture. registerActions decodes the picture once, downsampled, into
 * source, and every later step works from that bitmap. crop() always starts again from source,
 * applies the current rotation and then cropArea, so repeated turns never stack up loss. done()
 * runs crop() a last time, writes the JPEG to the output path and returns the output URI with
 * RESULT_OK. A picture or output that cannot be read cancels the screen at once.
 */
package com.lorvalix.view.filter.imgcrop;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.lorvalix.R;

import app.contact.activity.ActionToolbar;
import app.ui.AppLogger;
import app.ui.selector.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop step of a profile or group photo (request 6709). The picture named by the intent's
 * data is cut to the largest centred area of the aspect_x:aspect_y shape (a square when no shape
 * is given), can be turned in quarter turns, and is written as a JPEG to the MediaStore output the
 * request names; that same output comes back in the result.
 */
public class FilterImageCrop extends BaseActivity implements ActionToolbar.DoneAction,
        ActionToolbar.RotateLeftAction, ActionToolbar.RotateRightAction {

    // The longest side the picture is decoded to; a profile photo needs no more.
    public static final int MAX_SIDE = 1280;

    public ImageView imageView;
    public Bitmap source;
    public Uri output;
    /**
     * Zero when the extras are absent, which cropArea treats as a square.
     */
    public int aspectX, aspectY;
    /**
     * Degrees, always 0, 90, 180 or 270, because both rotate methods add a multiple of 90 and take
     * the value modulo 360.
     */
    public int rotation;

    @Override
    public void registerActions(IntentFilter filter) {
        setContentView(R.layout.filter_image_crop);
        imageView = (ImageView) findViewById(R.id.photo);

        Intent intent = getIntent();
        aspectX = intent.getIntExtra("aspect_x", 0);
        aspectY = intent.getIntExtra("aspect_y", 0);
        output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        source = decode(intent.getData());
        // Either missing piece cancels with a toast before crop() can run without a source.
        if (source == null || output == null) {
            showToastRes(R.string.str_invalid_file_data);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        imageView.setImageBitmap(crop());
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
    }

    @Override
    public void rotateLeft() {
        // Adding 270 is a quarter turn left: from 0 this gives 270, and from 90 it gives 0.
        rotation = (rotation + 270) % 360;
        imageView.setImageBitmap(crop());
    }

    @Override
    public void rotateRight() {
        rotation = (rotation + 90) % 360;
        imageView.setImageBitmap(crop());
    }

    @Override
    public void done() {
        // Writes to the path of the output URI. A write error shows a toast, sets no result and
        // keeps the screen open.
        File file = new File(output.getPath());
        try (OutputStream out = new FileOutputStream(file)) {
            crop().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            AppLogger.logError(e, "FilterImageCrop.done");
            showToastRes(R.string.str_invalid_file_data);
            return;
        }
        Intent result = new Intent();
        result.putExtra(MediaStore.EXTRA_OUTPUT, output);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The picture turned by the current rotation and cut to the requested shape.
     */
    public Bitmap crop() {
        Bitmap turned = source;
        // At rotation 0 the source is used as is; otherwise a rotated copy is made, with width and
        // height swapped for 90 and 270.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            turned = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        Rect area = cropArea(turned.getWidth(), turned.getHeight(), aspectX, aspectY);
        // The result is a new cut of the turned bitmap; source itself is never changed.
        return Bitmap.createBitmap(turned, area.left, area.top, area.width(), area.height());
    }

    /**
     * The largest area of the aspectX:aspectY shape centred in a width x height picture; a shape
     * with a zero side is a square.
     */
    public static Rect cropArea(int width, int height, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            aspectX = 1;
            aspectY = 1;
        }
        int cropWidth = width;
        // The long cast keeps width times aspectY from overflowing int. Example: 4000 x 3000 with
        // a square gives a height of 4000, too tall, so the next branch uses 3000 x 3000 at left
        // 500, top 0.
        int cropHeight = (int) ((long) width * aspectY / aspectX);
        // Example that fits: 1000 x 1000 with 16:9 gives a height of 562, so the area stays 1000
        // wide at left 0, top 219.
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectX / aspectY);
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    /**
     * Decodes the picture at no more than MAX_SIDE on its longer side; null when it cannot be
     * read.
     */
    public Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // Powers of two only: a 4000-pixel side tries 4000, then 2000, then 1000, so sample
            // ends at 4.
            int sample = 1;
            // If the bounds cannot be read, both sides stay -1, sample stays 1 and the full decode
            // returns null.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // The stream is opened again because the bounds pass has already read the first one.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            AppLogger.logError(e, "FilterImageCrop.decode");
            return null;
        }
    }
}
