/*
 * Feeds server properties to Updater and checks, through the collector's own getters, which values
 * take effect and which are ignored. setUp marks the test app's package as the running collector,
 * so getRealState turns only on the minimum version. The BatteryCollectDownUnits key is measured
 * indirectly by counting the battery drain entries a given drop produces.
 */
package com.lanretro.smrs.collector.util;

import static com.lanretro.smrs.collector.CollectorHost.setBattery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanretro.smrs.collector.CollectorConstants;
import com.lanretro.smrs.collector.CollectorHost;
import com.lanretro.smrs.collector.CollectorProxy;
import com.lanretro.smrs.collector.CollectorSettings;
import com.lanretro.smrs.collector.handler.CommandArgument;
import com.lanretro.smrs.collector.handler.cmd.ProcessBatteryCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = CollectorHost.startHost();
        // Without this setting, getRealState would be false whatever MinimumVersion says.
        CollectorSettings.setRunningCollector(context, context.getPackageName());
    }

    private void update(String... keysAndValues) {
        Properties props = new Properties();
        // Arguments are read as key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        new Updater().update(context, props);
    }

    /** The battery drain entries that a drop of the given units gives. */
    private int drainEntriesForDropOf(int units) {
        // The collected data is static, so it is cleared first to keep entries from earlier calls
        // out of the count. Two readings are then taken while unplugged, at 90 and at 90 minus
        // units.
        ProcessBatteryCommand.clearCollectedData();
        ProcessBatteryCommand battery = new ProcessBatteryCommand();
        setBattery(context, 90, 0);
        battery.executeCmd(context, new CommandArgument(null));
        setBattery(context, 90 - units, 0);
        battery.executeCmd(context, new CommandArgument(null));
        return ProcessBatteryCommand.getCollectedData().size();
    }

    @Test
    public void acceptedKeysChangeWhatTheCollectorDoes() {
        // MinimumVersion is quoted and padded with spaces yet expected to apply. At DATA_VERSION +
        // 1 it turns getRealState false, and with 2 down units a drop of 2 gives one entry.
        update("MinimumVersion", " \"" + (CollectorConstants.DATA_VERSION + 1) + "\" ",
                "ThrottleStartRange", "0", "ThrottleEndRange", "100",
                "ApkSubmitThrottlePercentage", "100", "BatteryCollectDownUnits", "2");
        assertFalse(CollectorProxy.getRealState(context));
        assertTrue(CollectorSettings.isThrottled(context));
        assertTrue(CollectorSettings.isApkSubmissionThrottled(context));
        assertEquals(1, drainEntriesForDropOf(2));
    }

    @Test
    public void signsTextAndOutOfRangeValuesLeaveSettingsAlone() {
        // A negative version, text, an empty quoted string, a period of 0 and 100 down units are
        // all expected to be ignored. In particular, no active_process_period_minutes key should
        // be written.
        update("MinimumVersion", "-1", "ThrottleEndRange", "all", "ApkSubmitThrottlePercentage", "\"\"",
                "ActiveProcessPeriod", "0", "BatteryCollectDownUnits", "100");
        assertTrue(CollectorProxy.getRealState(context));
        assertFalse(CollectorSettings.isThrottled(context));
        assertFalse(CollectorSettings.isApkSubmissionThrottled(context));
        assertEquals(0, drainEntriesForDropOf(4));
        assertFalse(context.getSharedPreferences(CollectorConstants.SETTING_COLLECTOR, Context.MODE_PRIVATE)
                .contains("active_process_period_minutes"));

        // A valid period written afterwards is stored, showing the earlier 0 was rejected rather
        // than the key.
        update("ActiveProcessPeriod", "30");
        assertEquals(30, CollectorSettings.getSettingLong(context, "active_process_period_minutes", 0));
    }
}
