/*
 * Lets the user set the CPU's maximum and minimum frequency with two seek bars that snap to the
 * steps from InfoSlide, and choose a scaling governor from a spinner. Releasing a bar or picking a
 * governor posts startCMD on mHandler2 after 500 ms, and startCMD runs sendCMD on a new thread.
 * sendCMD writes the values through su to cpufreq sysfs files and, when apply-at-boot is on, to
 * the default preferences. currentRun polls the current frequency every 1.5 s between onResume and
 * onPause, and its first run sets isFinish, which gates every write. Limits are held in MHz and
 * multiplied by 1000 before they reach sysfs or the setCPU_ preferences.
 */
package com.valdaza.droidx.overclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdaza.droidx.overclock.service.MainService;
import com.valdaza.droidx.overclock.views.PopupDialog;

import java.io.File;

public class CPUrange extends Activity implements OnClickListener,
		OnSeekBarChangeListener {

	private static final String TAG = "CPUrange - ";
	/**
	 * Dialog ids for showDialog and onCreateDialog; the more-info button of OC_ABOUT replaces it
	 * with ALL_INFO.
	 */
	private final int OC_ABOUT = 0;
	private final int ALL_INFO = 1;

	/**
	 * Optional hook that changes only the number shown in the label and popup while dragging;
	 * mValue and the written limits keep the snapped step.
	 */
	public interface IntConvert {
		int convertValueForDisplay(int value);
	}

	/**
	 * mHandler drives the currentRun poll and mHandler2 delays startCMD; both are created with the
	 * activity, so their runnables run on the UI thread.
	 */
	Handler mHandler = new Handler();
	Handler mHandler2 = new Handler();

	private IntConvert mIntConvert = null;

	/**
	 * Last snapped value from a drag, shared by both bars.
	 */
	private int mValue;
	/**
	 * Frequency steps in MHz, treated as ascending; bar progress is the offset from mSteps[0].
	 */
	private int mSteps[];

	private String mMin;
	private String mMax;
	private String[] ALLGOV;
	/**
	 * Current limits in MHz; these are what sendCMD writes and what the boot preferences get,
	 * times 1000.
	 */
	private int mMaximum = 0;
	private int mMinimum = 0;
	private String GOVSCALE;
	private boolean mSetCPUEnabled;

	private Spinner mGov;
	private SeekBar mSeekBarMax;
	private SeekBar mSeekBarMin;
	private Button mButtonProfiles;

	private TextView mTextMax;
	private TextView mTextMin;
	private TextView mPopup;
	private SharedPreferences preferences;
	/**
	 * Static; set only by putCPUValue, from its context argument.
	 */
	static Context aContext;

	/**
	 * False until currentRun first runs, about 250 ms after onResume, so selection events fired
	 * during setup write nothing.
	 */
	private boolean isFinish;
	protected boolean isSliderOpen;
	private SlidingDrawer slidingInfo;
	private Animation fade_in;
	private Animation fade_out;

	public void exitSlider(View v) {
		slidingInfo.animateClose();
	}

	/**
	 * Scans adjacent step pairs for the first one enclosing value and returns the nearer end; a
	 * tie goes up because Math.round(0.5) is 1. With steps 0,25,50, value 37 gives (37-25)/25 =
	 * 0.48, rounded 0, so 25; value 38 gives 0.52, so 50.
	 */
	private int getNearestStep(int value) {
		int step = 0;
		int len = mSteps.length;

		for (int i = 0; i < (len - 1); i++) {
			if (mSteps[i] <= value && value <= mSteps[i + 1]) {
				float percent = (value - mSteps[i])
						/ (float) (mSteps[i + 1] - mSteps[i]);
				int rounded = Math.round(percent);
				if (rounded > 0) {
					step = mSteps[i + 1];
				} else {
					step = mSteps[i];
				}
				return step;
			}
		}

		// Reached when value lies outside the step range or there is only one step, so the loop
		// never matches; the result clamps to the first or last step.
		if (value <= mSteps[0]) {
			step = mSteps[0];
		} else {
			step = mSteps[len - 1];
		}

		return step;
	}

	/** Sets up the layout, background, logo and title. */
	public void init() {
		// Sets the content view, so it must run before any findViewById in onCreate.
		setContentView(R.layout.range);

		if (Overclock.theme.equals("app")) {
			findViewById(R.id.Main_Layout).setBackgroundResource(
					Overclock.APPBG);
		} else {
			findViewById(R.id.Main_Layout).setBackgroundResource(
					Overclock.TRANSBG);
		}

		ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setImageResource(Overclock.detectPhone());
		
		((TextView) findViewById(R.id.titleText)).setText(getString(R.string.title_CPUrange));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Btn_Profiles:
			startActivity(new Intent(CPUrange.this, Profiles.class));
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Overclock.applyTheme(this);
		super.onCreate(savedInstanceState);
		// Locks portrait except on models whose name contains "xoom"; onDestroy restores sensor
		// orientation.
		if (!Build.MODEL.toLowerCase().contains("xoom")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		isFinish = false;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		init();

		mMin = "Min: ";
		mMax = "Max: ";
		mTextMax = (TextView) findViewById(R.id.MaxText);
		mTextMin = (TextView) findViewById(R.id.MinText);
		mPopup = (TextView) findViewById(R.id.Popup);
		mSeekBarMax = (SeekBar) findViewById(R.id.Seek_Max);
		mSeekBarMin = (SeekBar) findViewById(R.id.Seek_Min);
		mButtonProfiles = (Button) findViewById(R.id.Btn_Profiles);
		mGov = (Spinner) findViewById(R.id.Spn_Gov);
		mMaximum = InfoSlide.scaleMax();
		mMinimum = InfoSlide.scaleMin();
		mValue = 0;
		mSteps = InfoSlide.getAllSteps();
		// Fallback steps when InfoSlide returns none, giving the bars a range of 0 to 100.
		if (mSteps == null) {
			mSteps = new int[] { 0, 25, 50, 75, 100 };

		}
		mSeekBarMax.setOnSeekBarChangeListener(this);
		mSeekBarMin.setOnSeekBarChangeListener(this);
		mButtonProfiles.setOnClickListener(this);

		fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		// Bar range is last step minus first; with steps 300..1000 the max is 700, and 800 MHz is
		// progress 500.
		int range = mSteps[mSteps.length - 1] - mSteps[0];
		mSeekBarMax.setMax(range);
		mSeekBarMin.setMax(range);
		// Both bars take mValue, which is 0 here, when mMaximum is 0; otherwise each takes its own
		// limit.
		if (mMaximum == 0) {
			mSeekBarMax.setProgress(mValue - mSteps[0]);
		} else {
			mSeekBarMax.setProgress(mMaximum - mSteps[0]);
		}
		if (mMaximum == 0) {
			mSeekBarMin.setProgress(mValue - mSteps[0]);
		} else {
			mSeekBarMin.setProgress(mMinimum - mSteps[0]);
		}

		mTextMax.setText(mMax + mMaximum + "MHz");
		mTextMin.setText(mMin + mMinimum + "MHz");

		sliderListen();

		ALLGOV = InfoSlide.getAllGovs();
		ArrayAdapter<String> arrAdapter = null;
		// The adapter is built only when Overclock.bind is neither 0 nor -1.
		if (Overclock.bind == 0 || Overclock.bind == -1) {
		} else {
			arrAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, ALLGOV);
		}

		arrAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		GOVSCALE = InfoSlide.getGov();

		mGov.setAdapter(arrAdapter);

		mSetCPUEnabled = preferences.getBoolean("setCPUBoot_enabled", false);

		// Selects the spinner entry equal to the current governor; with no match the selection is
		// left as the adapter's default.
		for (int i = 0, arrayLength = ALLGOV.length; i < arrayLength; i++) {
			if (GOVSCALE.equals(ALLGOV[i])) {
				mGov.setSelection(i);
				break;
			}
		}
		// On first use (setCPU_max missing or 0) seeds the boot values with the current limits in
		// kHz and the governor.
		if (preferences.getInt("setCPU_max", 0) == 0) {
			Editor editor = preferences.edit();
			editor.putInt("setCPU_max", mMaximum * 1000);
			editor.putInt("setCPU_min", mMinimum * 1000);
			editor.putString("setCPU_gov", GOVSCALE);
			editor.commit();
		}

		final CheckBox cb = (CheckBox) findViewById(R.id.applyBoot);
		cb.setChecked(mSetCPUEnabled);

		// The spinner and checkbox listeners are attached only when Overclock.MODULES is false;
		// otherwise changing them writes nothing.
		if (Overclock.MODULES == false) {
			mGov.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
					// setAdapter and setSelection also fire this during setup; the isFinish check
					// keeps those calls from writing.
					if (isFinish) {
						GOVSCALE = ALLGOV[pos];
						if (mSetCPUEnabled) {
							// gBoot and gPreset are keys in the "CurrentValues" preferences file
							// that putCPUValue writes.
							putCPUValue(aContext, GOVSCALE, "gBoot");
						}
						putCPUValue(aContext, GOVSCALE, "gPreset");

						Overclock.updateCPUValues();

						// Removing before posting restarts the 500 ms wait, so quick changes end
						// in a single write.
						mHandler2.removeCallbacks(startCMD);
						mHandler2.postDelayed(startCMD, 500);
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mSetCPUEnabled = isChecked;

					Editor editor = preferences.edit();
					editor.putBoolean("setCPUBoot_enabled", isChecked);
					// Enabling stores the current limits and governor at once; disabling only
					// clears the flag and leaves the stored values.
					if (mSetCPUEnabled) {
						editor.putInt("setCPU_max", mMaximum * 1000);
						editor.putInt("setCPU_min", mMinimum * 1000);
						editor.putString("setCPU_gov", GOVSCALE);
					}
					editor.commit();
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Each button calls removeDialog, so the dialog is rebuilt on the next showDialog.
		if (id == OC_ABOUT) {
			dialog = new PopupDialog.Builder(this)
					.setIcon(R.drawable.ad_info)
					.setTitle(getString(R.string.dt_about))
					.setCancelable(true)
					.setMessage(
							getString(R.string.app_name) + ": V"
									+ getString(R.string.ver) + "\n\n"
									+ getString(R.string.dm_warning) + "\n\n")
					.setPositiveButton(getString(R.string.db_more_info),
							false, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(OC_ABOUT);
									showDialog(ALL_INFO);
								}
							})
					.setNegativeButton(getString(R.string.db_ok), false,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(OC_ABOUT);
								}
							}).create();
		} else if (id == ALL_INFO) {
			String[] items = getResources()
					.getStringArray(R.array.d_btns_help);

			dialog = new PopupDialog.Builder(this)
					.setIcon(R.drawable.ad_info2)
					.setTitle(getString(R.string.dt_about)).setCancelable(true)
					.setMessage(getString(R.string.dm_all_info))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Picks the help page for About through Overclock.HELP_URL; other
							// indexes keep whatever URL was set before.
							switch (item) {
							case 0:
								Overclock.HELP_URL = "file:///android_asset/html/overclock_help.html";
								break;
							case 1:
								Overclock.HELP_URL = "file:///android_asset/html/cpu_scaling_help.html";
								break;
							case 3:
								Overclock.HELP_URL = "file:///android_asset/html/extras_help.html";
								break;
							}

							startActivity(new Intent(CPUrange.this,
									About.class));
							removeDialog(ALL_INFO);
						}
					}).create();
		}

		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Stops the poll and closes the info drawer if it is open.
		mHandler.removeCallbacks(currentRun);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if (isSliderOpen) {
			slidingInfo.animateClose();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handle = true;

		switch (item.getItemId()) {
		case R.id.MENU_SETTINGS:
			startActivity(new Intent(CPUrange.this, Preferences.class));
			break;
		case R.id.MENU_HELP:
			showDialog(OC_ABOUT);
			break;
		case R.id.MENU_PROFILES:
			startActivity(new Intent(CPUrange.this, Profiles.class));
			break;
		default:
			handle = super.onOptionsItemSelected(item);
		}

		return handle;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the poll while in the background; onResume restarts it.
		mHandler.removeCallbacks(currentRun);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress calls from setValue arrive here with fromUser false and are ignored, so
		// snapping does not recurse.
		if (fromUser) {
			if (seekBar == mSeekBarMax) {
				// Turns progress back into MHz; setValue snaps it, updates the limit and moves the
				// thumb onto the step.
				setValue(mSteps[0] + progress, seekBar, fromUser);
				String string = mMax
						+ String.valueOf(mIntConvert == null ? mValue
								: mIntConvert.convertValueForDisplay(mValue))
						+ "MHz";
				mTextMax.setText(string);
				mPopup.setText(string);

			} else {

				setValue(mSteps[0] + progress, seekBar, fromUser);
				String string = mMin
						+ String.valueOf(mIntConvert == null ? mValue
								: mIntConvert.convertValueForDisplay(mValue))
						+ "MHz";

				mTextMin.setText(string);
				mPopup.setText(string);
			}
		}
	}

	public void onResume() {

		super.onResume();
		// Removing first keeps repeated resumes from stacking two polling loops.
		mHandler.removeCallbacks(currentRun);
		mHandler.postDelayed(currentRun, 250);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		mPopup.setVisibility(View.VISIBLE);
		mPopup.startAnimation(fade_in);
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		mPopup.startAnimation(fade_out);
		mPopup.setVisibility(View.GONE);
		if (seekBar == mSeekBarMax) {
			// Keeps max above min: a max released at or below min is set to min, so min 600 with
			// max dragged to 400 leaves max 600. The min bar is clamped the same way against max.
			if (mMaximum <= mMinimum) {
				mSeekBarMax.setProgress(mMinimum - mSteps[0]);
				mTextMax.setText(mMax + mMinimum + "MHz");
				mMaximum = mMinimum;
			}
		} else {
			if (mMinimum >= mMaximum) {
				mSeekBarMin.setProgress(mMaximum - mSteps[0]);
				mTextMin.setText(mMin + mMaximum + "MHz");
				mMinimum = mMaximum;
			}
		}

		// Same 500 ms delay as a governor change; nothing is written before the first poll.
		if (isFinish) {
			mHandler2.removeCallbacks(startCMD);
			mHandler2.postDelayed(startCMD, 500);

		}
	}

	/**
	 * Stores item under the key whatTo in the private "CurrentValues" preferences and keeps
	 * context in aContext.
	 */
	public void putCPUValue(Context context, String item, String whatTo) {
		aContext = context;
		SharedPreferences settings = getSharedPreferences("CurrentValues", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(whatTo, item);
		editor.commit();
	}

	public void setIntConvert(IntConvert dvc) {
		mIntConvert = dvc;
	}

	/**
	 * Always updates mValue; only the bar that matches mSeekBarMax or mSeekBarMin has its limit
	 * and thumb changed.
	 */
	public void setValue(int value, SeekBar seekBar, boolean fromUser) {
		mValue = getNearestStep(value);
		if (seekBar == mSeekBarMax) {
			mMaximum = mValue;
			mSeekBarMax.setProgress(mValue - mSteps[0]);
		} else if (seekBar == mSeekBarMin) {
			mMinimum = mValue;
			mSeekBarMin.setProgress(mValue - mSteps[0]);
		}
	}

	/**
	 * Writes both limits in kHz (MHz × 1000, so 1000 becomes 1000000) and the governor to cpu0. It
	 * also writes them to cpu1 when that CPU's sysfs directory exists. It runs on a thread of its
	 * own, which startCMD starts, and waits for each su command.
	 */
	public Runnable sendCMD = new Runnable() {
		public void run() {
			// MHz to kHz, so 1000 becomes 1000000.
			int mMaxTMP = (mMaximum * 1000);
			int mMinTMP = (mMinimum * 1000);
		    Log.i(TAG + "Setting Scale Max: " + mMaxTMP + " / Min: " + mMinTMP);

			ShellCommand cmd = new ShellCommand();
			
			cmd.su.runWaitFor("busybox echo " + mMaxTMP + " > " + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
			cmd.su.runWaitFor("busybox echo " + mMinTMP + " > " + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
			cmd.su.runWaitFor("busybox echo " + GOVSCALE + " > " + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
			
			// A second CPU is detected by its sysfs directory; its paths are the cpu0 paths with
			// cpu0 replaced by cpu1.
			File mfile = new File("/sys/devices/system/cpu/cpu1");
			if (mfile.isDirectory()) {
			cmd.su.runWaitFor("busybox echo " + mMaxTMP + " > " + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq".replace("cpu0", "cpu1"));
			cmd.su.runWaitFor("busybox echo " + mMinTMP + " > " + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq".replace("cpu0", "cpu1"));
			cmd.su.runWaitFor("busybox echo " + GOVSCALE + " > " + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor".replace("cpu0", "cpu1"));
			}


			// Boot values follow each applied change only while apply-at-boot is on.
			if (mSetCPUEnabled) {
				Editor editor = preferences.edit();
				editor.putInt("setCPU_max", mMaxTMP);
				editor.putInt("setCPU_min", mMinTMP);
				editor.putString("setCPU_gov", GOVSCALE);
				editor.commit();
			}
			
			// Marks the active profile as "Manual" and refreshes the widget.
			MainService.aPROFILE = "Manual";
			Overclock.updateWidget(CPUrange.this);
			mHandler2.removeCallbacks(sendCMD);
			mHandler2.sendEmptyMessage(0);
		}
	};

	/** Posted to mHandler2 on the UI thread; starts sendCMD off it. */
	private final Runnable startCMD = new Runnable() {
		public void run() {
			// A new thread per run keeps the blocking su calls off the UI thread.
			new Thread(sendCMD).start();
		}
	};

	public Runnable currentRun = new Runnable() {
		public void run() {
			// The first run enables writes; each run reposts itself every 1500 ms until onPause or
			// onDestroy removes it.
			isFinish = true;
			String currentHz = InfoSlide.slideCur() + "MHz";
			TextView tmpText = (TextView) findViewById(R.id.CurText);
			tmpText.setText(currentHz);
			TextView infoTPP = (TextView) findViewById(R.id.infoCur);
			infoTPP.setText("Current Freq: " + currentHz);
			mHandler.postDelayed(currentRun, 1500);
		}
	};

	public void sliderListen() {
		// The drawer's info is filled once here and again on each open; isSliderOpen lets
		// onDestroy close an open drawer.
		InfoSlide.sliderInfo(this);
		final ImageView slideInfoImage = (ImageView) findViewById(R.id.handleImage);
		slidingInfo = (SlidingDrawer) findViewById(R.id.infoSlide);

		slidingInfo.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			public void onDrawerOpened() {
				InfoSlide.sliderInfo(CPUrange.this);
				isSliderOpen = true;
				slideInfoImage.setImageResource(R.drawable.slide_in);
			}
		});

		slidingInfo.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			public void onDrawerClosed() {
				isSliderOpen = false;
				slideInfoImage.setImageResource(R.drawable.slide_out);
			}
		});
	}
}
