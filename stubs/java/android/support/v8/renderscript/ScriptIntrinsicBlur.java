package android.support.v8.renderscript;

/**
 * Stand-in for the support library's ScriptIntrinsicBlur; delegates to
 * android.renderscript.ScriptIntrinsicBlur.
 */
public class ScriptIntrinsicBlur {
    final android.renderscript.ScriptIntrinsicBlur script;

    ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur script) {
        this.script = script;
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur.create(rs.rs, e.element));
    }

    public void setInput(Allocation ain) {
        script.setInput(ain.allocation);
    }

    public void setRadius(float radius) {
        script.setRadius(radius);
    }

    public void forEach(Allocation aout) {
        script.forEach(aout.allocation);
    }
}
