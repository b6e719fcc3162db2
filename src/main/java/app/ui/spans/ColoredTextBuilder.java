/*
 * Builds styled multi-line text by handing each piece to the shared TableBridge held in
 * ActivityLauncher.jsonLogger, which applies it to this builder with a color resource. appendText
 * adds a colored line plus a newline, appendPair adds "pad key: value" with no newline, and
 * applyColorSpan puts an EllipsizingColorSpan over an existing range.
 */
package app.ui.spans;

import android.text.SpannableStringBuilder;

import app.model.Text;
import app.sync.model.TableBridge;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

public class ColoredTextBuilder extends SpannableStringBuilder implements Text {

    public int lineCount = 0;

    public void appendText(String text, int colorRes) {
        TableBridge bridge = ActivityLauncher.jsonLogger;
        bridge.applySpan(this, text, colorRes, true);
        appendNewLine();
    }

    public void appendRow(String key, String value) {
        // For example, appendRow("Size", "4") adds three tabs then "Size: 4". No newline follows,
        // so callers end the row with appendNewLine.
        appendPair("\t\t\t", key, value);
    }

    public void appendPair(String keyPad, String key, String value) {
        String padded = keyPad + key + ": " + value;
        TableBridge bridge = ActivityLauncher.jsonLogger;
        bridge.applySpan(this, padded, R.color.bkg_transparent_5, false);
    }

    public void appendNewLine() {
        TableBridge bridge = ActivityLauncher.jsonLogger;
        bridge.applySpan(this, "\n", R.color.bkg_transparent_3, false);
        // Only newlines added through appendNewLine, and therefore through appendText, are
        // counted.
        lineCount++;
    }

    public void applyColorSpan(int textStart, int textEnd, boolean bold) {
        int colorRes = R.color.bkg_transparent_3;
        // Bold ranges get bkg_transparent_3 and the rest get bkg_transparent_5.
        if (!bold) {
            colorRes = R.color.bkg_transparent_5;
        }
        EllipsizingColorSpan bgSpan = new EllipsizingColorSpan(colorRes);
        setSpan(bgSpan, textStart, textEnd, SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
