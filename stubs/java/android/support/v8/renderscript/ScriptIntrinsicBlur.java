package android.support.v8.renderscript;

/**
 * Stand-in for the support library's ScriptIntrinsicBlur: a box blur of the radius, in plain Java,
 * of the input allocation's pixels into the output's (a row pass, then a column pass; edges repeat
 * the border pixel).
 */
public class ScriptIntrinsicBlur {
    private Allocation input;
    private int radius = 5;

    ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        // Both arguments are ignored; the real create throws unless the element is U8 or U8_4.
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation ain) {
        input = ain;
    }

    public void setRadius(float radius) {
        // Any radius is taken and rounded here; the real setRadius throws unless 0 < radius <= 25.
        this.radius = Math.round(radius);
    }

    public void forEach(Allocation aout) {
        int[] rows = new int[input.pixels.length];
        blur(input.pixels, rows, input.height, input.width, input.width, 1);
        blur(rows, aout.pixels, input.width, input.height, 1, input.width);
    }

    // Averages each of the lines' pixels with its radius neighbours on either side, channel by channel.
    private void blur(int[] from, int[] to, int lines, int length, int lineStep, int pixelStep) {
        int count = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = i - radius; k <= i + radius; k++) {
                    int pixel = from[line * lineStep + Math.min(Math.max(k, 0), length - 1) * pixelStep];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                }
                to[line * lineStep + i * pixelStep] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }
}
