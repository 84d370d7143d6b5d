package com.lanretro.starmobile.apksubmit;

import static com.lanretro.smrs.collector.CollectorHost.idleMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.lanretro.smrs.collector.CollectorHost;
import com.lanretro.smrs.collector.CollectorSettings;
import com.lanretro.util.TestZips;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class ChargingStateObserverTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = CollectorHost.startHost();
    }

    private boolean chargingAfter(int status, int plugged) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idleMainLooper();
        return ChargingStateObserver.getChargingState(context);
    }

    @Test
    public void acCountsAsChargingAndUsbOnlyWhenChargingOrFull() {
        ChargingStateObserver.checkBatteryObserver(context);
        assertTrue(chargingAfter(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        assertFalse(chargingAfter(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        assertTrue(chargingAfter(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB));
        assertFalse(chargingAfter(BatteryManager.BATTERY_STATUS_CHARGING, 0));
        assertTrue(chargingAfter(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));
    }

    @Test
    public void unregisterThenCheckRegistersAgain() {
        ChargingStateObserver.checkBatteryObserver(context);
        ChargingStateObserver.unregisterBatteryObserver(context);
        assertFalse(chargingAfter(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));

        ChargingStateObserver.checkBatteryObserver(context);
        idleMainLooper();
        assertTrue(ChargingStateObserver.getChargingState(context));
    }

    @Test
    public void unpluggingStopsSubmissionBeforeTheNextApk() throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        CollectorSettings.setCollectorUrl(context, "http://127.0.0.1:" + server.getLocalPort() + "/");
        for (int i = 0; i < 2; i++) {
            CollectorHost.installApk(context, TestZips.write(
                    new File(context.getCacheDir(), "com.example.app" + i + ".apk"), "classes.dex", "app " + i));
        }
        ChargingStateObserver.checkBatteryObserver(context);
        chargingAfter(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        ApkIntentHandle.getInstance().startThread(context);

        Socket firstUpload = server.accept();
        assertFalse(chargingAfter(BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        firstUpload.close();
        CollectorHost.waitForApkSubmission();

        server.setSoTimeout(200);
        int laterUploads = 0;
        try {
            server.accept();
            laterUploads++;
        } catch (SocketTimeoutException e) {
            // none came
        }
        server.close();
        assertEquals(0, laterUploads);
    }
}
