/*
 * Copies bitmap pixels to an array and back, ignoring the RenderScript the real class uses.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Stand-in for the support library's RenderScript Allocation: a copy of a bitmap's pixels, which
 * ScriptIntrinsicBlur reads and writes in plain Java (Robolectric's android.renderscript draws
 * nothing on this host).
 */
public class Allocation {
    final int width;
    final int height;
    final int[] pixels;

    Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        Allocation allocation = new Allocation(b.getWidth(), b.getHeight());
        b.getPixels(allocation.pixels, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        return allocation;
    }

    public void copyTo(Bitmap b) {
        b.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
