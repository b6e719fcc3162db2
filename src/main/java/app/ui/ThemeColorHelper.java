/*
 * Paints a view's background with one of two theme colours, chosen by whether a colour token's
 * text matches the fixed themeKey.
 */
package app.ui;

import android.content.res.Resources;
import android.view.View;

import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.token.Token;

import com.lorvalix.R;

public class ThemeColorHelper {

    public static final String themeKey;
    public static ThemeColorHelper instance;

    static {
        if (SyncConstants.isEnabled()) {
            themeKey = "2mzxITNMDQrWxcm7jpM7QUg";
        } else {
            themeKey = "2mzxITNMDQrWxcm7jpM7QUg";
        }
    }

    public void applyBackground(View view, Token colorToken) {
        if (view == null)
            return;
        Resources resources = SyncService.getResources();
        int resColor;
        // The match ignores case, and colorToken must be non-null because toString is called on
        // it. Any other token gets bkg_primary.
        if (themeKey.equalsIgnoreCase(colorToken.toString())) {
            resColor = resources.getColor(R.color.bkg_secondary);
        } else {
            resColor = resources.getColor(R.color.bkg_primary);
        }
        view.setBackgroundColor(resColor);
    }
}
