package com.lanretro.smrs.collector.handler;

import android.content.Intent;

/**
 * What a command runs on: the broadcast that started it.
 */
public class CommandArgument {
    public Intent mIntent;

    public CommandArgument(Intent intent) {
        mIntent = intent;
    }
}
