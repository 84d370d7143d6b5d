/*
 * Checks that DeviceUtils.getDeviceId makes an id of at least 32 word characters, stores it in
 * Settings.System and returns that stored value on later calls. It also checks how a stored value
 * is cleaned.
 */
package com.lanretro.smrs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void deviceIdIsMadeOnceStoredAndCleaned() {
        Context context = RuntimeEnvironment.getApplication();
        String id = DeviceUtils.getDeviceId(context);
        assertTrue(id.matches("\\w{32,}"));
        assertEquals(id, Settings.System.getString(context.getContentResolver(),
                DeviceUtils.SETTINGS_SYSTEM_DEVICE_ID_NAME));
        assertEquals(id, DeviceUtils.getDeviceId(context));

        // A stored "ab-cd:ef" is expected back as "abcdef", with '-' and ':' dropped. A value
        // containing '$' is expected to give an empty string instead.
        Settings.System.putString(context.getContentResolver(),
                DeviceUtils.SETTINGS_SYSTEM_DEVICE_ID_NAME, "ab-cd:ef");
        assertEquals("abcdef", DeviceUtils.getDeviceId(context));
        Settings.System.putString(context.getContentResolver(),
                DeviceUtils.SETTINGS_SYSTEM_DEVICE_ID_NAME, "ab$cd");
        assertEquals("", DeviceUtils.getDeviceId(context));
    }
}
