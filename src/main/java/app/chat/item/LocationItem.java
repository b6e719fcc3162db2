/*
 * Shows a shared location as a non-interactive map preview with title and formatted address, and
 * opens a full map on tap. The GoogleMap arrives asynchronously. bind stores the coordinates and
 * requests the map, and whichever of bind and onMapReady runs second draws the camera and marker,
 * so their order does not matter. Gestures and the map toolbar are turned off and the MapView is
 * not clickable, so taps reach onItemClick instead.
 */
package app.chat.item;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import app.chat.holder.BaseChatItemHolder;
import app.chat.poll.PollMessageView;
import app.contact.activity.ActionBarActivityBase;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class LocationItem implements OnMapReadyCallback, ChatItemView {
    public final View view;
    public final ActionBarActivityBase context;
    public final MapView mapView;
    public GoogleMap map;
    public LatLng location;
    public String title;

    public final EmojiTextView titleText;
    public final EmojiTextView addressText;

    public LocationItem(ActionBarActivityBase context, boolean fullScreen) {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.chat_list_item_location, null);

        titleText = view.findViewById(R.id.name);
        addressText = view.findViewById(R.id.address);

        AndroidUtils.setLocaleTextDirection(titleText);
        AndroidUtils.setLocaleTextDirection(addressText);

        // fullScreen sizes the map to the screen width rather than the chat content width.
        final int w = fullScreen ? AndroidUtils.getScreenWidth() : PollMessageView.computeContentWidth();

        mapView = view.findViewById(R.id.mapView);
        // 16:9 aspect ratio
        mapView.getLayoutParams().height = (int) (w * 0.5625);
        mapView.getLayoutParams().width = w;
        mapView.setClickable(false);
    }

    public void bind(final LatLng location, final String title, final String address, final StatusIconBinder iconBinder) {
        mapView.onCreate((Bundle) null);
        // The map is requested on every bind. Once map is already set, the block below redraws at
        // once without waiting for the callback.
        mapView.getMapAsync(this);

        this.location = location;
        this.title = title;

        titleText.setText(title);
        BaseChatItemHolder.setFormattedText(iconBinder, addressText, address, true);

        if (map != null) {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 15);
            // Clearing first removes the previous marker when a recycled item is bound to a new
            // location. Zoom 15 is used both here and in onMapReady.
            map.clear();
            map.moveCamera(cameraUpdate);
            final MarkerOptions mo = new MarkerOptions();
            mo.position(location);
            map.addMarker(mo);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;

        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        try {
            // An initializer failure is only logged; drawing continues with the map already handed
            // in.
            MapsInitializer.initialize(context);
        } catch (Exception e) {
            AppLogger.logIgnored(e);
        }

        // A null location means bind has not run yet. bind will draw once it finds map set.
        if (location != null) {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 15);
            map.clear();
            map.moveCamera(cameraUpdate);
            final MarkerOptions mo = new MarkerOptions();
            mo.position(location);
            map.addMarker(mo);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                }
            });
        }
    }

    @Override
    public boolean onItemClick(final View host) {
        // Any clicked view whose id exists inside this layout counts as a hit. location must have
        // been bound by then.
        if (view.findViewById(host.getId()) != null) {
            ActivityLauncher.openMap(context, location.latitude, location.longitude, title);
            return true;
        }

        return false;
    }

    @Override
    public void setSelected(boolean selected) {

    }
}
