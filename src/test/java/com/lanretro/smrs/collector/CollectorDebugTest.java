/*
 * These tests cover CollectorDebug.loadDebugConfig. Each starts from a fresh host with the stored
 * debug flag set to true and external storage mounted. Each test then changes one condition and
 * checks both the CollectorArgument it fills and what CollectorSettings holds afterwards:
 * unmounted storage, a config file only in shared storage, and a config file in the app's own
 * external files folder.
 */
package com.lanretro.smrs.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.lanretro.starmobile.ncw_if.CollectorArgument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class CollectorDebugTest {

    private Context context;
    private CollectorArgument args;

    @Before
    public void setUp() throws Exception {
        context = CollectorHost.startHost();
        args = new CollectorArgument();
        CollectorSettings.setDebug(context, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void unmountedStorageKeepsTheStoredDebugFlag() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the loader leaves both the stored flag and args.debug true, so
        // args takes the stored value.
        CollectorDebug.loadDebugConfig(context, args);
        assertTrue(args.debug);
        assertTrue(CollectorSettings.isDebug(context));
    }

    private static void writeConfig(File dir) throws Exception {
        dir.mkdirs();
        FileWriter config = new FileWriter(new File(dir, "collector.cltcfg"));
        // The file holds five plain lines and nothing else. The tests expect that no field from it
        // reaches args or the settings.
        config.write("1\n1\nhttp://localhost/upload\n10\n5\n");
        config.close();
    }

    @Test
    public void noConfigFileInTheAppFolderTurnsDebugOff() throws Exception {
        // a file that any app could place in shared storage is not read
        writeConfig(Environment.getExternalStorageDirectory());
        CollectorDebug.loadDebugConfig(context, args);
        assertFalse(args.debug);
        assertFalse(CollectorSettings.isDebug(context));
    }

    @Test
    public void configFileFailingTheDigestCheckChangesNothing() throws Exception {
        writeConfig(context.getExternalFilesDir(null));
        // The starting value is made explicit, so the assertion below shows that the file did not
        // set it.
        args.debug = false;

        CollectorDebug.loadDebugConfig(context, args);
        assertFalse(args.debug);
        assertEquals(0, args.collectDuration);
        assertNull(args.url);
        // Unlike the missing-file case, the stored flag stays true, and the URL and interval keep
        // their defaults; the interval is 900 000 ms.
        assertTrue(CollectorSettings.isDebug(context));
        assertNull(CollectorSettings.getCollectorUrl(context));
        assertEquals(15 * 60 * 1000, CollectorSettings.getMinCollectInterval(context));
    }
}
