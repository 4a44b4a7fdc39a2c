/*
 * Schedules a delayed start of MainService after boot when any of eight boot-time preferences is
 * on. The receiver reads the default shared preferences. If at least one flag is true, it sets a
 * wakeup alarm whose PendingIntent starts MainService with ACTION_BOOT.
 */
package com.valdaza.droidx.overclock.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {
	/**
	 * Action set on the scheduled service intent. It is package-visible, so other classes in this
	 * package can match it.
	 */
	static final String ACTION_BOOT = "com.valdaza.droidx.overclock.intent.action.BOOT";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		Boolean start = pref.getBoolean("customCpuAtBoot", false);
		Boolean cpuBoot = pref.getBoolean("setCPUBoot_enabled", false);
		Boolean profile = pref.getBoolean("profiles_enabled", false);
		Boolean startAdvanced = pref.getBoolean("apply_tweaks_on_boot", false);
		Boolean sysctl = pref.getBoolean("apply_sysctl_on_boot", false);
		Boolean setInteractiveGov = pref.getBoolean(
				"set_interactive_governor_at_boot", false);
		Boolean setConservativeGov = pref.getBoolean(
				"set_conservative_governor_at_boot", false);
		Boolean setSmartassGov = pref.getBoolean(
				"set_smartass_governor_at_boot", false);
		if (start || cpuBoot || profile || startAdvanced || setInteractiveGov
				|| setConservativeGov || setSmartassGov || sysctl) {
			// Fire time is elapsedRealtime() + 60000 + boot_time * 1000. With the default "80" the
			// alarm fires 60000 + 80000 = 140000 ms from now. ELAPSED_REALTIME_WAKEUP wakes the
			// device for it. A non-numeric boot_time makes parseInt throw NumberFormatException
			// before any alarm is set.
			Intent i = new Intent(context, MainService.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on a repeat
			// delivery, so AlarmManager.set replaces the earlier alarm instead of adding a second
			// one.
			i.setAction(ACTION_BOOT);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
					.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + 60000L
									+ (Integer.parseInt(pref.getString(
											"boot_time", "80")) * 1000),
							PendingIntent.getService(context, 0, i,
									PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}
}
