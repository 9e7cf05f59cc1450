/*
 * Reads the device's Settings.Secure ANDROID_ID into a new DeviceParam; newInstance is the only
 * place devId is filled.
 */
package com.galvovex.sdk;

import android.content.Context;
import android.provider.Settings;

public class DeviceParam {
	public String devId;//设备id

	public static DeviceParam newInstance(Context context) {
		DeviceParam param = new DeviceParam();
		param.devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return param;
	}
}
