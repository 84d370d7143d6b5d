package com.lanretro.smrs.collector.data.inventory;

import android.net.Uri;

import com.lanretro.smrs.collector.provider.CollectorDataProvider;

/**
 * Package records: a row holds the change time and the gzipped AppPackage.
 */
public class SmrsAndroidPackageData {
    public static final Uri CONTENT_PACKAGE_INFO_URI = Uri.parse("content://"
            + CollectorDataProvider.AUTHORITY + "/package_info");
}
