/*
 * Exercises MainService, its boot path, the profile database and the home-screen widgets under
 * Robolectric. Profiles go into profiles.dx2db through DBHelper and the service is created.
 * Broadcasts sent through the application then play the part of battery, screen and call changes.
 * Each test reads back the static MainService.PROFILE label, notifications, alarms, the su and
 * insmod logs, or files on the phone.
 */
package com.valdaza.droidx.overclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Spinner;

import com.valdaza.droidx.overclock.service.BootReceiver;
import com.valdaza.droidx.overclock.service.MainService;
import com.valdaza.droidx.overclock.widget.AppWidgetConfigure;
import com.valdaza.droidx.overclock.widget.WidgetProvider;
import com.valdaza.droidx.overclock.widget.WidgetProviderLarge;
import com.valdaza.droidx.overclock.widget.WidgetStore;

import java.io.File;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void start() {
		Phone.fresh();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Static fields outlive a test in the same JVM, so a label left by an earlier test could
		// satisfy later asserts.
		MainService.aPROFILE = null;
		MainService.PROFILE = "None";
	}

	@After
	public void stop() {
		Phone.quiet();
	}

	/**
	 * The expected labels show what condition picks: 0 charging, 1 AC, 2 USB, 3 screen off, 4
	 * battery below p1 percent, 5 temperature above p1 tenths of a degree, 6 screen on, 7 a window
	 * from p1:p2 to p3:p4, 8 in a call.
	 */
	private void profile(int priority, int condition, int max, int min, String gov, int p1, int p2, int p3, int p4) {
		DBHelper db = new DBHelper(app).open(true);
		db.createProfile(priority, 1, condition, max, min, gov, p1, p2, p3, p4, 0);
		db.close();
	}

	private MainService service() {
		// The flag is committed before the service is created, so it is already set when the
		// service starts.
		prefs.edit().putBoolean("profiles_enabled", true).commit();
		return Robolectric.buildService(MainService.class).create().get();
	}

	private static Intent battery(int status, int plugged, int level) {
		// EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 385 means 38.5 °C.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
				.putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_TEMPERATURE, 385);
	}

	private void send(Intent i) {
		app.sendBroadcast(i);
		// Gives the receivers 100 ms to handle the broadcast before the test reads the result.
		Phone.settle(100);
	}

	@Test
	public void aMatchingProfileReachesTheCpuAfterTheDelay() {
		// The capacity file holds 40, the same level the broadcast below carries.
		new ShellCommand().su.runWaitFor("busybox echo 40 > /sys/class/power_supply/battery/capacity");
		profile(50, 4, 600000, 300000, "powersave", 50, 0, 0, 0);
		prefs.edit().putString("profile_delay", "1000").commit();
		service();
		send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 40));
		// The label changes at once, but the top speed stays at the old 1000000 until the 1000 ms
		// profile_delay has passed.
		assertEquals("Battery < 50%", MainService.PROFILE);
		assertEquals("1000000", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"));
		Phone.until(() -> Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor").equals("powersave"));
		assertEquals("600000", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"));
		assertEquals("300000", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"));
	}

	@Test
	public void withoutACapacityFileTheBroadcastLevelCounts() {
		// With the capacity file gone, the level 40 from the broadcast decides the match.
		new File("/sys/class/power_supply/battery/capacity").delete();
		profile(50, 4, 600000, 300000, "powersave", 50, 0, 0, 0);
		service();
		send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 40));
		assertEquals("Battery < 50%", MainService.PROFILE);
	}

	@Test
	public void anExitedServiceStillEnds() {
		// Passes as long as create, an exit command and destroy, in that order, throw nothing.
		Robolectric.buildService(MainService.class, new Intent(MainService.ACTION_EXIT)).create().startCommand(0, 1).destroy();
	}

	@Test
	public void aTemperatureProfileWithItsBoxCheckedWarns() {
		// The temp file holds 500, above the profile's 450, which the label shows as 45°C.
		new ShellCommand().su.runWaitFor("busybox echo 500 > /sys/class/power_supply/battery/temp");
		// temp_icon 5 is expected to show as stat_temp6 on the single notification.
		prefs.edit().putString("temp_icon", "5").commit();
		profile(50, 5, 600000, 300000, "ondemand", 450, 1, 0, 0);
		service();
		send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 80));
		assertEquals("Temp > 45\u00b0C", MainService.PROFILE);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals(R.drawable.stat_temp6, shadowOf(nm).getAllNotifications().get(0).icon);
	}

	@Test
	public void eachConditionMatchesItsOwnState() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Each row holds a condition, the intent that should match it and the start of the
		// expected label; condition 7 works out its label below.
		Object[][] cases = {
				{ 0, battery(BatteryManager.BATTERY_STATUS_CHARGING, 0, 80), "Charging/Full" },
				{ 1, battery(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, 80), "Charging AC/Full" },
				{ 2, battery(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB, 80), "Charging USB/Full" },
				{ 3, new Intent(Intent.ACTION_SCREEN_OFF), "Screen Off" },
				{ 6, new Intent(Intent.ACTION_SCREEN_ON), "Screen On" },
				{ 8, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED), "In Call" },
				{ 7, battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 80), null } };
		TimeZone zone = TimeZone.getDefault();
		service();
		for (Object[] c : cases) {
			int condition = (Integer) c[0];
			// Dropping the database each round leaves exactly one profile, so only the row under
			// test can match.
			app.deleteDatabase("profiles.dx2db");
			String expected = (String) c[2];
			if (condition == 7) {
				// Noon here, so the window stays within today; two minutes each way, as a minute may
				// turn before the service reads the clock.
				TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - System.currentTimeMillis() % 86400000L), "noon"));
				Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
				from.add(Calendar.MINUTE, -2);
				to.add(Calendar.MINUTE, 2);
				// A time profile's label is expected to start with the window's start as
				// stringTime formats it, for example 11:58am.
				expected = MainService.stringTime(from.getTime());
				profile(50, 7, 600000, 300000, "ondemand", from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE),
						to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE));
			} else {
				profile(50, condition, 600000, 300000, "ondemand", 50, 0, 0, 0);
			}
			// a state that matches none of the conditions first
			send(new Intent(Intent.ACTION_SCREEN_ON));
			// Screen on, discharging at 80 percent and an idle call match none of the rows, so
			// each checked intent starts from a neutral state.
			send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 80));
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
			// Reset after the neutral broadcasts, so the assert below passes only if the checked
			// intent set the label.
			MainService.PROFILE = "None";
			// The call state is set before the broadcast because the intent carries no call state
			// of its own.
			if (condition == 8) shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
			send((Intent) c[1]);
			assertTrue(condition + ": " + MainService.PROFILE, MainService.PROFILE.startsWith(expected));
		}
		// Restores the zone and the screen state so later tests start as usual.
		TimeZone.setDefault(zone);
		send(new Intent(Intent.ACTION_SCREEN_ON));
	}

	@Test
	public void theFirstMatchingProfileByPriorityWins() {
		profile(10, 3, 400000, 300000, "powersave", 50, 0, 0, 0);
		profile(90, 4, 600000, 300000, "ondemand", 90, 0, 0, 0);
		profile(50, 0, 800000, 300000, "performance", 50, 0, 0, 0);
		service();
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		// The priority 90 battery row is expected to win over the priority 10 screen-off row, so a
		// higher number ranks first.
		assertEquals("Battery < 90%", MainService.PROFILE);
		app.deleteDatabase("profiles.dx2db");
		profile(10, 3, 400000, 300000, "powersave", 50, 0, 0, 0);
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		// With only the screen-off row left, the same intent gives its label.
		assertEquals("Screen Off", MainService.PROFILE);
		send(new Intent(Intent.ACTION_SCREEN_ON));
		app.deleteDatabase("profiles.dx2db");
		profile(90, 1, 400000, 300000, "powersave", 50, 0, 0, 0);
		profile(50, 2, 600000, 300000, "ondemand", 50, 0, 0, 0);
		send(battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, 80));
		// USB charging matches only the USB row, so the priority 90 AC row loses even though it
		// ranks first.
		assertEquals("Charging USB/Full", MainService.PROFILE);
	}

	@Test
	public void stringTimeUsesTheTwelveHourClock() {
		// 19:30 becomes 07:30pm, and hour 0 becomes 12 with am.
		assertEquals("07:30pm", MainService.stringTime(19, 30));
		assertEquals("12:05am", MainService.stringTime(0, 5));
	}

	@Test
	public void bootReceiverSchedulesTheBootActionOnlyWithABootOption() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(am).getNextScheduledAlarm());
		// boot_time 20 together with the sysctl option is expected to give one alarm 80000 ms
		// after now.
		prefs.edit().putBoolean("apply_sysctl_on_boot", true).putString("boot_time", "20").commit();
		// now is read before onReceive; the exact match below assumes the clock does not move in
		// between.
		long now = SystemClock.elapsedRealtime();
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(now + 80000, alarm.triggerAtTime);
		Intent boot = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.valdaza.droidx.overclock.intent.action.BOOT", boot.getAction());
		assertEquals(MainService.class.getName(), boot.getComponent().getClassName());
	}

	@Test
	public void bootAppliesTheStoredSpeedsTweaksAndSysctlUnlessInSafeMode() {
		prefs.edit().putBoolean("customCpuAtBoot", true).putString("bootCpuSteps", "1200000 800000 300000")
				.putString("bootCpuVolts", "66 52 30").putBoolean("set_conservative_governor_at_boot", true)
				.putBoolean("apply_sysctl_on_boot", true).putString("dirty_ratio", "70")
				.putBoolean("apply_tweaks_on_boot", true).putString("io_scheduler", "cfq").commit();
		Intent boot = new Intent("com.valdaza.droidx.overclock.intent.action.BOOT");
		// While this directory exists, the boot action is expected to load no module at all.
		new File("/data/local/android_overclock_safemode").mkdirs();
		Robolectric.buildService(MainService.class, boot).create().startCommand(0, 1);
		Phone.settle(500);
		// The 500 ms settle lets a late insmod still appear before the log is read.
		assertEquals("", Phone.log("insmod"));
		new File("/data/local/android_overclock_safemode").delete();
		Robolectric.buildService(MainService.class, boot).create().startCommand(0, 1);
		// Waits for the last speed write, the io scheduler and dirty_ratio, which are the three
		// boot steps the prefs asked for.
		Phone.until(() -> Phone.log("su").contains("300000 > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq")
				&& Phone.read("/sys/block/mmcblk0/queue/scheduler").equals("cfq")
				&& Phone.read(Phone.DIR + "/proc/sys/vm/dirty_ratio").equals("70"));
		assertTrue(Phone.log("insmod"), Phone.log("insmod").contains("cpufreq_conservative.ko"));
		// max_rate and scaling_max_freq are read only after a further 300 ms.
		Phone.settle(300);
		assertEquals("1200000", Phone.read("/proc/overclock/max_rate"));
		assertEquals("1200000", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"));
	}

	@Test
	public void widgetsShowTheValuesAndOpenTheApp() {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		MainService s = Robolectric.buildService(MainService.class).create().get();
		send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 72));
		for (int size = 0; size < 2; size++) {
			// Size 0 and 1 are the two widget sizes, matching the size extras the two providers
			// send below.
			s.onStart(new Intent(MainService.ACTION_UPDATE_WIDGET).putExtra("size", size), 1);
		}
		assertEquals("1000MHz", WidgetStore.getMax());
		assertEquals("300MHz", WidgetStore.getMin());
		assertEquals("800MHz", WidgetStore.getCur());
		assertEquals("ondemand", WidgetStore.getGov());
		assertEquals("38°C / 100°F", WidgetStore.getTemp());
		// 133 is seven 19-pixel segments at level 72, in line with batteryBarHasOneSegmentPerStep.
		assertEquals(133, s.getBattBitmap().getWidth());

		new WidgetProvider().onUpdate(app, awm, new int[] { 1 });
		// onUpdate is expected to start the service with an update request rather than draw the
		// widget itself.
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(MainService.ACTION_UPDATE_WIDGET, update.getAction());
		assertEquals(0, update.getIntExtra("size", -1));
		new WidgetProviderLarge().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("size", -1));
		new WidgetProviderLarge().onReceive(app, new Intent(WidgetStore.BATTERY_WIDGET));
		// BATTERY_WIDGET opens the platform battery usage screen; WIDGET_RECEIVER, below, opens
		// the app's main activity.
		assertEquals("com.android.settings.fuelgauge.PowerUsageSummary", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		new WidgetProviderLarge().onReceive(app, new Intent(WidgetStore.WIDGET_RECEIVER));
		assertEquals(Overclock.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void widgetConfigurationStoresTheShortcutAndReturnsTheId() {
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		AppWidgetConfigure a = Robolectric.buildActivity(AppWidgetConfigure.class, configure).setup().get();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		Phone.settle(200);
		((Spinner) d.findViewById(R.id.Shortcut)).setSelection(2);
		Phone.settle(200);
		d.findViewById(R.id.positiveButton).performClick();
		assertEquals(2, prefs.getInt("shortcut", 0));
		// The configure activity returns RESULT_OK with the widget id 7 it was given, which
		// AppWidgetManager needs in order to place the widget.
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(7, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The same configure intent opened again and cancelled must finish with RESULT_CANCELED.
		AppWidgetConfigure cancelled = Robolectric.buildActivity(AppWidgetConfigure.class, configure).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void batteryBarHasOneSegmentPerStep() {
		MainService s = Robolectric.buildService(MainService.class).create().get();
		// Each pair is a level and the expected bar width. Widths are multiples of 19, and the bar
		// gains a segment between 18 and 19 and between 94 and 95.
		int[][] levelToWidth = { { 5, 19 }, { 10, 19 }, { 18, 19 }, { 19, 38 }, { 94, 171 }, { 95, 190 } };
		for (int[] c : levelToWidth) {
			send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, c[0]));
			assertEquals("level " + c[0], c[1], s.getBattBitmap().getWidth());
		}
	}

	@Test
	public void anOldProfileTableGetsTheNewColumns() {
		// Builds a version 1 table with only param1 to param3 and one row.
		SQLiteDatabase old = app.openOrCreateDatabase("profiles.dx2db", 0, null);
		old.execSQL("create table profiles (_id integer primary key autoincrement, priority integer, enabled integer,"
				+ " profile_id integer, max integer, min integer, governor text, param1 integer, param2 integer, param3 integer)");
		old.execSQL("insert into profiles (priority, enabled, profile_id, max, min, governor, param1, param2, param3)"
				+ " values (50, 1, 3, 600000, 300000, 'ondemand', 50, 0, 0)");
		old.setVersion(1);
		old.close();
		// Opening through DBHelper is expected to upgrade the table; the old row's param4 and
		// param5 then read 0.
		DBHelper db = new DBHelper(app).open(false);
		android.database.Cursor c = db.fetchProfile(1);
		assertEquals(0, c.getInt(c.getColumnIndex("param4")));
		assertEquals(0, c.getInt(c.getColumnIndex("param5")));
		c.close();
		db.close();
		SQLiteDatabase upgraded = app.openOrCreateDatabase("profiles.dx2db", 0, null);
		// rawQuery throws if any of param6 to param8 is absent, so reaching close shows the
		// columns exist.
		upgraded.rawQuery("select param6, param7, param8 from profiles", null).close();
		upgraded.close();
	}
}
