package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.SystemClock;
import android.view.RenderNodeAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host runner's render thread (not part of the app). On a device a view's render-node
 * animation (a circular reveal, a view property animated on the render thread) runs on the
 * render thread, which reports its end to the main thread once its time is over. The host draws
 * no hardware frames, so it keeps the animations made for views and, on each frame the host
 * draws, ends those whose delay and duration have passed. Installed as a shadow by
 * {@link HostRunner}'s configuration.
 */
@Implements(value = RenderNodeAnimator.class, isInAndroidSdk = false)
public class RenderThread {

    /** The animations of views, each with the app time it was first seen running (or null). */
    static final Map<RenderNodeAnimator, Long> animations = new WeakHashMap<>();

    @RealObject
    RenderNodeAnimator animator;

    @Implementation
    public void setTarget(View view) {
        reflector(Target.class, animator).setTarget(view);
        animations.put(animator, null);
    }

    /** Ends the running animations whose time is over, as the render thread reports them. */
    static void frame() {
        long now = SystemClock.uptimeMillis();
        for (RenderNodeAnimator running : new ArrayList<>(animations.keySet())) {
            if (!running.isRunning()) {
                continue;
            }
            Long since = animations.get(running);
            // Time counts from the first frame that sees the animation running, not from its
            // start, and the end comes only on a call to frame(); a device's render thread ends it
            // on time.
            if (since == null) {
                animations.put(running, now);
            } else if (now - since >= running.getStartDelay() + running.getDuration()) {
                animations.remove(running);
                reflector(Finish.class, running).onFinished();
            }
        }
    }

    @ForType(android.graphics.animation.RenderNodeAnimator.class)
    interface Finish {

        void onFinished();
    }

    @ForType(RenderNodeAnimator.class)
    interface Target {

        @Direct
        void setTarget(View view);
    }
}
