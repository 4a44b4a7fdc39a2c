/*
 * Checks the app's Preferences screen: which governor options it offers, the safemode download,
 * the perflock module, and whether changed settings reach the code that reads them. Each test
 * starts on the main Overclock screen, taps the settings menu item and builds Preferences from the
 * intent that click recorded, so the screen is reached as a user would reach it.
 */
package com.valdaza.droidx.overclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.valdaza.droidx.overclock.views.IconPreferenceScreen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Overclock main;
	private Preferences settings;

	@Before
	public void start() {
		Phone.fresh();
		main = Robolectric.buildActivity(Overclock.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.MENU_SETTINGS);
		Intent next = shadowOf(main).getNextStartedActivity();
		settings = Robolectric.buildActivity(Preferences.class, next).setup().get();
	}

	@After
	public void stop() {
		Phone.quiet();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void governorEntriesFollowThePhonesModules() {
		// Conservative is checked with its boot option enabled and interactive is neither,
		// following the governor modules the phone offers after Phone.fresh.
		assertTrue(((CheckBoxPreference) settings.findPreference("enable_conservative_governor")).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("enable_interactive_governor")).isChecked());
		assertTrue(settings.findPreference("set_conservative_governor_at_boot").isEnabled());
		assertFalse(settings.findPreference("set_interactive_governor_at_boot").isEnabled());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void safemodeZipIsFetchedToTheCardThenExplained() {
		// Nothing listens on local port 9, so the https connection is refused and the first
		// download fails. The properties are cleared in finally so the later download connects
		// directly.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9"); // nothing listens: the network fails
		try {
			settings.onPreferenceClick(settings.findPreference("safemode_zip"));
			Phone.until(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		assertEquals("Download failed!", ShadowToast.getTextOfLatestToast());
		// A failed download must leave no partial file on the card.
		assertFalse(new File("/sdcard/android_overclock_safemode.zip").exists());
		settings.onPreferenceClick(settings.findPreference("safemode_zip"));
		Phone.until(() -> "Download complete!".equals(ShadowToast.getTextOfLatestToast()));
		// The second click downloads over the network, and a dialog titled Safemode follows.
		assertTrue(new File("/sdcard/android_overclock_safemode.zip").length() > 0);
		assertEquals("Safemode", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		settings.onPreferenceClick(settings.findPreference("safemode_zip"));
		// A third click finds the file and only shows a toast.
		assertEquals("Safemode was already found on your SD card.", ShadowToast.getTextOfLatestToast());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void disablePerflockCopiesTheKernelsModuleAndLoadsIt() throws Exception {
		// Writes a kernel version line, and settings are rebuilt afterwards so they read the new
		// file.
		Files.write(Paths.get("/proc/version"), "Linux version 2.6.32.15-g1a2b3c4 (builder@phone) #1\n".getBytes());
		settings = Robolectric.buildActivity(Preferences.class).setup().get();
		Phone.clearLogs();
		ShadowToast.reset();
		Preference perflock = settings.findPreference("disable_perflock");
		perflock.getOnPreferenceClickListener().onPreferenceClick(perflock);
		// The module name carries the digits 3215 taken from the kernel version 2.6.32.15.
		File module = new File(Overclock.DATA, "perflock_disable3215.ko");
		assertTrue(new String(Files.readAllBytes(module.toPath())).contains("2.6.32.15"));
		// insmod receives the module's full path plus the address argument.
		assertEquals("insmod " + module.getAbsolutePath() + " perflock_notifier_call_addr=0xc0071c94", Phone.log("insmod"));
		// Success shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void changedSettingsReachTheCodeThatReadsThem() {
		((ListPreference) settings.findPreference("theme")).setValue("trans");
		((CheckBoxPreference) settings.findPreference("rw_mount")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("use_old_presets")).setChecked(true);
		((ListPreference) settings.findPreference("profile_delay")).setValue("5000");
		// The icon preference is kept so its drawable can be read after the value changes.
		IconPreferenceScreen icon = (IconPreferenceScreen) settings.findPreference("temp_icon");
		icon.setValue("6");
		SharedPreferences p = Overclock.preferences;
		assertEquals("5000", p.getString("profile_delay", null));
		// Building SetScaling is expected to copy theme and the mount and preset flags into
		// Overclock's static fields, which the next asserts read.
		Robolectric.buildActivity(SetScaling.class).setup();
		assertEquals("trans", Overclock.theme);
		assertTrue(Overclock.keepReadWriteMount && Overclock.useOldPresets);
		// Value 6 gives stat_temp7, one above it, as temp_icon 5 gives stat_temp6 in ServiceTest.
		assertEquals(R.drawable.stat_temp7, icon.mIcon());
		Phone.clearLogs();
		// With rw_mount checked, the read-only remount is expected to issue no mount command.
		Helpers.setReadOnlyMount();
		assertEquals("", Phone.log("mount"));
	}
}
