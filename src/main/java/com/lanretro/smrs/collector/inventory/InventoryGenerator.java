package com.lanretro.smrs.collector.inventory;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanretro.smrs.collector.util.CollectorUtils;
import com.lanretro.smrs.model.SmrsData;
import com.lanretro.smrs.model.extra.StringIndexHelper;
import com.lanretro.util.ApkHasher;
import com.lanretro.util.CommonUtil;

import java.io.File;
import java.util.List;

public class InventoryGenerator {

    /**
     * A package entry of an installed package. Where its APK can be read, it carries the first
     * SHA1 manifest digest, the singular .SF SHA-256 and the file SHA-256, which are also cached
     * for the entry saved when the package is removed.
     */
    public static SmrsData.AppPackage createPackageInformation(Context context, String pkgName)
            throws PackageManager.NameNotFoundException {
        PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);
        SmrsData.AppPackage.Builder builder = SmrsData.AppPackage.newBuilder();
        builder.setChangeTime(System.currentTimeMillis());
        builder.setNameIndex(StringIndexHelper.getIndex(pkgName, context));
        builder.setVersionCode(pi.versionCode);
        if (pi.applicationInfo != null && pi.applicationInfo.sourceDir != null) {
            File apk = new File(pi.applicationInfo.sourceDir);
            if (apk.isFile() && apk.canRead()) {
                List<String> manifestDigests = ApkHasher.getSha1ManifestDigests(apk.getPath());
                String[] digests = new String[] {
                        manifestDigests.isEmpty() ? null : manifestDigests.get(0),
                        CommonUtil.byte2hex(ApkHasher.getSingularSha2(apk.getPath()), false),
                        CommonUtil.byte2hex(ApkHasher.getFileSha2(apk), false)
                };
                builder.setDigestIndex(StringIndexHelper.getIndex(digests[0], context));
                builder.setSfHashIndex(StringIndexHelper.getIndex(digests[1], context));
                builder.setFileHashIndex(StringIndexHelper.getIndex(digests[2], context));
                CollectorUtils.putDigestsCache(pkgName, context, digests);
            }
        }
        return builder.build();
    }
}
