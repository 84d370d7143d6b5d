package com.lanretro.smrs.collector.handler;

import android.content.Context;
import android.util.Log;

import com.lanretro.smrs.collector.CollectorSettings;
import com.lanretro.util.CommonUtil;

/**
 * A job of the collector, run by executeCmd.
 */
public abstract class CollectorCommand {

    private static final String TAG = "Smrs";

    protected abstract void execute(Context context, CommandArgument args);

    public void executeCmd(Context context, CommandArgument args) {
        execute(context, args);
    }

    /**
     * The debug setting of the app context, false while there is none.
     */
    protected boolean isDebug() {
        Context context = CommonUtil.getAppContext();
        return context != null && CollectorSettings.isDebug(context);
    }

    protected void log(Context context, int level, String msg) {
        Log.println(level, TAG, msg);
    }

    protected void log(Context context, int level, String msg, Throwable t) {
        Log.println(level, TAG, msg + '\n' + Log.getStackTraceString(t));
    }
}
