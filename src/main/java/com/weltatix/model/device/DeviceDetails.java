/*
 * Holds one device's identity, app version, descriptive text and permissions, plus the newest
 * Android and iOS versions used to decide whether the device needs an update. Instances come from
 * the constructor, from create with the newest versions filled in, or from JSON through Gson.
 * After JSON reading, the two description fields are made to match. equals compares identity,
 * version, aboutDevice and permissions only.
 */
package com.weltatix.model.device;

import contact.ContactId;
import app.serialization.JsonEntity;
import app.serialization.GsonAdapters;
import app.serialization.JsonObject;
import app.token.Token;
import app.util.Utils;

public class DeviceDetails extends JsonEntity {
	
	public final Token singleId;
	
	public final ContactId deviceId;
	public final Byte deviceType;
	public final Integer appVerCode;
	public final String appVerName;
	public String aboutDevice;
	public String deviceInfo;
	public final String permissions;
	
	/**
	 * Newest known versions, set after construction by create and read by hasAppUpdate; a null
	 * value means no update is reported for that platform.
	 */
	public volatile Integer androidAppVer;
	
	public volatile Integer iosAppVer;
	
	public DeviceDetails(
		Token singleId, ContactId deviceId,
		Byte deviceType, Integer appVerCode, String appVerName,
		String aboutDevice, String permissions
	) {
		this.singleId = singleId;
		this.deviceId = deviceId;
		this.deviceType = deviceType;
		this.appVerCode = appVerCode;
		this.appVerName = appVerName;
		this.aboutDevice = aboutDevice;
		// deviceInfo starts as a copy of aboutDevice and is not part of equals.
		this.deviceInfo = aboutDevice;
		this.permissions = permissions;
	}
	
	public static DeviceDetails create(
		Token singleId, ContactId deviceId,
		Byte deviceType, Integer appVerCode, String appVerName,
		String aboutDevice, String permissions,
		Integer androidAppVer ,Integer iosAppVer
	) {
		DeviceDetails device = new DeviceDetails(
			singleId, deviceId, deviceType, appVerCode, appVerName,
			aboutDevice, permissions
		);
		device.androidAppVer = androidAppVer;
		device.iosAppVer = iosAppVer;
		return device;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;
		
		DeviceDetails that = (DeviceDetails)other;
		return (
			(
				Utils.equalsSafe(this.singleId, that.singleId)
			) && (
				Utils.equalsSafe(this.deviceId, that.deviceId)
			) && (
				Utils.equalsSafe(this.deviceType, that.deviceType)
			) && (
				Utils.equalsSafe(this.appVerCode, that.appVerCode)
			) && (
				Utils.equalsSafe((Object) this.appVerName, (Object) that.appVerName)
			) && (
				Utils.equalsSafe((Object) this.aboutDevice, (Object) that.aboutDevice)
			) && (
				Utils.equalsSafe((Object) this.permissions, (Object) that.permissions)
			)
		);
	}
	
	/**
	 * Compares the device's version code with the newest for its platform. Type 1 with
	 * androidAppVer 42 and appVerCode 40 gives true, and appVerCode 42 gives false. Any other
	 * type, or a missing value, gives false.
	 */
	public boolean hasAppUpdate() {
		if (deviceType == null || appVerCode == null)
			return false;
		
		// Device type 1 is Android, 2 is iOS.
		if (deviceType == 1 && androidAppVer != null)
			return (appVerCode < androidAppVer);
		
		else if (deviceType == 2 && iosAppVer != null)
			return (appVerCode < iosAppVer);
		
		return false;
	}
	
	//--------------------------------------------------------------------------
	// CUSTOM JSON ROUTINES
	//--------------------------------------------------------------------------
	
	public static DeviceDetails create(JsonObject jsonDetails) {
		// Either description field may be missing from the JSON. Whichever one is set is copied
		// into the other, and both are left alone when both are set or both are null.
		DeviceDetails device = GsonAdapters.gson.fromJson(jsonDetails.json, DeviceDetails.class);
		
		// Keep deviceInfo and aboutDevice in sync.
		if (device.aboutDevice == null && device.deviceInfo != null) {
			device.aboutDevice = device.deviceInfo;
		}
		
		if (device.aboutDevice != null && device.deviceInfo == null) {
			device.deviceInfo = device.aboutDevice;
		}
		
		return device;
	}
}
