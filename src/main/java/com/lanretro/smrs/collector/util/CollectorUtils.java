/*
 * Helpers shared by the commands: wrappers over CollectorSettings, the expiry cutoff, a count of
 * saved package rows, and two string lists kept in settings. Per-package digests are stored under
 * "digests_" plus the package name, and logged items are stored under one key. Both are joined
 * with a newline, so neither digests nor items may contain a newline.
 */
package com.lanretro.smrs.collector.util;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lanretro.smrs.collector.CollectorSettings;
import com.lanretro.smrs.collector.data.inventory.SmrsAndroidPackageData;
import com.lanretro.smrs.collector.provider.LocalContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectorUtils {

    private static final String KEY_DIGESTS_PREFIX = "digests_";
    private static final String KEY_LOGGED_ITEMS = "logged_items";
    private static final String SEPARATOR = "\n";

    /**
     * Collected data older than this many days is deleted.
     */
    private static final int DATA_EXPIRE_DAYS = 7;

    public static void broadcast(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    public static void writeSettingBool(Context context, String key, boolean value) {
        CollectorSettings.putSetting(context, key, value);
    }

    public static boolean readSettingBool(Context context, String key, boolean defValue) {
        return CollectorSettings.getSettingBool(context, key, defValue);
    }

    public static void writeSettingLong(Context context, String key, long value) {
        CollectorSettings.putSetting(context, key, value);
    }

    public static long getTimeCollectorDataExpiredBefore(Context context) {
        // The int count is widened to long before multiplying, giving 7 * 86400000 = 604800000 ms
        // back from now.
        return System.currentTimeMillis() - DATA_EXPIRE_DAYS * AlarmManager.INTERVAL_DAY;
    }

    /**
     * The number of saved package rows.
     */
    public static long getInventoryCount(Context context) {
        long count = 0;
        // count(*) as the projection yields a single row with one column; with no rows saved, it
        // holds 0.
        Cursor c = LocalContentProvider.getContentProvider(context).query(
                SmrsAndroidPackageData.CONTENT_PACKAGE_INFO_URI, new String[] {
                    "count(*)"
                }, null, null, null);
        // A null cursor leaves the count at 0.
        if (c != null) {
            if (c.moveToNext()) {
                count = c.getLong(0);
            }
            c.close();
        }
        return count;
    }

    /**
     * Keeps the digests of an installed package for the entry saved when it is removed. A null
     * digest is kept as an empty string.
     */
    public static void putDigestsCache(String pkgName, Context context, String[] digests) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digests.length; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            // Digests {"a", null, "c"} are stored as "a\n\nc".
            if (digests[i] != null) {
                sb.append(digests[i]);
            }
        }
        CollectorSettings.putSetting(context, KEY_DIGESTS_PREFIX + pkgName, sb.toString());
    }

    /**
     * Returns null when no digests are cached for the package; an empty digest comes back null.
     */
    public static String[] getDigestsCache(String pkgName, Context context) {
        String value = CollectorSettings.getSettingString(context, KEY_DIGESTS_PREFIX + pkgName);
        if (value == null) {
            return null;
        }
        // The -1 limit keeps trailing empty strings, so "a\nb\n" splits into three parts and the
        // third becomes null; without the limit, the array would shrink to two.
        String[] digests = value.split(SEPARATOR, -1);
        for (int i = 0; i < digests.length; i++) {
            if (digests[i].length() == 0) {
                digests[i] = null;
            }
        }
        return digests;
    }

    public static void deleteDigestsCache(String pkgName, Context context) {
        CollectorSettings.removeSetting(context, KEY_DIGESTS_PREFIX + pkgName);
    }

    /**
     * Items logged since the last runtime record, in the order they came.
     */
    public static List<String> getLoggedItems(Context context) {
        String value = CollectorSettings.getSettingString(context, KEY_LOGGED_ITEMS);
        if (value == null) {
            return new ArrayList<String>();
        }
        // Arrays.asList gives a fixed-size list, and split without a limit drops trailing empty
        // items, so a stored value of "x\n" reads as one item.
        return Arrays.asList(value.split(SEPARATOR));
    }

    public static void addLoggedItem(Context context, String item) {
        String value = CollectorSettings.getSettingString(context, KEY_LOGGED_ITEMS);
        // Each call reads, appends to and writes back the whole string, so the stored value grows
        // until clearLoggedItems removes the key.
        CollectorSettings.putSetting(context, KEY_LOGGED_ITEMS,
                value == null ? item : value + SEPARATOR + item);
    }

    public static void clearLoggedItems(Context context) {
        CollectorSettings.removeSetting(context, KEY_LOGGED_ITEMS);
    }
}
