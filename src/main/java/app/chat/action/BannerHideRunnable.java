/*
 * Runnable that calls setBannerVisible(true) on the given helper, which refreshes the scroll
 * indicator and leaves the message banner as it is.
 */
package app.chat.action;

public class BannerHideRunnable implements Runnable {
    public final ScrollIndicatorHelper helper;

    public BannerHideRunnable(ScrollIndicatorHelper helper2) {
        this.helper = helper2;
    }

    @Override
    public void run() {
        this.helper.setBannerVisible(true);
    }
}
