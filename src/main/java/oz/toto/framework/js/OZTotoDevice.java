/*
 * Reports device and operating system details to script from android.os.Build and the secure
 * settings. Model name and device name both return Build.MODEL.
 */
package oz.toto.framework.js;

import android.os.Build;
import android.provider.Settings;

import oz.toto.framework.OZTotoObject;

public class OZTotoDevice extends OZTotoObject {

	public OZTotoDevice() {
	}

	public String getOSName() {
		return "Android";
	}
	
	public int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	public String getModelName() {
		return Build.MODEL;
	}
	
	/**
	 * Returns the device's ANDROID_ID secure setting, read through the host activity's content
	 * resolver.
	 */
	public String getUUID() {
		return Settings.Secure.getString(__runtime__().getWebView().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public String getDeviceName() {
		return Build.MODEL;
	}
	
	public String getManufacturer() {
		return Build.MANUFACTURER;
	}
	
	public String getBrand() {
		return Build.BRAND;
	}
}
