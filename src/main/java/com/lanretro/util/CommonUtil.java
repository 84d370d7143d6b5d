/*
 * Groups Android device and package queries (carrier, SDK level, installer, archive package name,
 * connectivity, free storage, battery) with SHA-1-to-hex helpers and a set of logging wrappers.
 * The logging wrappers read a Context kept in a static field by setAppContext and write to Log
 * only when that Context is set and CollectorSettings.isDebugRaw reports true, so setAppContext
 * must run first or log calls are dropped. The remaining methods keep no state of their own and
 * read the device only through the Context passed in or static platform calls.
 */
package com.lanretro.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanretro.smrs.collector.CollectorSettings;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;

public class CommonUtil {
    private static Context mContext=null;
    /**
     * Builds "operatorCode:operatorName"; when both parts are empty the result is a lone ":" and
     * becomes null, while a missing telephony service gives an empty string rather than null.
     */
    public static String getCarrier(Context context) {
        String strCarrier = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getNetworkOperator() != null)
                strCarrier += tm.getNetworkOperator();
            if (tm.getNetworkOperatorName() != null)
                strCarrier += ":" + tm.getNetworkOperatorName();
        }
        if (strCarrier.equals(":")) {
            strCarrier = null;
        }
        return strCarrier;
    }

    public static String getSystemVer(Context context) {
        return Build.VERSION.SDK;
    }

    /**
     * Parses the archive for its package name, then asks the PackageManager which installer
     * recorded that package; null if the archive yields no package name.
     */
    public static String getInstaller(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        String installSrc = null;
        String apkName = getPkgName(context, apkFile.getPath());
        if (apkName != null) {
            installSrc = pm.getInstallerPackageName(apkName);
        }
        return installSrc;
    }

    public static String getPkgName(Context context, String archiveFilePath) {
        final PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo parses the file at the path without installing it and returns null
        // if it cannot, which makes the result here null.
        PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
        String pkgName = null;
        if (info != null) {
            final ApplicationInfo appInfo = info.applicationInfo;
            pkgName = appInfo.packageName;
        }
        return pkgName;
    }

    public static String formatDate(Date date, Context context) {
        final DateFormat formatter = android.text.format.DateFormat.getDateFormat(context);
        return formatter.format(date);
    }

    /**
     * True if any known network, not only the active one, is in CONNECTED state.
     */
    public static boolean isNetworkAvailable(Context myContext) {
        ConnectivityManager connectivity = (ConnectivityManager) myContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Only the active network counts, and it must be both Wi-Fi and CONNECTED; a connected Wi-Fi
     * network that is not the active one gives false.
     */
    public static boolean isWifiAvailable(Context myContext) {
        ConnectivityManager connectivity = (ConnectivityManager) myContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                if ((info.getType() == ConnectivityManager.TYPE_WIFI)
                        && (info.getState() == NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getSHA(String input)
            throws NoSuchAlgorithmException {
        return getSHA(input, true);
    }

    /**
     * SHA-1 of the input's UTF-8 bytes, rendered by byte2hex: the 20-byte digest becomes 40 hex
     * digits, plus 19 colons when colon is true. Returns null if encoding fails.
     */
    public static String getSHA(String input, boolean colon)
            throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
        try {
            messageDigest.update(input.getBytes("UTF-8"));
        } catch (Exception e) {
            logd("get warning:", e);
            return null;
        }
        return byte2hex(messageDigest.digest(), colon);

    }

    /**
     * Writes two upper-case hex digits per byte; masking with 0xFF stops negative bytes from
     * sign-extending, and single digits get a leading zero, so {0x0A, (byte)0xFF} gives "0A:FF"
     * with colons or "0AFF" without. Null gives null; an empty array gives "".
     */
    public static String byte2hex(byte[] b, boolean colon) {
        if (b == null) {
            return null;
        }
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                // no need to add 0 if we have already 2 digits
                hs = hs + stmp;
            }
            // we place the colon between each byte, and we make sure we
            // don't add one at the end, otherwise we would usually get a final
            // char equals to ":" after all bytes
            if (colon && n < b.length - 1) {
                hs = hs + ":";
            }
        }
        return hs.toUpperCase();
    }

    /**
     * Free bytes on the data partition available to apps; both factors are held as long before
     * multiplying, so large volumes don't overflow int arithmetic.
     */
    public static long getAvailableStorageSize() {
        File pathFile = Environment.getDataDirectory();
        StatFs statfs = new StatFs(pathFile.getPath());
        long blockSize = statfs.getBlockSize();
        long availableBlocks = statfs.getAvailableBlocks();
        return blockSize * availableBlocks;
    }
    /**
     * Stores the Context in a static field read by every log method; until it is set, each log
     * call does nothing.
     */
    public static void setAppContext(Context context){
        mContext=context;
    }
    public static Context getAppContext(){
        return mContext;
    }
    /**
     * Each wrapper checks for a stored Context before calling isDebugRaw, so logging before
     * setAppContext is dropped without error; wrappers without a tag parameter use the tag "Smrs".
     */
    public static void loge(String msg){
        Context context=CommonUtil.getAppContext();
        if(context!=null&&CollectorSettings.isDebugRaw(context))
            Log.e("Smrs",msg);
    }
    public static void loge(String msg,Throwable tr){
        Context context=CommonUtil.getAppContext();
        if(context!=null&&CollectorSettings.isDebugRaw(context))
            Log.e("Smrs",msg,tr);
    }
    public static void logw(String msg){
        Context context=CommonUtil.getAppContext();
        if(context!=null&&CollectorSettings.isDebugRaw(context))
            Log.w("Smrs",msg);
    }
    public static void logw(String msg,Throwable tr){
        Context context=CommonUtil.getAppContext();
        if(context!=null&&CollectorSettings.isDebugRaw(context))
            Log.w("Smrs",msg,tr);
    }
    public static void logi(String msg){
        Context context=CommonUtil.getAppContext();
        if(context!=null&&CollectorSettings.isDebugRaw(context))
            Log.i("Smrs",msg);
    }
    public static void logi(String msg,Throwable tr){
        Context context=CommonUtil.getAppContext();
        if(context!=null&&CollectorSettings.isDebugRaw(context))
            Log.i("Smrs",msg, tr);
    }
    /**
     * Same gate as the other wrappers, but the caller supplies the tag.
     */
    public static void logi(String tag ,String msg){
        Context context=CommonUtil.getAppContext();
        if(context!=null&&CollectorSettings.isDebugRaw(context))
            Log.i(tag ,msg);
    }
    public static void logi(String tag ,String msg,Throwable tr){
        Context context=CommonUtil.getAppContext();
        if(context!=null&&CollectorSettings.isDebugRaw(context))
            Log.i(tag ,msg, tr);
    }
    public static void logd(String msg){
        Context context=CommonUtil.getAppContext();
        if(context!=null&&CollectorSettings.isDebugRaw(context))
            Log.d("Smrs",msg);
    }
    public static void logd(String msg,Throwable tr){
        Context context=CommonUtil.getAppContext();
        if(context!=null&&CollectorSettings.isDebugRaw(context))
            Log.d("Smrs",msg, tr);
    }
    /**
     * Passing a null receiver returns the sticky battery intent without registering anything. The
     * result is true on AC power whatever the status, or on USB only while charging or full; other
     * plug sources give false.
     */
    public static boolean isCharging(Context context) {
        Intent iBatteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));

        int iStatus = iBatteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int iChargePlug = iBatteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // If charging, check by which source
        return ((iStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                iStatus == BatteryManager.BATTERY_STATUS_FULL) &&
                iChargePlug == BatteryManager.BATTERY_PLUGGED_USB)
                || iChargePlug == BatteryManager.BATTERY_PLUGGED_AC;
    }
    /**
     * Returns the raw EXTRA_LEVEL, or -1 if absent; it is not divided by EXTRA_SCALE, so it is a
     * percentage only when that scale is 100.
     */
    public static int getBatteryLevel(Context context) {
        Intent iBatteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        return iBatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }
}
