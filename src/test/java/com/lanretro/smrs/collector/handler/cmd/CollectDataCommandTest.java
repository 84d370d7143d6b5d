/*
 * These tests cover CollectDataCommand through the receiver, each from a fresh host plugged into
 * AC at 80%. The first cycle after START saves a full package inventory and a "lastRuntime"
 * baseline but no runtime row. Later cycles write runtime rows diffed against that baseline, with
 * battery drain entries carried into the following record. Other tests cover the one-time
 * static-info reset, baselines that cannot be diffed, row expiry, vacuuming and the database size
 * cap. pastMinCollectInterval lets COLLECT_DATA pass its interval check, and insertRows writes
 * rows straight into the provider.
 */
package com.lanretro.smrs.collector.handler.cmd;

import static com.lanretro.smrs.collector.CollectorHost.perform;
import static com.lanretro.smrs.collector.CollectorHost.packageRows;
import static com.lanretro.smrs.collector.CollectorHost.runtimeRows;
import static com.lanretro.smrs.collector.CollectorHost.setBattery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.lanretro.smrs.collector.CollectorHost;
import com.lanretro.smrs.collector.CollectorSettings;
import com.lanretro.smrs.collector.data.BinaryHandler;
import com.lanretro.smrs.collector.data.DataWriter;
import com.lanretro.smrs.collector.data.inventory.SmrsAndroidPackageData;
import com.lanretro.smrs.collector.data.runtime.SmrsAndroidRuntimeInfo;
import com.lanretro.smrs.collector.handler.CommandArgument;
import com.lanretro.smrs.collector.provider.CollectorDataProvider;
import com.lanretro.smrs.collector.provider.LocalContentProvider;
import com.lanretro.smrs.model.SmrsData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollectDataCommandTest {

    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = CollectorHost.startHost();
        setBattery(context, 80, AC);
    }

    /** Lets COLLECT_DATA pass the minimum collect interval. */
    private void pastMinCollectInterval() {
        // This moves the last collect one second past the minimum interval; with the 15-minute
        // default that is 901 000 ms before now.
        CollectorSettings.setLastCollect(context, System.currentTimeMillis()
                - CollectorSettings.getMinCollectInterval(context) - 1000);
    }

    private void insertRows(android.net.Uri uri, int count, long time, byte[] data) throws Exception {
        // The same values are inserted count times. The "time" column controls expiry, and "data"
        // is stored as given.
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("data", data);
        for (int i = 0; i < count; i++) {
            LocalContentProvider.getContentProvider(context).insert(uri, values);
        }
    }

    @Test
    public void collectionCycleThroughReceiver() throws Exception {
        perform(context, "START", "POWER_CONNECTED");
        int installed = context.getPackageManager().getInstalledPackages(0).size();
        assertEquals(installed, packageRows(context).size());
        assertEquals(0, runtimeRows(context).size());
        // The first cycle stores the baseline record that the next cycle is diffed against. That
        // is why no runtime row exists yet.
        assertTrue(BinaryHandler.hasBinary(context, "lastRuntime"));
        SharedPreferences status = context.getSharedPreferences("ncw_collector", Context.MODE_PRIVATE);
        assertEquals(installed, status.getInt("pkg_info_cnt", -1));
        assertEquals(0, status.getInt("runtime_info_cnt", -1));
        assertEquals(CollectorDataProvider.getDatabaseSize(context), status.getLong("ncw_db_size", -1));

        Thread.sleep(5); // the clock moves on between two records
        // The logged item is held until the next runtime record, which then lists it.
        perform(context, "LOG:item one", "POWER_CONNECTED");
        List<SmrsData.RuntimeInfo> rows = runtimeRows(context);
        assertEquals(1, rows.size());
        SmrsData.RuntimeInfo first = rows.get(0);
        assertEquals(80, first.getBatteryLevel());
        assertTrue(first.getCharging());
        // startHost registered 500000 available blocks. At the 4096-byte block size this gives 2
        // 048 000 000 bytes.
        assertEquals(4096L * 500000, first.getAvailableStorage());
        assertTrue(first.getInterval() > 0);
        assertTrue(first.hasBatteryChange() && first.hasStorageChange());
        assertEquals(Arrays.asList("item one"), first.getLoggedItemsList());
        assertEquals(0, first.getBatteryDrainEntriesCount());

        // unplugged, the battery drops by the default 5 units: the entry waits for the next record
        perform(context, "BATTERY:75:0", "COLLECT_DATA");
        // This COLLECT_DATA comes right after the previous record and within the minimum interval,
        // so nothing new is written.
        assertEquals(1, runtimeRows(context).size());
        pastMinCollectInterval();
        perform(context, "COLLECT_DATA");
        rows = runtimeRows(context);
        assertEquals(2, rows.size());
        SmrsData.RuntimeInfo second = rows.get(1);
        // The change is 75 - 80 = -5. The drain entry below spans the same drop, starting at or
        // before the first record's time.
        assertEquals(-5, second.getBatteryChange());
        assertEquals(Collections.emptyList(), second.getLoggedItemsList());
        assertEquals(1, second.getBatteryDrainEntriesCount());
        SmrsData.RuntimeInfo.BatteryDrainEntry drain = second.getBatteryDrainEntries(0);
        assertEquals(80, drain.getStartLevel());
        assertEquals(75, drain.getEndLevel());
        assertTrue(drain.getStartTime() <= first.getCollectingTime());
        assertTrue(drain.getEndTime() > first.getCollectingTime());

        pastMinCollectInterval();
        perform(context, "COLLECT_DATA");
        rows = runtimeRows(context);
        assertEquals(3, rows.size());
        // With no further drop since the second record, the third record carries no drain entry.
        assertEquals(0, rows.get(2).getBatteryDrainEntriesCount());
    }

    @Test
    public void staticInfoResetWaitsForPowerConnectedWhileCharging() throws Exception {
        perform(context, "START");
        // One package row is inserted with an empty gzip payload before any inventory is
        // collected.
        insertRows(SmrsAndroidPackageData.CONTENT_PACKAGE_INFO_URI, 1, System.currentTimeMillis(), DataWriter.gzip(new byte[0]));
        perform(context, "COLLECT_DATA");
        perform(context, "BATTERY:80:0", "POWER_CONNECTED");
        // Unplugged, POWER_CONNECTED leaves the marker at 0, writes no baseline and keeps the
        // single inserted row.
        assertEquals(0, CollectDataCommand.getFixingStaticInfoIssue(context));
        assertFalse(BinaryHandler.hasBinary(context, "lastRuntime"));
        assertEquals(1, packageRows(context).size());

        perform(context, "BATTERY:80:1", "POWER_CONNECTED");
        // Charging, the reset runs: the marker is set to this value and the package rows are
        // replaced by the full inventory.
        assertEquals(30330018L, CollectDataCommand.getFixingStaticInfoIssue(context));
        int installed = context.getPackageManager().getInstalledPackages(0).size();
        assertEquals(installed, packageRows(context).size());

        // the reset runs once: a later POWER_CONNECTED keeps the rows
        perform(context, "POWER_CONNECTED");
        assertEquals(installed, packageRows(context).size());
    }

    @Test
    public void undiffableRuntimeGivesBasicRecordStoredOnlyWithDrainEntries() throws Exception {
        perform(context, "START", "POWER_CONNECTED");
        // A baseline timestamped one day in the future cannot be diffed against the present.
        SmrsData.RuntimeInfo future = SmrsData.RuntimeInfo.newBuilder()
                .setCollectingTime(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY).build();
        BinaryHandler.writeBinary(context, "lastRuntime", future.toByteArray());
        perform(context, "POWER_CONNECTED");
        // The fallback record has no drain entries while charging, so nothing is stored.
        assertEquals(0, runtimeRows(context).size());

        // The baseline is written again so the next cycle once more meets a future record.
        BinaryHandler.writeBinary(context, "lastRuntime", future.toByteArray());
        setBattery(context, 70, 0);
        pastMinCollectInterval();
        perform(context, "COLLECT_DATA");
        List<SmrsData.RuntimeInfo> rows = runtimeRows(context);
        assertEquals(1, rows.size());
        // The basic record lacks battery fields, but it is stored because the drop from 80 to 70
        // unplugged produced a drain entry.
        assertFalse(rows.get(0).hasBatteryLevel());
        assertEquals(1, rows.get(0).getBatteryDrainEntriesCount());
    }

    @Test
    public void intentWithoutActionGivesABasicRecord() throws Exception {
        perform(context, "START", "POWER_CONNECTED", "BATTERY:70:0");
        // This calls the command directly, skipping the receiver. An Intent without an action
        // still yields one basic record that holds the 80-to-70 drain.
        new CollectDataCommand().executeCmd(context, new CommandArgument(new Intent()));
        List<SmrsData.RuntimeInfo> rows = runtimeRows(context);
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getBatteryDrainEntriesCount());
    }

    @Test
    public void runtimeRowsOlderThanTheExpiryAreDeleted() throws Exception {
        perform(context, "START", "POWER_CONNECTED");
        long now = System.currentTimeMillis();
        // Two rows are inserted, aged 6 and 8 days, each labelled with its age in the carrier
        // field.
        for (int days = 6; days <= 8; days += 2) {
            insertRows(SmrsAndroidRuntimeInfo.CONTENT_RUNTIME_INFO_URI, 1, now - days * AlarmManager.INTERVAL_DAY,
                    DataWriter.gzip(SmrsData.RuntimeInfo.newBuilder().setCarrier(days + " days").build().toByteArray()));
        }
        perform(context, "POWER_CONNECTED");
        List<String> carriers = new ArrayList<String>();
        for (SmrsData.RuntimeInfo row : runtimeRows(context)) {
            carriers.add(row.getCarrier());
        }
        // The expiry falls between 6 and 8 days: the younger row survives the cycle and the older
        // one is deleted.
        assertTrue(carriers.contains("6 days"));
        assertFalse(carriers.contains("8 days"));
    }

    /**
     * The database shrinks as rows are deleted, so the size that vacuumIfNecessary measures is
     * that of the rows kept; rows are added after the reset, and the last vacuum moved back.
     */
    private void collectWithRecentRowsOf(int megabytes) throws Exception {
        perform(context, "START", "POWER_CONNECTED");
        // The last vacuum is three days old, which is old enough for the next cycle to vacuum.
        CollectorSettings.setLastVacuum(context, System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_DAY);
        // Each row carries 1 MiB of data stamped now, so expiry does not remove it and it counts
        // toward the measured size.
        insertRows(SmrsAndroidRuntimeInfo.CONTENT_RUNTIME_INFO_URI, megabytes,
                System.currentTimeMillis(), new byte[1024 * 1024]);
        // The log is cleared so the vacuum message found later can only come from this cycle.
        ShadowLog.clear();
        perform(context, "POWER_CONNECTED");
    }

    @Test
    public void databaseOfFourMegabytesOrMoreIsVacuumedAndCounted() throws Exception {
        collectWithRecentRowsOf(5);
        SharedPreferences status = context.getSharedPreferences("ncw_collector", Context.MODE_PRIVATE);
        long size = status.getLong("ncw_db_size", 0);
        // Five 1 MiB rows put the size between 4 MiB and 8 MiB: large enough to vacuum, small
        // enough to keep.
        assertTrue(size >= 4 * 1024 * 1024 && size <= 8 * 1024 * 1024);
        assertEquals(packageRows(context).size(), status.getInt("pkg_info_cnt", -1));
        assertTrue(status.getInt("runtime_info_cnt", -1) >= 5);
        assertTrue(CollectorSettings.getLastVacuum(context) > System.currentTimeMillis() - AlarmManager.INTERVAL_DAY);
        boolean vacuumed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Smrs")) {
            // Any message under the "Smrs" tag that ends in "do vacuum!" counts.
            vacuumed |= item.msg.endsWith("do vacuum!");
        }
        assertTrue(vacuumed);
    }

    @Test
    public void databaseAboveEightMegabytesLosesAllData() throws Exception {
        // Nine 1 MiB rows exceed 8 MiB, so every package and runtime row is dropped.
        collectWithRecentRowsOf(9);
        long lastVacuum = CollectorSettings.getLastVacuum(context);
        assertEquals(0, packageRows(context).size());
        assertEquals(0, runtimeRows(context).size());
        // The last vacuum is still the value set three days back, so this path does not count as a
        // vacuum.
        assertTrue(lastVacuum < System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_DAY);
    }
}
