/*
 * Handles package added, replaced and removed broadcasts. It takes the package name after the
 * first colon of the intent data, so "package:a.b" gives "a.b". Before any gating, it clears the
 * running collector and smrsd settings when the collector host is removed. It kills smrsd when
 * this app itself, as host, is added or replaced. It drops the remove and add halves of a
 * replacement, then stops if collection is disabled or throttled. Otherwise it builds one
 * AppPackage record, REMOVE from cached digests or INSTALL or UPDATE from freshly generated
 * package information, and saves it while the inventory count is within MAX_INVENTORY_COUNT.
 */
package com.lanretro.smrs.collector.handler.cmd;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanretro.smrs.collector.CollectorConstants;
import com.lanretro.smrs.collector.CollectorProxy;
import com.lanretro.smrs.collector.CollectorSettings;
import com.lanretro.smrs.collector.data.DataWriter;
import com.lanretro.smrs.collector.handler.CollectorCommand;
import com.lanretro.smrs.collector.handler.CommandArgument;
import com.lanretro.smrs.collector.inventory.InventoryGenerator;
import com.lanretro.smrs.collector.util.CollectorUtils;
import com.lanretro.smrs.model.SmrsData;
import com.lanretro.smrs.model.extra.StringIndexHelper;
import com.lanretro.smrs.util.SmrsUtils;

import java.io.IOException;

public class InventoryChangeCommand extends CollectorCommand {

    @Override
    protected void execute(Context context, CommandArgument args) {
        // A null intent does nothing. Both checked exceptions from processing are logged and not
        // rethrown.
        if (args.mIntent != null) {
            try {
                processInventoryChange(context, args.mIntent);
            } catch (PackageManager.NameNotFoundException e) {
                log(context, Log.ERROR,
                        "Inventory Change process fail:" + e.getMessage(), e);
            } catch (IOException e) {
                log(context, Log.ERROR,
                        "Inventory Change process fail:" + e.getMessage(), e);
            }
        }
    }

    /**
     * Handles a package added, replaced or removed broadcast and saves the matching package entry.
     */
    private void processInventoryChange(Context context, Intent intent)
            throws PackageManager.NameNotFoundException, IOException {

        String action = intent.getAction();
        if (action != null) {
            String dataString = intent.getDataString();
            if (dataString != null) {
                // Without a colon in the data string the broadcast is ignored.
                int index = dataString.indexOf(":");
                if (index >= 0) {
                    String pkgName = dataString.substring(index + 1);
                    boolean enabled = CollectorProxy.isEnableAll(context);

                    boolean isReplaced = action.equals(Intent.ACTION_PACKAGE_REPLACED);
                    boolean ownSelf = context.getPackageName().equals(
                            pkgName);

                    boolean isRemoved = action.equals(Intent.ACTION_PACKAGE_REMOVED);
                    boolean isAdded = action.equals(Intent.ACTION_PACKAGE_ADDED);

                    // This host bookkeeping runs before the enabled and throttle checks, so it
                    // happens even when collection is off.
                    if (isRemoved) {
                        if (CollectorSettings.isCollectorRunningOnPackage(pkgName, context)) {
                            log(context, Log.INFO, "Current collector host:'" + pkgName
                                    + "' removed! Set running NCW to null.");
                            CollectorSettings.removeRunningCollector(context);
                            CollectorSettings.removeRunningSmrsd(context);
                        }
                    }

                    if (isReplaced) {
                        if (CollectorSettings.isCollectorRunningOnPackage(pkgName, context)) {
                            log(context, Log.INFO, "replaced:'" + pkgName + "' ! killSmrsd.");
                            // smrsd is killed only when the changed package is this app and the
                            // collector runs on it.
                            if (ownSelf) {
                                SmrsUtils.killSmrsd(context);
                            }
                        }
                    }

                    if (isAdded) {
                        if (CollectorSettings.isCollectorRunningOnPackage(pkgName, context)) {
                            log(context, Log.INFO, "adding:'" + pkgName + "' ! killSmrsd.");
                            if (ownSelf) {
                                SmrsUtils.killSmrsd(context);
                            }
                        }
                    }

                    Boolean isReplacing = null;
                    // A missing EXTRA_REPLACING value leaves isReplacing null, which counts as not
                    // replacing.
                    if (intent.getExtras().get(Intent.EXTRA_REPLACING) != null) {
                        isReplacing = (Boolean) intent.getExtras().get(Intent.EXTRA_REPLACING);
                    }

                    // Removing and adding are duplicate actions when a package is being replaced.
                    if (isReplacing != null && isReplacing) {
                        if (isRemoved) {
                            log(context, Log.INFO, "ignore replaced removing .");
                            return;
                        } else if (isAdded) {
                            log(context, Log.INFO, "ignore replaced adding.");
                            return;
                        }
                    }

                    // Disabled or throttled collection stops here, after the host bookkeeping and
                    // kill steps above have already run.
                    if (!enabled || CollectorSettings.isThrottled(context)) {
                        return;
                    }

                    if (isAdded) {
                        // A fresh install discards any digests cached under this name. The removal
                        // path reads that cache, so stale entries would mislabel a later removal.
                        CollectorUtils.deleteDigestsCache(pkgName, context);
                    }

                    long savedCnt = CollectorUtils.getInventoryCount(context);

                    SmrsData.AppPackage appInfo = null;
                    if (isAdded || isRemoved || isReplaced) {
                        // A count equal to MAX_INVENTORY_COUNT still allows one more record.
                        if (savedCnt <= CollectorConstants.MAX_INVENTORY_COUNT) {
                            if (isRemoved) {

                                // A removal is logged as its own item, with the name index and
                                // the cached digests of the removed package.
                                SmrsData.AppPackage.Builder rb = SmrsData.AppPackage.newBuilder();
                                rb.setChangeTime(System.currentTimeMillis());
                                rb.setRemoved(true);
                                rb.setLogItem(true);

                                rb.setNameIndex(StringIndexHelper.getIndex(pkgName, context));
                                String[] digests = CollectorUtils.getDigestsCache(pkgName, context);
                                // The record is built only when the cache holds at least two
                                // digests: index 0 digest, index 1 SF hash, optional index 2 file
                                // hash. With fewer, appInfo stays null and nothing is saved.
                                if (digests != null && digests.length >= 2) {
                                    rb.setDigestIndex(StringIndexHelper.getIndex(digests[0],
                                            context));
                                    rb.setSfHashIndex(StringIndexHelper.getIndex(digests[1],
                                            context));
                                    if (digests.length >= 3) {
                                        rb.setFileHashIndex(StringIndexHelper.getIndex(digests[2],
                                                context));
                                    }
                                    rb.setInstallType(SmrsData.AppPackage.EnumInstallType.REMOVE);
                                    appInfo = rb.build();
                                    // The cache entry is deleted only after it has been used for a
                                    // removal record.
                                    CollectorUtils.deleteDigestsCache(pkgName, context);
                                }
                            } else if (isAdded) {
                                SmrsData.AppPackage.Builder rb = SmrsData.AppPackage.newBuilder(InventoryGenerator.
                                        createPackageInformation(context, pkgName));
                                rb.setInstallType(SmrsData.AppPackage.EnumInstallType.INSTALL);
                                appInfo = rb.build();
                            } else if (isReplaced) {
                                SmrsData.AppPackage.Builder rb = SmrsData.AppPackage.newBuilder(InventoryGenerator.
                                        createPackageInformation(context, pkgName));
                                rb.setInstallType(SmrsData.AppPackage.EnumInstallType.UPDATE);
                                appInfo = rb.build();
                            }
                        }

                        // appInfo stays null when the count limit is exceeded or a removal had no
                        // usable digests, and then nothing is written.
                        if (appInfo != null) {
                            DataWriter.savePackageInformation(context, appInfo);
                        }

                    }
                }
            }
        }

    }

}
