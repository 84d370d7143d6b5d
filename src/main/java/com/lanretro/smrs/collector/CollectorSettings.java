/*
 * Reads and writes every collector setting as a key in one private SharedPreferences file, through
 * typed get and put helpers that other classes also call with their own keys. Each write commits
 * synchronously, so a value is on disk when the call returns and a later read sees it. Getters
 * fall back to fixed defaults when a key is absent. The throttle checks hash the device id into a
 * bucket from 0 to 99 and compare that bucket with stored bounds, so the same device id always
 * gives the same bucket.
 */
package com.lanretro.smrs.collector;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanretro.smrs.util.DeviceUtils;

/**
 * The collector's settings, kept in the SharedPreferences named
 * CollectorConstants.SETTING_COLLECTOR.
 */
public class CollectorSettings {

    /**
     * Key names are the stored identifiers; renaming one loses any values already saved under the
     * old name.
     */
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_UPLOAD_MIN_INTERVAL_MINUTES = "upload_min_interval_minutes";
    private static final String KEY_MIN_COLLECT_INTERVAL = "min_collect_interval";
    private static final String KEY_COLLECTOR_URL = "collector_url";
    private static final String KEY_MAX_COLLECT_RECORDS = "max_collect_records";
    private static final String KEY_LAST_COLLECT = "last_collect";
    private static final String KEY_LAST_VACUUM = "last_vacuum";
    private static final String KEY_RUNNING_COLLECTOR = "running_collector";
    private static final String KEY_RUNNING_SMRSD = "running_smrsd";
    private static final String KEY_MIN_VERSION = "min_version";
    private static final String KEY_THROTTLE_START = "throttle_start";
    private static final String KEY_THROTTLE_END = "throttle_end";
    private static final String KEY_THROTTLE_APK_PERCENTAGE = "throttle_apk_percentage";
    private static final String KEY_ACTIVE_PROCESS_PERIOD_MINUTES = "active_process_period_minutes";
    private static final String KEY_BATTERY_DOWN_UNITS = "battery_down_units";

    /**
     * 15 * 60 * 1000 = 900000 milliseconds, computed in int and widened to long; returned when no
     * interval is stored.
     */
    private static final long DEFAULT_MIN_COLLECT_INTERVAL = 15 * 60 * 1000; // 15 minutes
    private static final long DEFAULT_BATTERY_DOWN_UNITS = 5;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(CollectorConstants.SETTING_COLLECTOR,
                Context.MODE_PRIVATE);
    }

    public static long getSettingLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void putSetting(Context context, String key, long value) {
        // commit writes to disk before returning and blocks the caller until then; its boolean
        // result is not checked.
        getPrefs(context).edit().putLong(key, value).commit();
    }

    public static boolean getSettingBool(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putSetting(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static String getSettingString(Context context, String key) {
        // Null marks an absent key; getCollectorUrl, isCollectorRunningOnPackage and the
        // CollectorUtils caches rely on that.
        return getPrefs(context).getString(key, null);
    }

    public static void putSetting(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static void removeSetting(Context context, String key) {
        // Removing the key, rather than storing some value, lets the getters return their defaults
        // again.
        getPrefs(context).edit().remove(key).commit();
    }

    /**
     * The stored debug flag.
     */
    public static boolean isDebugRaw(Context context) {
        return getSettingBool(context, KEY_DEBUG, false);
    }

    public static boolean isDebug(Context context) {
        return isDebugRaw(context);
    }

    public static void setDebug(Context context, boolean debug) {
        putSetting(context, KEY_DEBUG, debug);
    }

    public static void setUploadMinIntervalMinutes(Context context, long minutes) {
        putSetting(context, KEY_UPLOAD_MIN_INTERVAL_MINUTES, minutes);
    }

    public static long getMinCollectInterval(Context context) {
        return getSettingLong(context, KEY_MIN_COLLECT_INTERVAL, DEFAULT_MIN_COLLECT_INTERVAL);
    }

    public static void setMinCollectInterval(Context context, long interval) {
        putSetting(context, KEY_MIN_COLLECT_INTERVAL, interval);
    }

    /**
     * Null while no URL is set; nothing is submitted then.
     */
    public static String getCollectorUrl(Context context) {
        return getSettingString(context, KEY_COLLECTOR_URL);
    }

    public static void setCollectorUrl(Context context, String url) {
        putSetting(context, KEY_COLLECTOR_URL, url);
    }

    public static void setMaxCollectRecordsCount(Context context, long count) {
        putSetting(context, KEY_MAX_COLLECT_RECORDS, count);
    }

    public static long getLastCollect(Context context) {
        // Zero when no collection has been recorded yet.
        return getSettingLong(context, KEY_LAST_COLLECT, 0);
    }

    public static void setLastCollect(Context context, long time) {
        putSetting(context, KEY_LAST_COLLECT, time);
    }

    public static long getLastVacuum(Context context) {
        return getSettingLong(context, KEY_LAST_VACUUM, 0);
    }

    public static void setLastVacuum(Context context, long time) {
        putSetting(context, KEY_LAST_VACUUM, time);
    }

    public static void setRunningCollector(Context context, String pkgName) {
        putSetting(context, KEY_RUNNING_COLLECTOR, pkgName);
    }

    public static boolean isCollectorRunningOnPackage(String pkgName, Context context) {
        // False for a null package name, and also when no running collector is stored, since
        // equals(null) is false.
        return pkgName != null && pkgName.equals(getSettingString(context, KEY_RUNNING_COLLECTOR));
    }

    public static void removeRunningCollector(Context context) {
        removeSetting(context, KEY_RUNNING_COLLECTOR);
    }

    public static void removeRunningSmrsd(Context context) {
        removeSetting(context, KEY_RUNNING_SMRSD);
    }

    public static long getMinVersion(Context context) {
        // Defaults to 0, so while no minimum is stored any non-negative data version passes the
        // check in CollectorProxy.
        return getSettingLong(context, KEY_MIN_VERSION, 0);
    }

    public static void setMinVersion(Context context, long version) {
        putSetting(context, KEY_MIN_VERSION, version);
    }

    public static void setThrottleStart(Context context, long start) {
        putSetting(context, KEY_THROTTLE_START, start);
    }

    public static void setThrottleEnd(Context context, long end) {
        putSetting(context, KEY_THROTTLE_END, end);
    }

    public static void setThrottleApkPercentage(Context context, long percentage) {
        putSetting(context, KEY_THROTTLE_APK_PERCENTAGE, percentage);
    }

    public static void setActiveProcessPeriodMinutes(Context context, long minutes) {
        putSetting(context, KEY_ACTIVE_PROCESS_PERIOD_MINUTES, minutes);
    }

    public static long getBatteryDownUnits(Context context) {
        return getSettingLong(context, KEY_BATTERY_DOWN_UNITS, DEFAULT_BATTERY_DOWN_UNITS);
    }

    public static void setBatteryDownUnits(Context context, long units) {
        putSetting(context, KEY_BATTERY_DOWN_UNITS, units);
    }

    /**
     * This device's bucket, 0 to 99, taken from its device id.
     */
    private static long getDeviceBucket(Context context) {
        // Masking the sign bit keeps the hash non-negative, even for Integer.MIN_VALUE, before
        // taking it mod 100; for example, a hash of -5 becomes 2147483643, which gives bucket 43.
        return (DeviceUtils.getDeviceId(context).hashCode() & 0x7fffffff) % 100;
    }

    /**
     * True when this device's bucket lies in [throttle start, throttle end).
     */
    public static boolean isThrottled(Context context) {
        long bucket = getDeviceBucket(context);
        // With no bounds stored, both default to 0, so no bucket passes and nothing is throttled;
        // start 20 and end 50 throttle buckets 20 to 49, which is 30 of the 100.
        return getSettingLong(context, KEY_THROTTLE_START, 0) <= bucket
                && bucket < getSettingLong(context, KEY_THROTTLE_END, 0);
    }

    /**
     * True when this device's bucket is below the APK throttle percentage.
     */
    public static boolean isApkSubmissionThrottled(Context context) {
        // A percentage of 0 throttles no device and 100 throttles every device; 25 throttles
        // buckets 0 to 24.
        return getDeviceBucket(context) < getSettingLong(context, KEY_THROTTLE_APK_PERCENTAGE, 0);
    }
}
