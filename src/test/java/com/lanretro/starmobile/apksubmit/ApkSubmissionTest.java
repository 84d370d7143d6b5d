package com.lanretro.starmobile.apksubmit;

import static com.lanretro.smrs.collector.CollectorHost.perform;
import static com.lanretro.smrs.collector.CollectorHost.setBattery;
import static com.lanretro.smrs.collector.CollectorHost.waitForApkSubmission;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.BatteryManager;

import com.lanretro.smrs.collector.CollectorHost;
import com.lanretro.smrs.collector.CollectorSettings;
import com.lanretro.stubs.ApkSubmitServer;
import com.lanretro.util.ApkHasher;
import com.lanretro.util.CommonUtil;
import com.lanretro.util.TestZips;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApkSubmissionTest {

    private Context context;
    private HttpServer server;
    private File uploads;
    private File[] apks = new File[2];

    @Before
    public void setUp() throws Exception {
        context = CollectorHost.startHost();
        uploads = new File(context.getCacheDir(), "uploads");
        server = ApkSubmitServer.start(0, uploads);
        CollectorSettings.setCollectorUrl(context,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/submit");
        for (int i = 0; i < apks.length; i++) {
            apks[i] = TestZips.write(new File(context.getCacheDir(), "com.example.app" + i + ".apk"),
                    "classes.dex", "app " + i);
            CollectorHost.installApk(context, apks[i]);
        }
        setBattery(context, 50, BatteryManager.BATTERY_PLUGGED_AC);
        perform(context, "START");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void collect() throws Exception {
        perform(context, "COLLECT_DATA");
        waitForApkSubmission();
    }

    @Test
    public void eachApkIsSubmittedOnceWhileCharging() throws Exception {
        collect();
        assertEquals(2, uploads.list().length);
        for (File apk : apks) {
            File stored = new File(uploads, CommonUtil.byte2hex(ApkHasher.getFileSha2(apk), false) + ".apk");
            assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(stored.toPath()));
            stored.delete();
        }

        // already submitted
        collect();
        assertEquals(0, uploads.list().length);
    }

    @Test
    public void nothingIsSubmittedUnpluggedThrottledOrWithoutUrl() throws Exception {
        setBattery(context, 50, 0);
        collect();
        assertEquals(0, uploads.list().length);

        setBattery(context, 50, BatteryManager.BATTERY_PLUGGED_AC);
        CollectorSettings.setThrottleApkPercentage(context, 100);
        collect();
        assertEquals(0, uploads.list().length);

        CollectorSettings.setThrottleApkPercentage(context, 0);
        CollectorSettings.setCollectorUrl(context, null);
        collect();
        assertEquals(0, uploads.list().length);
    }
}
