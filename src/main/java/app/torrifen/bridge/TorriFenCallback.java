package app.torrifen.bridge;

import app.ui.contact.ContactCallMenu;

import com.lorvalix.view.browser.single.TorriFenSingle;

/**
 * Holds the TorriFenSingle that this ContactCallListener works with.
 */
public class TorriFenCallback implements ContactCallMenu.ContactCallListener {
    public final TorriFenSingle browser;

    public TorriFenCallback(TorriFenSingle browser) {
        this.browser = browser;
    }
}
