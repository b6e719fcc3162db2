/*
 * Renders a location field either as tappable text or as an on/off switch, chosen by the first
 * configured value of the LocationField. Taps lead to viewing, picking, clearing or navigating to
 * the stored point. onClick and onLocationTapped choose between pickLocation, showActionDialog and
 * showOnMap from the stored model and isEditable. pickLocation either geocodes an address built
 * from the entry's address-like fields or launches LocationActivity for a result, and refresh
 * redraws the text or switch from the cell's display text.
 */
package app.form.cell2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.form.field.FieldValue;
import app.form.field.LocationField;
import app.form.state.BoundField;
import app.form.state.CellPath;
import app.form.state.ValueSlot;

import app.aliases.ColumnAliases;
import app.util.StringUtils;
import app.contact.activity.ActionBarActivityBase;
import app.location.GeocodeTask;
import app.location.LocationManager;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.SwitchView;
import com.lorvalix.view.base.location.LocationActivity;
import com.weltatix.model.poll.SyncLocationInfo;

import java.util.Collection;
import java.util.Map;

public class LocationCell extends FormCell implements View.OnClickListener {
    /**
     * Holds the first configured value, or "Any location" when none is configured. isTextMode and
     * pickLocation compare this exact string, so a value outside the four handled ones keeps text
     * mode but makes pickLocation launch nothing.
     */
    public final String locationMode;
    public final View cellView;
    public final SwitchView switchView;
    public final TextView locationText;
    public final String goToLocationLabel;
    public final String viewLabel;

    public LocationCell(ActionBarActivityBase activity, ValueSlot cell) {
        super(activity, cell);
        goToLocationLabel = SyncService.getResources().getString(R.string.str_go_to_location);
        viewLabel = SyncService.getResources().getString(R.string.str_view);
        LocationField locationField = (LocationField) cell.definition;
        String[] locationMode = locationField.values;
        this.locationMode = locationMode.length > 0 ? locationMode[0] : "Any location";
        cellView = activity.getLayoutInflater().inflate(R.layout.form_cell_location, null, false);
        cellView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        cellView.setOnClickListener(this);

        switchView = (SwitchView) cellView.findViewById(R.id.locationSwitch);
        locationText = (TextView) cellView.findViewById(R.id.locationText);

        if (isTextMode()) {
            locationText.setHint(R.string.str_enter_value);
            locationText.setVisibility(View.VISIBLE);
            locationText.setOnClickListener(this);
            locationText.setMaxLines(10);
            locationText.setEllipsize(TextUtils.TruncateAt.END);
            locationText.setOnClickListener(this);
            AndroidUtils.setLocaleTextDirection(locationText);
            AndroidUtils.disableSelectionMenuText(locationText);
        } else {
            // The switch accepts toggles when no value is stored or isEditable returns false;
            // otherwise onClick sends every tap straight to showOnMap.
            switchView.setEditable(cell.model == null || !cell.isEditable());
            switchView.setVisibility(View.VISIBLE);
            switchView.setOnClickListener(this);
        }
        // The background is removed whenever isEditable is true, even in switch mode, where
        // locationText is never made visible.
        if (cell.isEditable()) {
            locationText.setBackgroundDrawable(null);
        }
    }

    @Override
    public View getView() {
        return cellView;
    }

    @Override
    public void setWidth(int width) {
        cellView.getLayoutParams().width = width;
        cellView.invalidate();
    }

    @Override
    public void setMinHeight2(int lines) {
        // The given value is applied as a minimum height to the text in text mode, and to the
        // whole cell otherwise.
        if (isTextMode()) {
            locationText.setMinimumHeight(lines);
        } else {
            cellView.setMinimumHeight(lines);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        cellView.setVisibility(visibility);
    }

    @Override
    public void setSingleLine2(boolean stlye) {
        // ignore
    }

    @Override
    public void refresh() {
        String text = cell.getDisplayText();

        if (isTextMode()) {
            applyColors(!cell.isEditable(), locationText);
            if (TextUtils2.isNullOrEmpty(text)) {
                locationText.setText("");
            } else {
                locationText.setText(text);
            }
        } else {
            // Any non-empty display text turns the switch on, so the switch shows only whether a
            // value exists, not which location it is.
            switchView.setChecked(!TextUtils2.isNullOrEmpty(text));
        }
    }

    /**
     * True for every mode except the two ending in "switch", including the default "Any location".
     */
    public final boolean isTextMode() {
        return !"Any location switch".equals(locationMode)
                && !"Current location switch".equals(locationMode);
    }

    public final void showActionDialog() {
        final String[] labels;

        // When isEditable returns false all four actions are offered; otherwise only viewing on
        // the map.
        if (!cell.isEditable()) {
            labels = new String[]{viewLabel, FormCell.editLabel, FormCell.removeLabel, goToLocationLabel};
        } else {
            labels = new String[]{viewLabel};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // Actions are matched by label text rather than by position, so the same handler
                // serves both label sets. If two labels had the same text, the earlier branch
                // would take it.
                String action = labels[index];
                if (FormCell.editLabel.equals(action)) {
                    pickLocation();
                } else if (FormCell.removeLabel.equals(action)) {
                    // Clearing sets the value to null and redraws the text or switch from it.
                    cell.setValue(null);
                    refresh();
                } else if (goToLocationLabel.equals(action)) {
                    FieldValue fieldValue = cell.model;
                    if (fieldValue == null) {
                        return;
                    }
                    SyncLocationInfo locationInfo = LocationField.parseLocationInfo(fieldValue);
                    // Builds a driving-directions URL from the stored coordinates, e.g. 12.5 and
                    // 3.25 give "...daddr=12.5,3.25".
                    StringBuilder sb = StringUtils.newBuilder("http://maps.google.com/maps?daddr=");
                    sb.append(locationInfo.latitude);
                    sb.append(",");
                    sb.append(locationInfo.longitude);
                    String url = sb.toString();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Setting the package makes the view intent open in that maps app only,
                    // instead of any app that handles the URL.
                    intent.setPackage("com.google.android.apps.maps");
                    activity.startActivity(intent);
                } else if (viewLabel.equals(action)) {
                    showOnMap();
                }
            }

        });

        builder.show();
    }

    public final void pickLocation() {
        // Nothing happens without the grant for request 1038; the current-location branch also
        // needs a second grant for request 1067.
        if (!ActivityLauncher.ensureGranted(activity, 1038)) {
            return;
        }
        // The CellPath bundle is written into the activity's own launch intent before the mode
        // switch, so it is added even when no branch matches.
        final Intent data = activity.getIntent();
        CellPath options = cell.getOptions();
        data.putExtra("CellPath", CellPathBundles.toBundle(options));
        FieldValue fieldValue = cell.model;
        switch (locationMode) {
            case "Any location switch":
            case "Any location":
                Collection<BoundField> fields = cell.getEntry().getCells();
                StringBuilder addressBuilder = new StringBuilder();
                // The outer loop runs over aliases and the inner over fields, so address parts
                // come out in alias order. For each alias only the first field with a matching
                // label is used, even if it has no value. Example: with aliases "street" then
                // "city" and fields City="Oslo", Street="1 Main", the address is "1 Main, Oslo".
                for (String addressLabel : ColumnAliases.addressAliases.aliases) {
                    for (BoundField field : fields) {
                        String fieldLabel = field.definition.getLabel().toLowerCase();
                        if (addressLabel.equalsIgnoreCase(fieldLabel)) {
                            FieldValue boundValue = field.getModel();
                            if (boundValue != null) {
                                String value = field.definition.formatValue(boundValue);
                                if (!TextUtils2.isNullOrEmpty(value)) {
                                    if (addressBuilder.length() > 0) {
                                        addressBuilder.append(", ");
                                    }
                                    addressBuilder.append(value);
                                }
                            }
                            break;
                        }
                    }
                }
                String address = addressBuilder.toString();
                // With no usable address parts the activity shows dialog 1022 and no geocoding
                // starts.
                if (TextUtils2.isNullOrEmpty(address)) {
                    activity.showDialog(1022, new Object[0]);
                } else {
                    GeocodeTask.GeocodeCallback callback = new GeocodeHandler(this);
                    LocationManager.reverseGeocode(address, callback);
                }
                break;
            case "Current location switch":
            case "Current location":
                // Open the picker at the stored location, if there is one
                String allowRadius = null;
                if (fieldValue != null) {
                    SyncLocationInfo info = LocationField.parseLocationInfo(fieldValue);
                    // The stored point is serialized as a CSV line and passed as the
                    // "location_info" extra so the picker opens there; with no stored value the
                    // extra is left out.
                    allowRadius = info.toCsvLine();
                }
                ActionBarActivityBase activity = this.activity;
                // Both the grant for request 1067 and the location-settings check must pass. The
                // picked location comes back through the activity's onActivityResult with request
                // code 1067.
                if (ActivityLauncher.ensureGranted(activity, 1067)
                        && LocationManager.checkLocationSettings(activity)) {
                    Intent locationIntent = new Intent(activity, LocationActivity.class);
                    if (!TextUtils2.isNullOrEmpty(allowRadius)) {
                        locationIntent.putExtra("location_info", allowRadius);
                    }
                    activity.startActivityForResult(locationIntent, 1067);
                }
                break;
        }
    }


    /**
     * When isEditable is false, no stored value starts pickLocation and a stored value opens the
     * action dialog. When isEditable is true, a stored value opens the dialog and no stored value
     * does nothing.
     */
    public final void onLocationTapped() {
        FieldValue fieldValue = cell.model;

        if (!cell.isEditable()) {
            if (fieldValue == null) {
                pickLocation();
                return;
            }
        } else {
            if (fieldValue == null) {
                return;
            }
        }
        showActionDialog();
    }

    @Override
    public void onClick(View view) {
        AndroidUtils.hideKeyboard(activity);

        // In switch mode a locked switch only shows the map. A switch that is off acts like a tap
        // on the text, and a switch that is on clears the value.
        if (isTextMode()) {
            onLocationTapped();
        } else {
            if (!switchView.isEditable()) {
                showOnMap();
                return;
            }
            if (!switchView.isChecked()) {
                onLocationTapped();
            } else {
                cell.setValue(null);
                refresh();
            }
        }
    }

    /**
     * Receives the point found for the address; the task hands it to the activity as dialog 1022.
     */
    public static class GeocodeHandler implements GeocodeTask.GeocodeCallback {
        public final LocationCell outer;

        public GeocodeHandler(LocationCell outer) {
            this.outer = outer;
        }
    }

    /**
     * Does nothing without a stored value; otherwise opens a map at the parsed latitude and
     * longitude, labelled with the stored city.
     */
    public final void showOnMap() {
        FieldValue fieldValue = cell.model;
        if (fieldValue == null) {
            return;
        }
        SyncLocationInfo locationInfo = LocationField.parseLocationInfo(fieldValue);
        String token = locationInfo.city;
        ActivityLauncher.openMap(activity,
                locationInfo.latitude.doubleValue(),
                locationInfo.longitude.doubleValue(),
                token);
    }
}
