/*
 * Tracks whether the battery is charging in a static flag fed by a battery broadcast receiver. The
 * receiver reads the status and plug type from each battery-changed intent and passes the result
 * to setChargingState. setChargingState records only changes and stops the ApkIntentHandle thread
 * when charging ends. checkChargingState registers the receiver if needed, waits a second, then
 * reads the flag; unregisterBatteryObserver removes the receiver so a later check registers it
 * again.
 */
package com.lanretro.starmobile.apksubmit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lanretro.util.CommonUtil;

public class ChargingStateObserver {
	
	/**
	 * Starts false, so a read before any battery broadcast reports not charging.
	 */
	private static volatile boolean m_isBatteryCharging = false;
	private static BroadcastReceiver m_batteryReceiver_inner = null;
	private static BroadcastReceiver m_batteryReceiver = null;

	public static synchronized void setChargingState(boolean isCharging){
		if (m_isBatteryCharging != isCharging ) {
			// Only a change from charging to not charging stops the thread; repeated broadcasts
			// with the same state do nothing.
			if (!isCharging) {
				ApkIntentHandle.getInstance().stopThread();
			}
			CommonUtil.logd("set power state:" + isCharging);			
			m_isBatteryCharging = isCharging;
		}
	}
	
	public static synchronized boolean getChargingState(Context ct){
		return m_isBatteryCharging;
	}
	
	public static boolean checkChargingState(Context ct) {
		checkBatteryObserver(ct);
		
		try {
			// Battery-changed is a sticky broadcast, so a fresh registration receives the current
			// state, and the pause gives the receiver time to record it; an interrupt returns
			// false instead.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			CommonUtil.logi("interrupt when check charging.");
			return false;
		}

		return getChargingState(ct);
	}
	
	public static void checkBatteryObserver(Context c){
		if (m_batteryReceiver == null){
			CommonUtil.logi("reg battery observer.");
			try{
				ChargingStateObserver.registerBatteryObserver(c);
			}catch (Exception e){
				CommonUtil.logi("set battery observer failed,may because of register the observer again.");
			}
		}
	}
	
	public static void unregisterBatteryObserver(Context ct) {
		if (m_batteryReceiver != null) {
			CommonUtil.logi("unreg battery observer.");
			try {
				ct.unregisterReceiver(m_batteryReceiver);
			} catch (Exception e) {
				CommonUtil.logi("the receiver is not registered.");
			}
			// Cleared even if unregistering failed, so the next check registers again.
			m_batteryReceiver = null;
		}
	}

	private static void registerBatteryObserver(Context ct) {
		
		// The receiver object is created once and reused for every later registration.
		if (m_batteryReceiver_inner == null) {
			m_batteryReceiver_inner = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int state = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
					BatteryManager.BATTERY_STATUS_UNKNOWN);
					CommonUtil.logi("status: " + state);
					
					int chargingType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
					CommonUtil.logi("plugged: " + chargingType);		
					
					if ( ((state == BatteryManager.BATTERY_STATUS_CHARGING) 
						|| (state == BatteryManager.BATTERY_STATUS_FULL)) 
						&& (chargingType == BatteryManager.BATTERY_PLUGGED_USB) ||
						(chargingType == BatteryManager.BATTERY_PLUGGED_AC)) { 
						ChargingStateObserver.setChargingState(true);
					} else {
						ChargingStateObserver.setChargingState(false);	
					} 
	            }
	        };
		} 
		
        m_batteryReceiver = m_batteryReceiver_inner;
                    
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);             
                
        ct.registerReceiver(m_batteryReceiver, batteryFilter);		
		
	}
}
