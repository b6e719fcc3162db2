/*
 * Turns a latitude and longitude into a SyncLocationInfo with address fields. The result goes to
 * the callback, or to the sync service's location manager when there is no callback. lookupAddress
 * asks the platform Geocoder first, and falls back to a remote geocoding web service when the
 * device gives nothing or forceRemote is set. If both give nothing, it runs the whole lookup once
 * more. doWork never passes on null; it substitutes a record holding only the coordinates.
 */
package app.sync.task2;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import app.http.HttpClient;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.sync2.SyncService;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.ui.AppLogger;
import app.util.TextUtils2;

import com.weltatix.model.poll.SyncLocationInfo;

import java.io.IOException;
import java.util.List;

public class GetAddressFromLatLngTask extends Task
{

	public final boolean forceRemote;
	public AddressCallback listener;
	public double lat;
	public double lng;

	public GetAddressFromLatLngTask(double lat, double lng, AddressCallback listener, boolean forceRemote)
	{
		// The key joins the two coordinates, for example 12.5_77.25, so requests for the same
		// point share a key.
		super(TaskPriority.NORMAL, new TaskKey("TaskGetAddressFromLatLng", lat + "_" + lng));
		this.forceRemote = forceRemote;
		this.listener = listener;
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	public void doWork()
	{
		SyncLocationInfo lastInfo = lookupAddress(lat, lng, false);
		// When every lookup failed, the receiver still gets a record with just the coordinates.
		if(lastInfo == null){
			lastInfo = new SyncLocationInfo(Double.valueOf(lat), Double.valueOf(lng));
		}
		if(this.listener != null){
			listener.onAddress(lastInfo);
		}
		else{
			SyncService.INSTANCE.locationManager.locationInfo = lastInfo;
		}
		this.removeFromQueue();
	}

	/**
	 * dontRecall limits the repeat: doWork passes false and the repeat passes true, so at most two
	 * rounds run.
	 */
	public final SyncLocationInfo lookupAddress(double lat, final double lng, boolean dontRecall)
	{
		SyncLocationInfo locationInfo = null;

		Geocoder geocoder = new Geocoder(SyncService.INSTANCE.context);
		try{
			List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

			if(addresses != null && !addresses.isEmpty()){
				Address address = addresses.get(0);
				// In the device result, locality fills the street field and the sub-admin area
				// fills the city field.
				String streetAddress = address.getLocality();
				String city = address.getSubAdminArea();
				String state = address.getAdminArea();
				String country = address.getCountryName();
				String postalCode = address.getPostalCode();
				locationInfo = new SyncLocationInfo(Double.valueOf(lat), Double.valueOf(lng), city, state, country, postalCode, streetAddress);
			}
		}
		catch(IOException e){
			e.printStackTrace();
			locationInfo = null;
		}
		if(locationInfo == null || forceRemote){
			// The device result is kept, so a failed or non-OK remote reply falls back to it
			// rather than to null.
			SyncLocationInfo deviceInfo = locationInfo;
			try{
				JsonObject results = HttpClient.postJson("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=true" + "&key=" + "YOUR_GOOGLE_MAPS_API_KEY", "{}");
				// Only the first result is used, and only when the status equals OK, ignoring
				// case.
				if(results != null && results.get("status").getAsString().equalsIgnoreCase("OK")){
					JsonArray googleInfo = new JsonArray(results.get("results").getAsJsonArray());
					JsonObject entry = googleInfo.getObject(0);
					JsonArray components = new JsonArray(entry.get("address_components").getAsJsonArray());
					String mLocalArea = null;
					String mCity = null;
					String mState = null;
					String mCountry = null;
					String mPinCode = null;
					// Each component is classified by the first entry of its types array. Route,
					// political and sublocality names are joined with spaces into the local area,
					// so names X then Y give "X Y". Locality, first-level admin area, country and
					// postal code each fill one field, and a later match overwrites an earlier
					// one.
					for(int i = 0; i < components.size(); i++){
						JsonObject component = components.getObject(i);
						String type = component.get("long_name").getAsString();
						String placeType = new JsonArray(component.get("types").getAsJsonArray()).getString(0);
						if(TextUtils.isEmpty(type)){
							continue;
						}
						else if(placeType.equalsIgnoreCase("route") || placeType.equalsIgnoreCase("political") || placeType.equalsIgnoreCase("sublocality") || placeType.equalsIgnoreCase("sublocality_level_1")){
							if(!TextUtils2.isNullOrEmpty(type)){
								mLocalArea = TextUtils2.isNullOrEmpty(mLocalArea) ? type : mLocalArea + " " + type;
							}
						}
						else if(placeType.equalsIgnoreCase("locality")){
							mCity = type;
						}
						else if(placeType.equalsIgnoreCase("administrative_area_level_1")){
							mState = type;
						}
						else if(placeType.equalsIgnoreCase("country")){
							mCountry = type;
						}
						else if(placeType.equalsIgnoreCase("postal_code")){
							mPinCode = type;
						}
					}
					locationInfo = new SyncLocationInfo(Double.valueOf(lat), Double.valueOf(lng), mCity, mState, mCountry, mPinCode, mLocalArea);
				}
				else{
					locationInfo = deviceInfo;
				}
			}
			catch(Exception e){
				// Any network or parse error is logged, and the device result, possibly null, is
				// kept.
				AppLogger.logError(e, "getAddress");
				locationInfo = deviceInfo;
			}
		}
		// A null after both sources repeats the whole lookup once.
		if(locationInfo == null && !dontRecall){
			locationInfo = lookupAddress(lat, lng, true);
		}
		return locationInfo;
	}

	public String getTaskName()
	{
		return TaskName;
	}

	/**
	 * Receives the result from doWork; when a callback is set, the location manager is not
	 * updated.
	 */
	public static interface AddressCallback
	{

		// called in work thread
		void onAddress(SyncLocationInfo info);

	}

	public static final String TaskName = "TaskGetAddressFromLatLng";

}
