package com.lanretro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ApkHasherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String SF_A = "Signature-Version: 1.0\nSHA1-Digest-Manifest: QUFB\n";
    private static final String SF_B = "Signature-Version: 1.0\n";

    private static byte[] sha2(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    private String zip(String... entries) throws Exception {
        return TestZips.write(folder.newFile(), entries).getPath();
    }

    @Test
    public void signatureFileHashesAndManifestDigests() throws Exception {
        String both = zip("META-INF/A.SF", SF_A, "META-INF/b.sf", SF_B, "classes.dex", "x");
        byte[] a = sha2(SF_A.getBytes("UTF-8"));
        byte[] b = sha2(SF_B.getBytes("UTF-8"));
        assertEquals(2, ApkHasher.getSfSha2s(both).size());
        assertArrayEquals(a, ApkHasher.getSfSha2s(both).get(0));
        assertEquals(Arrays.asList("QUFB"), ApkHasher.getSha1ManifestDigests(both));

        byte[] first = a[0] < b[0] ? a : b;
        byte[] second = first == a ? b : a;
        byte[] singular = sha2(first, second);
        assertArrayEquals(singular, ApkHasher.getSingularSha2(both));
        assertArrayEquals(singular, ApkHasher.getSingularSha2(zip("META-INF/B.SF", SF_B, "META-INF/A.SF", SF_A)));
        assertArrayEquals(a, ApkHasher.getSingularSha2(zip("META-INF/A.SF", SF_A)));
        assertArrayEquals(a, ApkHasher.getSingularSha2(zip("META-INF/A.SF", SF_A, "META-INF/C.SF", SF_A)));
        assertNull(ApkHasher.getSingularSha2(zip("classes.dex", "x")));
    }

    @Test
    public void archivesAreClosedAfterHashing() throws Exception {
        String apk = zip("META-INF/A.SF", SF_A);
        ApkHasher.getSfSha2s(apk);
        ApkHasher.getSingularSha2(apk);
        ApkHasher.getSha1ManifestDigests(apk);
        File[] descriptors = new File("/proc/self/fd").listFiles();
        for (File descriptor : descriptors) {
            assertFalse(new File(apk).getCanonicalPath().equals(descriptor.getCanonicalPath()));
        }
    }

    @Test
    public void lockedAppHashCoversSortedSignaturesAndManifest() throws Exception {
        String apk = zip("AndroidManifest.xml", "manifest");
        PackageInfo pinfo = new PackageInfo();
        assertNull(ApkHasher.getLockedAppHash(pinfo, apk));
        pinfo.signatures = new Signature[] {new Signature("0b0c"), new Signature("0a")};
        assertArrayEquals(sha2("0a".getBytes("UTF-8"), "0b0c".getBytes("UTF-8"), "manifest".getBytes("UTF-8")),
                ApkHasher.getLockedAppHash(pinfo, apk));
    }

    @Test
    public void fileDigestsAndBrokenFiles() throws Exception {
        File notZip = folder.newFile();
        Files.write(notZip.toPath(), "plain text".getBytes("UTF-8"));
        assertArrayEquals(sha2("plain text".getBytes("UTF-8")), ApkHasher.getFileSha2(notZip));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest("plain text".getBytes("UTF-8")),
                ApkHasher.getFileMd5(notZip));
        assertTrue(ApkHasher.getSfSha2s(notZip.getPath()).isEmpty());
        assertTrue(ApkHasher.getSha1ManifestDigests(notZip.getPath()).isEmpty());
        assertNull(ApkHasher.getSingularSha2(notZip.getPath()));

        File missing = new File(folder.getRoot(), "missing.apk");
        assertNull(ApkHasher.getFileSha2(missing));
        try {
            ApkHasher.getSfSha2s(missing.getPath());
            fail();
        } catch (RuntimeException expected) {
            // a missing APK throws
        }
    }
}
