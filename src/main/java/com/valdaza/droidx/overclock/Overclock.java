/*
 * applyTheme runs first in onCreate to load the preferences and set the data, prefs and database
 * paths that Helpers, DBHelper and the tests read. onCreate then wires the six buttons, records
 * this instance in main and starts the info drawer. Button clicks open the other screens, with
 * atBootView telling SetScaling which of two buttons opened it, and the help dialogs set HELP_URL
 * before opening About. updateCPUValues repaints the current-values panel from the CurrentValues
 * preferences on every resume, and does nothing when no main screen is alive. While the drawer is
 * open, a Runnable reposts itself each second to refresh the current frequency.
 */
package com.valdaza.droidx.overclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.valdaza.droidx.overclock.views.PopupDialog;
import com.valdaza.droidx.overclock.widget.WidgetProvider;
import com.valdaza.droidx.overclock.widget.WidgetProviderLarge;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The main screen: one button for each part of the app and the current values panel. Its static
 * members hold the settings and state that the other screens share.
 */
public class Overclock extends Activity implements View.OnClickListener {
	private static final String TAG = "Overclock - ";
	private static final int OC_ABOUT = 0;
	private static final int ALL_INFO = 1;

	// SHARED SETTINGS, read again by applyTheme on every screen
	public static SharedPreferences preferences;
	public static String theme = "app";
	public static final int APPBG = R.drawable.app_bg;
	public static final int TRANSBG = R.drawable.trans_bg;
	/**
	 * Refreshed by applyTheme each time any screen is created, so a changed preference takes
	 * effect on the next screen opened.
	 */
	public static boolean useOldPresets, useNewModule, onlyUseNewModule, removeModule,
			keepReadWriteMount, promptReboot, setSysctlTweaksAtBoot;
	public static boolean supportedPhone;

	// LICENCE STATE (its check is not part of this code)
	public static int bind;
	public static boolean MODULES, EXITAPP;

	// HAND-OVER TO AllActivity
	public static boolean atBootView;
	public static String ACTID, ACTDATA;
	public static int ACTTITLE, ACTARRAY;

	/**
	 * Replaced by the ALL_INFO dialog with the page picked there; it keeps its last value between
	 * dialogs.
	 */
	public static String HELP_URL = "file:///android_asset/html/overclock_help.html";
	public static final String C = "\u00b0C";
	public static final String F = "\u00b0F";
	public static String batteryTemp = "N/A";

	/** The running app's files and shared_prefs folders, each ending in "/". */
	public static String DATA = Helpers.DATA;
	public static String PREFS = "/data/data/com.valdaza.droidx.overclock/shared_prefs/";

	/**
	 * The live main screen, set in onCreate and cleared in onDestroy, so static callers such as
	 * updateCPUValues can reach its views. Null while no main screen exists.
	 */
	private static Overclock main;
	private SlidingDrawer slidingInfo;
	/**
	 * Tracks the drawer's state through its open and close listeners; onDestroy uses it to stop
	 * the refresh.
	 */
	protected boolean isSliderOpen;
	Handler mHandler = new Handler();

	/**
	 * Reads the shared settings and sets the activity's style; every screen calls it before
	 * super.onCreate.
	 */
	public static void applyTheme(Activity a) {
		preferences = PreferenceManager.getDefaultSharedPreferences(a);
		// The paths are taken from the running context each time, replacing the fixed defaults
		// above. They are copied into Helpers and DBHelper so their file and database commands
		// point at the same folders.
		DATA = a.getFilesDir().getAbsolutePath() + "/";
		PREFS = a.getFilesDir().getParent() + "/shared_prefs/";
		Helpers.DATA = DATA;
		DBHelper.DATABASE_PATH = a.getDatabasePath(DBHelper.DATABASE_NAME).getParent() + "/";
		theme = preferences.getString("theme", "app");
		useOldPresets = preferences.getBoolean("use_old_presets", false);
		useNewModule = preferences.getBoolean("newmodule", false);
		removeModule = preferences.getBoolean("disable_module", false);
		keepReadWriteMount = preferences.getBoolean("rw_mount", false);
		promptReboot = preferences.getBoolean("prompt_reboot", true);
		// setTheme must come before super.onCreate and setContentView to style the views. Any
		// theme value other than app falls back to the Trans style.
		a.setTheme(theme.equals("app") ? R.style.App : R.style.Trans);
	}

	/**
	 * @return the logo of the phone model; only the phones with a logo of their own take the
	 *         overclock module
	 */
	public static int detectPhone() {
		// MODEL is uppercased first, so "Droid X2" matches DROID X2. Order matters: DROIDX and
		// DROID are compared whole and DROID2 by prefix. So DROID2 GLOBAL gets img_logo_2, while
		// DROID X2 is never taken for DROID.
		String model = Build.MODEL.toUpperCase();
		int logo = R.drawable.img_logo;
		if (model.equals("DROIDX")) logo = R.drawable.img_logo_x;
		else if (model.equals("DROID X2")) logo = R.drawable.img_logo_x2;
		else if (model.startsWith("DROID2")) logo = R.drawable.img_logo_2;
		else if (model.equals("DROID")) logo = R.drawable.img_logo_1;
		else if (model.equals("MILESTONE")) logo = R.drawable.img_logo_ms;
		else if (model.equals("A953") || model.equals("MILESTONE2")) logo = R.drawable.img_logo_ms2;
		else if (model.equals("MB860")) logo = R.drawable.img_logo_as;
		else if (model.equals("MB511")) logo = R.drawable.img_logo_fo;
		else if (model.equals("MB525")) logo = R.drawable.img_logo_md;
		else if (model.startsWith("GT-I9000")) logo = R.drawable.img_logo_gs;
		else if (model.contains("XOOM")) logo = R.drawable.img_logo_xoom;
		// Any model not in the list keeps img_logo and marks the phone unsupported; this flag is
		// rewritten on every call.
		supportedPhone = logo != R.drawable.img_logo;
		return logo;
	}

	/** The kernel version, the third word of /proc/version. */
	public static String getFormattedKernelVersion() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
			String line = reader.readLine();
			reader.close();
			String[] words = line.split("\\s+");
			if (words.length > 2) return words[2];
		} catch (IOException e) {
			Log.e(TAG + "can't read /proc/version: " + e);
		} catch (NullPointerException e) {
			Log.e(TAG + "/proc/version is empty");
		}
		return "Unavailable";
	}

	public static boolean IsConnectedToNetwork(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// False when there is no connectivity service, no active network, or a network that is not
		// yet connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Asks both widget providers to redraw. */
	public static void updateWidget(Context c) {
		WidgetProvider.updateWidget(c);
		WidgetProviderLarge.updateWidget(c);
	}

	/** Shows the stored presets and governors and the temperature on the main screen. */
	public static void updateCPUValues() {
		// Copies main to a local before the null check and uses that copy throughout, so the
		// target cannot change between the check and the updates.
		Overclock a = main;
		if (a == null) return;
		SharedPreferences values = a.getSharedPreferences("CurrentValues", MODE_PRIVATE);
		a.setValue(R.id.currentPreset, R.string.t_curval_preset, values.getString("cPreset", "None"));
		a.setValue(R.id.bootPreset, R.string.t_curval_boot, values.getString("cBoot", "None"));
		// The current governor falls back to InfoSlide.getGov when none has been stored; the other
		// keys fall back to None.
		a.setValue(R.id.currentGov, R.string.t_curval_gov, values.getString("gPreset", InfoSlide.getGov()));
		a.setValue(R.id.bootGov, R.string.t_curval_boot_gov, values.getString("gBoot", "None"));
		a.setValue(R.id.cpuTemp, R.string.t_curval_temp, InfoSlide.getTemp());
	}

	/**
	 * The label string carries a format argument, and value fills it, so each line reads as its
	 * label followed by the value.
	 */
	private void setValue(int view, int label, String value) {
		((TextView) findViewById(view)).setText(getString(label, value));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		findViewById(R.id.Main_Layout).setBackgroundResource(theme.equals("app") ? APPBG : TRANSBG);
		((ImageView) findViewById(R.id.logo)).setImageResource(detectPhone());
		((TextView) findViewById(R.id.titleText)).setText(R.string.app_name);
		// Each pair is a button id and its label; every button shares this activity's onClick.
		int[][] buttons = { { R.id.btn_range, R.string.btn_CPUrange }, { R.id.btn_scale, R.string.btn_setScale },
				{ R.id.btn_boot, R.string.btn_setFreq }, { R.id.btn_adv, R.string.btn_adv },
				{ R.id.btn_other, R.string.btn_other }, { R.id.btn_help, R.string.btn_helpAbout } };
		for (int[] b : buttons) {
			Button button = (Button) findViewById(b[0]);
			button.setText(b[1]);
			button.setOnClickListener(this);
		}
		// main is set only once the layout exists, so updateCPUValues never reaches a screen
		// without its views.
		main = this;
		Helpers.initOverclock(this);
		sliderListen();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repainted on every resume, so values changed on other screens show when the user comes
		// back.
		updateCPUValues();
	}

	@Override
	protected void onDestroy() {
		// Stops the one-second refresh so the handler does not keep posting to a destroyed
		// activity.
		if (isSliderOpen) {
			slidingInfo.animateClose();
			mHandler.removeCallbacks(sliderInfoRun);
		}
		// Cleared only when it still points here, so a newer main screen that has already set main
		// keeps it.
		if (main == this) main = null;
		super.onDestroy();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_range:
			startActivity(new Intent(this, CPUrange.class));
			break;
		case R.id.btn_scale:
		case R.id.btn_boot:
			// The scaling and boot buttons open the same screen. atBootView is written before
			// startActivity so the flag already holds the right mode when SetScaling starts.
			atBootView = view.getId() == R.id.btn_boot;
			startActivity(new Intent(this, SetScaling.class));
			break;
		case R.id.btn_adv:
			startActivity(new Intent(this, Advance.class));
			break;
		case R.id.btn_other:
			startActivity(new Intent(this, Scripts.class));
			break;
		case R.id.btn_help:
			showDialog(OC_ABOUT);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.MENU_SETTINGS:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.MENU_HELP:
			showDialog(OC_ABOUT);
			return true;
		case R.id.MENU_PROFILES:
			startActivity(new Intent(this, Profiles.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog caches dialogs by id. Each button therefore calls removeDialog, so the next
		// showDialog builds a fresh one.
		if (id == OC_ABOUT) {
			return new PopupDialog.Builder(this)
					.setIcon(R.drawable.ad_info)
					.setTitle(getString(R.string.dt_about))
					.setCancelable(true)
					.setMessage(getString(R.string.app_name) + ": V" + getString(R.string.ver) + "\n\n"
							+ getString(R.string.dm_warning) + "\n\n")
					.setPositiveButton(getString(R.string.db_more_info), false, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The about dialog is removed before ALL_INFO is shown, so only one of
							// the two is open at a time.
							removeDialog(OC_ABOUT);
							showDialog(ALL_INFO);
						}
					})
					.setNegativeButton(getString(R.string.db_ok), false, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(OC_ABOUT);
						}
					}).create();
		} else if (id == ALL_INFO) {
			return new PopupDialog.Builder(this)
					.setIcon(R.drawable.ad_info2)
					.setTitle(getString(R.string.dt_about))
					.setCancelable(true)
					.setMessage(getString(R.string.dm_all_info))
					.setItems(getResources().getStringArray(R.array.d_btns_help), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String[] pages = { "overclock_help", "cpu_scaling_help", "extras_help" };
							// Items past the third leave HELP_URL as it was, which at first is the
							// overclock page.
							if (which < pages.length) {
								HELP_URL = "file:///android_asset/html/" + pages[which] + ".html";
							}
							startActivity(new Intent(Overclock.this, About.class));
							removeDialog(ALL_INFO);
						}
					}).create();
		}
		return null;
	}

	/**
	 * Closing the drawer also fires onDrawerClosed, which removes the callbacks again and resets
	 * isSliderOpen and the handle image.
	 */
	public void exitSlider(View target) {
		slidingInfo.animateClose();
		mHandler.removeCallbacks(sliderInfoRun);
	}

	/**
	 * Refreshes the current frequency and reposts itself every 1000 ms, so it keeps running until
	 * removeCallbacks is called.
	 */
	public Runnable sliderInfoRun = new Runnable() {
		public void run() {
			((TextView) findViewById(R.id.infoCur)).setText(InfoSlide.getCurFreq());
			mHandler.postDelayed(this, 1000);
		}
	};

	public void sliderListen() {
		// Fills the drawer once at start; it is filled again on every open.
		InfoSlide.sliderInfo(this);
		final ImageView slideInfoImage = (ImageView) findViewById(R.id.handleImage);
		slidingInfo = (SlidingDrawer) findViewById(R.id.infoSlide);
		slidingInfo.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				// Removing first keeps a repeated open from starting a second refresh chain. The
				// first refresh comes 100 ms after opening.
				mHandler.removeCallbacks(sliderInfoRun);
				mHandler.postDelayed(sliderInfoRun, 100);
				InfoSlide.sliderInfo(Overclock.this);
				isSliderOpen = true;
				slideInfoImage.setImageResource(R.drawable.slide_in);
			}
		});
		slidingInfo.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				mHandler.removeCallbacks(sliderInfoRun);
				isSliderOpen = false;
				slideInfoImage.setImageResource(R.drawable.slide_out);
			}
		});
	}
}
