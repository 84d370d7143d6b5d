/*
 * Collects one runtime snapshot per triggering broadcast and stores it gzipped in the local
 * runtime table. execute first runs the log monitor, and on a collect action the APK submit
 * command. It then enforces a one-time static-info reset and returns unless charging or the full
 * inventory is saved. It skips collects inside the minimum interval, then runs the battery and
 * full-inventory commands. The stored record is either a diff against the saved "lastRuntime" blob
 * or a basic record holding only a time, plus pending battery-drain entries. Afterwards the fresh
 * snapshot replaces "lastRuntime", the event counters are zeroed and the database may be trimmed
 * or vacuumed.
 */
package com.lanretro.smrs.collector.handler.cmd;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.lanretro.smrs.collector.CollectorConstants;
import com.lanretro.smrs.collector.CollectorProxy;
import com.lanretro.smrs.collector.CollectorSettings;
import com.lanretro.smrs.collector.data.BinaryHandler;
import com.lanretro.smrs.collector.data.DataBuilder;
import com.lanretro.smrs.collector.data.DataWriter;
import com.lanretro.smrs.collector.data.inventory.SmrsAndroidPackageData;
import com.lanretro.smrs.collector.data.runtime.SmrsAndroidRuntimeInfo;
import com.lanretro.smrs.collector.handler.CollectorCommand;
import com.lanretro.smrs.collector.handler.CommandArgument;
import com.lanretro.smrs.collector.provider.CollectorDataProvider;
import com.lanretro.smrs.collector.provider.LocalContentProvider;
import com.lanretro.smrs.collector.util.CollectorUtils;
import com.lanretro.smrs.model.SmrsData;
import com.lanretro.smrs.model.extra.StringIndexHelper;
import com.lanretro.util.CommonUtil;

import java.util.ArrayList;

public class CollectDataCommand extends CollectorCommand {

    /**
     * While the stored value is below DATA_VERSION, execute stops after the precommands. The only
     * exception is a charging POWER_CONNECTED event, which resets and then writes that value.
     */
    static final String FIXING_STATICINFO_ISSUE = "FIXING_STATICINFO_ISSUE";

    /**
     * Each sub-command is one instance per CollectDataCommand, reused across executions and run
     * through executeCmd.
     */
    private SaveFullInventoryCommand mSaveFullInventoryCmd = new SaveFullInventoryCommand();

    private LogMonitorItemCommand mLogMonitorCommand = new LogMonitorItemCommand();

    private ApkUploaderCommand mApkSubmitCmd = new ApkUploaderCommand();

    private ProcessBatteryCommand mProcessBatteryCmd = new ProcessBatteryCommand();

    /**
     * Returns 0 when the setting was never written, so the stored value has to reach DATA_VERSION
     * through the charger path before full collection runs.
     */
    public static long getFixingStaticInfoIssue(Context context) {
        return CollectorSettings.getSettingLong(context, FIXING_STATICINFO_ISSUE, 0);
    }

    public static void setFixingStaticInfoIssue(Context context, long val) {
        CollectorSettings.putSetting(context, FIXING_STATICINFO_ISSUE, val);
    }

    @Override
    protected void execute(Context context, CommandArgument args) {
        // Lowers this thread to background priority before any work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // When the real state is false nothing runs, not even the precommands.
        if (!CollectorProxy.getRealState(context)) {
            return;
        }
        // Without an intent or its action the action stays empty, matches no action check and can
        // only produce a basic runtime info.
        String action = "";
        if (args.mIntent != null && args.mIntent.getAction() != null) {
            action = args.mIntent.getAction();
        }
        // for apk submission
        if (action.equals(CollectorConstants.ACTION_DO_COLLECT)
                && !CollectorSettings.isApkSubmissionThrottled(context)) {
            mApkSubmitCmd.executeCmd(context, args);
        }

        // The log monitor always runs before the reset check, so it still runs when the gates
        // below stop execution.
        if (isDebug()) {
            log(context, Log.INFO,
                    "Executing 2 precommands: log monitor and savefullinventory first");
        }

        mLogMonitorCommand.executeCmd(context, args);

        // Requires both an actual charging state and the power connected action. Writing
        // DATA_VERSION afterwards keeps this reset from repeating.
        if (CommonUtil.isCharging(context)
                && action.equals(CollectorConstants.ACTION_CONNECT_CHARGER)
                && getFixingStaticInfoIssue(context) < CollectorConstants.DATA_VERSION) {
            // will collect static info again.
            CollectorUtils.writeSettingBool(context, "full_inventory_saved", false);
            // A null selection deletes every row of the runtime and package tables, so static data
            // is rebuilt from scratch once the inventory flag is false.
            LocalContentProvider.getContentProvider(context).delete(
                    SmrsAndroidRuntimeInfo.CONTENT_RUNTIME_INFO_URI, null, null);
            LocalContentProvider.getContentProvider(context).delete(
                    SmrsAndroidPackageData.CONTENT_PACKAGE_INFO_URI, null, null);
            setFixingStaticInfoIssue(context, CollectorConstants.DATA_VERSION);
            log(context, Log.INFO,
                    "New core will collect static info again.");
        }

        // Go on only after the static info reset and when charging or the full inventory is saved.
        if (getFixingStaticInfoIssue(context) < CollectorConstants.DATA_VERSION
                || (!CommonUtil.isCharging(context)
                && !CollectorUtils.readSettingBool(context, "full_inventory_saved",
                        false))) {
            return;
        }
        // Battery processing runs before the runtime record is built, so its collected entries can
        // be attached below.
        mProcessBatteryCmd.executeCmd(context, args);
        mSaveFullInventoryCmd.executeCmd(context, args);
        if (action.equals(CollectorConstants.ACTION_DO_COLLECT)) {
            long lastCollect = CollectorSettings.getLastCollect(context);
            long now = System.currentTimeMillis();
            // A zero last-collect time or a clock earlier than the last collect skips the interval
            // check. Example: with an interval of 600000 ms and a last collect 300000 ms ago, this
            // returns before runtimeInfo is set, so "lastRuntime" and the counters stay untouched.
            if (lastCollect > 0 && now > lastCollect) {
                long minCollectInterval = CollectorSettings.getMinCollectInterval(context);
                if (now - lastCollect < minCollectInterval) {
                    if (isDebug()) {
                        log(context, Log.INFO,
                                "Ignoring this collect because it is within minCollectInterval:" + minCollectInterval
                                        + " last collect was " + (now - lastCollect) / 1000
                                        + "s agso");
                    }
                    return;
                }
            }
        }

        // Declared outside the try so the finally block can save it. A null value there means no
        // baseline update.
        SmrsData.RuntimeInfo runtimeInfo = null;
        try {

            SmrsData.RuntimeInfo retRuntimeInfo;
            boolean isBasicInfo = false;
            // a collect or power-connected event builds a diff against the saved runtime,
            // any other event only a basic runtime info.
            if (action.equals(CollectorConstants.ACTION_DO_COLLECT) || (CommonUtil.isCharging(context)
                    && action.equals(CollectorConstants.ACTION_CONNECT_CHARGER))) {
                log(context, Log.DEBUG, "");
                runtimeInfo = DataBuilder.createRuntimeData(context);
                // Returning here still runs the finally block, but with runtimeInfo null it saves
                // and clears nothing.
                if (runtimeInfo == null) {
                    log(context, Log.DEBUG, "Collect invalid data");
                    return;
                }

                if (!BinaryHandler.hasBinary(context, "lastRuntime")) {
                    if (isDebug()) {
                        log(context, Log.INFO,
                                "There is no saved runtime info.No diff will be calculated for regular runtimeinfo");
                    }
                    retRuntimeInfo = createBasicRuntimeInfo(context);
                    isBasicInfo = true;
                } else {
                    // A corrupt blob throws here and is caught below. The finally block then
                    // overwrites it with the fresh snapshot, so the next collect can diff again.
                    SmrsData.RuntimeInfo previousSaved = SmrsData.RuntimeInfo
                            .parseFrom(
                                    BinaryHandler.readBinary(context,
                                        "lastRuntime"));

                    retRuntimeInfo = DataBuilder.createDiffRuntime(context, previousSaved, runtimeInfo);
                    if (retRuntimeInfo == null) {
                        if (isDebug()) {
                            log(context, Log.INFO,
                                    "The diff can not be calculated for regular runtimeinfo.");
                        }
                        retRuntimeInfo = createBasicRuntimeInfo(context);
                        isBasicInfo = true;
                    }
                }
            } else {
                retRuntimeInfo = createBasicRuntimeInfo(context);
                isBasicInfo = true;
            }

            // A basic record with no battery entries is not stored. A diff record is always
            // stored, even with no entries.
            if (ProcessBatteryCommand.getCollectedData().size() > 0 || !isBasicInfo) {
                SmrsData.RuntimeInfo.Builder rb = SmrsData.RuntimeInfo.newBuilder(retRuntimeInfo);
                addBatteryDrainEntries(rb);
                // The record is serialized, gzipped and inserted with its creation time, which
                // clearOldRuntimeData later compares against the expiry cutoff.
                byte[] raw = rb.build().toByteArray();
                byte[] buf = DataWriter.gzip(raw);
                ContentValues values = new ContentValues();
                values.put("time", System.currentTimeMillis());
                values.put("data", buf);
                LocalContentProvider.getContentProvider(context).insert(
                        SmrsAndroidRuntimeInfo.CONTENT_RUNTIME_INFO_URI, values);
            }
        } catch (Exception e) {
            log(context, Log.ERROR, "Collect data failed with common exception:", e);
        } finally {
            if (runtimeInfo != null) {
                clearDataAndSaveRuntime(context, runtimeInfo);
            }
        }
    }

    private SmrsData.RuntimeInfo createBasicRuntimeInfo(Context context) {
        long now = System.currentTimeMillis();
        SmrsData.RuntimeInfo.Builder builder = SmrsData.RuntimeInfo.newBuilder();
        builder.setCollectingTime(now);
        return builder.build();
    }

    /**
     * Appends each pending battery-drain blob to the builder and skips blobs that fail to parse.
     * The shared list is then cleared, so an entry goes into a single stored record.
     */
    private void addBatteryDrainEntries(SmrsData.RuntimeInfo.Builder rb) {
        ArrayList<byte[]> arrData = ProcessBatteryCommand.getCollectedData();
        CommonUtil.logd("get bd entries:" + arrData.size());
        for (byte[] bs : arrData) {
            SmrsData.RuntimeInfo.BatteryDrainEntry drainEntry;
            try {
                drainEntry = SmrsData.RuntimeInfo.BatteryDrainEntry.parseFrom(bs);
                if (drainEntry == null)
                    continue;
            } catch (InvalidProtocolBufferException e) {
                continue;
            }

            rb.addBatteryDrainEntries(drainEntry);
        }
        ProcessBatteryCommand.clearCollectedData();
    }

    /**
     * Runs after each collect that produced a snapshot. It drops expired rows and zeroes the SMS
     * and call counters so they restart for the next period. The snapshot is saved as the next
     * diff baseline with the collect time, then the string index cache is cleared and the database
     * size is checked.
     */
    private void clearDataAndSaveRuntime(Context context, SmrsData.RuntimeInfo runtimeInfo) {
        clearOldRuntimeData(context);
        // reset counts:
        CollectorUtils.writeSettingLong(context, "sms_incoming_COUNT", 0);
        CollectorUtils.writeSettingLong(context, "sms_out_going_COUNT", 0);
        CollectorUtils.writeSettingLong(context, "call_incoming_COUNT", 0);
        CollectorUtils.writeSettingLong(context, "call_outgoing_COUNT", 0);
        CollectorUtils.clearLoggedItems(context);

        // save this run's for next run's diff:
        if (runtimeInfo != null) {
            BinaryHandler
                    .writeBinary(context, "lastRuntime",
                            runtimeInfo.toByteArray());
            CollectorSettings.setLastCollect(context, System.currentTimeMillis());
        }
        StringIndexHelper.clearCache();
        vacuumIfNecessary(context);
    }

    /**
     * Deletes runtime rows whose time is below the expiry cutoff. Any Throwable is only logged, so
     * the counter reset and baseline save still run.
     */
    private void clearOldRuntimeData(Context context) {
        try {
            LocalContentProvider.getContentProvider(context).delete(
                    SmrsAndroidRuntimeInfo.CONTENT_RUNTIME_INFO_URI,
                    "time<?",
                    new String[] {
                        String.valueOf(CollectorUtils.getTimeCollectorDataExpiredBefore(context))
                    });
        } catch (Throwable t) {
            log(context, Log.ERROR,
                    "clear old runtime info error:" + t.getMessage(), t);
        }
    }

    // Store the database size and the row counts of both tables in the status preferences
    private void updateRecordNumber(Context context, long size) {
        // Counts stay 0 when a query returns no cursor or no row.
        int pkgCnt = 0;
        int runtimeCnt = 0;
        Cursor c = LocalContentProvider.getContentProvider(context).query(
                SmrsAndroidPackageData.CONTENT_PACKAGE_INFO_URI, new String[] {
                    "count(*)"
                }, null, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                pkgCnt = c.getInt(0);
            }
            c.close();
        }

        c = LocalContentProvider.getContentProvider(context).query(
                SmrsAndroidRuntimeInfo.CONTENT_RUNTIME_INFO_URI, new String[] {
                    "count(*)"
                }, null, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                runtimeCnt = c.getInt(0);
            }
            c.close();
        }

        SharedPreferences prefs = context.getSharedPreferences(
                CollectorConstants.COLLECTOR_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(CollectorConstants.DATABASE_SIZE, size);
        editor.putInt(CollectorConstants.NUMBER_OF_PACKAGE_INFO, pkgCnt);
        editor.putInt(CollectorConstants.NUMBER_OF_RUNTIME_INFO, runtimeCnt);
        // commit writes synchronously, so the values are stored before this returns.
        editor.commit();
    }

    /**
     * Runs the size check at most once per two days. A last-vacuum time in the future, as after a
     * clock change, is reset to now and no check runs.
     */
    private void vacuumIfNecessary(Context context) {
        long lastVacuum = CollectorSettings.getLastVacuum(context);
        long now = System.currentTimeMillis();
        if (lastVacuum > now) {
            CollectorSettings.setLastVacuum(context, now);
        } else if (lastVacuum <= 0 || (now - lastVacuum) > 2 * AlarmManager.INTERVAL_DAY) {
            LocalContentProvider.getContentProvider(context);
            long size = CollectorDataProvider.getDatabaseSize(context);
            // Example: 9000000 bytes exceeds 8388608, so both tables are emptied. The last-vacuum
            // time is not updated on this path, so the next call checks again.
            if (size > 8 * 1024 * 1024) {
                Log.i("Smrs", "NCW database size is too large:" + size / 1024
                        + "K. Remove all data!");
                // remove all data
                LocalContentProvider.getContentProvider(context).delete(
                        SmrsAndroidRuntimeInfo.CONTENT_RUNTIME_INFO_URI, null, null);
                LocalContentProvider.getContentProvider(context).delete(
                        SmrsAndroidPackageData.CONTENT_PACKAGE_INFO_URI, null, null);
            } else {
                updateRecordNumber(context, size);
                // From VACUUM_LIMIT bytes up to 8 MB a vacuum is run.
                if (size >= CollectorConstants.VACUUM_LIMIT) {
                    Log.i("Smrs", "NCW database size is " + size / 1024
                            + "K, do vacuum!");
                    LocalContentProvider.getContentProvider(context).vacuum();
                    // verify
                    LocalContentProvider.getContentProvider(context);
                    size = CollectorDataProvider.getDatabaseSize(context);
                    Log.i("Smrs", "NCW database size is shrinked to" + size
                            / 1024 + "K!");

                } else {
                    Log.d("Smrs", "NCW database size is " + size / 1024 + "K");
                }
                // Recorded only on the non-wipe path, whether or not a vacuum ran.
                CollectorSettings.setLastVacuum(context, now);
            }
        }
    }

    private boolean hasSuspiciousData(Context context) {
        return false;
    }

}
