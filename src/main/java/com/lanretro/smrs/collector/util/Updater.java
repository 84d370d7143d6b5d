/*
 * Applies a downloaded Properties set of collector settings to CollectorSettings, key by key.
 * update stores the given properties. For each known key, getProperty then loads the cleaned text
 * into the shared value field, and parseNumber turns that field into a long, so the two must be
 * called in that order for each key. A setting is written only when its number passes its range
 * check, and absent or non-numeric keys leave the stored setting unchanged.
 */
package com.lanretro.smrs.collector.util;

import android.content.Context;
import android.util.Log;

import com.lanretro.smrs.collector.CollectorSettings;

import java.util.Properties;

public class Updater {
    
    private final static String KEY_MIN_VERSION = "MinimumVersion";
    private final static String KEY_THROTTLE_START = "ThrottleStartRange";
    private final static String KEY_THROTTLE_END = "ThrottleEndRange";
    private final static String KEY_FULL_STATIC_UPLOAD_INTERVAL = "StaticUploadInterval";
    private final static String KEY_APK_THROTTLE_PERCENT = "ApkSubmitThrottlePercentage";
    private final static String KEY_ACTIVE_PROCESS_PERIOD = "ActiveProcessPeriod";
    private final static String KEY_UPLOAD_APK_STATICINFO = "CollectApkStaticInfo";
    private final static String KEY_GET_BATTERY_DOWN_UNITS = "BatteryCollectDownUnits";


    
    private Properties props = null;
    private String value = null;
    
    /**
     * Returns false and leaves value null when the key is absent; otherwise value holds the
     * trimmed text with one pair of surrounding double quotes removed, so a quoted 15 becomes 15
     * and two quote marks alone become the empty string.
     */
    private boolean getProperty(String key) {
        boolean ret = true;
        value = null;
        if (props.containsKey(key)) {
            value = props.getProperty(key);
            value = value.trim();
            if (value.equals("\"\"")) {
                value = "";
            } else if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * Gives -1 for empty text, signs, decimals and digit strings too long for a long, since the
     * regex fails or the NumberFormatException is swallowed.
     */
    private long parseNumber() {
        long ret = -1;
        if (value.matches("\\d+")) {
            try {
              ret = Long.parseLong(value);
            } catch (NumberFormatException e) {
                
            }
        }
        return ret;
    }
    
    public boolean update(Context context, Properties inputProps) {
        this.props = inputProps;
        if (getProperty(KEY_MIN_VERSION)) {
            long temp = parseNumber();
            if (temp >= 0) 
                CollectorSettings.setMinVersion(context, temp);
        }
        if (getProperty(KEY_THROTTLE_START)) {
            long temp = parseNumber();
            if (temp >= 0) 
                CollectorSettings.setThrottleStart(context, temp);
        }
        if (getProperty(KEY_THROTTLE_END)) {
            long temp = parseNumber();
            if (temp >= 0) 
                CollectorSettings.setThrottleEnd(context, temp);
        }
        if (getProperty(KEY_FULL_STATIC_UPLOAD_INTERVAL)) {
        }
        if (getProperty(KEY_APK_THROTTLE_PERCENT)) {
            long temp = parseNumber();
            if (temp >= 0) 
                CollectorSettings.setThrottleApkPercentage(context, temp);
        }
        // Zero is rejected here, unlike the keys above, so a stored period is at least 1.
        if (getProperty(KEY_ACTIVE_PROCESS_PERIOD)) {
            long temp = parseNumber();
            if (temp > 0)
                CollectorSettings.setActiveProcessPeriodMinutes(context, temp);
        }
        if (getProperty(KEY_GET_BATTERY_DOWN_UNITS)) {
            long temp = parseNumber();
            // Only 1 to 99 inclusive are accepted; 0 and 100 are ignored.
            if ((temp > 0) && (temp < 100))
                CollectorSettings.setBatteryDownUnits(context, temp);
        }
        if (CollectorSettings.isDebug(context)) {
            if (CollectorSettings.isThrottled(context))
                Log.d("Smrs", "Oops, this devcice has been throttled!");
        }
        // The result is true whatever was applied.
        return true;
        
    }
}
