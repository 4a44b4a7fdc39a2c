/*
 * Opens the Profiles screen through the main activity's menu on a freshly reset phone and checks
 * how profiles are added, stored, exported, imported and mailed, as well as how speeds snap and
 * how titles and the temperature icon are chosen. Tests read the profiles database directly
 * through DBHelper and reach private helpers by reflection. Each test ends with Phone.quiet so no
 * worker thread survives into the next.
 */
package com.valdaza.droidx.overclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdaza.droidx.overclock.service.MainService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
	private Overclock main;
	private Profiles profiles;

	@Before
	public void start() {
		Phone.fresh();
		main = Robolectric.buildActivity(Overclock.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.MENU_PROFILES);
		Intent next = shadowOf(main).getNextStartedActivity();
		profiles = Robolectric.buildActivity(Profiles.class, next).setup().get();
	}

	@After
	public void stop() {
		Phone.quiet();
	}

	/**
	 * Opens the profiles database afresh and returns a cursor over every stored profile.
	 */
	private Cursor rows() {
		return new DBHelper(profiles).open(false).fetchAllProfiles();
	}

	/**
	 * Adds a profile with condition 4, a max slider at 450 and a battery level of 30, which other
	 * tests expect to be stored as a battery profile at 800000.
	 */
	private void addBatteryProfile() {
		profiles.findViewById(R.id.Pro_Add).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Settling before and after the spinner selection lets its callback, posted on the main
		// looper, run before the sliders are moved.
		Phone.settle(200);
		((Spinner) d.findViewById(R.id.Pro_Con)).setSelection(4);
		Phone.settle(200);
		((SeekBar) d.findViewById(R.id.Pro_Max)).setProgress(450);
		((SeekBar) d.findViewById(R.id.Pro_Batt)).setProgress(30);
		d.findViewById(R.id.positiveButton).performClick();
	}

	@Test
	public void aNewProfileIsSavedWithSnappedSpeedsButTheListStaysLocked() {
		addBatteryProfile();
		assertEquals("Profile saved.", ShadowToast.getTextOfLatestToast());
		Cursor c = rows();
		assertTrue(c.moveToFirst());
		// The chosen condition is stored as profile_id, the slider's 450 is stored snapped to
		// 800000, and the battery level goes to param1.
		assertEquals(4, c.getInt(c.getColumnIndex("profile_id")));
		assertEquals(800000, c.getInt(c.getColumnIndex("max")));
		assertEquals(30, c.getInt(c.getColumnIndex("param1")));
		assertEquals(1, c.getInt(c.getColumnIndex("enabled")));
		// The list is expected to stay without an adapter, and the su log must hold no chmod of
		// the database after the save.
		assertNull(((ListView) profiles.findViewById(android.R.id.list)).getAdapter());
		assertFalse(Phone.log("su"), Phone.log("su").contains("chmod 666 " + DBHelper.DATABASE_PATH + "profiles.dx2db"));
	}

	@Test
	public void enablingProfilesStoresItAndRestartsTheService() {
		((CheckBox) profiles.findViewById(R.id.Pro_All_Enable)).setChecked(true);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(profiles).getBoolean("profiles_enabled", false));
		// The test expects the checkbox to start MainService and to stop it, with one of each
		// recorded.
		Intent service = shadowOf(profiles.getApplication()).getNextStartedService();
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		assertEquals(MainService.class.getName(), shadowOf(profiles.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void exportImportAndEmailCopyTheDatabaseThroughTheCard() {
		shadowOf(profiles).clickMenuItem(R.id.EXPORT);
		assertEquals("No data.", ShadowToast.getTextOfLatestToast());
		addBatteryProfile();
		profiles.recreate();
		// A new Profiles activity is built after the save so the export reads the profile just
		// added.
		profiles = Robolectric.buildActivity(Profiles.class).setup().get();
		shadowOf(profiles).clickMenuItem(R.id.EXPORT);
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListItems);
		shadowOf(items).populateItems();
		shadowOf(items).performItemClick(0);
		String[] dbs = new File("/sdcard").list(new ProfileDbFilter());
		assertEquals(1, dbs.length);
		assertEquals("Exported " + dbs[0] + " to the SD card.", ShadowToast.getTextOfLatestToast());

		// The database is deleted so the single row counted after import can only have come from
		// the exported file.
		profiles.deleteDatabase("profiles.dx2db");
		shadowOf(profiles).clickMenuItem(R.id.IMPORT);
		items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListItems);
		shadowOf(items).populateItems();
		shadowOf(items).performItemClick(0);
		assertEquals("Imported " + dbs[0] + ".", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows().getCount());

		shadowOf(profiles).clickMenuItem(R.id.EMAIL);
		Intent mail = shadowOf(profiles).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(attached.getPath()).exists());
		// Calendar.MONTH counts from 0, so one is added to match the month in the attached file's
		// name.
		assertTrue(attached.getPath(), attached.getPath().startsWith("/sdcard/profile_" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "-"));
	}

	@Test
	public void theSetcpuExportLeavesOutTheRowsUpToTheTemperatureCondition() {
		DBHelper db = new DBHelper(profiles).open(true);
		// Three profiles are created with conditions 6, 4 and 8; the setcpu export, item 1, is
		// expected to keep 6 and 8 in _id order and leave out 4.
		for (int condition : new int[] { 6, 4, 8 }) db.createProfile(50, 1, condition, 600000, 300000, "ondemand", 30, 0, 0, 0, 0);
		db.close();
		profiles = Robolectric.buildActivity(Profiles.class).setup().get();
		shadowOf(profiles).clickMenuItem(R.id.EXPORT);
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListItems);
		shadowOf(items).populateItems();
		shadowOf(items).performItemClick(1);
		String[] dbs = new File("/sdcard").list((dir, name) -> name.endsWith(".setcpudb"));
		SQLiteDatabase exported = SQLiteDatabase.openDatabase("/sdcard/" + dbs[0], null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = exported.rawQuery("select profile_id from profiles order by _id", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(6, c.getInt(0));
		c.moveToNext();
		assertEquals(8, c.getInt(0));
		exported.close();
	}

	@Test
	public void speedsSnapToTheNearestStepAndTitlesNameTheCondition() throws Exception {
		Method nearest = Profiles.class.getDeclaredMethod("getNearestStep", int.class);
		nearest.setAccessible(true);
		// Each pair is a speed and the step it snaps to: 449 goes to 300 and 450 to 600, 699 to
		// 600 and 700 to 800, and 2000 is capped at 1000, so a tie rounds up.
		int[][] cases = { { 100, 300 }, { 449, 300 }, { 450, 600 }, { 700, 800 }, { 699, 600 }, { 2000, 1000 } };
		for (int[] c : cases) assertEquals("" + c[0], c[1], nearest.invoke(profiles, c[0]));
		Method title = Profiles.class.getDeclaredMethod("toTitleString", int.class, int.class, int.class, int.class, int.class);
		title.setAccessible(true);
		assertEquals("Battery < 30%", title.invoke(profiles, 4, 30, 0, 0, 0));
		assertEquals("Temp > 45\u00b0C", title.invoke(profiles, 5, 455, 1, 0, 0));
		// Condition 7 takes a start and end hour and minute, and 19:30 is shown as 07:30pm; an
		// unknown condition, 9, gives Error.
		assertEquals("07:30pm - 08:00am", title.invoke(profiles, 7, 19, 30, 8, 0));
		assertEquals("Error", title.invoke(profiles, 9, 0, 0, 0, 0));
		String[] conditions = profiles.getResources().getStringArray(R.array.Condition);
		for (int i = 0; i < conditions.length; i++) {
			String t = (String) title.invoke(profiles, i, 450, 0, 0, 0);
			// Each title's first four characters are expected to begin the matching Condition
			// label; index 7 is skipped because its title is a time range.
			assertTrue(conditions[i] + " / " + t, i == 7 || conditions[i].startsWith(t.substring(0, 4)));
		}
	}

	@Test
	public void theTemperatureIconFollowsItsSetting() {
		String[] values = { "0", "1", "3", "6", "9" };
		int[] icons = { R.drawable.stat_temp1, R.drawable.stat_temp2, R.drawable.stat_temp4, R.drawable.stat_temp7, R.drawable.stat_temp1 };
		com.valdaza.droidx.overclock.views.IconPreferenceScreen pref = new com.valdaza.droidx.overclock.views.IconPreferenceScreen(profiles, null);
		for (int i = 0; i < values.length; i++) {
			Overclock.preferences.edit().putString("temp_icon", values[i]).commit();
			// Values 0, 1, 3 and 6 give stat_temp1, 2, 4 and 7, one above the value, while 9 falls
			// back to stat_temp1.
			assertEquals(values[i], icons[i], pref.mIcon());
		}
		assertTrue(View.VISIBLE == profiles.findViewById(R.id.No_Profile).getVisibility());
		assertEquals("No profiles.", ((TextView) profiles.findViewById(R.id.No_Profile)).getText().toString());
	}
}
