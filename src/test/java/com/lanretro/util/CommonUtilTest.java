package com.lanretro.util;

import static com.lanretro.smrs.collector.CollectorHost.setBattery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.lanretro.smrs.collector.CollectorHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = CollectorHost.startHost();
    }

    @Test
    public void shaAndHex() throws Exception {
        assertEquals("A9:99:3E:36:47:06:81:6A:BA:3E:25:71:78:50:C2:6C:9C:D0:D8:9D", CommonUtil.getSHA("abc"));
        assertEquals("0AFF", CommonUtil.byte2hex(new byte[] {0x0A, (byte) 0xFF}, false));
        assertNull(CommonUtil.byte2hex(null, true));
    }

    @Test
    public void carrier() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("31026");
        shadowOf(tm).setNetworkOperatorName("Example");
        assertEquals("31026:Example", CommonUtil.getCarrier(context));
        shadowOf(tm).setNetworkOperator("");
        shadowOf(tm).setNetworkOperatorName("");
        assertNull(CommonUtil.getCarrier(context));
    }

    @Test
    public void batteryFromTheStickyIntent() {
        setBattery(context, 42, BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(CommonUtil.isCharging(context));
        assertEquals(42, CommonUtil.getBatteryLevel(context));
        setBattery(context, 42, 0);
        assertFalse(CommonUtil.isCharging(context));
    }

    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    @Test
    public void networks() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, true);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                network(ConnectivityManager.TYPE_WIFI, false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        assertTrue(CommonUtil.isNetworkAvailable(context));
        assertFalse(CommonUtil.isWifiAvailable(context));

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        assertTrue(CommonUtil.isWifiAvailable(context));
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, network(type, false));
        }
        assertFalse(CommonUtil.isNetworkAvailable(context));
    }

    @Test
    public void storageArchiveAndDate() throws Exception {
        assertEquals(4096L * 500000, CommonUtil.getAvailableStorageSize());

        File notApk = new File(context.getCacheDir(), "broken.apk");
        FileWriter writer = new FileWriter(notApk);
        writer.write("not an archive");
        writer.close();
        assertNull(CommonUtil.getPkgName(context, notApk.getPath()));
        assertNull(CommonUtil.getInstaller(context, notApk));

        String date = CommonUtil.formatDate(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime(), context);
        assertTrue(date, date.contains("2024") || date.contains("24"));
    }
}
