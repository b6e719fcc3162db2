/*
 * Shows a boolean field as a switch inside a LinearLayout container, which is what the form lays
 * out and sizes. Each toggle serializes a record with the new state, the current user id, the last
 * known location and a timestamp. That record becomes the slot value. On refresh, only the leading
 * boolean of the record is read back into the switch.
 */
package app.form.cell2;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.location.LocationManager;

import com.lorvalix.view.base.comps.SwitchView;
import com.weltatix.model.poll.SyncLocationInfo;

import contact.ListSerializer;

public class SwitchCell extends FormCell {
    public SwitchView switchView;
    public LinearLayout container;


    public SwitchCell(ActionBarActivityBase activity, ValueSlot cell) {
        super(activity, cell);
        {
            container = new LinearLayout(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(params);
            container.setGravity(Gravity.CENTER_VERTICAL);
        }
        {
            // The second argument is the negated editability, the same flag the other cells use to
            // allow changes.
            switchView = new SwitchView(activity, !cell.isEditable());
            // A tap on an editable switch saves the new state.
            switchView.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchView view, boolean checked) {
                    saveState(checked);
                }
            });
            this.container.addView(switchView);
        }
    }


    @Override
    public void setMinHeight2(int minHeight) {
        android.view.ViewGroup.LayoutParams params = this.container.getLayoutParams();
        // Only the stored height is changed; no relayout is requested here.
        params.height = minHeight;
    }


    @Override
    public View getView() {
        return this.container;
    }


    @Override
    public void setWidth(int width) {
        android.view.ViewGroup.LayoutParams params = this.container.getLayoutParams();
        params.width = width;
        this.container.invalidate();
    }


    /**
     * Reads the first element of the serialized record. That element is the state that saveState
     * appends first, so the order of appends must stay as it is. A null raw value gives null,
     * which refresh shows as unchecked.
     */
    public Boolean getBooleanValue() {
        String value = (String) cell.getRawValue();
        if (value != null) {
            return Boolean.parseBoolean(ListSerializer.parseIterator(value).next());
        }
        return null;
    }


    @Override
    public void refresh() {
        Boolean value = getBooleanValue();
        switchView.setChecked(value != null && value);
    }


    @Override
    public void setVisibility(int visibility) {
        this.container.setVisibility(visibility);
    }


    @Override
    public void setSingleLine2(boolean singleLine) {
    }


    public void saveState(boolean state) {
        // getLastLocation is called before the locationInfo field is read; a null location is
        // stored as a null entry.
        LocationManager locationService = SyncService.INSTANCE.locationManager;
        locationService.getLastLocation();
        SyncLocationInfo locationInfo = locationService.locationInfo;
        Token userId = ActivityLauncher.getSingleUserId();
        long time = System.currentTimeMillis();
        ListSerializer content = new ListSerializer();
        content.appendBoolean(state);
        content.appendString(userId == null ? null : userId.toString());
        content.appendString(locationInfo != null ? locationInfo.toCsvLine() : null);
        // Fields are appended as state, user id, location line, then time. Readers such as
        // getBooleanValue depend on this order.
        content.appendLong(time);
        // Only setValue is called here, so nothing is committed.
        setValue(content.toString());
    }

}
