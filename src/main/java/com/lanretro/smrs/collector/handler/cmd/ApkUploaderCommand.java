/*
 * Runs as a collector command: it asks ChargingStateObserver for the charging state and, only when
 * that reports charging, passes the context to startThread on the ApkIntentHandle singleton.
 */
package com.lanretro.smrs.collector.handler.cmd;

import android.content.Context;

import com.lanretro.smrs.collector.handler.CollectorCommand;
import com.lanretro.smrs.collector.handler.CommandArgument;
import com.lanretro.starmobile.apksubmit.ApkIntentHandle;
import com.lanretro.starmobile.apksubmit.ChargingStateObserver;

/**
 * Starts the APK submission thread while the device is charging.
 */
public class ApkUploaderCommand extends CollectorCommand {

    @Override
    protected void execute(Context context, CommandArgument args) {
        if (ChargingStateObserver.checkChargingState(context)) {
            ApkIntentHandle.getInstance().startThread(context);
        }
    }
}
