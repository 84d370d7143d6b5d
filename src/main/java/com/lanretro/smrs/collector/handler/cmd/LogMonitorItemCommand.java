/*
 * Appends the log item carried by a log broadcast to the logged items kept in settings, which
 * DataBuilder reads into the next runtime record.
 */
package com.lanretro.smrs.collector.handler.cmd;

import android.content.Context;

import com.lanretro.smrs.collector.CollectorConstants;
import com.lanretro.smrs.collector.handler.CollectorCommand;
import com.lanretro.smrs.collector.handler.CommandArgument;
import com.lanretro.smrs.collector.util.CollectorUtils;

/**
 * Adds the log item of a SMRS_LOGMONITOR broadcast to the items of the next runtime record.
 */
public class LogMonitorItemCommand extends CollectorCommand {

    public static final String EXTRA_LOG_ITEM = "extra.data.log.item";

    @Override
    protected void execute(Context context, CommandArgument args) {
        // Only the log action is handled, so the command ignores a null intent or any other
        // broadcast.
        if (args.mIntent != null && CollectorConstants.ACTION_LOG_CMP.equals(args.mIntent.getAction())) {
            String item = args.mIntent.getStringExtra(EXTRA_LOG_ITEM);
            // A broadcast without the extra adds nothing.
            if (item != null) {
                CollectorUtils.addLoggedItem(context, item);
            }
        }
    }
}
