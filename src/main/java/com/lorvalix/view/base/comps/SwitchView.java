/*
 * Makes a Switch change state only in performClick, and only when it is editable and has a
 * listener. The listener then hears the new state.
 */
package com.lorvalix.view.base.comps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * On/off switch of a form cell. Its checked state changes only through setChecked or, when it is
 * editable and has a checked-change listener, through a tap, which then reports to the listener.
 * A tap on a switch without such a listener leaves the state to the click listener.
 */
public class SwitchView extends Switch {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchView view, boolean checked);
    }

    /**
     * True by default. Switches built with the boolean constructor or set through setEditable can
     * ignore taps.
     */
    public boolean editable = true;
    public OnCheckedChangeListener checkedChangeListener;

    public SwitchView(Context context) {
        super(context);
    }

    public SwitchView(Context context, boolean editable) {
        super(context);
        this.editable = editable;
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    /**
     * A tap alone does not toggle; see performClick.
     */
    @Override
    public void toggle() {
    }

    @Override
    public boolean performClick() {
        if (editable && checkedChangeListener != null) {
            // The state is flipped first, so the listener receives the new value.
            setChecked(!isChecked());
            checkedChangeListener.onCheckedChanged(this, isChecked());
        }
        // CompoundButton's performClick calls toggle, which is empty here, so the state is not
        // flipped a second time. The click listener and the return value still come from Switch.
        return super.performClick();
    }
}
