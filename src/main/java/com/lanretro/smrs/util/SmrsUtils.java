package com.lanretro.smrs.util;

import android.content.Context;

import com.lanretro.smrs.collector.CollectorConstants;
import com.lanretro.smrs.collector.util.CollectorUtils;

public class SmrsUtils {

    /**
     * Asks the smrsd daemon, a separate program, to stop.
     */
    public static void killSmrsd(Context context) {
        CollectorUtils.broadcast(context, CollectorConstants.ACTION_DO_KILL_SMRSD);
    }
}
