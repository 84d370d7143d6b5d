/*
 * One background thread at a time walks the installed applications and uploads each qualifying APK
 * with submitApk, which is a single HTTP POST. mThread is the shared state: startThread sets it,
 * and stopThread clears it. The running thread compares mThread with itself through isStopped
 * before each package, so a stop, or a newer thread taking its place, ends the loop at the next
 * package and not in the middle of an upload. The done-mark is written only after a 200 answer, so
 * a failed or rejected upload is tried again on a later run.
 */
package com.lanretro.starmobile.apksubmit;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.lanretro.smrs.collector.CollectorSettings;
import com.lanretro.smrs.collector.util.CollectorUtils;
import com.lanretro.util.ApkHasher;
import com.lanretro.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Submits the APKs of the installed non-system packages to the collector URL, one thread at a
 * time, while the device is charging. An APK is submitted once; its SHA-256 is kept in settings.
 */
public class ApkIntentHandle {

    private static final String APK_SUBMITTED_PREFIX = "apk_submitted_";

    private static ApkIntentHandle sInstance = null;

    private Thread mThread = null;

    public static synchronized ApkIntentHandle getInstance() {
        if (sInstance == null) {
            sInstance = new ApkIntentHandle();
        }
        return sInstance;
    }

    /**
     * Starts the submission thread unless it already runs.
     */
    public synchronized void startThread(Context context) {
        // A live thread is left alone. A thread whose run has ended, or one cleared by stopThread,
        // is replaced by a new one.
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        // The thread keeps the application context, not the caller's context, which may be
        // short-lived.
        final Context appContext = context.getApplicationContext();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                submitApks(appContext);
            }
        }, "ApkSubmit");
        mThread.start();
    }

    /**
     * The running thread stops before its next APK.
     */
    public synchronized void stopThread() {
        mThread = null;
    }

    private synchronized boolean isStopped() {
        // True when mThread is null after stopThread, or when it points to a newer thread that
        // startThread created after a stop.
        return mThread != Thread.currentThread();
    }

    private void submitApks(Context context) {
        String url = CollectorSettings.getCollectorUrl(context);
        if (url == null) {
            return;
        }
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            // This is checked once per package, so the upload in progress finishes first. Losing
            // charge mid-list ends the run, and the rest waits for the next start.
            if (isStopped() || !ChargingStateObserver.getChargingState(context)) {
                CommonUtil.logi("apk submission stopped.");
                return;
            }
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || app.sourceDir == null) {
                continue;
            }
            File apk = new File(app.sourceDir);
            if (!apk.isFile() || !apk.canRead()) {
                continue;
            }
            String sha2 = CommonUtil.byte2hex(ApkHasher.getFileSha2(apk), false);
            // The key is the hex digest, not the package name. An identical APK under another
            // package, or one already sent, is skipped.
            if (sha2 == null || CollectorUtils.readSettingBool(context, APK_SUBMITTED_PREFIX + sha2, false)) {
                continue;
            }
            try {
                if (submitApk(url, app.packageName, sha2, apk)) {
                    // A non-200 answer, or an IOException caught below, leaves the key unset, so
                    // that APK is submitted again next time.
                    CollectorUtils.writeSettingBool(context, APK_SUBMITTED_PREFIX + sha2, true);
                }
            } catch (IOException e) {
                CommonUtil.logi("submit apk " + app.packageName + " failed", e);
            }
        }
    }

    /**
     * POSTs the APK's bytes with the package name and its hex SHA-256 as query parameters. True
     * when the server answers 200.
     */
    private boolean submitApk(String url, String pkgName, String sha2, File apk) throws IOException {
        String query = (url.indexOf('?') >= 0 ? "&" : "?") + "pkg="
                + URLEncoder.encode(pkgName, "UTF-8") + "&sha2=" + sha2;
        HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The body length is fixed to the file size, so the APK is streamed in chunks and not
            // buffered whole in memory.
            conn.setFixedLengthStreamingMode(apk.length());
            OutputStream out = conn.getOutputStream();
            InputStream in = new FileInputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                int count = in.read(buffer);
                // The loop runs until read returns -1. For an empty file it never runs, and a
                // zero-length body is posted.
                while (count > 0) {
                    out.write(buffer, 0, count);
                    count = in.read(buffer);
                }
            } finally {
                in.close();
                out.close();
            }
            // The response code is read only after the output stream is closed and the whole body
            // has been sent.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            conn.disconnect();
        }
    }
}
