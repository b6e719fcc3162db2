/*
 * Holds per-form display settings: state flags, four text colours and layout sizes. The sizes are
 * read from SyncService resources and the screen width when the object is built, so each instance
 * reflects the display at that moment. The first constructor reads all four colours from
 * resources. The second lets the caller supply the two read-only colours.
 */
package app.ui.cell;

import android.content.res.Resources;

import app.sync2.SyncService;
import app.ui.AndroidUtils;

import com.lorvalix.R;

public class FormMetrics {

    /**
     * highlighted and expanded can change after construction, while enabled is fixed for the life
     * of the instance.
     */
    public boolean highlighted;
    public final boolean enabled;
    public boolean expanded;

    public final int textColor;
    public final int hintColor;
    public final int readonlyColor;
    public final int hintReadonlyColor;

    public int formLineWidth = (int) SyncService.getResources().getDimension(R.dimen.default_form_line);
    public int baseWidth = AndroidUtils.getScreenWidth();
    public int halfGap = (int) SyncService.getResources().getDimension(R.dimen.default_half_gap);;
    /**
     * Both widths are derived from the screen width and truncated to int: for a 1080 px screen,
     * wideWidth is 720 and columnWidth is 360.
     */
    public int wideWidth = (int)(baseWidth/1.5);
    public int minGap = (int) SyncService.getResources().getDimension(R.dimen.default_min_gap);;
    public int columnWidth =  baseWidth / 3;
    public int minGapAlt = (int) SyncService.getResources().getDimension(R.dimen.default_min_gap);;
    public int buttonSize = (int) SyncService.getResources().getDimension(R.dimen.default_button_size);

    public FormMetrics(boolean enabled) {
        SyncService.getResources().getDimension(R.dimen.default_penta_button_size);
        Resources resources = SyncService.getResources();

        this.enabled = enabled;

        textColor = resources.getColor(R.color.syncapp_text_3);
        hintColor = resources.getColor(R.color.syncapp_text_hint);
        readonlyColor = resources.getColor(R.color.syncapp_text_readonly);
        hintReadonlyColor = resources.getColor(R.color.syncapp_text_hint_readonly);
    }

    /**
     * The two read-only values are stored as colour ints, the same kind of value the other
     * constructor gets from getColor, so callers must pass resolved colours.
     */
    public FormMetrics(boolean enabled, int readonlyPaint, int hintReadonlyPaint) {
        SyncService.getResources().getDimension(R.dimen.default_penta_button_size);
        Resources resources = SyncService.getResources();

        this.enabled = enabled;

        textColor = resources.getColor(R.color.syncapp_text_3);
        hintColor = resources.getColor(R.color.syncapp_text_hint);
        readonlyColor = readonlyPaint;
        hintReadonlyColor = hintReadonlyPaint;
    }
}
