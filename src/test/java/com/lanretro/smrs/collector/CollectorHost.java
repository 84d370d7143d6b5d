package com.lanretro.smrs.collector;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;


import com.google.protobuf.TextFormat;
import com.lanretro.smrs.collector.data.inventory.SmrsAndroidPackageData;
import com.lanretro.smrs.collector.data.runtime.SmrsAndroidRuntimeInfo;
import com.lanretro.smrs.collector.handler.cmd.LogMonitorItemCommand;
import com.lanretro.smrs.collector.handler.cmd.ProcessBatteryCommand;
import com.lanretro.smrs.collector.provider.LocalContentProvider;
import com.lanretro.smrs.model.SmrsData;
import com.lanretro.smrs.model.extra.StringIndexHelper;
import com.lanretro.starmobile.apksubmit.ChargingStateObserver;
import com.lanretro.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

/**
 * The run: plays the Android host around the collector under Robolectric. Not picked up by
 * "mvn test"; run it with -Dtest=CollectorHost (see README.md). Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectorHost {

    @Test
    public void run() throws Exception {
        Context context = startHost();
        String[] battery = System.getProperty("battery", "80:1").split(":");
        setBattery(context, Integer.parseInt(battery[0]), Integer.parseInt(battery[1]));
        for (String apk : System.getProperty("apks", "").split(",")) {
            if (apk.trim().length() > 0) {
                File file = new File(apk.trim());
                System.out.println("install " + installApk(context, file) + " from " + file);
            }
        }
        if (System.getProperty("collector.url") != null) {
            CollectorSettings.setCollectorUrl(context, System.getProperty("collector.url"));
        }
        for (String action : System.getProperty("actions", "START,POWER_CONNECTED").split(",")) {
            System.out.println("action " + action);
            // BATTERY can unplug the device while APKs are submitted; any other action waits for them.
            if (!action.trim().startsWith("BATTERY:")) {
                waitForApkSubmission();
            }
            perform(context, action.trim());
        }
        waitForApkSubmission();
        printRows(context);
    }

    /**
     * Performs run actions in order, each as Android would: BATTERY:LEVEL:PLUGGED changes the
     * battery state, REMOVED:pkg uninstalls the package before its broadcast, and any other
     * action is sent as its broadcast.
     */
    public static void perform(Context context, String... actions) throws Exception {
        for (String action : actions) {
            String[] parts = action.split(":", 2);
            String arg = parts.length > 1 ? parts[1] : null;
            if ("BATTERY".equals(parts[0])) {
                String[] state = arg.split(":");
                setBattery(context, Integer.parseInt(state[0]), Integer.parseInt(state[1]));
                idleMainLooper();
                continue;
            }
            if ("REMOVED".equals(parts[0])) {
                shadowOf(context.getPackageManager()).deletePackage(arg);
            }
            send(context, intentFor(parts[0], arg));
        }
    }

    /**
     * The broadcast the host sends for a run action.
     */
    public static Intent intentFor(String action, String arg) {
        if ("START".equals(action)) {
            return new Intent(CollectorConstants.ACTION_START);
        } else if ("STOP".equals(action)) {
            return new Intent(CollectorConstants.ACTION_STOP);
        } else if ("COLLECT_DATA".equals(action)) {
            return new Intent(CollectorConstants.ACTION_DO_COLLECT);
        } else if ("POWER_CONNECTED".equals(action)) {
            return new Intent(CollectorConstants.ACTION_CONNECT_CHARGER);
        } else if ("LOG".equals(action)) {
            return new Intent(CollectorConstants.ACTION_LOG_CMP)
                    .putExtra(LogMonitorItemCommand.EXTRA_LOG_ITEM, arg);
        } else if ("ADDED".equals(action)) {
            return packageIntent(Intent.ACTION_PACKAGE_ADDED, arg, false);
        } else if ("REPLACED".equals(action)) {
            return packageIntent(Intent.ACTION_PACKAGE_REPLACED, arg, true);
        } else if ("REMOVED".equals(action)) {
            return packageIntent(Intent.ACTION_PACKAGE_REMOVED, arg, false)
                    .putExtra(Intent.EXTRA_DATA_REMOVED, true);
        }
        throw new IllegalArgumentException("unknown action " + action);
    }

    /**
     * A package broadcast with the extras Android puts on it.
     */
    public static Intent packageIntent(String action, String pkgName, boolean replacing) {
        return new Intent(action, Uri.fromParts("package", pkgName, null))
                .putExtra(Intent.EXTRA_UID, 10000 + Math.abs(pkgName.hashCode() % 10000))
                .putExtra(Intent.EXTRA_REPLACING, replacing);
    }

    /**
     * Makes the sticky battery state: plugged 0 for none, BatteryManager.BATTERY_PLUGGED_AC (1)
     * or BATTERY_PLUGGED_USB (2).
     */
    public static void setBattery(Context context, int level, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_STATUS, plugged == 0
                ? BatteryManager.BATTERY_STATUS_DISCHARGING
                : BatteryManager.BATTERY_STATUS_CHARGING);
        context.sendStickyBroadcast(intent);
    }

    /**
     * Installs an APK file as a package named after the file; returns the package name.
     */
    public static String installApk(Context context, File apk) {
        String pkgName = apk.getName().replaceFirst("\\.apk$", "");
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkgName;
        pi.versionCode = 1;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkgName;
        pi.applicationInfo.sourceDir = apk.getPath();
        pi.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(pi);
        return pkgName;
    }

    /**
     * Sends a broadcast as Android does and waits until the collector has handled it.
     */
    public static void send(Context context, Intent intent) throws Exception {
        context.sendBroadcast(intent);
        idleMainLooper();
        Future<?> done = CollectorReceiver.sWorker.submit(new Runnable() {
            @Override
            public void run() {
            }
        });
        // The main looper keeps running while the worker waits on it, as on a device.
        while (!done.isDone()) {
            idleMainLooper();
            try {
                done.get(10, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // still working
            }
        }
        idleMainLooper();
    }

    public static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the APK submission thread, if one runs, to end.
     */
    public static void waitForApkSubmission() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("ApkSubmit".equals(thread.getName())) {
                while (thread.isAlive()) {
                    idleMainLooper();
                    thread.join(10);
                }
            }
        }
    }

    /**
     * Makes a fresh host: clears what a new process of the collector would not hold, gives the
     * data partition 4 GB with 2 GB available, and completes the receiver's manifest filter.
     * Robolectric registers a manifest receiver with the actions of all its intent filters but
     * none of their data, so the host adds the package scheme (and the empty scheme of the
     * collector's own actions) to let package broadcasts reach it as on a device.
     */
    public static Context startHost() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        waitForApkSubmission();
        StringIndexHelper.clearCache();
        ProcessBatteryCommand.clearCollectedData();
        ChargingStateObserver.unregisterBatteryObserver(context);
        CommonUtil.setAppContext(null);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication())
                .getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof CollectorReceiver
                    && !wrapper.getIntentFilter().hasDataScheme("package")) {
                wrapper.getIntentFilter().addDataScheme("");
                wrapper.getIntentFilter().addDataScheme("package");
            }
        }
        return context;
    }

    public static List<SmrsData.RuntimeInfo> runtimeRows(Context context) throws IOException {
        List<SmrsData.RuntimeInfo> rows = new ArrayList<SmrsData.RuntimeInfo>();
        for (byte[] data : rowData(context, SmrsAndroidRuntimeInfo.CONTENT_RUNTIME_INFO_URI)) {
            rows.add(SmrsData.RuntimeInfo.parseFrom(data));
        }
        return rows;
    }

    public static List<SmrsData.AppPackage> packageRows(Context context) throws IOException {
        List<SmrsData.AppPackage> rows = new ArrayList<SmrsData.AppPackage>();
        for (byte[] data : rowData(context, SmrsAndroidPackageData.CONTENT_PACKAGE_INFO_URI)) {
            rows.add(SmrsData.AppPackage.parseFrom(data));
        }
        return rows;
    }

    private static List<byte[]> rowData(Context context, Uri uri) throws IOException {
        List<byte[]> rows = new ArrayList<byte[]>();
        Cursor c = LocalContentProvider.getContentProvider(context).query(uri,
                new String[] {"data"}, null, null, "_id");
        while (c.moveToNext()) {
            rows.add(gunzip(c.getBlob(0)));
        }
        c.close();
        return rows;
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * The string of an index in the string index, null for none.
     */
    public static String name(Context context, int index) {
        StringIndexHelper.clearCache();
        SmrsData.StringIndex names = StringIndexHelper.toProtobufObj(context,
                Collections.singleton(index));
        return names.getEntriesCount() > 0 ? names.getEntries(0).getName() : null;
    }

    private static void printRows(Context context) throws IOException {
        for (SmrsData.RuntimeInfo row : runtimeRows(context)) {
            System.out.println("runtime " + TextFormat.shortDebugString(row));
        }
        for (SmrsData.AppPackage row : packageRows(context)) {
            System.out.println("package " + name(context, row.getNameIndex())
                    + " digest=" + name(context, row.getDigestIndex())
                    + " sf_hash=" + name(context, row.getSfHashIndex())
                    + " file_hash=" + name(context, row.getFileHashIndex())
                    + " " + TextFormat.shortDebugString(row));
        }
    }
}
