/*
 * Static camera helpers that open the first camera with a given facing, turn a device orientation
 * into a display rotation, and name capture files in the attachment cache. currentFacing is shared
 * static state that getDisplayOrientation and the touch listener read.
 */
package app.selector.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;

import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.AppLogger;

import java.io.File;

public class CameraHelper {
    public static int currentFacing;

    @TargetApi(9)
    public static Camera openCamera(int facing) {
        // Any exception while opening is logged and null is returned, as it is when no camera has
        // the requested facing.
        try {
            int cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == facing) {
                    return Camera.open(camIdx);
                }
            }
        } catch (Exception ex){
            AppLogger.logError(ex, "Failed to open Camera");
        }
        return null;
    }

    public static int getDisplayOrientation(int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentFacing, info);
        if (currentFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the summed angle is negated: a sensor at 270 and a
            // device at 0 give 270 and then 90.
            int cameraOrientation = (info.orientation + orientation) % 360;
            return (360 - cameraOrientation) % 360;
        } else {  // back-facing
            // Back camera example: a sensor at 90 and a device at 270 give (90 - 270 + 360) % 360
            // = 180.
            return (info.orientation - orientation + 360) % 360;
        }
    }

    public static File getStorageFile(byte fileType, String fileName) {
        // The random id placed before the name keeps two captures with the same name from landing
        // on the same file.
        return SyncService.INSTANCE.attachmentCache.typedCacheFile(fileType, AndroidUtils.generateRandomId() + fileName);
    }
}
