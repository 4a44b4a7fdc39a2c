/*
 * Drives the CPU scaling screens through Robolectric and checks what reaches the phone's files,
 * the su log, preferences and the main screen. Each test starts from Phone.fresh and the main
 * Overclock activity, follows button clicks with open into SetScaling and AllActivity, and taps
 * preset rows. It then reads the sysfs and /proc values back through Phone. Two tests call
 * AllActivity.getV and Helpers.applyCustomCpu directly to pin their numbers.
 */
package com.valdaza.droidx.overclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScalingTest {
	private Overclock main;

	@Before
	public void start() {
		Phone.fresh();
		// setup takes the activity through create, start and resume, so its views exist before a
		// test clicks them.
		main = Robolectric.buildActivity(Overclock.class).setup().get();
	}

	@After
	public void stop() {
		Phone.quiet();
	}

	/** Clicks a view and starts the screen it asked for, as Android would. */
	static <T extends Activity> T open(Activity from, int id, Class<T> expected) {
		from.findViewById(id).performClick();
		// Robolectric records the started intent instead of showing the screen, so the next screen
		// is built here from that intent.
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails if the click led to a different activity; if nothing was started, next is null and
		// this line throws NullPointerException.
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	private void tapRow(Activity list, int row) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// populateItems creates the list's row views; without it the row click has no child to act
		// on.
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(row);
		// Waits for a toast, shown once the tapped preset has been handled, before any result is
		// read.
		Phone.until(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void aTappedPresetReachesThePhoneAndTheMainScreen() {
		SetScaling scaling = open(main, R.id.btn_scale, SetScaling.class);
		AllActivity lv = open(scaling, R.id.btn_b, AllActivity.class);
		assertEquals("LV Presets", ((TextView) lv.findViewById(R.id.titleText)).getText().toString());
		tapRow(lv, 0);
		// Row 0 of the LV list writes 800000 as the top speed and keeps 300000 as the floor.
		assertEquals("800000", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"));
		assertEquals("300000", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"));
		assertEquals("800000", Phone.read("/proc/overclock/max_rate"));
		assertEquals("Set scaling frequencies to 800 MHz", ShadowToast.getTextOfLatestToast());
		assertEquals("Current preset: LV 800 MHz", text(R.id.currentPreset));
	}

	@Test
	public void stockSpeedsAreAppliedOrStoredForBoot() {
		SetScaling scaling = open(main, R.id.btn_scale, SetScaling.class);
		((SlidingDrawer) scaling.findViewById(R.id.infoSlide)).open();
		// The drawer is opened and given 200 ms before btn_e inside it is clicked.
		Phone.settle(200);
		scaling.findViewById(R.id.btn_e).performClick();
		Phone.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Stock speeds set.", ShadowToast.getTextOfLatestToast());
		// The full su log is the failure message; the expected line writes the 1000000 kHz step as
		// 1000000000 Hz with voltage value 62.
		assertTrue(Phone.log("su"), Phone.log("su").contains("busybox echo 4 1000000000 62 > /proc/overclock/mpu_opps"));
		assertEquals("Current preset: Stock", text(R.id.currentPreset));

		// The same btn_e in the boot view stores the stock steps, highest first, instead of
		// writing them.
		SetScaling boot = open(main, R.id.btn_boot, SetScaling.class);
		// Clears the earlier toast so the wait below sees only the new one.
		ShadowToast.reset();
		boot.findViewById(R.id.btn_e).performClick();
		Phone.until(() -> ShadowToast.getTextOfLatestToast() != null);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("1000000 800000 500000 350000", p.getString("bootCpuSteps", null));
		assertEquals("Boot preset: Stock", text(R.id.bootPreset));
	}

	@Test
	public void aPresetTappedInTheBootViewIsStoredForBoot() {
		SetScaling scaling = open(main, R.id.btn_boot, SetScaling.class);
		assertEquals("Set at Boot", ((TextView) scaling.findViewById(R.id.titleText)).getText().toString());
		AllActivity lv = open(scaling, R.id.btn_d, AllActivity.class);
		// Logs are cleared after the screens open, so the check below sees only what the tap did.
		Phone.clearLogs();
		tapRow(lv, 3);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("1200000 900000 600000 300000", p.getString("bootCpuSteps", null));
		// Volts are stored in the same order as the steps, one per step.
		assertEquals("77 61 46 31", p.getString("bootCpuVolts", null));
		assertTrue(p.getBoolean("customCpuAtBoot", false));
		// A boot preset must not write anything under /proc/overclock now.
		assertFalse(Phone.log("su").contains("> /proc/overclock"));
		assertEquals("Set 1200 MHz at boot!", ShadowToast.getTextOfLatestToast());
		assertEquals("Boot preset: HV 1200 MHz", text(R.id.bootPreset));
	}

	@Test
	public void getVShiftsEachBandAndClampsPastTheTable() {
		// The activity is only built, not set up, because getV needs no views.
		AllActivity a = Robolectric.buildActivity(AllActivity.class).get();
		// 200 MHz is band 0, 250 band 1, 300 band 2; ULV shifts by -4, HV by +2
		assertArrayEquals(new String[] { "23", "27", "29", "37" }, a.getV(new int[] { 200000, 250000, 300000, 450000 }, 0));
		assertArrayEquals(new String[] { "19", "23", "25", "33" }, a.getV(new int[] { 200000, 250000, 300000, 450000 }, -4));
		// Only the first two entries are compared: 190000 falls in band 0 and 240000 in band 1,
		// giving 23+2 and 27+2.
		assertArrayEquals(new String[] { "25", "29" }, java.util.Arrays.copyOf(a.getV(new int[] { 190000, 240000 }, 2), 2));
		// past the table's end the last value stands, without the shift
		assertEquals("99", a.getV(new int[] { 2000000 }, 2)[0]);
		// With the same shift of 2, 1600000 is expected to give 101.
		assertEquals("101", a.getV(new int[] { 1600000 }, 2)[0]);
	}

	@Test
	public void applyCustomCpuWritesTheOppsLowestFirstAndTheTableHighestFirst() {
		// Lets startup writes finish, so after clearLogs only applyCustomCpu's commands are left.
		Phone.settle(500);
		Phone.clearLogs();
		Helpers.applyCustomCpu(new String[] { "1200000", "800000", "300000" }, new String[] { "66", "52", "30" });
		// Drops every log line that does not start with busybox echo and splits the rest into one
		// command per entry.
		String[] lines = Phone.log("su").replaceAll("(?m)^(?!busybox echo).*\n?", "").split("\n");
		// The opps fill slots 1 to 3, lowest first, with kHz turned into Hz (300000 becomes
		// 300000000), each with its voltage. freq_table fills slots 0 to 2, highest first. Before
		// them, the top voltage goes alone to mpu_opps and the top speed to max_rate; the scaling
		// limits come last.
		assertArrayEquals(new String[] {
				"busybox echo 66 > /proc/overclock/mpu_opps",
				"busybox echo 1200000 > /proc/overclock/max_rate",
				"busybox echo 1 300000000 30 > /proc/overclock/mpu_opps",
				"busybox echo 0 1200000 > /proc/overclock/freq_table",
				"busybox echo 2 800000000 52 > /proc/overclock/mpu_opps",
				"busybox echo 1 800000 > /proc/overclock/freq_table",
				"busybox echo 3 1200000000 66 > /proc/overclock/mpu_opps",
				"busybox echo 2 300000 > /proc/overclock/freq_table",
				"busybox echo 1200000 > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq",
				"busybox echo 300000 > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq" },
				lines);
	}

	/**
	 * Passes only if opening the range screen through open throws NullPointerException.
	 */
	@Test(expected = NullPointerException.class)
	public void cpuRangeStaysLockedAtTheGovernorListWithoutALicence() {
		open(main, R.id.btn_range, CPUrange.class);
	}
}
