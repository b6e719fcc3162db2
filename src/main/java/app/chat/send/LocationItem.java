/*
 * Sends a place chosen in the place picker as type byte 37. The constructor pulls the id, name and
 * coordinates out of the picker's result Intent, and encodePayload writes them into a packet for
 * each recipient.
 */
package app.chat.send;

import android.content.Intent;

import app.binary.PacketBuilder;
import app.chat.store.LocationMessage;
import app.media.ComparablePlayable;
import app.sync2.SyncService;
import app.token.Token;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.internal.PlaceEntity;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;

public class LocationItem extends MessageSender.SendTask {
    public String placeName;
    public LatLng latLng;
    public String placeId;

    public LocationItem(Intent message, ComparablePlayable heapObject) {
        super((byte) 37);

        this.message = heapObject;
        Place placeDetails = PlacePicker.getPlace(SyncService.INSTANCE.context, message);
        // The Place is cast to PlaceEntity, so any other implementation throws ClassCastException.
        placeId = ((PlaceEntity) placeDetails).getId().toString();
        CharSequence location = ((PlaceEntity) placeDetails).getName();
        // A place without a name is stored as an empty string rather than null.
        placeName = (location == null ? "" : location.toString());
        latLng = ((PlaceEntity) placeDetails).getLatLng();

    }

    @Override
    public byte[] encodePayload(Token recipientKey) {
        LocationMessage structure = new LocationMessage(latLng.latitude, latLng.longitude, placeId, placeName);

        // Layout is byte 1, latitude, longitude, then the two strings of the LocationMessage built
        // from placeId and placeName.
        PacketBuilder builder = new PacketBuilder()
                .appendByte((byte) 1)
                .appendDouble(structure.latitude)
                .appendDouble(structure.longitude)
                .appendString(structure.name)
                .appendString(structure.address);

        return builder.toBytes();
    }
}
