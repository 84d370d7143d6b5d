package com.lanretro.smrs.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanretro.util.CommonUtil;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceUtils {
	private static final String TAG = "Smrs";
    public static final String SETTINGS_SYSTEM_DEVICE_ID_NAME = "com.lanretro.smrs.device.id";
    private static final String INVALID_DEVICE_ID = "";

	/**
	 * Returns the device id stored in system settings. If none is stored yet, one is
	 * built from the SHA of the telephony device id plus a random UUID (or a random
	 * UUID alone), stripped of delimiters and stored.
	 */
	public static String getDeviceId(Context ctx) {
		String deviceId = Settings.System.getString(ctx.getContentResolver(), SETTINGS_SYSTEM_DEVICE_ID_NAME);
        if (TextUtils.isEmpty(deviceId)) {
            try {
                TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != tm && null != tm.getDeviceId()) {                            
                    String telephonyDeviceId = tm.getDeviceId();                
                    // Example: "<sha>-<uuid>" loses its dashes in stripDelims, so a 36-character
                    // UUID adds 32 characters.
                    deviceId = CommonUtil.getSHA(telephonyDeviceId) + "-" + UUID.randomUUID();
                } else {
                    deviceId = UUID.randomUUID().toString();
                }  
                deviceId = stripDelims(deviceId);
                Settings.System.putString(ctx.getContentResolver(), SETTINGS_SYSTEM_DEVICE_ID_NAME, deviceId);
            } catch (NoSuchAlgorithmException e) {
                CommonUtil.logi("Unable to get deviceId", e);   
            }
        }
        // A value containing ':' or '-' is stripped of delimiters. Any other value must already be
        // made only of word characters.
        if (deviceId.indexOf(":") >= 0 || deviceId.indexOf("-") >= 0) {
            deviceId = stripDelims(deviceId);
        } else if (!deviceId.matches("[\\d|\\w]+")) {
            // only plain word characters are accepted
            deviceId = INVALID_DEVICE_ID;
        }
        return deviceId;
	}	

    /**
     * Drops '-', ':', ';' and spaces, so "a-b:c d" becomes "abcd".
     */
    private static String stripDelims(String input) {
        StringBuilder sb = new StringBuilder();
        char ch;
        for (int i = 0; i < input.length(); i++) {
            ch = input.charAt(i);
            if (ch == '-' || ch == ':' || ch == ';' || ch == ' ') {
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
