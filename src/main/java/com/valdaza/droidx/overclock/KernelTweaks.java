/*
 * Reads the ondemand governor tunables, the scheduler sleeper features and the block I/O scheduler
 * from the kernel's sysfs and debugfs files, shows them in widgets, and writes edited values back
 * through a root shell. init() checks each path once, hides the rows whose file is missing and
 * clears the matching static show flag. onClick later reads those flags on a worker thread to pick
 * which writes to run, saves the same values to the default SharedPreferences, then messages the
 * UI handler to hide the loading bar and show a toast. An info drawer refreshes the current CPU
 * frequency every second while it is open.
 */
package com.valdaza.droidx.overclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdaza.droidx.overclock.views.LoadingBar;
import com.valdaza.droidx.overclock.views.PopupDialog;

import java.io.File;

public class KernelTweaks extends Activity implements View.OnClickListener {

	/**
	 * Static flag that onCreate resets to false and init sets to true as its last step; the
	 * scheduler spinner listener writes to the kernel only while it is true.
	 */
	private static boolean doneLoading;
	private String TAG = "KernelTweaks - ";
	/**
	 * Default preferences, assigned at the start of onCreate because init reads them; the worker
	 * thread in onClick writes through the same object.
	 */
	public static SharedPreferences preferences;

	private static final int MSG_COMPLETE = 1;
	private static final String SCHEDULER = "/sys/block/mmcblk0/queue/scheduler";
	private LoadingBar pBar;
	private RelativeLayout killButtons;

	private static final String sched_features = "/sys/kernel/debug/sched_features";
	private static final String ignore_nice_load = "/sys/devices/system/cpu/cpufreq/ondemand/ignore_nice_load";
	/**
	 * Values as read during init; the apply step reads the text fields instead of these.
	 */
	private static String mIgnoreNiceLoad;
	private static String mSamplingRate;
	private static String mUpThreshold;
	private static String mPowerSaveBias;

	private CheckBox applyBoot, ignoreNiceLoad, normalizedSleepers, newFairSleepers, gentleFairSleepers;
	private EditText samplingRate, upThreshold, powersaveBias;

	/**
	 * Path the apply worker writes powersave_bias to; init may reassign it when it probes the
	 * file.
	 */
	private static String powersave_bias = "/sys/devices/system/cpu/cpufreq/ondemand/powersave_bias";
	/**
	 * The show flags start true and are only ever set to false in init, so a missing file on one
	 * visit keeps that write skipped for the rest of the process.
	 */
	private static boolean showSchedFeatures = true;
	private static boolean showSamplingRate = true;
	private static boolean showUpThreshold = true;
	private static boolean showPowerSaveBias = true;
	private static boolean showIgnoreNiceLoad = true;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private int OC_ABOUT = 0;
	private int ALL_INFO = 1;

	/** Slider handler **/
	Handler mHandler = new Handler();
	/**
	 * Set by the drawer open and close listeners and cleared by onClick; onDestroy and the apply
	 * worker read it to decide whether to close the drawer.
	 */
	protected boolean isSliderOpen;

	// create our UI handler
	private Handler handler = new Handler() {
		// Runs on the thread that created the handler; it always dismisses the loading bar and
		// hides the button cover, whatever the message, and shows toastMsg only for MSG_COMPLETE,
		// which by then may hold the failure text set by the worker.
		@Override
		// handleMessage determines which actions to handle
		public void handleMessage(Message msg) {
			// cancel loading bar
			pBar.exitAni = true;
			pBar.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_out_left));
			killButtons.setVisibility(View.GONE);

			switch (msg.what) {
				// if MSG is case 1, then display our toast
				case MSG_COMPLETE:
					Helpers.msgShort(getApplicationContext(), toastMsg);
					break;
			}
		}
	};

	// toast message
	protected String toastMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before init(), which reads preferences for the checkboxes and the
		// apply-on-boot state.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// call the overclock apply theme method
		Overclock.applyTheme(this);
		super.onCreate(savedInstanceState);
		// Cleared before init so the spinner listener does not write while the widgets are being
		// filled.
		doneLoading = false;
		init();
	}

	public void init() {
		setContentView(R.layout.kernel_tweaks);

		// get the theme setting
		if (Overclock.theme.equals("app"))
			// set the background layout to true black, no image
			findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.APPBG);
		else
			// else use the default transparent image background layout
			findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.TRANSBG);

		// set the device logo
		ImageView logo = (ImageView) findViewById(R.id.logo);
		// detectPhone supplies the drawable resource id used as the logo.
		logo.setImageResource(Overclock.detectPhone());

		// get button layout for hiding buttons when not used and prevent
		// stacking of views on top of other views
		killButtons = (RelativeLayout) findViewById(R.id.killButtons);
		// the loading progress bar
		pBar = (LoadingBar) findViewById(R.id.progressBar);
		TextView LoadTitle = (TextView) findViewById(R.id.LoadingText);
		LoadTitle.setText(getString(R.string.loadingText));
		// The loading bar starts dismissed; onClick starts it and handleMessage slides it out
		// again.
		pBar.dismiss();

		TextView Title = (TextView) findViewById(R.id.titleText);
		Title.setText(getString(R.string.title_kerneltweaks));

		// initialize our widgets
		applyBoot = (CheckBox) findViewById(R.id.applyBoot);
		ignoreNiceLoad = (CheckBox) findViewById(R.id.ignoreNiceLoad);
		normalizedSleepers = (CheckBox) findViewById(R.id.normalizedSleepers);
		newFairSleepers = (CheckBox) findViewById(R.id.newFairSleepers);
		gentleFairSleepers = (CheckBox) findViewById(R.id.gentleFairSleepers);
		samplingRate = (EditText) findViewById(R.id.samplingRate);
		upThreshold = (EditText) findViewById(R.id.upThreshold);
		powersaveBias = (EditText) findViewById(R.id.powersaveBias);

		// The per-CPU cpu0 path is tried first, then the global ondemand path; if neither exists
		// the row is hidden and the flag cleared, and the worker repeats the same order when
		// writing.
		if (new File("/sys/devices/system/cpu/cpu0/cpufreq/ondemand/sampling_rate").exists()) {
			mSamplingRate = InfoSlide.getSamplingRate();
			samplingRate.setText(mSamplingRate);
		} else if (new File("/sys/devices/system/cpu/cpufreq/ondemand/sampling_rate").exists()) {
			mSamplingRate = InfoSlide.getFile("/sys/devices/system/cpu/cpufreq/ondemand/sampling_rate").trim();
			samplingRate.setText(mSamplingRate);
		} else {
			showSamplingRate = false;
			findViewById(R.id.Layout_SamplingRate).setVisibility(View.GONE);
		}
		// Same two-path lookup as sampling_rate.
		if (new File("/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold").exists()) {
			mUpThreshold = InfoSlide.getUpThreshold();
			upThreshold.setText(mUpThreshold);
		} else if (new File("/sys/devices/system/cpu/cpufreq/ondemand/up_threshold").exists()) {
			mUpThreshold = InfoSlide.getFile("/sys/devices/system/cpu/cpufreq/ondemand/up_threshold").trim();
			upThreshold.setText(mUpThreshold);
		} else {
			showUpThreshold = false;
			findViewById(R.id.Layout_UpThreshold).setVisibility(View.GONE);
		}
		// If neither path exists, the row is hidden and later writes are skipped.
		if (new File(powersave_bias).exists()) {
			mPowerSaveBias = InfoSlide.getFile(powersave_bias).trim();
			powersaveBias.setText(mPowerSaveBias);
		} else {
			if (new File("/sys/devices/system/cpu/cpufreq/ondemand/powersave_bias").exists()) {
				powersave_bias = "/sys/devices/system/cpu/cpufreq/ondemand/powersave_bias";
				mPowerSaveBias = InfoSlide.getFile(powersave_bias).trim();
				powersaveBias.setText(mPowerSaveBias);
			} else {
				showPowerSaveBias = false;
				findViewById(R.id.Layout_PowersaveBias).setVisibility(View.GONE);
			}
		}

		// Text other than an integer is logged and leaves INL at 0, which unchecks the box;
		// numbers other than 0 or 1 leave the box as the layout set it.
		if (new File(ignore_nice_load).exists()) {
			mIgnoreNiceLoad = InfoSlide.getFile(ignore_nice_load).trim();
			int INL = 0;
			try {
				INL = Integer.parseInt(mIgnoreNiceLoad);
			} catch (NumberFormatException e) {
				Log.i(TAG + "error processing " + mIgnoreNiceLoad);
			}
			if (INL == 0) {
				ignoreNiceLoad.setChecked(false);
			} else if (INL == 1) {
				ignoreNiceLoad.setChecked(true);
			}

		} else {
			showIgnoreNiceLoad = false;
			findViewById(R.id.Layout_IgnoreNiceLoad).setVisibility(View.GONE);
		}

		// check if scheduler features are supported
		if (new File(sched_features).exists()) {
			if (preferences.getBoolean("normalized_sleepers", true)) {
				normalizedSleepers.setChecked(true);
			}
			if (preferences.getBoolean("new_fair_sleepers", true)) {
				newFairSleepers.setChecked(true);
			}
			if (preferences.getBoolean("gentle_fair_sleepers", true)) {
				gentleFairSleepers.setChecked(true);
			}
		} else {
			showSchedFeatures = false;
			findViewById(R.id.Layout_NormalizedSleepers).setVisibility(View.GONE);
			findViewById(R.id.Layout_NewFairSleepers).setVisibility(View.GONE);
			findViewById(R.id.Layout_GentleFairSleepers).setVisibility(View.GONE);
		}

		// I/O Scheduler
		if (new File(SCHEDULER).exists()) {
			final Spinner spinScheduler = (Spinner) findViewById(R.id.Spn_IO_Scheduler);
			String schedulerText = InfoSlide.getFile(SCHEDULER);
			// A null plain read falls back to reading the file through the root shell; if that
			// also yields null, the fixed three-name list below is used.
			if (schedulerText == null)
				schedulerText = new ShellCommand().su.runWaitFor("cat " + SCHEDULER).stdout;
			String schedulers[] = schedulerText != null ? schedulerText.split("\\s+") : new String[] { "noop",
					"[deadline]", "cfq" };
			// Stays 0, the first entry, when no entry is bracketed.
			int position = 0;
			for (int i = 0; i < schedulers.length; i++) {
				if (schedulers[i].startsWith("[") && schedulers[i].endsWith("]")) {
					position = i;
					schedulers[i] = schedulers[i].replace("[", "").replace("]", "");
					break;
				}
			}

			ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, schedulers);
			arrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinScheduler.setAdapter(arrAdapter);
			spinScheduler.setSelection(position);
			spinScheduler.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
					if (doneLoading) {
						String new_scheduler = spinScheduler.getItemAtPosition(position).toString();
						// The chosen name is written through the root shell and saved as
						// io_scheduler so it can be restored later.
						new ShellCommand().su.runWaitFor("busybox echo "+new_scheduler+" > "+SCHEDULER);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("io_scheduler", new_scheduler);
						editor.commit();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		} else {
			findViewById(R.id.ioScheduler).setVisibility(View.GONE);
		}

		// The checkbox is restored from preferences, and its listener commits every change
		// immediately; the apply worker also stores the same key.
		applyBoot.setChecked(preferences.getBoolean("apply_tweaks_on_boot", false));
		// when applyBoot is viewed on screen start the OnCheckedChange listener
		applyBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("apply_tweaks_on_boot", isChecked);
				editor.commit();

			}

		});

		// Clicks go to this activity's onClick, which matches btn_apply by id.
		Button sub1button = (Button) this.findViewById(R.id.btn_apply);
		sub1button.setOnClickListener(this);

		// Wires the drawer before doneLoading is set.
		sliderListen();
		// Last Line, value to ensure preferences are loaded before actions are
		// performed
		doneLoading = true;
	}

	// Menu initialization
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown items go to the superclass and its result is returned; handled items return
		// true.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.MENU_SETTINGS:
				startActivity(new Intent(this, Preferences.class));
				break;
			case R.id.MENU_HELP:
				showDialog(OC_ABOUT);
				break;
			case R.id.MENU_PROFILES:
				startActivity(new Intent(this, Profiles.class));
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Both buttons remove the cached dialog so onCreateDialog builds it again next time; the
		// positive button then opens the ALL_INFO list.
		if (id == OC_ABOUT) {
			dialog = new PopupDialog.Builder(this)
					.setIcon(R.drawable.ad_info)
					.setTitle(getString(R.string.dt_about))
					.setCancelable(true)
					.setMessage(
							getString(R.string.app_name) + ": V" + getString(R.string.ver) + "\n\n"
									+ getString(R.string.dm_warning) + "\n\n")
					.setPositiveButton(getString(R.string.db_more_info), false,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									removeDialog(OC_ABOUT);
									showDialog(ALL_INFO);
								}
							}).setNegativeButton(getString(R.string.db_ok), false, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							removeDialog(OC_ABOUT);
						}
					}).create();
		} else if (id == ALL_INFO) {
			final String[] helpItems = getResources().getStringArray(R.array.d_btns_help);
			dialog = new PopupDialog.Builder(this)
					.setIcon(R.drawable.ad_info2)
					.setTitle(getString(R.string.dt_about))
					.setCancelable(true)
					.setMessage(getString(R.string.dm_all_info))
					.setItems(helpItems, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							// Items 0 to 2 pick a bundled help page; any other index keeps the
							// previous HELP_URL before About is started.
							if (which == 0) {
								Overclock.HELP_URL = "file:///android_asset/html/overclock_help.html";
							} else if (which == 1) {
								Overclock.HELP_URL = "file:///android_asset/html/cpu_scaling_help.html";
							} else if (which == 2) {
								Overclock.HELP_URL = "file:///android_asset/html/extras_help.html";
							}
							startActivity(new Intent(KernelTweaks.this, About.class));
							removeDialog(ALL_INFO);
						}
					}).create();
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// if the slider is open, close it for the purpose of leakage and
		// errors
		if (isSliderOpen) {
			slidingInfo.animateClose();
			// remove the callback for the info slider
			mHandler.removeCallbacks(sliderInfoRun);
		}
		super.onDestroy();
	}

	// wrap a value in single quotes so the root shell treats it as plain text
	private static String shellQuote(String value) {
		// Each embedded single quote closes the quoted run, adds an escaped quote and reopens it,
		// so input 5'0 becomes '5'\''0' and the shell sees it as one literal word.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_apply:
			// The drawer is closed here on the UI thread, and isSliderOpen is cleared so the
			// worker's own check below finds it false.
			if (isSliderOpen) {
				// transition to animateClose to play the slide down
				// animation
				slidingInfo.animateClose();
				// remove our callback for the slider
				mHandler.removeCallbacks(sliderInfoRun);
				// closing now, so the worker below leaves the drawer alone
				isSliderOpen = false;
			}
			// show the button hiding relative layout
			killButtons.setVisibility(View.VISIBLE);
			// animate the loading bar with the loading set
			pBar.startLoading(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_left));
			// set the toast message
			toastMsg = getString(R.string.tst_applied_tweaks);
			// initialize a runnable thread for applying the settings
			final Thread runThread = new Thread() {
				@Override
				public void run() {
					// Gives this worker thread its own Looper; the thread never enters its loop.
					Looper.prepare();
					if (isSliderOpen) {
						// transition to animateClose to play the slide down
						// animation
						slidingInfo.animateClose();
						// remove our callback for the slider
						mHandler.removeCallbacks(sliderInfoRun);
					}
					try {
						ShellCommand cmd = new ShellCommand();

						SharedPreferences.Editor editor = preferences.edit();

						// The path is checked again at apply time in the same order init used.
						if (showSamplingRate) {
							String sampling_rate = "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/sampling_rate";
							if (!new File(sampling_rate).exists()) {
								sampling_rate = "/sys/devices/system/cpu/cpufreq/ondemand/sampling_rate";
							}
							String sr = samplingRate.getText().toString();
							// The typed text is quoted because it goes straight into the root
							// shell command line.
							cmd.su.runWaitFor("busybox echo " + shellQuote(sr) + " > "+sampling_rate);
							editor.putString("sampling_rate", sr);
						}
						if (showUpThreshold) {
							String up_threshold = "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold";
							if (!new File(up_threshold).exists()) {
								up_threshold = "/sys/devices/system/cpu/cpufreq/ondemand/up_threshold";
							}

							String ut = upThreshold.getText().toString();
							cmd.su.runWaitFor("busybox echo " + shellQuote(ut) + " > "+up_threshold);
							editor.putString("up_threshold", ut);
						}
						if (showPowerSaveBias) {
							String psb = powersaveBias.getText().toString();
							cmd.su.runWaitFor("busybox echo " + shellQuote(psb) + " > "+powersave_bias);
							editor.putString("powersave_bias", psb);
						}
						// The checkbox maps to 1 or 0; these fixed strings need no quoting.
						if (showIgnoreNiceLoad) {
							String inl = "0";
							if (ignoreNiceLoad.isChecked()) {
								inl = "1";
							}
							cmd.su.runWaitFor("busybox echo " + inl + " > "+ignore_nice_load);
							editor.putString("ignore_nice_load", inl);
						}
						// Each feature gets its own write of either its name or its NO_ form,
						// three writes in all, and each checkbox state is saved for the next
						// visit.
						if (showSchedFeatures) {
							String ns = "NO_NORMALIZED_SLEEPER";
							String nfs = "NO_NEW_FAIR_SLEEPERS";
							String gfs = "NO_GENTLE_FAIR_SLEEPERS";
							if (normalizedSleepers.isChecked()) {
								ns = "NORMALIZED_SLEEPER";
								editor.putBoolean("normalized_sleepers", true);
							} else {
								editor.putBoolean("normalized_sleepers", false);
							}
							if (newFairSleepers.isChecked()) {
								nfs = "NEW_FAIR_SLEEPERS";
								editor.putBoolean("new_fair_sleepers", true);
							} else {
								editor.putBoolean("new_fair_sleepers", false);
							}
							if (gentleFairSleepers.isChecked()) {
								gfs = "GENTLE_FAIR_SLEEPERS";
								editor.putBoolean("gentle_fair_sleepers", true);
							} else {
								editor.putBoolean("gentle_fair_sleepers", false);
							}
							cmd.su.runWaitFor("busybox echo " + ns + " > "+sched_features);
							cmd.su.runWaitFor("busybox echo " + nfs + " > "+sched_features);
							cmd.su.runWaitFor("busybox echo " + gfs + " > "+sched_features);
						}
						// All staged values are committed together after the last kernel write.
						editor.putBoolean("apply_tweaks_on_boot", applyBoot.isChecked());
						editor.commit();

					} catch (Throwable e) {
						toastMsg = getString(R.string.tst_fail_tweaks);
						Log.e(TAG + toastMsg);
					}

					// return message to the handler
					handler.sendEmptyMessage(MSG_COMPLETE);
				}
			};
			// start the runnable thread
			runThread.start();
			break;
	}
	}

	/** call back handlers **/
	public
	/* Runs while sliding drawer is open */
	Runnable sliderInfoRun = new Runnable() {

		public void run() {
			TextView cur = (TextView) findViewById(R.id.infoCur);
			cur.setText(InfoSlide.getCurFreq());

			mHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Removes the pending refresh straight away instead of waiting for the close listener.
	 */
	public void exitSlider(View target) {
		slidingInfo.animateClose();
		// remove the callback for the info slider
		mHandler.removeCallbacks(sliderInfoRun);
	}

	private SlidingDrawer slidingInfo;

	/**
	 * Opening the drawer cancels any pending refresh before posting a new one after 100 ms, so
	 * only one refresh chain is running; closing it cancels the chain.
	 */
	public void sliderListen() {
		InfoSlide.sliderInfo(this);

		final ImageView slideInfoImage = (ImageView) findViewById(R.id.handleImage);
		slidingInfo = (SlidingDrawer) findViewById(R.id.infoSlide);
		slidingInfo.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				InfoSlide.sliderInfo(KernelTweaks.this);
				// remove any previous callbacks
				mHandler.removeCallbacks(sliderInfoRun);
				// set the callback for the slider
				mHandler.postDelayed(sliderInfoRun, 100);
				// set the variable for the slider is true
				isSliderOpen = true;
				// change image to slide-in
				slideInfoImage.setImageResource(R.drawable.slide_in);
			}
		});
		slidingInfo.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				mHandler.removeCallbacks(sliderInfoRun);
				// change the variable to slider is now false
				isSliderOpen = false;
				// change image to slide-out
				slideInfoImage.setImageResource(R.drawable.slide_out);
			}
		});
	}

}
