package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Stand-in for the support library's RenderScript Allocation; delegates to
 * android.renderscript.Allocation.
 */
public class Allocation {
    final android.renderscript.Allocation allocation;

    Allocation(android.renderscript.Allocation allocation) {
        this.allocation = allocation;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        return new Allocation(android.renderscript.Allocation.createFromBitmap(rs.rs, b));
    }

    public void copyTo(Bitmap b) {
        allocation.copyTo(b);
    }
}
