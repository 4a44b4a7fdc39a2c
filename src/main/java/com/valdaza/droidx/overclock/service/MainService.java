/*
 * Runs as a started, unbound Android service that listens for battery, screen and call-state
 * broadcasts, keeps the latest battery level, temperature, plug state and screen state in fields,
 * and redraws a small or large home-screen widget from them. When profiles are enabled, each
 * change reloads the profile rows from the database and picks the first row whose condition holds.
 * After a delay from the settings, it posts sendCMD, which writes that row's max, min and governor
 * to cpufreq sysfs through a root shell. A boot action, skipped when the safe-mode file exists,
 * loads kernel modules and applies saved frequency, voltage, tuning and sysctl settings, partly on
 * background threads. checkData reloads the preference flags before each decision, so settings
 * changes take effect on the next event without a restart.
 */
package com.valdaza.droidx.overclock.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.valdaza.droidx.overclock.DBHelper;
import com.valdaza.droidx.overclock.InfoSlide;
import com.valdaza.droidx.overclock.Overclock;
import com.valdaza.droidx.overclock.R;
import com.valdaza.droidx.overclock.ShellCommand;
import com.valdaza.droidx.overclock.widget.WidgetProvider;
import com.valdaza.droidx.overclock.widget.WidgetProviderLarge;
import com.valdaza.droidx.overclock.widget.WidgetStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainService extends Service {

	/**
	 * Received through onStart, this action only unregisters the broadcast receiver; the service
	 * itself keeps running.
	 */
	public static final String ACTION_EXIT = "com.valdaza.droidx.overclock.service.intent.action.EXIT";
	/**
	 * Carries an int extra "size": 0 for the small widget and 1 for the large one; any other value
	 * is ignored.
	 */
	public static final String ACTION_UPDATE_WIDGET = "com.valdaza.droidx.overclock.service.intent.action.UPDATE";
	/**
	 * Directory holding the kernel modules given to insmod; it ends with a slash, so module file
	 * names are appended directly.
	 */
	private final String DATA = "/data/data/com.valdaza.droidx.overclock/files/";
	/**
	 * Set as the action of the activity intent attached to the temperature notification.
	 */
	static final String ACTION_WARNING = "com.valdaza.droidx.overclock.intent.action.WARNING";
	static final String TAG = "Android Overclock Service";
	/**
	 * Sysfs files read directly by getBatt and getTemp; getTemp tries TEMPCMD3 first and returns
	 * it unscaled, while the other two are divided by 10.
	 */
	static final String BATTCMD = "/sys/class/power_supply/battery/capacity";
	static final String TEMPCMD = "/sys/class/power_supply/battery/batt_temp";
	static final String TEMPCMD2 = "/sys/class/power_supply/battery/temp";
	static final String TEMPCMD3 = "/sys/class/hwmon/hwmon0/device/temp1_input";
	static final String SCREENCMD = "cat /sys/class/leds/lcd-backlight/brightness";
	public static NotificationManager mNotificationManager;
	/**
	 * Targets written by sendCMD; on a second core the same paths are used with cpu0 replaced by
	 * cpu1.
	 */
	String MAXCMD = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
	String MINCMD = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";
	/**
	 * If this file exists, the boot action does nothing, so a bad boot setting can be bypassed by
	 * creating it.
	 */
	private static final String SAFE_MODE = "/data/local/android_overclock_safemode";
	private static final String CUR_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
	private static final String CUR_GOV = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
	private static final String MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
	private static final String MIN_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";
	public static SharedPreferences preferences;
	/**
	 * Name of the profile chosen by the last evaluation; "None" when the database returned no
	 * rows.
	 */
	public static String PROFILE = "None";
	/**
	 * Profile last applied by sendCMD; processProfiles posts a new send only when PROFILE differs
	 * from it, so one profile is not written twice in a row.
	 */
	public static String aPROFILE;
	/**
	 * Values of the matching profile row; the receiver resets them to 0 and "" before each event,
	 * so a row must match again before anything is sent.
	 */
	private int MAXSCALE;
	private int MINSCALE;
	private String GOVSCALE;
	public static int APP_ID = 854027519;
	/**
	 * Raised at the start of updateAppWidget and cleared at its end; the manual update action runs
	 * only while it is at most 1.
	 */
	private int updateCount;
	/**
	 * Hold one of the string literals assigned in the receiver, and stay null until the first
	 * battery broadcast arrives.
	 */
	private String BATTERY_STATUS;
	private String PLUG_STATUS;
	/**
	 * Static so the static getters can fall back to the last known value when a read fails.
	 */
	private static int TEMP;
	private static int BATTERY;
	/**
	 * Milliseconds passed to postDelayed, parsed from a string preference; a non-numeric value
	 * makes checkData throw.
	 */
	private int mProfileDelay;
	/**
	 * 0 selects the small widget layout and provider, anything else the large ones; only the
	 * manual update action changes it.
	 */
	private int widgetSize;
	private boolean TEMP_WARNING = false;
	/**
	 * Gate for updateAppWidget: a redraw happens only while this is true, and each redraw clears
	 * it.
	 */
	private boolean NEWDATA = false;
	public static boolean mProfileEnabled;
	private boolean mBootEnabled, mCpuBoot;
	private boolean mSetAdvancedAtBoot;
	Handler mHandler = new Handler();
	private DBHelper mDbHelper;
	private Cursor cursor;
	/**
	 * Decoded once in onCreate and sliced by getBattBitmap for the large widget's battery gauge.
	 */
	private Bitmap battBitmap = null;
	/**
	 * Context used from inside the anonymous receiver and runnable.
	 */
	private final MainService service = this;
	/**
	 * Starts true so widget updates are allowed before the first screen broadcast.
	 */
	private static boolean SCREEN_ON = true;
	private boolean INCALL = false;
	private boolean mBootSysctl;
	private Thread bootThread, setAdvancedThread, setSysctlThread;
	/** False once the exit action has unregistered mBatteryReceiver. */
	private boolean mReceiverRegistered;

	/**
	 * Runs on the main thread for all four registered actions. It clears the previously chosen
	 * profile values, reloads the flags, records what changed, and, if anything did, either reruns
	 * profile selection or redraws the widget while the screen is on.
	 */
	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Reset before each event, so processProfiles can post sendCMD only when a row matches
			// during this event.
			NEWDATA = false;
			MAXSCALE = 0;
			MINSCALE = 0;
			GOVSCALE = "";
			checkData();

			String action = intent.getAction();
			// If the battery changes update the widget
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// With no battery present, nothing is recorded, but the screen and call branches
				// below are not reached either, because this branch owns the battery action.
				boolean present = intent.getBooleanExtra(
						BatteryManager.EXTRA_PRESENT, false);
				if (present) {

                    String status = null;
                    String plugged = null;

					int pluggedType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
					int statusType = intent
							.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
					// Every case, including the unknown default, sets NEWDATA, so each broadcast
					// with a battery present counts as new data.
					if (statusType != -1) {
						switch (statusType) {
						case BatteryManager.BATTERY_STATUS_CHARGING:
							status = "battery_charging";
							NEWDATA = true;
							break;
						case BatteryManager.BATTERY_STATUS_DISCHARGING:
							status = "battery_discharging";
							NEWDATA = true;
							break;
						case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
							status = "battery_not_charging";
							NEWDATA = true;
							break;
						case BatteryManager.BATTERY_STATUS_FULL:
							status = "battery_full";
							NEWDATA = true;
							break;
						default:
							status = "battery_unknown";
							NEWDATA = true;
							break;
						}
					}
					if (pluggedType != -1) {
						switch (pluggedType) {
						case BatteryManager.BATTERY_PLUGGED_USB:
							plugged = "plugged_usb";
							NEWDATA = true;
							break;
						case BatteryManager.BATTERY_PLUGGED_AC:
							plugged = "plugged_ac";
							NEWDATA = true;
							break;
						default:
							plugged = "plugged_no";
							NEWDATA = true;
						}
					}

					// A status or plug extra of -1 skips its switch and leaves the field null
					// here.
					PLUG_STATUS = plugged;
					BATTERY_STATUS = status;
					int temperature = intent.getIntExtra(
							BatteryManager.EXTRA_TEMPERATURE, 0);
					// The change is detected from the broadcast extra, in tenths of a degree, but the
					// displayed value comes from getTemp(). Readings over 1000 are taken as
					// thousandths, so 38000 becomes 38.
					if (temperature / 10 != TEMP) {
						NEWDATA = true;
						TEMP = temperature / 10;
						int c = getTemp();
						if (c > 1000)
							c = c / 1000;
						// Converted with F = C * 1.8 + 32 and truncated by the cast: 38 C gives
						// 100.4, shown as 100 F.
						short f = (short) ((c * 1.8) + 32);
						// Stored both for the activity and for the widget, so both show the same
						// text.
						String tmp = c + getString(R.string.C) + " / " + f + getString(R.string.F);
						Overclock.batteryTemp = tmp;
						WidgetStore.setTemp(tmp);
					}

					int level = intent.getIntExtra(
							BatteryManager.EXTRA_LEVEL, 0);
					// The widget gauge and the battery profile both read BATTERY, so a changed
					// level alone is enough to trigger an update.
					if (level != BATTERY) {
						NEWDATA = true;
						BATTERY = level;
					}
				}

				// screen off state update widget
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				SCREEN_ON = false;
				NEWDATA = true;
			}
			// screen on state update widget
			else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				SCREEN_ON = true;
				NEWDATA = true;
			}
			// call state
			else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                // Ringing matches neither case, so INCALL keeps its value until the call is
                // answered or the phone goes idle.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                switch(tm.getCallState()){
                    case TelephonyManager.CALL_STATE_IDLE: // no activity
                        Log.e("Android Overclock", "IDLE");
                        INCALL = false;
                        NEWDATA = true;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:  // off hook
                        INCALL = true;
                        NEWDATA = true;
                        break;
                }
            }
			// if new data update widget
			if (NEWDATA) {
				if (com.valdaza.droidx.overclock.Log.isDebug())
					Log.d(TAG, "Update Widget Intent");
				if (mProfileEnabled)
					processProfiles();
				else if (SCREEN_ON)
					updateAppWidget(context, widgetSize);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		battBitmap = null;
		// Decoded once here, so getBattBitmap can crop it on each redraw without reading the
		// resource again.
		battBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.widget_bat);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(service);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Screen on and off broadcasts reach only receivers registered in code, and the sticky
		// battery broadcast is delivered as soon as this registration is made.
		registerReceiver(mBatteryReceiver, intentFilter);
		mReceiverRegistered = true;
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		battBitmap = null;
		// The exit action may already have unregistered the receiver, and unregistering twice
		// would throw IllegalArgumentException.
		if (mReceiverRegistered)
			unregisterReceiver(mBatteryReceiver);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
		// A null intent or a null action only reloads the preference flags.
		String action = (intent == null) ? null : intent.getAction();
		checkData();
		
		if (action != null) {
			if ("com.valdaza.droidx.overclock.intent.action.BOOT".equals(action) && !new File(SAFE_MODE).exists()) {
				final ShellCommand cmd = new ShellCommand();
				Log.i(TAG, "Received Boot Completed");
				// load governor modules at boot
				if(preferences.getBoolean("set_interactive_governor_at_boot", false)) {
					cmd.su.runWaitFor("insmod " + DATA + "symsearch.ko");
					cmd.su.runWaitFor("insmod " + DATA + "cpufreq_interactive.ko");
				}
				if(preferences.getBoolean("set_conservative_governor_at_boot", false)){
					cmd.su.runWaitFor("insmod " + DATA + "symsearch.ko");
					cmd.su.runWaitFor("insmod " + DATA + "cpufreq_conservative.ko");
				}
				if(preferences.getBoolean("set_smartass_governor_at_boot", false)){
					cmd.su.runWaitFor("insmod " + DATA + "symsearch.ko");
					cmd.su.runWaitFor("insmod " + DATA + "cpufreq_smartass.ko");
				}
				// set custom cpu settings at boot
				if(mBootEnabled)
					setBoot();
				if (mCpuBoot) {
					// 0 and null mean no value was saved, and that write is skipped; saved values
					// are echoed to sysfs unchanged.
					int maxCpu = preferences.getInt("setCPU_max", 0);
					int minCpu = preferences.getInt("setCPU_min", 0);
					final String cpuGov = preferences.getString("setCPU_gov", null);
					// set max scale
					if(maxCpu != 0)
						cmd.su.runWaitFor("busybox echo " + maxCpu + " > " + MAX_FREQ);
					// set min scale
					if(minCpu != 0)
						cmd.su.runWaitFor("busybox echo " + minCpu + " > " + MIN_FREQ);
					// set cpu gov
					if(cpuGov != null)
						cmd.su.runWaitFor("busybox echo " + cpuGov + " > " + CUR_GOV);
				}
				// Like setBoot, these start their own threads and return at once.
				if(mSetAdvancedAtBoot)
					setAdvanced();
				// aply sysctl tweaks
				if(mBootSysctl)
					setSysctl();

				if(preferences.getBoolean("dperflock_boot", false)){
					final String perfLockCall = Overclock.getFormattedKernelVersion();
					final String perflock = 
							perfLockCall.contains("2.6.29") ? "perflock_disable29.ko" :
							perfLockCall.contains("2.6.32.15") ? "perflock_disable3215.ko" :
							perfLockCall.contains("2.6.32.17") ? "perflock_disable3217.ko" :
							perfLockCall.contains("2.6.32.21") ? "perflock_disable3221.ko" :
					        perfLockCall.contains("2.6.35.9") ? "perflock_disable359.ko" :
					        perfLockCall.contains("2.6.35.10") ? "perflock_disable3510.ko" :
							null;
					// The first eight characters of the matching /proc/kallsyms line are the
					// symbol's hex address, which is passed to the module as a parameter.
					final String address = cmd.su.runWaitFor("su -c \"busybox grep perflock_notifier_call /proc/kallsyms | busybox cut -c1-8\"").stdout;
					if(address != null && perflock != null)
						cmd.su.runWaitFor("insmod " + DATA + perflock + " perflock_notifier_call_addr=0x" + address).success();
				}
				
			} else if (ACTION_UPDATE_WIDGET.equals(action)) {
				
				int ws = intent.getExtras().getInt("size");
				// When profiles are off, processProfiles already redraws while the screen is on
				// and clears NEWDATA, so the following updateAppWidget call does nothing. When
				// profiles are on, or the screen is off, that second call performs the redraw.
				if ((ws == 0 || ws == 1) && updateCount <= 1) {
					NEWDATA = true;
					if (com.valdaza.droidx.overclock.Log.isDebug())
						Log.d(TAG, "Update Widget Manual");
					widgetSize = ws;
					processProfiles();
					updateAppWidget(this, widgetSize);
				}
			} else if (ACTION_EXIT.equals(action) && mReceiverRegistered) {
				unregisterReceiver(mBatteryReceiver);
				mReceiverRegistered = false;
			}
		}
		super.onStart(intent, startId);
	}

    /**
     * Maps the "temp_icon" preference, stored as a string, to a status-bar icon: "3", the default,
     * gives stat_temp4, values outside 1 to 6 give stat_temp1, and non-numeric text throws
     * NumberFormatException.
     */
    public int mIcon(){
        int icon = R.drawable.stat_temp4;

        int temp = Integer.parseInt(preferences.getString("temp_icon", "3"));
        switch(temp){
        case 1: icon = R.drawable.stat_temp2; break;
        case 2: icon = R.drawable.stat_temp3; break;
        case 3: icon = R.drawable.stat_temp4; break;
        case 4: icon = R.drawable.stat_temp5; break;
        case 5: icon = R.drawable.stat_temp6; break;
        case 6: icon = R.drawable.stat_temp7; break;
        default: icon = R.drawable.stat_temp1; break;
        }
        
        return icon;
    }
	
	/**
	 * Called at the start of every broadcast, every start and every profile evaluation, so the
	 * flags always reflect the current settings.
	 */
	private void checkData() {
		mBootEnabled = preferences.getBoolean("customCpuAtBoot", false);
		mCpuBoot = preferences.getBoolean("setCPUBoot_enabled", false);
		mProfileDelay = Integer.parseInt(preferences.getString("profile_delay", "0"));
		mSetAdvancedAtBoot = preferences.getBoolean("apply_tweaks_on_boot", false);
		mProfileEnabled = preferences.getBoolean("profiles_enabled", false);
		mBootSysctl = preferences.getBoolean("apply_sysctl_on_boot", false);
	}

	/**
	 * Picks the first database row, in cursor order, whose condition holds, and stores its max,
	 * min, governor and a display name. The send is scheduled only when the values are set, the
	 * name differs from the last one sent, and new data was seen. With profiles off it just
	 * redraws the widget while the screen is on.
	 */
	public void processProfiles() {
		checkData();
		if (!mProfileEnabled) {
			if (SCREEN_ON)
				updateAppWidget(service, widgetSize);
		}
		else {
			// The cursor from the previous evaluation is closed before it is replaced.
			if (cursor != null) {
				cursor.close();
			}

			// Fresh readings replace the broadcast values, so profile conditions use the sysfs
			// files, with each getter falling back to the stored value.
			TEMP = getTemp();
            BATTERY = getBatt();
            
			mDbHelper = new DBHelper(this);
			mDbHelper.open(false);
			cursor = mDbHelper.fetchService();
			// With no rows, PROFILE becomes "None" and nothing is scheduled; the values reset by
			// the receiver stay at 0.
			if (cursor.getCount() == 0) {
				PROFILE = "None";
				cursor.close();
				mDbHelper.close();
				return;
			}

			final int min = cursor.getColumnIndex("min");
			final int max = cursor.getColumnIndex("max");
			final int param1 = cursor.getColumnIndex("param1");
			final int param2 = cursor.getColumnIndex("param2");
			final int param3 = cursor.getColumnIndex("param3");
			final int param4 = cursor.getColumnIndex("param4");
			final int profile_id = cursor
					.getColumnIndex("profile_id");
			final int gov = cursor.getColumnIndex("governor");

			// Cleared so the warning view disappears unless a matching temperature row with
			// notifications on is found below.
			TEMP_WARNING = false;
			cursor.moveToFirst();
			do {
				int mParam1 = cursor.getInt(param1);
				int mParam2 = cursor.getInt(param2);
				int mParam3 = cursor.getInt(param3);
				int mParam4 = cursor.getInt(param4);
				// profile_id selects the condition: 1 AC charging or full, 2 USB charging or full,
				// 0 the general charging row, 3 screen off, 4 battery below param1, 5 temperature
				// above param1, 6 screen on, 7 a time window, 8 in a call.
				int mProfile = cursor.getInt(profile_id);
				// charging
				if (mProfile == 1 && ((BATTERY_STATUS == "battery_charging" || BATTERY_STATUS == "battery_full") && PLUG_STATUS == "plugged_ac")) {
					MAXSCALE = cursor.getInt(max);
					MINSCALE = cursor.getInt(min);
					GOVSCALE = cursor.getString(gov);
					PROFILE = "Charging AC/Full";
					NEWDATA = true;
					break;
				} else if (mProfile == 2 && ((BATTERY_STATUS == "battery_charging" || BATTERY_STATUS == "battery_full") && PLUG_STATUS == "plugged_usb")) {
					MAXSCALE = cursor.getInt(max);
					MINSCALE = cursor.getInt(min);
					GOVSCALE = cursor.getString(gov);
					PROFILE = "Charging USB/Full";
					NEWDATA = true;
					break;
				} else if (mProfile == 0 && (BATTERY_STATUS == "battery_charging" || BATTERY_STATUS == "battery_full" && PLUG_STATUS == "plugged_no" || PLUG_STATUS == "plugged_ac" || PLUG_STATUS == "plugged_usb")) {
					MAXSCALE = cursor.getInt(max);
					MINSCALE = cursor.getInt(min);
					GOVSCALE = cursor.getString(gov);
					PROFILE = "Charging/Full";
					NEWDATA = true;
					break;
				} else if (mProfile == 4){
					// The comparison is strict: with param1 20, a level of 15 gives "Battery <
					// 20%", while a level of 20 does not match.
					if(BATTERY < mParam1){
						MAXSCALE = cursor.getInt(max);
						MINSCALE = cursor.getInt(min);
						GOVSCALE = cursor.getString(gov);
						PROFILE = "Battery < " + mParam1 + "%";
						NEWDATA = true;
						break;
					}
				} else if (mProfile == 5){
					// param1 is stored in tenths, so 450 gives 45; values over 10000 are scaled
					// again by 1000, so 450000 gives 45000 and then 45.
					int c = mParam1/10;
					if (c > 1000)
						c = c / 1000;

					if (TEMP > c) {
						MAXSCALE = cursor.getInt(max);
						MINSCALE = cursor.getInt(min);
						GOVSCALE = cursor.getString(gov);
						PROFILE = "Temp > " + c + getString(R.string.C);
						// The notification is posted again on every matching evaluation, replacing
						// the earlier one because the same id is used.
						if (mParam2 == 1) {
							TEMP_WARNING = true;
							showNotification(mIcon(), "Temp Warning: "+ TEMP + getString(R.string.C), "Android Overclock: Tempature Warning!", "Temp is over " + c + getString(R.string.C));
						} else
							TEMP_WARNING = false;
						NEWDATA = true;
						break;
					}
				} else if (mProfile == 3) {
					if (!SCREEN_ON) {
						MAXSCALE = cursor.getInt(max);
						MINSCALE = cursor.getInt(min);
						GOVSCALE = cursor.getString(gov);
						PROFILE = "Screen Off";
						NEWDATA = true;
						break;
					}
				} else if (mProfile == 6) {
					if (SCREEN_ON) {
						MAXSCALE = cursor.getInt(max);
						MINSCALE = cursor.getInt(min);
						GOVSCALE = cursor.getString(gov);
						PROFILE = "Screen On";
						NEWDATA = true;
						break;
					}
				} else if (mProfile == 7) {
					final Date time = WidgetStore.getTime();
					// Each param pair is an hour and a minute: param1 and param2 start the window,
					// param3 and param4 end it. With 22:00 to 06:00, 23:30 and 05:00 match but
					// 12:00 does not.
					final Date mT1 = makeTime(mParam1, mParam2);
					final Date mT2 = makeTime(mParam3, mParam4);
					// Both bounds are exclusive, and both times fall on today's date (see
					// makeTime), so an end before the start means the window spans midnight.
					if (mT1.before(mT2) ? time.after(mT1) && time.before(mT2) : time.after(mT1) || time.before(mT2)) {
						MAXSCALE = cursor.getInt(max);
						MINSCALE = cursor.getInt(min);
						GOVSCALE = cursor.getString(gov);
						// Shown as the two formatted times, for example "10:00pm - 06:00am" in an
						// English locale.
						PROFILE = stringTime(mT1) + " - " + stringTime(mT2);
						NEWDATA = true;
						break;
					}
				}  else if (mProfile == 8) {
					if (INCALL) {
						MAXSCALE = cursor.getInt(max);
						MINSCALE = cursor.getInt(min);
						GOVSCALE = cursor.getString(gov);
						PROFILE = "In Call";
						NEWDATA = true;
						break;
					}
				}
			} while (cursor.moveToNext());
			cursor.close();
			mDbHelper.close();
			// Requires a nonzero max and min, a governor, and a profile name different from the
			// one last sent.
			if (MAXSCALE != 0 && MINSCALE != 0 && GOVSCALE != "" && !PROFILE.equals(aPROFILE) && NEWDATA) {
				// Removing a pending send first restarts the delay, so a burst of events within
				// mProfileDelay produces a single write for the last profile chosen.
				mHandler.removeCallbacks(sendCMD);
				mHandler.postDelayed(sendCMD, mProfileDelay);
			}
			return;
		}
	}

	/**
	 * Formats as a zero-padded 12-hour time with the marker in lower case; hour 9 and minute 5
	 * give "09:05am" in an English locale.
	 */
	public static String stringTime(int hr, int min) {
		final SimpleDateFormat simpledateformat = new SimpleDateFormat("hh:mma");
		return simpledateformat.format(makeTime(hr, min)).toLowerCase();
	}

	public static String stringTime(Date date) {
		final SimpleDateFormat simpledateformat = new SimpleDateFormat("hh:mma");
		return simpledateformat.format(date).toLowerCase();
	}

	/**
	 * Only the hours and minutes are replaced; the date, seconds and milliseconds come from the
	 * moment of the call, in the default time zone.
	 */
	private static Date makeTime(int hr, int min) {
		final Date date = new Date();
		date.setMinutes(min);
		date.setHours(hr);
		return date;
	}

	public static String getCurGov() {
		// getFile returns "" for a missing file, so this gives "" there and null only when reading
		// fails.
		final String gov = getFile(CUR_GOV);
		return (gov != null) ? gov.trim() : null;
	}
	
	/**
	 * A read error, or a missing or unreadable file, falls back to the last known level.
	 */
	public static int getBatt() {
		// getFile ends each line with a newline, so the text is trimmed before parsing; text that
		// is not a number throws NumberFormatException.
		final String batt = getFile(BATTCMD);
		return (batt != null && !batt.isEmpty()) ? Integer.parseInt(batt.trim()) : BATTERY;
	}

	/**
	 * TEMPCMD3 is returned as read, while the fallback files are divided by 10, so "385" gives 38.
	 * If no text is found, or a NullPointerException occurs, the last TEMP is returned; parse
	 * errors are not caught.
	 */
	public static int getTemp() {
		String mTemp = "";
        int result;
		try {
			if (new File(TEMPCMD3).exists()) {
				mTemp = getFile(TEMPCMD3);
				if (mTemp != null && mTemp != "" && mTemp != " ")
					return Integer.parseInt(mTemp.trim());
			}
			if (new File(TEMPCMD).exists())
				mTemp = getFile(TEMPCMD);
			else if (new File(TEMPCMD2).exists())
				mTemp = getFile(TEMPCMD2);
			if (mTemp != null && mTemp != "" && mTemp != " ")
				result = Integer.parseInt(mTemp.trim()) / 10;
            else
                result = TEMP;
		}catch(NullPointerException e) {
			Log.e(TAG, "Error getting Temp: ", e);
            result = TEMP;
        }
        return result;
	}
	
	/**
	 * value 0 reads the max frequency, 1 the current one and 2 the min. cpufreq reports kHz, so
	 * 1000000 becomes 1000, which the widget labels MHz; -1 is returned only when reading fails.
	 */
	public static int getValue(int value) {
		final String[] cmd = {MAX_FREQ, CUR_FREQ, MIN_FREQ};
		final String valueString = getFile(cmd[value]);
		return (valueString != null) ? Integer.parseInt(valueString.trim())/1000 : -1;
	}

	/**
	 * Returns "" when the file is missing or unreadable, null when reading throws, and otherwise
	 * every line followed by a newline.
	 */
	private static String getFile(String fileName) {
		String content = "";
		final File f = new File(fileName);
		if (f.exists() && f.canRead()) {
			try {
				final BufferedReader br = new BufferedReader(new FileReader(f), 256);
				String buffer;
				while ((buffer = br.readLine()) != null)
					content += buffer + "\n";
				br.close();
			} catch (Exception e) {
				Log.e(TAG, "Error reading file: " + fileName, e);
				content = null;
			}
		}
		return content;
	}
	
	/**
	 * Writes each saved tuning value only where its sysfs file exists, on a new thread so the root
	 * commands do not hold up the caller. The ondemand values try the per-CPU path first, then the
	 * global one; ignore_nice_load has only the global path.
	 */
	private void setAdvanced() {
		Log.i(TAG, "Starting setting advanced");
		setAdvancedThread = new Thread() {
			@Override
			public void run() {
				final ShellCommand cmd = new ShellCommand();
				File sampling_rate = new File("/sys/devices/system/cpu/cpu0/cpufreq/ondemand/sampling_rate");
				File up_threshold = new File("/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold");
				File powersave_bias = new File("/sys/devices/system/cpu/cpufreq/ondemand/powersave_bias");
				File ignore_nice_load = new File("/sys/devices/system/cpu/cpufreq/ondemand/ignore_nice_load");
				File sched_features = new File("/sys/kernel/debug/sched_features");
				File scheduler = new File("/sys/block/mmcblk0/queue/scheduler");
				// Set Sampling Rate
				if (sampling_rate.exists()) {
					cmd.su.runWaitFor("busybox echo " + preferences.getString("sampling_rate", "46875" ) + " > " + sampling_rate);
				} else if(new File("/sys/devices/system/cpu/cpufreq/ondemand/sampling_rate").exists()){
					sampling_rate = new File("/sys/devices/system/cpu/cpufreq/ondemand/sampling_rate");
					cmd.su.runWaitFor("busybox echo " + preferences.getString("sampling_rate", "46875" ) + " > " + sampling_rate);
				}
				// Set Up Threshold
				if (up_threshold.exists()) {
					cmd.su.runWaitFor("busybox echo " + preferences.getString("up_threshold", "86" ) + " > " + up_threshold);
				} else if(new File("/sys/devices/system/cpu/cpufreq/ondemand/up_threshold").exists()){
					up_threshold = new File("/sys/devices/system/cpu/cpufreq/ondemand/up_threshold");
					cmd.su.runWaitFor("busybox echo " + preferences.getString("up_threshold", "86" ) + " > " + up_threshold);
				}
				// Set Power save bias
				if (powersave_bias.exists()) {
					cmd.su.runWaitFor("busybox echo " + preferences.getString("powersave_bias", "0" ) + " > " + powersave_bias);
				} else if(new File("/sys/devices/system/cpu/cpufreq/ondemand/powersave_bias").exists()){
					powersave_bias = new File("/sys/devices/system/cpu/cpufreq/ondemand/powersave_bias");
					cmd.su.runWaitFor("busybox echo " + preferences.getString("powersave_bias", "0" ) + " > " + powersave_bias);
				}
				// Set Ignore nice load
				if (ignore_nice_load.exists()) {
					cmd.su.runWaitFor("busybox echo " + preferences.getString("ignore_nice_load", "0" ) + " > " + ignore_nice_load);
				}
				// Scheduler Settings
				if (sched_features.exists()) {
					// Each write sets or clears one scheduler feature, so three separate writes to
					// the same file are needed.
					cmd.su.runWaitFor("busybox echo " + (preferences.getBoolean("normalized_sleepers", true)? "NORMALIZED_SLEEPER" : "NO_NORMALIZED_SLEEPER") + " > " + sched_features );
					cmd.su.runWaitFor("busybox echo " + (preferences.getBoolean("new_fair_sleepers", true)? "NEW_FAIR_SLEEPERS" : "NO_NEW_FAIR_SLEEPERS") + " > " + sched_features);
					cmd.su.runWaitFor("busybox echo " + (preferences.getBoolean("gentle_fair_sleepers", true)? "GENTLE_FAIR_SLEEPERS" : "NO_GENTLE_FAIR_SLEEPERS") + " > " + sched_features);				
				}
				// IO Scheduler
				if(scheduler.exists()) {
					final String io_scheduler = preferences.getString("io_scheduler", "deadline");
					// The name is echoed into the block queue's scheduler file; "deadline" is used
					// when nothing was saved.
					cmd.su.runWaitFor("busybox echo " + io_scheduler + " > " + scheduler.getAbsolutePath());
				}
			}
		};
		setAdvancedThread.start();
	}

	/**
	 * Applies all five VM settings in a single sysctl call on a new thread, using the listed
	 * defaults for any preference that was never saved.
	 */
	private void setSysctl() {
		Log.i(TAG, "setting sysctl");
		setSysctlThread = new Thread() {
			@Override
			public void run() {
				final String min_free = "vm.min_free_kbytes=" + preferences.getString("min_free_kbytes", "2048");
				final String d_ratio = "vm.dirty_ratio=" + preferences.getString("dirty_ratio", "95");
				final String d_background_ratio = "vm.dirty_background_ratio=" + preferences.getString("dirty_background_ratio", "60");
				final String vfs_cache = "vm.vfs_cache_pressure=" + preferences.getString("vfs_cache_pressure", "50");
				final String oomKill = preferences.getBoolean("oom_kill_allocating_task", true) ? "vm.oom_kill_allocating_task=1" : "vm.oom_kill_allocating_task=0";

				final ShellCommand cmd = new ShellCommand();
				cmd.su.runWaitFor("sysctl -w " + min_free + " " + d_ratio + " " + d_background_ratio + " " + vfs_cache + " " + oomKill);
			}
		};
		setSysctlThread.start();
	}

	private void setBoot() {
		Log.i(TAG, "Starting set-on-boot");
		bootThread = new Thread() {
			@Override
			public void run() {
				// Both preferences must hold space-separated lists of equal length; if one is
				// missing, split throws on this thread and nothing is applied.
				final String[] steps = preferences.getString("bootCpuSteps",null).split(" ");
				final String[] volts = preferences.getString("bootCpuVolts",null).split(" ");

				final ShellCommand cmd = new ShellCommand();
				// The newmodule path passes symbol addresses found through
				// InfoSlide.findKallsymsAddr, first as an insmod parameter and then through a proc
				// file the module provides.
				if (preferences.getBoolean("newmodule", false)){
					final String opptableAddr = InfoSlide.findKallsymsAddr(" T omap2_clk_init_cpufreq_table");
					String callback = "busybox insmod " + DATA + "overclock.ko omap2_clk_init_cpufreq_table_addr=0x" + opptableAddr;
					cmd.su.runWaitFor(callback);
					final String update = InfoSlide.findKallsymsAddr(" t cpufreq_stats_update");
					callback = "echo 0x" + update + " > /proc/overclock/cpufreq_stats_update_addr";
					cmd.su.runWaitFor(callback);
				} else 
					cmd.su.runWaitFor("busybox insmod " + DATA + "overclock.ko");


				// The first entry of each list is written before the loop.
				cmd.su.runWaitFor("busybox echo " + volts[0] + " > /proc/overclock/mpu_opps");
				cmd.su.runWaitFor("busybox echo " + steps[0] + " > /proc/overclock/max_rate");

				final int x = steps.length;
				// mpu_opps slots count up from the last list entry, while freq_table follows list
				// order. With steps "1000 800 600 300" and volts "58 48 38 30", z=0 writes "1
				// 300000 30" and "0 1000", and z=1 writes "2 600000 38" and "1 800".
				for (int z = 0; z < x; z++) {
					int y = x - (z+1);
					cmd.su.runWaitFor("busybox echo " + (z+1) + " " + steps[y] + "000 " + volts[y] + " > /proc/overclock/mpu_opps");
					cmd.su.runWaitFor("busybox echo " + z + " " + steps[z] + " > /proc/overclock/freq_table");
				}
				// When the separate boot CPU settings are off, the first and last list entries
				// become the scaling max and min, written without the "000" suffix.
				if (!mCpuBoot) {
					cmd.su.runWaitFor("busybox echo " + steps[0] + " > " + MAX_FREQ);
					cmd.su.runWaitFor("busybox echo " + steps[x - 1] + " > " + MIN_FREQ);
				}
	            
				Log.i(TAG, "Executed set-on-boot");
			}
		};
		bootThread.start();
	}

	/**
	 * Opens the main activity when tapped and is dismissed by that tap. The sound URI comes from
	 * the "temp_sound" preference, and the shared id makes each new warning replace the last.
	 */
	private void showNotification(int statusBarIconID, String TitleText, String TickerText, String MessageText){
        Intent contentIntent = new Intent(this, Overclock.class);
        contentIntent.setAction(ACTION_WARNING);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification note = new Notification(statusBarIconID, TickerText, System.currentTimeMillis());
        note.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        note.flags = Notification.FLAG_AUTO_CANCEL;
        // sound alert
        note.sound = Uri.parse(preferences.getString("temp_sound", "0"));
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this activity intent, so
        // only the newest warning's intent stays valid.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        note.setLatestEventInfo(this, TitleText, MessageText, contentPendingIntent);   
        mNotificationManager.notify(APP_ID, note);
    }

	/**
	 * Runs on the thread that created mHandler. It records the profile as applied before writing,
	 * so a failed write is not retried for the same profile.
	 */
	public Runnable sendCMD = new Runnable() {
		@Override
		public void run() {
			aPROFILE = PROFILE;
			Log.i(TAG, "Sending CMD for profile ("+PROFILE+")");
			try {
				final ShellCommand cmd = new ShellCommand();
				cmd.su.runWaitFor("busybox echo " + MAXSCALE + " > " + MAXCMD);
				cmd.su.runWaitFor("busybox echo " + MINSCALE + " > " + MINCMD);
                cmd.su.runWaitFor("busybox echo " + GOVSCALE + " > " + CUR_GOV);
                // A cpu1 directory is taken to mean a second core, which gets the same three
                // values.
                if(new File("/sys/devices/system/cpu/cpu1").isDirectory()){
                    cmd.su.runWaitFor("busybox echo " + MAXSCALE + " > " + MAXCMD.replace("cpu0","cpu1"));
                    cmd.su.runWaitFor("busybox echo " + MINSCALE + " > " + MINCMD.replace("cpu0","cpu1"));
                    cmd.su.runWaitFor("busybox echo " + GOVSCALE + " > " + CUR_GOV.replace("cpu0","cpu1"));
                }
				Log.i(TAG, "Sent, max:" + MAXSCALE + ", min:" + MINSCALE + ", gov:" + GOVSCALE);
			} catch (Throwable e) {
				Log.e(TAG, "Error Sending CMD, "+e);
			}
			// With the screen off, only screen and temperature profiles redraw the widget, so the
			// off-screen state and warnings appear when the screen comes back.
			if (SCREEN_ON) {
				updateAppWidget(service, widgetSize);
			} else {
				if (PROFILE.startsWith("Screen") || PROFILE.startsWith("Temp")) {
					updateAppWidget(service, widgetSize);
				}
			}
			mHandler.removeCallbacks(sendCMD);
			mHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * The battery image is a strip of 10 segments, each 19 px wide when the image is 9 px high and
	 * otherwise a tenth of its width. A level of 72 gives 7 segments, 133 px, and 1 to 18 give one.
	 */
	public Bitmap getBattBitmap() {
		int index = 0;
		

		// Thresholds step by 10 from 19, except 95 for a full gauge. A level of 0 gives index 0
		// and a zero-width crop, which createBitmap rejects; updateAppWidget skips the gauge when
		// BATTERY is 0.
		if (BATTERY >= 95)
			index = 10;
		else if (BATTERY >= 89)
			index = 9;
		else if (BATTERY >= 79)
			index = 8;
		else if (BATTERY >= 69)
			index = 7;
		else if (BATTERY >= 59)
			index = 6;
		else if (BATTERY >= 49)
			index = 5;
		else if (BATTERY >= 39)
			index = 4;
		else if (BATTERY >= 29)
			index = 3;
		else if (BATTERY >= 19)
			index = 2;
		else if (BATTERY > 0)
			index = 1;

		int width = 19;
        if(battBitmap.getHeight() != 9)
            width = (int) ((battBitmap.getWidth() / 10) + 0.5f);

		return Bitmap.createBitmap(battBitmap, 0, 0,(width*index),battBitmap.getHeight());
	}

	/**
	 * Builds the remote views for the chosen size only while NEWDATA is set. It reads the current
	 * cpufreq values into WidgetStore, fills the views from WidgetStore, pushes them to every
	 * instance of the matching provider, and clears NEWDATA.
	 */
	private void updateAppWidget(Context context, int size) {
		if (NEWDATA) {
			updateCount++;

			final RemoteViews update = new RemoteViews(context.getPackageName(), size == 0 ? R.layout.widget : R.layout.widget_large);
			final Intent intent = new Intent(this, size == 0 ? WidgetProvider.class : WidgetProviderLarge.class);
			intent.setAction("com.valdaza.droidx.overclock.widget.ACTION_WIDGET_RECEIVER");
			// Request code 0 is shared, but the differing actions and target classes keep these
			// pending intents distinct.
			update.setOnClickPendingIntent(R.id.WidgetLayout,PendingIntent.getBroadcast(context, 0, intent, 0));
			if (size != 0) {
				// refresh
				final Intent intent2 = new Intent(this, WidgetProviderLarge.class);
				intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				update.setOnClickPendingIntent(R.id.widget_refresh_button, PendingIntent.getBroadcast(context, 0, intent2, 0));
				// battery
				final Intent intent3 = new Intent(this, WidgetProviderLarge.class);
				intent3.setAction("com.valdaza.droidx.overclock.intent.action.Battery");
				update.setOnClickPendingIntent(R.id.battery_button, PendingIntent.getBroadcast(context, 0, intent3, 0));
			}

            // Frequencies and the governor are read from sysfs on each redraw, so the widget shows
            // live values rather than the profile's targets.
            WidgetStore.setMax("" + getValue(0) + "MHz");
            WidgetStore.setGov(getCurGov());
            WidgetStore.setCur("" + getValue(1) + "MHz");
            WidgetStore.setMin("" + getValue(2) + "MHz");
            WidgetStore.setImage(Overclock.detectPhone());
			//profile
			if(mProfileEnabled && !PROFILE.equals("None")){
				if(TEMP_WARNING)
					update.setViewVisibility(R.id.Warning, View.VISIBLE);
				else
					update.setViewVisibility(R.id.Warning, View.GONE);
				update.setViewVisibility(R.id.pro, View.VISIBLE);
				WidgetStore.setPro(aPROFILE);
				update.setTextViewText(R.id.pro, (size==0 ? "Pro: " : "") + WidgetStore.getPro());
				// temp
				if(size == 0) {
					update.setViewVisibility(R.id.temp, View.GONE);
					update.setViewVisibility(R.id.temp2, View.VISIBLE);
				}
				update.setTextViewText((size == 0 ? R.id.temp2 : R.id.temp), (size == 0 ? "Temp\n" : "") + WidgetStore.getTemp());
			} else {
				update.setViewVisibility(R.id.Warning, View.GONE);
				update.setViewVisibility(R.id.pro, View.GONE);
				if(size == 0)
					update.setViewVisibility(R.id.temp2, View.GONE);
				update.setViewVisibility(R.id.temp, View.VISIBLE);
				update.setTextViewText(R.id.temp, (size == 0 ? "Temp\n" : "") + WidgetStore.getTemp());
			}
			
			// large
			if (size != 0 && BATTERY != 0) {
				update.setImageViewBitmap(R.id.batti, getBattBitmap());
				update.setTextViewText(R.id.batt, "" + BATTERY +
						"%");
				// The text is red at 20% or below, yellow from 21% to 29%, white otherwise.
				if(BATTERY <= 20)
					update.setTextColor(R.id.batt, Color.RED);
				else if(BATTERY <= 29)
					update.setTextColor(R.id.batt, Color.YELLOW);
				else
					update.setTextColor(R.id.batt, Color.WHITE);
			}

            update.setTextViewText(R.id.max,(size==0 ? "Max: " : "") + WidgetStore.getMax());
            update.setTextViewText(R.id.gov,(size==0 ? "Gov: " : "") + WidgetStore.getGov());
            update.setTextViewText(R.id.min,(size==0 ? "Min: " : "") + WidgetStore.getMin());
            update.setImageViewResource(R.id.logo, WidgetStore.getImage()) ;
			if (size != 0) {
                update.setTextViewText(R.id.cur, WidgetStore.getCur());
				update.setViewVisibility(R.id.widget_pbar, View.GONE);
			}

			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Updating by ComponentName applies the same views to every placed instance of that
			// widget provider.
			appWidgetManager.updateAppWidget(new ComponentName(context, size == 0 ? WidgetProvider.class : WidgetProviderLarge.class), update);
			// Both are cleared only after a full redraw, so the manual update action's updateCount
			// check passes again.
			updateCount = 0;
			NEWDATA = false;
		}
	}
}
