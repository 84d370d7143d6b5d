/*
 * Checks how the collector records package changes from package broadcasts sent through
 * CollectorHost under Robolectric. Before every test, setUp starts a fresh host, installs one APK
 * built with a signature file and sends START. Package rows are then read back from the provider,
 * and their indexes are resolved to strings with CollectorHost.name. The tests cover an add
 * followed by a remove, the replacing extra, changes to the collector's own package, and the
 * inventory row limit.
 */
package com.lanretro.smrs.collector.handler.cmd;

import static com.lanretro.smrs.collector.CollectorHost.name;
import static com.lanretro.smrs.collector.CollectorHost.packageIntent;
import static com.lanretro.smrs.collector.CollectorHost.packageRows;
import static com.lanretro.smrs.collector.CollectorHost.perform;
import static com.lanretro.smrs.collector.CollectorHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.lanretro.smrs.collector.CollectorConstants;
import com.lanretro.smrs.collector.CollectorHost;
import com.lanretro.smrs.collector.CollectorSettings;
import com.lanretro.smrs.collector.data.DataWriter;
import com.lanretro.smrs.collector.data.inventory.SmrsAndroidPackageData;
import com.lanretro.smrs.collector.provider.LocalContentProvider;
import com.lanretro.smrs.collector.util.CollectorUtils;
import com.lanretro.smrs.model.SmrsData;
import com.lanretro.util.ApkHasher;
import com.lanretro.util.CommonUtil;
import com.lanretro.util.TestZips;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InventoryChangeCommandTest {

    private Context context;
    private File apk;
    private String pkgName;

    @Before
    public void setUp() throws Exception {
        context = CollectorHost.startHost();
        // The APK holds only a META-INF/CERT.SF entry whose SHA1-Digest-Manifest value is the
        // digest the added row should carry. installApk strips ".apk" from the file name, so the
        // package is named com.example.one.
        apk = TestZips.write(new File(context.getCacheDir(), "com.example.one.apk"),
                "META-INF/CERT.SF", "Signature-Version: 1.0\nSHA1-Digest-Manifest: bWFuaWZlc3Q=\n");
        pkgName = CollectorHost.installApk(context, apk);
        // The collector is started before any package action, as in the host's default run of
        // START,POWER_CONNECTED.
        perform(context, "START");
    }

    @Test
    public void addedThenRemovedThroughReceiver() throws Exception {
        perform(context, "ADDED:" + pkgName);
        // get(0) relies on the ADDED broadcast having written the first package row.
        SmrsData.AppPackage added = packageRows(context).get(0);
        assertEquals(SmrsData.AppPackage.EnumInstallType.INSTALL, added.getInstallType());
        assertEquals(pkgName, name(context, added.getNameIndex()));
        // The digest index is expected to resolve to the value exactly as written in CERT.SF.
        assertEquals("bWFuaWZlc3Q=", name(context, added.getDigestIndex()));
        assertEquals(CommonUtil.byte2hex(ApkHasher.getSingularSha2(apk.getPath()), false),
                name(context, added.getSfHashIndex()));
        assertEquals(CommonUtil.byte2hex(ApkHasher.getFileSha2(apk), false),
                name(context, added.getFileHashIndex()));

        // REMOVED deletes the package from the package manager before its broadcast, so the APK
        // can no longer be read. The removed row can therefore match the added row's hash indexes
        // only through the digests cached at add time, and that cache entry should be gone
        // afterwards.
        perform(context, "REMOVED:" + pkgName);
        List<SmrsData.AppPackage> rows = packageRows(context);
        assertEquals(2, rows.size());
        SmrsData.AppPackage removed = rows.get(1);
        assertTrue(removed.getRemoved() && removed.getLogItem());
        assertEquals(SmrsData.AppPackage.EnumInstallType.REMOVE, removed.getInstallType());
        assertEquals(added.getNameIndex(), removed.getNameIndex());
        assertEquals(added.getDigestIndex(), removed.getDigestIndex());
        assertEquals(added.getSfHashIndex(), removed.getSfHashIndex());
        assertEquals(added.getFileHashIndex(), removed.getFileHashIndex());
        assertNull(CollectorUtils.getDigestsCache(pkgName, context));
    }

    @Test
    public void replacingExtraSkipsAddedAndRemovedButNotReplaced() throws Exception {
        // Both broadcasts carry EXTRA_REPLACING true and are expected to write no row. REPLACED,
        // whose intent also sets the extra to true, still writes an UPDATE row.
        send(context, packageIntent(Intent.ACTION_PACKAGE_ADDED, pkgName, true));
        send(context, packageIntent(Intent.ACTION_PACKAGE_REMOVED, pkgName, true));
        assertEquals(0, packageRows(context).size());

        perform(context, "REPLACED:" + pkgName);
        assertEquals(SmrsData.AppPackage.EnumInstallType.UPDATE,
                packageRows(context).get(0).getInstallType());
    }

    @Test
    public void changesOfTheRunningCollectorPackage() throws Exception {
        String self = context.getPackageName();
        // getBroadcastIntents holds every broadcast the app sent, so the loop ORs over all of them
        // to find ACTION_DO_KILL_SMRSD, the action that SmrsUtils.killSmrsd sends.
        perform(context, "REPLACED:" + self);
        boolean killed = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            killed |= CollectorConstants.ACTION_DO_KILL_SMRSD.equals(intent.getAction());
        }
        assertTrue(killed);

        // Removing the collector's own package is expected to clear the running-collector setting
        // for it.
        perform(context, "REMOVED:" + self);
        assertFalse(CollectorSettings.isCollectorRunningOnPackage(self, context));
    }

    @Test
    public void noRowIsAddedAboveTheInventoryLimit() throws Exception {
        // One ContentValues of gzipped empty data is reused to fill the provider up to exactly
        // MAX_INVENTORY_COUNT rows.
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("data", DataWriter.gzip(new byte[0]));
        for (int i = 0; i < CollectorConstants.MAX_INVENTORY_COUNT; i++) {
            LocalContentProvider.getContentProvider(context).insert(
                    SmrsAndroidPackageData.CONTENT_PACKAGE_INFO_URI, values);
        }
        // At the limit, one more row still goes in. With a limit of 3, for example, ADDED makes 4
        // rows and REPLACED leaves the count at 4.
        perform(context, "ADDED:" + pkgName);
        assertEquals(CollectorConstants.MAX_INVENTORY_COUNT + 1, CollectorUtils.getInventoryCount(context));
        perform(context, "REPLACED:" + pkgName);
        assertEquals(CollectorConstants.MAX_INVENTORY_COUNT + 1, CollectorUtils.getInventoryCount(context));
    }
}
