/*
 * Keeps a battery baseline, a time and a level, in settings and compares each new reading with it.
 * Drain entries are serialized to bytes and held in a static in-memory list, which other code
 * reads and clears.
 */
package com.lanretro.smrs.collector.handler.cmd;

import android.content.Context;

import com.lanretro.smrs.collector.CollectorConstants;
import com.lanretro.smrs.collector.CollectorSettings;
import com.lanretro.smrs.collector.handler.CollectorCommand;
import com.lanretro.smrs.collector.handler.CommandArgument;
import com.lanretro.smrs.model.SmrsData;
import com.lanretro.util.CommonUtil;

import java.util.ArrayList;

/**
 * Records battery drain: while not charging, a drop of BatteryCollectDownUnits or more since the
 * baseline gives one BatteryDrainEntry, kept until CollectDataCommand stores it.
 */
public class ProcessBatteryCommand extends CollectorCommand {

    private static final String BATTERY_LEVEL = "battery_level";

    /**
     * The list lives only in memory, so entries not yet stored are lost if the process ends.
     */
    private static final ArrayList<byte[]> sCollectedData = new ArrayList<byte[]>();

    public static ArrayList<byte[]> getCollectedData() {
        return sCollectedData;
    }

    public static void clearCollectedData() {
        sCollectedData.clear();
    }

    @Override
    protected void execute(Context context, CommandArgument args) {
        int level = CommonUtil.getBatteryLevel(context);
        long now = System.currentTimeMillis();
        long baseTime = CollectorSettings.getSettingLong(context, CollectorConstants.BATTERY_TIME, 0);
        long baseLevel = CollectorSettings.getSettingLong(context, BATTERY_LEVEL, -1);
        // Charging or a missing baseline resets the baseline to now, so drain is measured from the
        // last reading taken while charging, or from the first reading.
        if (CommonUtil.isCharging(context) || baseTime <= 0 || baseLevel < 0) {
            setBaseline(context, now, level);
        } else if (baseLevel - level >= CollectorSettings.getBatteryDownUnits(context)) {
            SmrsData.RuntimeInfo.BatteryDrainEntry.Builder eb =
                    SmrsData.RuntimeInfo.BatteryDrainEntry.newBuilder();
            eb.setStartTime(baseTime);
            eb.setStartLevel((int) baseLevel);
            eb.setEndTime(now);
            eb.setEndLevel(level);
            sCollectedData.add(eb.build().toByteArray());
            CommonUtil.logd("battery drain " + baseLevel + " to " + level);
            setBaseline(context, now, level);
        }
    }

    private void setBaseline(Context context, long time, int level) {
        CollectorSettings.putSetting(context, CollectorConstants.BATTERY_TIME, time);
        // The int level widens to the long overload, so getSettingLong can read it back.
        CollectorSettings.putSetting(context, BATTERY_LEVEL, level);
    }
}
