package com.lanretro.starmobile.ncw_if;

/**
 * Collector arguments handed between the host app and the collector; CollectorDebug fills them
 * from a debug configuration file.
 */
public class CollectorArgument {
    public boolean debug;
    public boolean traceview;
    public int collectDuration;
    public int uploadDuration;
    public int max_rec;
    public String url;
}
