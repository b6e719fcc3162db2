/*
 * Shows a location message as a map with a title and an address. The constructor hooks the map,
 * address, title and whole row to the shared click handling, and only the row uses the special
 * mode. bindContent passes the coordinates, name, address and status view to LocationItem.bind.
 * rebindContent instead updates the existing item in place: it stores the new position and title,
 * redraws the map if one exists, and resets both texts.
 */
package app.chat.holder;

import app.chat.store.ChatMessage;
import android.view.View;
import android.view.ViewGroup;

import app.chat.action.ChatListFragment;
import app.chat.item.LocationItem;
import app.chat.item.StatusIconBinder;
import app.chat.store.LocationMessage;
import app.media.MediaSource;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class LocationHolder extends BaseChatItemHolder {
  public LocationItem locationView;

  public LocationHolder(ViewGroup parent, ChatListFragment fragment) {
    super(parent, fragment);
    // click listeners
    onVisibilityChanged(locationView.mapView, false);
    // The address and title texts get the normal click mode, so taps on them join the same
    // selection flow as the map.
    onVisibilityChanged(locationView.addressText, false);
    onVisibilityChanged(locationView.titleText, false);
    onVisibilityChanged(locationView.view, true);
    messageWrapper.setPadding(internalPad, internalPad, internalPad, internalPad);
  }

  @Override public boolean handleExtraClick(View view) {
    return locationView.onItemClick(view);
  }

  @Override public View createContentView() {
    locationView = new LocationItem(getActivity(), false);
    return locationView.view;
  }

  @Override public void bindContent() {
    MediaSource content = ((ChatMessage) message).payload;
    LocationMessage location = (LocationMessage)content;
    // The status view is handed to the item with the address, so the date and status stay
    // alongside it.
    locationView.bind(new LatLng(location.latitude, location.longitude), location.name,
        location.address, dateView);
  }

  /**
   * The LocationItem fields and views are updated directly, rather than calling bind again.
   */
  @Override public void rebindContent() {
    MediaSource content = ((ChatMessage) message).payload;
    LocationMessage location = (LocationMessage)content;
    LatLng lng = new LatLng(location.latitude, location.longitude);
    String title = location.name;
    String text = location.address;
    StatusIconBinder status = dateView;
    locationView.location = lng;
    locationView.title = title;
    GoogleMap map = locationView.map;
    // With a null map the redraw is skipped; the stored location, the title and the address are
    // still updated.
    if (map != null) {
      // Clearing first removes the previous location's marker, so only the current one is shown.
      map.clear();
      map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      map.addMarker(new MarkerOptions().position(lng));
      // moveCamera jumps to zoom 15 centred on the marker without animating.
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(lng, 15));
    }
    locationView.titleText.setText(title);
    setFormattedText(status, locationView.addressText, text, true, EmojiTextView.SizeMode.NORMAL);
  }
}
