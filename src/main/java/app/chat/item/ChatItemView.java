package app.chat.item;

import android.view.View;

/**
 * A sub-element displayed as part of a larger item in a list, such as the chat screen.
 */
public interface ChatItemView {
    /**
     * Handles a click on the passed view.
     *
     * @param view Clicked view.
     * @return      True if the click was handled by this element, false otherwise.
     */
    boolean onItemClick(View view);

    /**
     * @return  The Android view of this element.
     */
    View getView();

    /**
     * Notifies that this element is selected in its item holder.
     *
     * @param selected Whether the element is selected.
     */
    void setSelected(boolean selected);
}
