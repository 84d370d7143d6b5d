package com.lanretro.smrs.collector;

import android.content.Context;

/**
 * Tells the commands whether the collector may run in this package.
 */
public class CollectorProxy {

    /**
     * True when the collector runs on this package and this data version is not below the
     * minimum version set by the server.
     */
    public static boolean getRealState(Context context) {
        return CollectorSettings.isCollectorRunningOnPackage(context.getPackageName(), context)
                && CollectorConstants.DATA_VERSION >= CollectorSettings.getMinVersion(context);
    }

    public static boolean isEnableAll(Context context) {
        return getRealState(context);
    }
}
