/*
 * Receives the collector's broadcasts and turns each one into work. Start and stop broadcasts only
 * record or clear this package as the running collector in settings, then return at once on the
 * calling thread. Collect, charger and log broadcasts map to CollectDataCommand, and package
 * added, replaced and removed broadcasts map to InventoryChangeCommand. Any other broadcast is
 * dropped. A chosen command runs on the shared single worker thread, so commands from successive
 * broadcasts run one after another in arrival order.
 */
package com.lanretro.smrs.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretro.smrs.collector.handler.CollectorCommand;
import com.lanretro.smrs.collector.handler.CommandArgument;
import com.lanretro.smrs.collector.handler.cmd.CollectDataCommand;
import com.lanretro.smrs.collector.handler.cmd.InventoryChangeCommand;
import com.lanretro.starmobile.ncw_if.CollectorArgument;
import com.lanretro.util.CommonUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The collector's start: takes its broadcasts and runs the commands one at a time on one worker
 * thread.
 */
public class CollectorReceiver extends BroadcastReceiver {

    /** Runs the commands one at a time, off the main thread. */
    static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Set first so that code reached from the commands can find the application context
        // through CommonUtil.
        CommonUtil.setAppContext(context.getApplicationContext());
        String action = intent.getAction();
        final CollectorCommand command;
        if (CollectorConstants.ACTION_START.equals(action)) {
            CollectorSettings.setRunningCollector(context, context.getPackageName());
            CollectorDebug.loadDebugConfig(context, new CollectorArgument());
            return;
        } else if (CollectorConstants.ACTION_STOP.equals(action)) {
            CollectorSettings.removeRunningCollector(context);
            return;
        } else if (CollectorConstants.ACTION_DO_COLLECT.equals(action)
                || CollectorConstants.ACTION_CONNECT_CHARGER.equals(action)
                || CollectorConstants.ACTION_LOG_CMP.equals(action)) {
            command = new CollectDataCommand();
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            command = new InventoryChangeCommand();
        } else {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // goAsync keeps the broadcast open after onReceive returns; without it the process could
        // be killed while the worker is still running.
        final PendingResult result = goAsync();
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    command.executeCmd(appContext, new CommandArgument(intent));
                } finally {
                    result.finish();
                }
            }
        });
    }
}
