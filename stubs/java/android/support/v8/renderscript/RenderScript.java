package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stand-in for the support library's RenderScript (renderscript-v8, shipped with the build tools
 * and served by no registry). It and Element delegate to the framework's android.renderscript; the
 * blur (ScriptIntrinsicBlur on Allocations) is done in plain Java, as Robolectric's draws nothing.
 */
public class RenderScript {
    final android.renderscript.RenderScript rs;

    RenderScript(android.renderscript.RenderScript rs) {
        this.rs = rs;
    }

    /**
     * Only create and destroy exist here; the support library's RenderScript also has finish,
     * setPriority and more.
     */
    public static RenderScript create(Context ctx) {
        return new RenderScript(android.renderscript.RenderScript.create(ctx));
    }

    public void destroy() {
        rs.destroy();
    }
}
