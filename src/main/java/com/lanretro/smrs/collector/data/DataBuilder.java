package com.lanretro.smrs.collector.data;

import android.content.Context;

import com.lanretro.smrs.collector.util.CollectorUtils;
import com.lanretro.smrs.model.SmrsData;
import com.lanretro.util.CommonUtil;

public class DataBuilder {

    /**
     * The device's state now, with the items logged since the last record.
     */
    public static SmrsData.RuntimeInfo createRuntimeData(Context context) {
        SmrsData.RuntimeInfo.Builder builder = SmrsData.RuntimeInfo.newBuilder();
        builder.setCollectingTime(System.currentTimeMillis());
        builder.setBatteryLevel(CommonUtil.getBatteryLevel(context));
        builder.setCharging(CommonUtil.isCharging(context));
        builder.setAvailableStorage(CommonUtil.getAvailableStorageSize());
        String carrier = CommonUtil.getCarrier(context);
        if (carrier != null) {
            builder.setCarrier(carrier);
        }
        builder.addAllLoggedItems(CollectorUtils.getLoggedItems(context));
        return builder.build();
    }

    /**
     * The current runtime with its changes against the previous one, or null when the previous
     * was not collected before the current.
     */
    public static SmrsData.RuntimeInfo createDiffRuntime(Context context,
            SmrsData.RuntimeInfo previous, SmrsData.RuntimeInfo current) {
        if (previous.getCollectingTime() >= current.getCollectingTime()) {
            return null;
        }
        SmrsData.RuntimeInfo.Builder builder = SmrsData.RuntimeInfo.newBuilder(current);
        builder.setInterval(current.getCollectingTime() - previous.getCollectingTime());
        builder.setBatteryChange(current.getBatteryLevel() - previous.getBatteryLevel());
        builder.setStorageChange(current.getAvailableStorage() - previous.getAvailableStorage());
        return builder.build();
    }
}
