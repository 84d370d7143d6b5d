/*
 * Switches the collector into debug mode and overrides its timing from a config file in the app's
 * external files directory. A file is used only when the part of its name before the first dot
 * hashes to DIGEST. Its lines give, in order, the collect minutes, the upload minutes, the URL,
 * the maximum record count and an optional minimum upload interval. These values are written into
 * the CollectorArgument and persisted through CollectorSettings, and a broadcast goes out when the
 * timers change. When storage isn't mounted, the stored debug flag is used; when there are no
 * config files, debug is turned off.
 */
package com.lanretro.smrs.collector;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lanretro.smrs.collector.util.CollectorUtils;
import com.lanretro.starmobile.ncw_if.CollectorArgument;
import com.lanretro.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * class for debug
 */
public final class CollectorDebug {
    /**
     * Compared with the CommonUtil.getSHA output for the file-name stem; only an exact match lets
     * a file be read.
     */
    private static final String DIGEST = "D1:08:90:7D:42:37:DC:E8:28:14:26:89:31:D2:B9:1B:B0:6E:DF:84";
    private static final String TAG = "Smrs";
    
    /**
     * Initial environment by local configure file 
     *  @param context the context used to read and store settings
     *  @param collectorArgs the arguments updated from the configure file
     */
    public static void loadDebugConfig(Context context,
            CollectorArgument collectorArgs) {
        // Try to load external configure file,
        // if there is valid configure file, then set all DEBUG as true
        boolean dbDebug = CollectorSettings.isDebug(context);

        // With no mounted external storage, the stored flag is kept and no files are scanned.
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            collectorArgs.debug = dbDebug;
            return;
        }
        
        FilenameFilter filenameFilter = new FilenameFilter() {
            // Accept only *.cltcfg files
            public boolean accept(File dir, String filename) {
                // String.matches needs the whole name to fit, so "a.cltcfg" passes and "a
                // b.cltcfg" fails; a name like "x.y.cltcfg" passes, and its stem becomes "x".
                return filename.matches("\\S+\\.cltcfg");
            }
        };

        // Any failure that escapes the loop, including the directory lookup, goes to the outer
        // catch, which only logs it.
        try {
            // The app's own folder on external storage, which other apps can't write to.
            File[] listFiles = context.getExternalFilesDir(null)
                    .listFiles(filenameFilter);
            // Having no config file both clears debug in the arguments and persists false,
            // overriding the stored flag.
            if (listFiles == null || listFiles.length <= 0) {
                Log.i(TAG, "No debug file found! Set debug to false");
                collectorArgs.debug = false;
                CollectorSettings.setDebug(context, false);
                return;
            }

            // Files are tried in listing order, and the return below makes the first valid one
            // win.
            for (File debugFile : listFiles) {
                BufferedReader reader = null;
                try {
                    String filename = debugFile.getName();
                    if (DIGEST.equals(CommonUtil.getSHA(filename.substring(0,
                    filename.indexOf("."))))) { // Check valid SHA
                        reader = new BufferedReader(new FileReader(
                                debugFile), 256);
                        // The first four lines are read before anything is written, so a missing
                        // or non-numeric line throws, and the file is skipped with no changes.
                        int collectDuration = Integer.valueOf(reader.readLine());
                        int uploadDuration = Integer.valueOf(reader.readLine());
                        String url = reader.readLine();
                        int maxRecords = Integer.valueOf(reader.readLine());
                        // optional minimum upload interval in minutes, 720 if the line is missing
                        try{
                            String minUploadInterval = reader.readLine();
                            if (minUploadInterval != null && minUploadInterval.length() > 0) {
                                // A zero or negative value leaves the stored interval as it was,
                                // while an empty or absent line resets it; a non-numeric line is
                                // only logged.
                                final long minMinutes = Integer.valueOf(minUploadInterval);
                                if (minMinutes > 0) {
                                    CollectorSettings.setUploadMinIntervalMinutes(context, minMinutes);
                                }
                            } else {
                                CollectorSettings.setUploadMinIntervalMinutes(context, 720L);
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "get exp when getting upload interval minimum");
                        }
                        collectorArgs.debug = true;
                        CollectorSettings.setDebug(context, true);
                        // Only positive durations that differ from the current arguments count as
                        // a change.
                        boolean modifiedTimer = false;
                        
                        if(collectDuration > 0) {
                            if (collectorArgs.collectDuration != collectDuration) {
                                modifiedTimer = true;
                            }
                            collectorArgs.collectDuration = collectDuration;
                        }
                        
                        if (uploadDuration > 0) {
                            if (collectorArgs.uploadDuration != uploadDuration) {
                                modifiedTimer = true;
                            }
                            collectorArgs.uploadDuration = uploadDuration;
                        }
                        
                        if (modifiedTimer) {
                            Log.i(TAG, "Modified duration alarm:c:" + collectDuration
                                    + "u:" + uploadDuration);
                            // Sent once, even when both durations changed.
                            CollectorUtils.broadcast(context, CollectorConstants.ACTION_ALARM_ISSUE);
                        }
                        
                        if(collectDuration > 0) collectorArgs.collectDuration = collectDuration;
                        if (uploadDuration > 0) collectorArgs.uploadDuration = uploadDuration;
                        
                        // The URL is stored in the arguments even if it is null, but it is
                        // persisted only when it is longer than five characters.
                        collectorArgs.url = url;
                        // Minutes are converted to milliseconds; if the result is below the stored
                        // minimum, the minimum becomes half the duration, e.g. 2 minutes gives
                        // 120000 ms, and a 300000 ms minimum drops to 60000 ms.
                        if (collectDuration > 0 && collectDuration * 60 * 1000
                                < CollectorSettings.getMinCollectInterval(context)) {
                            CollectorSettings.setMinCollectInterval(context, collectDuration*30*1000);
                        }
                        if (url != null && url.length() > 5)
                            CollectorSettings.setCollectorUrl(context, url);
                        // The record count goes into the arguments as given, but only a positive
                        // count is persisted.
                        collectorArgs.max_rec = maxRecords;
                        if (maxRecords > 0)
                            CollectorSettings.setMaxCollectRecordsCount(context,
                                    maxRecords);
                        // Logged only when debug was not already stored as on.
                        if (!dbDebug)
                            Log.i(TAG, "Debug file loaded! Collect Duration:"
                                    + collectDuration
                                    + " mins, upload interval:"
                                    + uploadDuration
                                    + " mins, maxium records:"
                                    + maxRecords
                                    + " traceview="
                                    + collectorArgs.traceview);
                        return;
                    }
                } catch (NoSuchAlgorithmException e) {
                    CommonUtil.logd("Fail to get algorithm", e);
                } catch (Throwable t) {
                    CommonUtil.logd("Load config fail", t);
                } finally {
                    // Runs even after the return above, so the reader is always closed; a failure
                    // to close it is ignored.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (Throwable t) {
            CommonUtil.logi(TAG, "Debug file load exception:" + t.getMessage(),
                    t);
        }
    }
}
