/*
 * Runs once the one-second hold scheduled by the touch listener has passed, starting video
 * recording and then clearing the camera's pending delayed runnable.
 */
package app.selector.camera;

import com.lorvalix.view.selector.camera.SelectorCamera;

public class FocusRunnable implements Runnable {
    public final SelectorCamera camera;

    public FocusRunnable(SelectorCamera camera) {
        this.camera = camera;
    }

    @Override
    public void run() {

        SelectorCamera.startRecordingFor(camera);
        SelectorCamera.clearDelayedRunnable(camera);
    }
}
