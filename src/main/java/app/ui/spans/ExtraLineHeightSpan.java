/*
 * Adds a fixed gap under every line it covers by growing both the descent and the bottom of the
 * font metrics by extraPadding pixels.
 */
package app.ui.spans;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class ExtraLineHeightSpan implements LineHeightSpan {

    public final int extraPadding;

    public ExtraLineHeightSpan(int extraPadding) {
        this.extraPadding = extraPadding;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        fm.bottom += extraPadding;
        fm.descent += extraPadding;
    }
}
