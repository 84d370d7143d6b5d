/*
 * Compresses serialized records with gzip and stores package entries as rows in the package_info
 * table through the in-process data provider.
 */
package com.lanretro.smrs.collector.data;

import android.content.ContentValues;
import android.content.Context;

import com.lanretro.smrs.collector.data.inventory.SmrsAndroidPackageData;
import com.lanretro.smrs.collector.provider.LocalContentProvider;
import com.lanretro.smrs.model.SmrsData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class DataWriter {

    public static byte[] gzip(byte[] raw) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(raw);
        // close must come before toByteArray, because closing finishes the deflater and writes the
        // gzip trailer; reading the buffer earlier yields a truncated stream.
        gzip.close();
        return out.toByteArray();
    }

    /**
     * Stores one package row: the time now and the gzipped package entry.
     */
    public static void savePackageInformation(Context context, SmrsData.AppPackage appPackage)
            throws IOException {
        ContentValues values = new ContentValues();
        // The keys "time" and "data" must match the package_info column names created in
        // CollectorDataProvider.
        values.put("time", System.currentTimeMillis());
        values.put("data", gzip(appPackage.toByteArray()));
        LocalContentProvider.getContentProvider(context).insert(
                SmrsAndroidPackageData.CONTENT_PACKAGE_INFO_URI, values);
    }
}
