/*
 * Robolectric tests of the Advance screen. Each test starts from Phone.fresh() with no preset zips
 * on /sdcard, builds the main screen, and opens Advance through its btn_adv button. The tests
 * drive the screen only through its views, menu items and the latest PopupDialog's list. They
 * check results in the named SharedPreferences files, in the toasts, and in what Phone.read and
 * Phone.log return.
 */
package com.valdaza.droidx.overclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdvanceTest {
	private Overclock main;
	private Advance adv;

	@Before
	public void start() {
		Phone.fresh();
		// Old preset zips are removed so the export test finds exactly one, and item 0 of the
		// import dialog is the file that test made.
		for (File zip : new File("/sdcard").listFiles(new PresetZipFilter())) zip.delete();
		main = Robolectric.buildActivity(Overclock.class).setup().get();
		adv = ScalingTest.open(main, R.id.btn_adv, Advance.class);
	}

	@After
	public void stop() {
		Phone.quiet();
	}

	private String field(int id) {
		return ((TextView) adv.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((TextView) adv.findViewById(id)).setText(text);
	}

	private SharedPreferences set(String name) {
		return adv.getSharedPreferences(name, 0);
	}

	/**
	 * Items come from the latest dialog's R.id.ListItems, the list PopupDialog fills from
	 * setItems. populateItems must run before performItemClick so the list has item views to
	 * click.
	 */
	private void pickInDialog(int item) {
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListItems);
		shadowOf(items).populateItems();
		shadowOf(items).performItemClick(item);
	}

	@Test
	public void firstRunSeedsDefaultAndFourPresets() {
		// Nothing is saved before these checks, so every value comes from the seeding that happens
		// when Advance first opens.
		assertEquals("Default", field(R.id.edit_name));
		assertEquals("350000", field(R.id.edit_slot1r));
		assertEquals("default_cpu", set("default_cpu").getString("default", null));
		for (int i = 1; i <= 4; i++) {
			assertEquals("Preset " + i, set("custom_cpu" + i).getString("name", null));
			assertEquals("62", set("custom_cpu" + i).getString("slot4v", null));
		}
	}

	@Test
	public void presetsDialogSwitchesAndSaveStoresTheShownSet() {
		adv.findViewById(R.id.btn_presets).performClick();
		// Item 3 of the presets dialog shows Preset 3. Save then writes to the set on show,
		// custom_cpu3, under the typed name.
		pickInDialog(3);
		assertEquals("Preset 3", field(R.id.edit_name));
		type(R.id.edit_name, "Night");
		type(R.id.edit_slot4r, "900000");
		adv.findViewById(R.id.btn_save).performClick();
		assertEquals("Night", set("custom_cpu3").getString("name", null));
		assertEquals("900000", set("custom_cpu3").getString("slot4r", null));
		assertEquals("Saved Night.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savingUnderADefaultNameGoesToPresetOne() {
		// While the Default set is shown, Save writes to custom_cpu1 instead, leaving default_cpu
		// at 350000 and switching the screen to Preset 1.
		type(R.id.edit_slot1r, "300000");
		adv.findViewById(R.id.btn_save).performClick();
		assertEquals("Preset 1", set("custom_cpu1").getString("name", null));
		assertEquals("300000", set("custom_cpu1").getString("slot1r", null));
		assertEquals("350000", set("default_cpu").getString("slot1r", null));
		assertEquals("Preset 1", field(R.id.edit_name));
	}

	@Test
	public void applySendsTheSetAndMarksItForBoot() {
		adv.findViewById(R.id.btn_presets).performClick();
		pickInDialog(2);
		((CheckBox) adv.findViewById(R.id.applyBoot)).setChecked(true);
		adv.findViewById(R.id.btn_apply).performClick();
		// The apply result arrives together with its toast, so the test waits for the toast before
		// checking files, the su log and the boot preferences.
		Phone.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Preset sent to the CPU.", ShadowToast.getTextOfLatestToast());
		assertEquals("1000000", Phone.read("/proc/overclock/max_rate"));
		assertTrue(Phone.log("su").contains("busybox echo 1 350000000 33 > /proc/overclock/mpu_opps"));
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(adv);
		// The four frequencies of Preset 2 are stored space-separated, highest first.
		assertEquals("1000000 800000 500000 350000", p.getString("bootCpuSteps", null));
		assertTrue(p.getBoolean("customCpuAtBoot", false));
		assertEquals("Preset 2", adv.getSharedPreferences("CurrentValues", 0).getString("cBoot", null));
	}

	@Test
	public void calcFillsTheVoltagesFromTheFrequencies() {
		type(R.id.edit_slot1r, "300000");
		type(R.id.edit_slot2r, "600000");
		type(R.id.edit_slot3r, "900000");
		type(R.id.edit_slot4r, "1000000");
		// These four frequencies give 29, 44, 59 and 62; 1000000 giving 62 matches the slot4v
		// every seeded preset holds.
		shadowOf(adv).clickMenuItem(R.id.CALC);
		assertEquals("29", field(R.id.edit_slot1v));
		assertEquals("44", field(R.id.edit_slot2v));
		assertEquals("59", field(R.id.edit_slot3v));
		assertEquals("62", field(R.id.edit_slot4v));
		// past the table's last step the last value stands; an empty field calculates nothing
		type(R.id.edit_slot4r, "1700000");
		shadowOf(adv).clickMenuItem(R.id.CALC);
		assertEquals("99", field(R.id.edit_slot4v));
		type(R.id.edit_slot1r, "");
		shadowOf(adv).clickMenuItem(R.id.CALC);
		assertEquals("29", field(R.id.edit_slot1v));
	}

	@Test
	public void resetRestoresEverySet() {
		set("custom_cpu4").edit().putString("name", "Fast").putString("slot4r", "1300000").commit();
		// RESET overwrites the changed custom_cpu4 with the seeded values and returns the screen
		// to Default.
		shadowOf(adv).clickMenuItem(R.id.RESET);
		assertEquals("Preset 4", set("custom_cpu4").getString("name", null));
		assertEquals("1000000", set("custom_cpu4").getString("slot4r", null));
		assertEquals("Default", field(R.id.edit_name));
	}

	@Test
	public void exportThenImportGivesBackTheSets() {
		set("custom_cpu2").edit().putString("name", "Saved").commit();
		shadowOf(adv).clickMenuItem(R.id.EXPORT);
		String[] zips = new File("/sdcard").list(new PresetZipFilter());
		assertEquals(1, zips.length);
		assertEquals("Exported " + zips[0] + " to the SD card.", ShadowToast.getTextOfLatestToast());
		set("custom_cpu2").edit().putString("name", "Changed").commit();
		shadowOf(adv).clickMenuItem(R.id.IMPORT);
		pickInDialog(0);
		assertEquals("Imported " + zips[0] + ".", ShadowToast.getTextOfLatestToast());
		// The file is read as raw XML rather than through SharedPreferences, whose in-memory copy
		// may still hold Changed after the import rewrote the file on disk.
		String xml = new String(readPrefs("custom_cpu2"));
		assertTrue(xml, xml.contains(">Saved<"));
	}

	@Test
	public void importOfABrokenZipReportsFailure() throws Exception {
		// Plain text under a name PresetZipFilter accepts. Decompress either finds no entry or
		// fails to read, returns false, and the screen shows the failure toast.
		Files.write(new File("/sdcard/presets_dx2_1_11.zip").toPath(), "broken".getBytes());
		shadowOf(adv).clickMenuItem(R.id.IMPORT);
		pickInDialog(0);
		assertEquals("Could not import presets_dx2_1_11.zip.", ShadowToast.getTextOfLatestToast());
	}

	private byte[] readPrefs(String name) {
		try {
			// Overclock.PREFS is the shared_prefs folder that applyTheme derived from the running
			// app, so the path follows the test's own data folder.
			return Files.readAllBytes(new File(Overclock.PREFS + name + ".xml").toPath());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
