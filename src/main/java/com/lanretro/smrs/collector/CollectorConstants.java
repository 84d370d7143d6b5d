/*
 * Holds the shared constants of the collector: custom intent action strings, alarm-state and task
 * codes, size limits, and the names and keys of stored preferences. Because it implements
 * CollectorCommonConst, code that refers to these constants through this class also sees the ones
 * that interface declares.
 */
package com.lanretro.smrs.collector;

import com.lanretro.starmobile.ncw_if.CollectorCommonConst;

public class CollectorConstants implements CollectorCommonConst {
    
    /**
     * Alarm-state codes, with 0 as the default, 1 for start and 2 for cancel.
     */
    public static final int DEFAULT_ALARM = 0;
    public static final int START_ALARM = 1;
    public static final int CANCEL_ALARM = 2;
    
    /**
     * Action that CollectorDebug broadcasts when a loaded debug file changes the collect or upload
     * duration.
     */
    public static final String ACTION_ALARM_ISSUE = "com.lanretro.smrs.collector.intent.action.ALARM_NOT_WORKING";
    
    /**
     * Start and stop actions for the collector.
     */
    public static final String ACTION_START = "com.lanretro.smrs.collector.START";
    public static final String ACTION_STOP = "com.lanretro.smrs.collector.STOP";
    
    /**
     * Actions asking for a data collection, an upload, or for smrsd to be killed.
     */
    public static final String ACTION_DO_COLLECT = "com.lanretro.smrs.collector.COLLECT_DATA";
    public static final String ACTION_DO_UPLOAD = "com.lanretro.smrs.collector.UPLOAD_DATA";
    public static final String ACTION_DO_KILL_SMRSD = "com.lanretro.smrs.collector.KILL_SMRSD";
    
    /**
     * Integer codes for the two task kinds, upload and collect; the values are distinct.
     */
    public static final int UPLOAD  =1;    
    public static final int COLLECT = 2; 
    
    public static final String ALARM_CALL    = "alarmcall";
    public static final String ALARM_ACTION  = "alarmAction";
    public static final String DATABASE_SIZE = "ncw_db_size";
    
    /**
     * Data version number; it is fixed here and has no other meaning in this code.
     */
    public static final int DATA_VERSION = 30330018;
        
    // define static intent
    public static final String ACTION_SMS_CHANGED ="com.lanretro.smrs.collector.intent.action.SMS_CHANGED";
    public static final String ACTION_CALL_CHANGED="com.lanretro.smrs.collector.intent.action.CALL_CHANGED";
    public static final String ACTION_APK_SUBMIT="com.lanretro.smrs.collector.intent.action.SUBMIT_DATA";
    public static final String ACTION_BATTERY_CHANGE = "com.lanretro.smrs.collector.intent.action.BATTERY_CHANGED";
    public static final String ACTION_CONNECT_CHARGER = "com.lanretro.smrs.collector.intent.action.POWER_CONNECTED";
    public static final String ACTION_DISCONNECT_CHARGER = "com.lanretro.smrs.collector.intent.action.POWER_DISCONNECTED";
    public static final String ACTION_HEALTH_LEVEL_CHANGE = "com.lanretro.smrs.collector.intent.action.HEALTH_LEVEL_CHANGE";
    /**
     * Unlike the other actions here, this one uses the android.intent.action prefix rather than
     * the collector's own package prefix.
     */
    public static final String ACTION_LOG_CMP = "android.intent.action.SMRS_LOGMONITOR";

    /**
     * Integer codes above 1000, so they don't clash with the small codes above.
     */
    public static final int WHAT_PROC_FILE_CHANGE = 1001;
    public static final int WHAT_COLLECTOR_INTENT = 1002;
    
    public static final String EXTRA_HEALTH_LEVEL = "extra.data.health.level";
    
    /**
     * Byte sizes are computed in int arithmetic and then widened to long, e.g. 10 * 1024 * 1024 =
     * 10485760 bytes.
     */
    public static final long   MAX_UPLOAD_SIZE  = 10 * 1024* 1024; // 10 M
    public static final long   CAUTION_UPLOAD_SIZE  = 5 * 1024* 1024; // 5 M
    public static final long   VACUUM_LIMIT  = 4 * 1024* 1024; // 4 M
    
    /**
     * Preference key and file name for collector data kept in shared preferences.
     */
    public static final String OP_LAST_UPLOAD_TIME = "op_last_uploadtime";
    public static final String COLLECTOR_PREFERENCE_NAME = "ncw_collector";
    
    // Battery information
    public static final String BATTERY_TIME = "battery_time";
    public static final String SYSTEM_BATTERY_USE = "system_battery";
    public static final String HOST_BATTERY_USE = "host_battery";
    
    /**
     * Key for battery usage recorded per process.
     */
    public static final String BATTERY_PROCS = "battery_PROCS";
    // Runtime Info
    public static final String RUNTIME_PREFERENCES = "Smrs_Runtime_PREFERENCES";
    /**
     * Runtime-info entries are stored under this prefix, and a separate key holds the index.
     */
    public static final String PREF_KEY_RUNTIME_INFO_PREFIX = "RuntimeInfo_";
    public static final String PREF_KEY_RUNTIME_INFO_INDEX = "RuntimeInfoIndex";
    
    public static final String MONITOR_PACKAGE_NAME = "com.lanretro.monitor";
    
    //Package info
    public static final String NUMBER_OF_PACKAGE_INFO = "pkg_info_cnt";
    //Runtime info
    public static final String NUMBER_OF_RUNTIME_INFO = "runtime_info_cnt";
    
    /**
     * Upper bound on inventory entries.
     */
    public static final int MAX_INVENTORY_COUNT = 1200;
    public static final String SETTING_COLLECTOR = "com.symnatec.smrs.collector.Setting";
}
