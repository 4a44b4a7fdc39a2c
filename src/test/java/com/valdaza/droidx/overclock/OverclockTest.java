/*
 * Builds the main Overclock activity on a freshly reset phone and checks its labels, the static
 * paths and flags it sets, which activity each button starts, the help flow through two dialogs to
 * the About page, and the values panel after stored preferences change.
 */
package com.valdaza.droidx.overclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.droidx.overclock.views.PopupDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OverclockTest {
	private Overclock main;

	@Before
	public void start() {
		Phone.fresh();
		main = Robolectric.buildActivity(Overclock.class).setup().get();
	}

	@After
	public void stop() {
		Phone.quiet();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a view and returns the class of the activity it started, or null if none; each call
	 * takes the next started intent, so repeated clicks each see their own.
	 */
	private Class<?> click(int id) {
		main.findViewById(id).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : classOf(next);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// An intent naming a class that cannot be loaded fails the test instead of being
			// returned as null.
			throw new AssertionError(e);
		}
	}

	@Test
	public void startsWithItsButtonsAndLoadsTheModule() {
		assertEquals("CPU Range", text(R.id.btn_range));
		assertEquals("Help / About", text(R.id.btn_help));
		assertEquals("Android Overclock", text(R.id.titleText));
		assertTrue(Phone.log("mount"), Phone.log("mount").contains("rw,remount"));
		assertEquals(main.getFilesDir() + "/", Helpers.DATA);
		assertEquals(main.getFilesDir().getParent() + "/shared_prefs/", Overclock.PREFS);
	}

	@Test
	public void eachButtonOpensItsScreen() {
		assertEquals(CPUrange.class, click(R.id.btn_range));
		assertEquals(SetScaling.class, click(R.id.btn_scale));
		// atBootView is expected to be false after the scaling button and true after the boot
		// button, which opens the same SetScaling screen.
		assertEquals(false, Overclock.atBootView);
		assertEquals(SetScaling.class, click(R.id.btn_boot));
		assertEquals(true, Overclock.atBootView);
		assertEquals(Advance.class, click(R.id.btn_adv));
		assertEquals(Scripts.class, click(R.id.btn_other));
	}

	@Test
	public void helpLeadsThroughTheAboutDialogToAHelpPage() {
		main.findViewById(R.id.btn_help).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof PopupDialog);
		about.findViewById(R.id.positiveButton).performClick();
		ListView pages = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListItems);
		// Item 1 of the help list is expected to set HELP_URL to the CPU scaling page and start
		// About.
		shadowOf(pages).performItemClick(1);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(About.class, classOf(page));
		assertEquals("file:///android_asset/html/cpu_scaling_help.html", Overclock.HELP_URL);
		About help = Robolectric.buildActivity(About.class, page).setup().get();
		assertEquals("About", ((TextView) help.findViewById(R.id.titleText)).getText().toString());
	}

	@Test
	public void panelShowsTheStoredValues() {
		main.getSharedPreferences("CurrentValues", 0).edit().putString("cPreset", "LV 1000 MHz")
				.putString("gBoot", "performance").commit();
		// The preset and boot governor are written to CurrentValues and updateCPUValues is called
		// directly so the panel reads them back; the current governor and temperature are not
		// among the edited preferences.
		Overclock.updateCPUValues();
		assertEquals("Current preset: LV 1000 MHz", text(R.id.currentPreset));
		assertEquals("Boot governor: performance", text(R.id.bootGov));
		assertEquals("Current governor: ondemand", text(R.id.currentGov));
		assertEquals("Temperature: 38\u00b0C / 100\u00b0F", text(R.id.cpuTemp));
	}
}
