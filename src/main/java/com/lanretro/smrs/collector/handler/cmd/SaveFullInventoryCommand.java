/*
 * Walks the installed packages once, builds each package's entry with InventoryGenerator and saves
 * it through DataWriter, up to MAX_INVENTORY_COUNT saved entries. A boolean setting marks the run
 * as done, so later calls return at once.
 */
package com.lanretro.smrs.collector.handler.cmd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanretro.smrs.collector.CollectorConstants;
import com.lanretro.smrs.collector.data.DataWriter;
import com.lanretro.smrs.collector.handler.CollectorCommand;
import com.lanretro.smrs.collector.handler.CommandArgument;
import com.lanretro.smrs.collector.inventory.InventoryGenerator;
import com.lanretro.smrs.collector.util.CollectorUtils;

import java.io.IOException;
import java.util.List;

/**
 * Saves one package entry for each installed package, once until "full_inventory_saved" is
 * cleared.
 */
public class SaveFullInventoryCommand extends CollectorCommand {

    private static final String FULL_INVENTORY_SAVED = "full_inventory_saved";

    @Override
    protected void execute(Context context, CommandArgument args) {
        if (CollectorUtils.readSettingBool(context, FULL_INVENTORY_SAVED, false)) {
            return;
        }
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        int saved = 0;
        for (PackageInfo pi : packages) {
            // Only successful saves count toward the cap, so failed packages do not use up places.
            if (saved >= CollectorConstants.MAX_INVENTORY_COUNT) {
                break;
            }
            try {
                DataWriter.savePackageInformation(context,
                        InventoryGenerator.createPackageInformation(context, pi.packageName));
                saved++;
            } catch (PackageManager.NameNotFoundException e) {
                log(context, Log.ERROR, "Save inventory fail:" + e.getMessage(), e);
            } catch (IOException e) {
                log(context, Log.ERROR, "Save inventory fail:" + e.getMessage(), e);
            }
        }
        // The flag is set even when packages failed or the cap cut the list short, so this command
        // does not retry those packages.
        CollectorUtils.writeSettingBool(context, FULL_INVENTORY_SAVED, true);
    }
}
