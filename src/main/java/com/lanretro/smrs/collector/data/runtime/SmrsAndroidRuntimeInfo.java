package com.lanretro.smrs.collector.data.runtime;

import android.net.Uri;

import com.lanretro.smrs.collector.provider.CollectorDataProvider;

/**
 * Runtime records: a row holds the collecting time and the gzipped RuntimeInfo.
 */
public class SmrsAndroidRuntimeInfo {
    public static final Uri CONTENT_RUNTIME_INFO_URI = Uri.parse("content://"
            + CollectorDataProvider.AUTHORITY + "/runtime_info");
}
