package com.lanretro.smrs.collector.provider;

import android.content.Context;

/**
 * Gives the collector's commands the data provider of their application directly, without a
 * content resolver.
 */
public class LocalContentProvider {

    private static Context sAppContext = null;
    private static CollectorDataProvider sProvider = null;

    public static synchronized CollectorDataProvider getContentProvider(Context context) {
        Context appContext = context.getApplicationContext();
        if (sProvider == null || sAppContext != appContext) {
            CollectorDataProvider provider = new CollectorDataProvider();
            provider.attachInfo(appContext, null);
            sProvider = provider;
            sAppContext = appContext;
        }
        return sProvider;
    }
}
