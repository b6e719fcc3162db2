/*
 * Shows a Camera preview on this surface. The surface callbacks attach the camera when the surface
 * exists and, on each size change, stop the preview, pick the supported size closest in aspect
 * ratio, reapply the orientation and restart. Opening and releasing the camera are left to its
 * owner.
 */
package app.selector.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.ui.AppLogger;

import java.io.IOException;
import java.util.List;

/**
 * Live camera preview on a surface. The camera is handed the surface once it exists and the
 * preview is restarted whenever the surface changes size; the camera itself stays owned by the
 * screen that opened it.
 */
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Blank clears the surface to black while the preview restarts; NoBlank keeps the last frame.
     */
    public enum PreviewMode {
        Blank,
        NoBlank
    }

    public final Camera camera;
    public final PreviewMode mode;

    public PreviewView(Context context, Camera camera, PreviewMode mode) {
        super(context);
        this.camera = camera;
        this.mode = mode;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            AppLogger.logError(e, "PreviewView.surfaceCreated");
        } catch (RuntimeException e) {
            // the camera was released before the surface came up
            AppLogger.logError(e, "PreviewView.surfaceCreated");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With no surface yet, there is nothing to attach the preview to.
        if (holder.getSurface() == null) {
            return;
        }
        try {
            // The preview is stopped before its size and orientation change and restarted after.
            camera.stopPreview();
            if (mode == PreviewMode.Blank) {
                setBackgroundColor(0xff000000);
            }
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = bestPreviewSize(parameters.getSupportedPreviewSizes(), width, height);
            // With no usable size the camera keeps its current preview size.
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
            }
            camera.setDisplayOrientation(CameraHelper.getDisplayOrientation(0));
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            if (mode == PreviewMode.Blank) {
                // 0 is fully transparent, so the new frames show through again.
                setBackgroundColor(0);
            }
        } catch (Exception e) {
            AppLogger.logError(e, "PreviewView.surfaceChanged");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The owning screen stops and releases the camera.
    }

    /**
     * The supported size whose aspect ratio is closest to the surface's (either orientation), the
     * larger one on a tie; null when the camera lists none.
     */
    public static Camera.Size bestPreviewSize(List<Camera.Size> sizes, int width, int height) {
        // Zero or negative dimensions return null, so the ratio below is never computed from a
        // zero side.
        if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        // Ratios are long side over short side, so portrait and landscape compare alike. Example:
        // a 1080x1920 surface gives about 1.78, and 1280x720 (difference 0) beats 640x480 (about
        // 1.33).
        double target = (double) Math.max(width, height) / Math.min(width, height);
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            double diff = Math.abs(ratio - target);
            // On an equal difference the size with more pixels wins; for example, 1920x1080
            // replaces 1280x720.
            if (best == null || diff < bestDiff
                    || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
