/*
 * Contract for an arrow helper that formats and positions a value relative to a total and can be
 * shown or hidden, with show and hide callbacks.
 */
package app.ui.arrow;

public interface ArrowHelper
{
    public static interface Listener
    {
        public void onShow();
        public void onHide();
    }

    public String formatValue(int value, int total);

    public int computeOffset(int value, int total);

    public void show();

    public void hide();
}
