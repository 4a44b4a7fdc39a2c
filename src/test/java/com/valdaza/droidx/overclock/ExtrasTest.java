/*
 * Drives the Scripts screen and the screens it opens on a freshly reset phone under Robolectric,
 * then checks the toast, the phone's files, the recorded command logs and the stored preferences.
 * Every test calls Phone.fresh before the main activity is built and ends with Phone.quiet, so no
 * worker thread from one test reaches the next. The helpers dialogOf, choose and apply keep the
 * usual order: open a dialog, pick a spinner entry with the looper settled on both sides, then
 * press the positive button and wait for a toast.
 */
package com.valdaza.droidx.overclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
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
public class ExtrasTest {
	private Overclock main;
	private Scripts extras;

	@Before
	public void start() {
		Phone.fresh();
		main = Robolectric.buildActivity(Overclock.class).setup().get();
		extras = ScalingTest.open(main, R.id.btn_other, Scripts.class);
	}

	@After
	public void stop() {
		Phone.quiet();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Clicks a button and waits for the latest dialog to be showing; it returns that dialog even
	 * if the wait ran out, so a later assertion reports the failure.
	 */
	private Dialog dialogOf(int button) {
		extras.findViewById(button).performClick();
		Phone.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The settle before selecting lets the dialog's pending layout run, and the settle after lets
	 * the selection callback, which Android posts to the main looper, reach the dialog before
	 * anything else is read.
	 */
	private void choose(Dialog d, int spinner, int position) {
		Phone.settle(200);
		((Spinner) d.findViewById(spinner)).setSelection(position);
		Phone.settle(200);
	}

	private void apply(Dialog d) {
		// The toast record is reset first so the wait below only ends on a toast raised by this
		// press, not one left from earlier.
		ShadowToast.reset();
		d.findViewById(R.id.positiveButton).performClick();
		Phone.until(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void extraInfoShowsTheVersionsAndTemperature() {
		assertEquals("ROM version: StandIn-ROM-1.0", text(extras.findViewById(R.id.ei_romversion)));
		assertEquals("Kernel version: 2.6.32.9-g8e6e3f3", text(extras.findViewById(R.id.ei_kernelversion)));
		assertEquals("Temperature: 38\u00b0C / 100\u00b0F", text(extras.findViewById(R.id.ei_temp)));
		// Deleting the ro.modversion line from build.prop and opening the screen again shows that
		// the ROM version row is hidden when the property is absent.
		new ShellCommand().su.runWaitFor("busybox sed -i /ro.modversion/d /system/build.prop");
		Scripts again = ScalingTest.open(main, R.id.btn_other, Scripts.class);
		assertEquals(View.GONE, again.findViewById(R.id.ei_romversion).getVisibility());
	}

	@Test
	public void adBlockingFetchesTheListAndCopiesItOverTheHosts() {
		Dialog d = dialogOf(R.id.btn_a);
		assertFalse(((CheckBox) d.findViewById(R.id.adCheckbox)).isChecked());
		((CheckBox) d.findViewById(R.id.adCheckbox)).setChecked(true);
		apply(d);
		assertEquals("Ads are blocked.", ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.read("/system/etc/hosts").contains("ads.example"));
		assertTrue(new File(Overclock.DATA + "hosts.adblock").exists());
	}

	@Test
	public void adBlockingWithoutANetworkCopiesNothing() {
		ConnectivityManager cm = (ConnectivityManager) extras.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the app see no connection, so the hosts file must keep
		// its seed line.
		shadowOf(cm).setActiveNetworkInfo(null);
		Dialog d = dialogOf(R.id.btn_a);
		((CheckBox) d.findViewById(R.id.adCheckbox)).setChecked(true);
		apply(d);
		assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
		assertEquals("127.0.0.1 localhost", Phone.read("/system/etc/hosts"));
	}

	@Test
	public void installLocationShowsAndSetsPmsChoice() {
		// Setting pm's install location to 1 first means the dialog's spinner is expected to open
		// on position 1.
		new ShellCommand().su.runWaitFor("pm setInstallLocation 1");
		((SlidingDrawer) extras.findViewById(R.id.infoSlide)).open();
		Dialog d = dialogOf(R.id.btn_b);
		assertEquals(1, ((Spinner) d.findViewById(R.id.Install_Location)).getSelectedItemPosition());
		choose(d, R.id.Install_Location, 2);
		apply(d);
		assertEquals("Install location set to External.", ShadowToast.getTextOfLatestToast());
		// Choosing position 2 is expected to reach pm, which then reports 2[external], and
		// getInstallLocation is expected to parse that back to 2.
		assertEquals("2[external]", new ShellCommand().su.runWaitFor("pm getInstallLocation").stdout);
		assertEquals(2, Scripts.getInstallLocation());
	}

	@Test
	public void cacheIsMeasuredAndClearedForTheChosenPlace() {
		Dialog d = dialogOf(R.id.btn_d);
		String sizes = text(d.findViewById(R.id.freeCache));
		assertTrue(sizes, sizes.startsWith("Data Cache: ") && !sizes.contains("Data Cache: 0.00B") && !sizes.endsWith("Cache: 0.00B"));
		apply(d);
		assertEquals("Cleared the cache in Data.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File("/data/data/com.android.browser/cache").exists());
		assertTrue(new File("/sdcard/Android/data/com.android.browser/cache").exists());
		d.dismiss(); // Robolectric's removeDialog leaves it showing
		d = dialogOf(R.id.btn_d);
		// Only the data cache is cleared, so the sdcard size stays as first read: for a text like
		// Data Cache: 1.00KB, newline, Sdcard Cache: 2.00KB, splitting on a colon and space gives
		// three pieces and piece 2 is 2.00KB.
		assertEquals("Data Cache: 0.00B\nSdcard Cache: " + sizes.split(": ")[2], text(d.findViewById(R.id.freeCache)));
	}

	@Test
	public void rebootOptionReachesTheReboot() {
		Dialog d = dialogOf(R.id.btn_e);
		choose(d, R.id.Reboot_Options, 2);
		assertEquals("Restarts into recovery.", text(d.findViewById(R.id.rebootText)));
		d.findViewById(R.id.positiveButton).performClick();
		Phone.until(() -> !Phone.log("reboot").isEmpty());
		assertEquals("reboot recovery", Phone.log("reboot"));
	}

	@Test
	public void buildPropWritesOnlyTheMovedSliderAndOffersAReboot() throws Exception {
		BuildProps props = ScalingTest.open(extras, R.id.btn_c, BuildProps.class);
		// The test waits for the kill buttons to be hidden before reading the density label, which
		// it expects to show 240.
		Phone.until(() -> props.findViewById(R.id.killButtons).getVisibility() == View.GONE);
		assertEquals("LCD Density: 240", text(props.findViewById(R.id.LcdDensity)));
		((SeekBar) props.findViewById(R.id.seekBarLcdDensity)).setProgress(40);
		props.findViewById(R.id.Btn_Apply_Props).performClick();
		Phone.until(() -> "Properties set.".equals(ShadowToast.getTextOfLatestToast()));
		String buildProp = new String(Files.readAllBytes(new File("/system/build.prop").toPath()));
		// Slider progress 40 is expected to give density 200, written back with the file's own
		// spaced separator while the other properties keep their lines; the props file holds only
		// the changed key, so untouched sliders are not written.
		assertTrue(buildProp, buildProp.contains("ro.sf.lcd_density = 200\n"));
		assertTrue(buildProp.contains("ro.telephony.call_ring.delay=1000\n") && buildProp.contains("dalvik.vm.heapsize=32m\n"));
		assertEquals("ro.sf.lcd_density=200", Phone.read("/data/property/props"));
		Phone.until(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("Reboot Now?", text(ShadowDialog.getLatestDialog().findViewById(R.id.title)));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals("reboot", Phone.log("reboot"));
	}

	@Test
	public void freeMemoryShowsAndWritesTheChosenPreset() {
		AdvancedExtras adv = ScalingTest.open(extras, R.id.btn_f, AdvancedExtras.class);
		adv.findViewById(R.id.btn_a).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Current: 24mb", text(d.findViewById(R.id.curMinFree)));
		choose(d, R.id.Min_Free, 2);
		apply(d);
		assertEquals("2560,3840,6400,10240,12800,19200", Phone.read("/sys/module/lowmemorykiller/parameters/minfree"));
		ScalingTest.open(adv, R.id.btn_b, KernelTweaks.class);
		ScalingTest.open(adv, R.id.btn_c, SysctlConf.class);
	}

	@Test
	public void freeMemoryCutOffsLieHalfwayBetweenThePresets() {
		AdvancedExtras adv = ScalingTest.open(extras, R.id.btn_f, AdvancedExtras.class);
		// Each pair is a last minfree value in pages and the spinner position it should select;
		// 9471 and 9472 sit on either side of the first cut-off, and likewise 16127/16128 and
		// 22527/22528.
		int[][] pagesToEntry = { { 9471, 0 }, { 9472, 1 }, { 16127, 1 }, { 16128, 2 }, { 22527, 2 }, { 22528, 3 } };
		for (int[] c : pagesToEntry) {
			new ShellCommand().su.runWaitFor("busybox echo 1536,2048,4096,5120,5632," + c[0] + " > /sys/module/lowmemorykiller/parameters/minfree");
			// The dialog with id 2 is removed so the next click builds it afresh from the value
			// just written.
			adv.removeDialog(2);
			adv.findViewById(R.id.btn_a).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			assertEquals(c[0] + " pages", c[1], ((Spinner) d.findViewById(R.id.Min_Free)).getSelectedItemPosition());
			// Pages are shown as megabytes with integer division: 9472 pages give 9472 times 4
			// divided by 1024, which is 37mb, while 9471 give 36mb.
			assertEquals("Current: " + (c[0] * 4 / 1024) + "mb", text(d.findViewById(R.id.curMinFree)));
		}
	}

	@Test
	public void kernelTweaksShowWriteAndStoreTheTunables() {
		KernelTweaks kt = Robolectric.buildActivity(KernelTweaks.class).setup().get();
		assertEquals("46875", text(kt.findViewById(R.id.samplingRate)));
		Spinner io = (Spinner) kt.findViewById(R.id.Spn_IO_Scheduler);
		assertEquals("deadline", io.getSelectedItem());
		Phone.settle(200);
		io.setSelection(2);
		// Picking position 2 is expected to write cfq to the scheduler file at once, without
		// pressing apply.
		Phone.until(() -> Phone.read("/sys/block/mmcblk0/queue/scheduler").equals("cfq"));
		((EditText) kt.findViewById(R.id.upThreshold)).setText("90'; reboot '");
		((CheckBox) kt.findViewById(R.id.gentleFairSleepers)).setChecked(false);
		((CheckBox) kt.findViewById(R.id.applyBoot)).setChecked(true);
		kt.findViewById(R.id.btn_apply).performClick();
		Phone.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Kernel tweaks applied.", ShadowToast.getTextOfLatestToast());
		// The threshold containing quotes and a command reaches the file unchanged, and the empty
		// reboot log shows the command part was never run.
		assertEquals("90'; reboot '", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold"));
		assertEquals("", Phone.log("reboot"));
		assertEquals("NO_GENTLE_FAIR_SLEEPERS", Phone.read("/sys/kernel/debug/sched_features"));
		assertEquals("cfq", PreferenceManager.getDefaultSharedPreferences(kt).getString("io_scheduler", null));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(kt).getBoolean("apply_tweaks_on_boot", false));
	}

	@Test
	public void sysctlReadsWritesAndStoresTheVmValues() {
		SysctlConf s = Robolectric.buildActivity(SysctlConf.class).setup().get();
		// The values load after the activity starts, so the test waits for dirty_ratio to be
		// filled before reading it.
		Phone.until(() -> s.findViewById(R.id.dirty_ratio) != null && text(s.findViewById(R.id.dirty_ratio)).length() > 0);
		assertEquals("95", text(s.findViewById(R.id.dirty_ratio)));
		assertTrue(((CheckBox) s.findViewById(R.id.oom_allocating_task)).isChecked());
		((EditText) s.findViewById(R.id.dirty_ratio)).setText("80");
		((CheckBox) s.findViewById(R.id.applyBoot)).setChecked(true);
		s.findViewById(R.id.btn_applySysctl).performClick();
		Phone.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("80", Phone.read(Phone.DIR + "/proc/sys/vm/dirty_ratio"));
		assertTrue(Phone.log("su").contains("sysctl -w vm.dirty_ratio='80'"));
		assertEquals("80", PreferenceManager.getDefaultSharedPreferences(s).getString("dirty_ratio", null));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(s).getBoolean("apply_sysctl_on_boot", false));
	}

	@Test
	public void sysctlValuesAreReadAfterTheLastSpaceAndQuotedWhenWritten() {
		assertEquals("60", SysctlConf.getSysctlValue("vm.dirty_background_ratio", "x"));
		assertEquals("x", SysctlConf.getSysctlValue("vm.no_such_key", "x"));
		new SysctlConf().setSysctlValue("vm.vfs_cache_pressure", "5'0");
		assertEquals("5'0", Phone.read(Phone.DIR + "/proc/sys/vm/vfs_cache_pressure"));
	}

	@Test
	public void setPropKeepsTheSeparatorItFinds() throws Exception {
		// build.prop has lcd_density with spaces around the equals sign and heapsize without, and
		// each line is expected to keep its own style after setProp.
		Helpers.setProp("ro.sf.lcd_density", "180");
		Helpers.setProp("dalvik.vm.heapsize", "48m");
		String buildProp = new String(Files.readAllBytes(new File("/system/build.prop").toPath()));
		assertTrue(buildProp, buildProp.contains("ro.sf.lcd_density = 180\n") && buildProp.contains("dalvik.vm.heapsize=48m\n"));
	}

	@Test
	public void downloadKeepsAFileOfTheSameLength() throws Exception {
		File local = new File(Overclock.DATA, "hosts.local");
		Files.write(local.toPath(), "127.0.0.2 localhost\n".getBytes());
		// The local file's contents are kept when the fetched file has the same length, so true
		// here does not mean the file was rewritten; after it is shrunk to three bytes it is
		// replaced.
		assertTrue(Helpers.DownloadFromUrl("hosts.local", local.getPath()));
		assertEquals("127.0.0.2 localhost", Phone.read(local.getPath()));
		Files.write(local.toPath(), "old".getBytes());
		assertTrue(Helpers.DownloadFromUrl("hosts.local", local.getPath()));
		assertEquals("127.0.0.1 localhost", Phone.read(local.getPath()));
		assertFalse(Helpers.DownloadFromUrl("missing", new File(Overclock.DATA, "missing").getPath()));
	}
}
