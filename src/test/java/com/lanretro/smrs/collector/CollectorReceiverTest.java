/*
 * These tests drive CollectorReceiver end to end through CollectorHost.perform. Each test starts
 * from a fresh host plugged into AC at 80%, then checks the saved package and runtime rows after
 * broadcast sequences: START followed by POWER_CONNECTED, STOP and restart, a minimum-version
 * gate, and a throttle range that holds this device.
 */
package com.lanretro.smrs.collector;

import static com.lanretro.smrs.collector.CollectorHost.perform;
import static com.lanretro.smrs.collector.CollectorHost.packageRows;
import static com.lanretro.smrs.collector.CollectorHost.runtimeRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.BatteryManager;

import com.lanretro.smrs.util.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CollectorReceiverTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = CollectorHost.startHost();
        CollectorHost.setBattery(context, 80, BatteryManager.BATTERY_PLUGGED_AC);
    }

    private String installApk() throws Exception {
        File apk = new File(context.getCacheDir(), "com.example.one.apk");
        FileOutputStream out = new FileOutputStream(apk);
        // The content is not a valid APK. CollectorHost.installApk needs only a file path and
        // names the package com.example.one after the file.
        out.write("not a zip".getBytes("UTF-8"));
        out.close();
        return CollectorHost.installApk(context, apk);
    }

    @Test
    public void startThenChargingPowerConnectedSavesFullInventory() throws Exception {
        installApk();
        int installed = context.getPackageManager().getInstalledPackages(0).size();

        perform(context, "START", "POWER_CONNECTED");

        assertEquals(installed, packageRows(context).size());
    }

    @Test
    public void stopStopsBothJobsUntilNextStart() throws Exception {
        // Everything after STOP is ignored: no runtime row is written, and the ADDED package is
        // not recorded.
        perform(context, "START", "POWER_CONNECTED", "STOP", "POWER_CONNECTED", "ADDED:" + installApk());
        assertEquals(0, runtimeRows(context).size());
        int inventory = packageRows(context).size();

        // After a new START, ADDED adds one package row. POWER_CONNECTED, which now has a saved
        // baseline, writes one runtime row.
        perform(context, "START", "ADDED:com.example.one", "POWER_CONNECTED");
        assertEquals(inventory + 1, packageRows(context).size());
        assertEquals(1, runtimeRows(context).size());
    }

    @Test
    public void minimumVersionAboveDataVersionStopsCollection() throws Exception {
        CollectorSettings.setMinVersion(context, CollectorConstants.DATA_VERSION + 1);
        perform(context, "START", "POWER_CONNECTED");
        assertEquals(0, packageRows(context).size());

        // Lowering the minimum lets a plain POWER_CONNECTED collect again, without a second START.
        CollectorSettings.setMinVersion(context, CollectorConstants.DATA_VERSION);
        perform(context, "POWER_CONNECTED");
        assertTrue(packageRows(context).size() > 0);
    }

    @Test
    public void throttleRangeHoldingThisDeviceStopsInventoryChanges() throws Exception {
        // The bucket is the device id's hash with the sign bit masked off, modulo 100, so it falls
        // in 0..99. For example, a hash of -7 becomes 2147483641 and lands in bucket 41.
        long bucket = (DeviceUtils.getDeviceId(context).hashCode() & 0x7fffffff) % 100;
        String pkgName = installApk();
        perform(context, "START");

        // This range starts at the device's bucket, so the ADDED below must write nothing.
        CollectorSettings.setThrottleStart(context, bucket);
        CollectorSettings.setThrottleEnd(context, bucket + 1);
        perform(context, "ADDED:" + pkgName);
        assertEquals(0, packageRows(context).size());

        CollectorSettings.setThrottleStart(context, bucket + 1);
        CollectorSettings.setThrottleEnd(context, bucket + 2);
        perform(context, "ADDED:" + pkgName);
        // No POWER_CONNECTED has run in this test, so the single row comes from ADDED and not from
        // a full inventory.
        assertEquals(1, packageRows(context).size());
    }
}
