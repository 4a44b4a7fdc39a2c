/*
 * Shows a list of CPU scaling presets and, when one is tapped, turns it into frequency steps and
 * matching voltage values on a worker thread. Depending on the mode taken from Overclock, the
 * result is either applied at once or saved as boot settings in the default preferences. The
 * worker thread reports back through a main-thread Handler, which restores the screen and shows a
 * toast. A sliding info drawer, while open, refreshes the current CPU frequency once a second
 * through a second Handler.
 */
package com.valdaza.droidx.overclock;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.valdaza.droidx.overclock.views.LoadingBar;

public class AllActivity extends ListActivity implements AdapterView.OnItemClickListener {
	private String TAG = "AllScripts - ";

	/**
	 * Codes the worker thread sends to handler; both restore the UI and show toastMsg, and only
	 * MSG_SUCCESS also refreshes CPU values.
	 */
	private static final int MSG_SUCCESS = 1;
	private static final int MSG_FAIL = 2;

	/**
	 * actID picks the voltage offset; actDATA picks apply-now ("cPreset") or save-for-boot
	 * ("cBoot") and is also the key putCPUValue writes under.
	 */
	private String actID, actDATA;
	private long id1;

	/**
	 * The clicked position and id are copied into fields so the worker thread started in
	 * onItemClick can read them.
	 */
	private int position1;

	private SlidingDrawer slidingInfo;
	protected boolean isSliderOpen;

	private LoadingBar pBar;
	private RelativeLayout killButtons;

	/**
	 * Used only for the repeating slider refresh, kept apart from handler, which receives the
	 * worker thread's results.
	 */
	Handler mHandler = new Handler();

	public static SharedPreferences preferences, settings;
	protected String toastMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the views inflated next
		// pick it up.
		Overclock.applyTheme(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		settings = getSharedPreferences("CurrentValues", MODE_PRIVATE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_main);
		if (Overclock.theme.equals("app"))
			(findViewById(R.id.Main_Layout))
					.setBackgroundResource(Overclock.APPBG);
		else
			(findViewById(R.id.Main_Layout))
					.setBackgroundResource(Overclock.TRANSBG);
		actID = Overclock.ACTID;
		actDATA = Overclock.ACTDATA;

		killButtons = (RelativeLayout) findViewById(R.id.killButtons);

		pBar = (LoadingBar) findViewById(R.id.progressBar);
		((TextView) findViewById(R.id.LoadingText))
				.setText(getString(R.string.loadingText));
		// The loading bar stays hidden until a list item is tapped.
		pBar.dismiss();

		((ImageView) findViewById(R.id.logo)).setImageResource(Overclock
				.detectPhone());
		((TextView) findViewById(R.id.titleText))
				.setText(getString(Overclock.ACTTITLE));

		TAG = getString(Overclock.ACTTITLE) + " - ";

		ListView lv = getListView();
		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_cmds,
				getResources().getStringArray(Overclock.ACTARRAY)));
		lv.setTextFilterEnabled(true);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemsCanFocus(false);
		lv.setOnItemClickListener(this);
		// A transparent cache hint keeps the themed background visible while scrolling.
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setHorizontalFadingEdgeEnabled(true);
		lv.setVerticalFadingEdgeEnabled(true);
		lv.setFadingEdgeLength(20);
		lv.setDivider(null);
		lv.setSelector(R.drawable.trans);
		sliderListen();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// Closing the drawer and removing sliderInfoRun stops the one-second repost loop from
		// outliving the activity.
		if (isSliderOpen) {
			slidingInfo.animateClose();
			mHandler.removeCallbacks(sliderInfoRun);
		}
		super.onDestroy();
	}

	public void putCPUValue(String value) {
		// commit writes synchronously; this runs on the worker thread, not the UI thread.
		SharedPreferences settings = getSharedPreferences("CurrentValues", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Overclock.ACTDATA, value);
		editor.commit();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		position1 = position;
		id1 = id;
		killButtons.setVisibility(View.VISIBLE);
		pBar.startLoading(AnimationUtils.loadAnimation(getBaseContext(),
				R.anim.slide_in_left));
		// Orientation is fixed while the worker runs so a rotation does not recreate the activity
		// mid-task; handler sets it back to SCREEN_ORIENTATION_SENSOR.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		if (isSliderOpen) {
			slidingInfo.animateClose();
			mHandler.removeCallbacks(sliderInfoRun);
		}
		Thread runThread = new Thread() {
			public void run() {
				String[] ScalingSteps = null, steps = null;
				String[] volts = null;
				int len;
				int adjVolt = 0;
				// Gives the worker thread a Looper so code on it that needs one does not throw;
				// the loop is never started.
				Looper.prepare();
				Log.i(TAG + "onItemclick position " + position1 + " id " + id1);
				Log.i(TAG + "Detected: " + actDATA + " : " + actID);
				// Any mode other than "cPreset" or "cBoot" goes straight to the failure toast and
				// nothing is written.
				if (!actDATA.equals("cPreset")
						&& !(actDATA.equals("cBoot") && !actID.equals(null))) {
					toastMsg = getString(R.string.tst_fail03);
					handler.sendEmptyMessage(MSG_FAIL);
				} else {
					// Voltage offset: ULV -4, LV -2, HV +2, any other id 0.
					if (actID.equals("ULV"))
						adjVolt = -4;
					else if (actID.equals("LV"))
						adjVolt = -2;
					else if (actID.equals("HV"))
						adjVolt = 2;

					// The row at the tapped position is a space-separated list of frequencies;
					// each token must parse as an int or parseInt throws.
					ScalingSteps = getResources()
							.getStringArray(
									Overclock.useOldPresets ? R.array.Scaling_Freq_Steps_Adv
											: R.array.Scaling_Freq_Steps);
					steps = ScalingSteps[position1].split(" ");
					len = steps.length;
					int[] ScalingValues = new int[len];
					for (int i = 0; i < len; i++) {
						ScalingValues[i] = Integer.parseInt(steps[i]);
					}
					volts = getV(ScalingValues, adjVolt);
					if (actDATA.equals("cPreset")) {
						Helpers.applyCustomCpu(steps, volts);
						toastMsg = "Set scaling frequencies to "
								+ getResources().getStringArray(
										Overclock.ACTARRAY)[position1];
					} else if (actDATA.equals("cBoot")) {
						writeCpuValues(steps, volts);
						toastMsg = "Set "
								+ getResources().getStringArray(
										Overclock.ACTARRAY)[position1]
								+ " at boot!";
					}
					// Stores the mode id and the preset's label together, e.g. "LV " followed by
					// the label text.
					putCPUValue(actID
							+ " "
							+ getResources().getStringArray(
									Overclock.ACTARRAY)[position1]);
					// toastMsg is set before the message is sent so handleMessage reads the right
					// text.
					handler.sendEmptyMessage(MSG_SUCCESS);
				}
			}
		};
		runThread.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, since handler is created with the activity, so UI changes
			// here are allowed.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			pBar.exitAni = true;
			pBar.startAnimation(AnimationUtils.loadAnimation(getBaseContext(),
					R.anim.slide_out_left));
			killButtons.setVisibility(View.GONE);
			switch (msg.what) {
			case MSG_SUCCESS:
				Helpers.msgShort(getApplicationContext(), toastMsg);
				Overclock.updateCPUValues();
				break;
			case MSG_FAIL:
				Helpers.msgShort(getApplicationContext(), toastMsg);
				break;
			}
		}
	};

	// Maps each frequency step (in 50 MHz bands from 200 MHz) to a vsel value, shifted by adjVolt.
	public String[] getV(int cpuSteps[], int adjVolt) {
		// The result always has four slots, one per step.
		String[] VOLTS = new String[4];
		int len = cpuSteps.length;
		int VSEL[] = new int[len];
		int val[] = { 23, 27, 29, 32, 35, 37, 40, 42, 44, 46, 49, 56, 53, 57,
				59, 61, 62, 65, 68, 72, 75, 78, 81, 84, 88, 91, 94, 98, 99 };
		int i, base, count;
		boolean b;
		// Each step climbs 50000 at a time from 200000 until it is covered; e.g. 600000 stops at
		// count 8 (base 600000), giving val[8] 44, or 40 with adjVolt -4.
		for (i = 0; i < len; i++) {
			b = false;
			count = 0;
			base = 200000;
			do {
				if (cpuSteps[i] <= base) {
					// Steps above 1600000 (count 29 or more) get the last table value with no
					// adjVolt applied; steps at or below 200000 use val[0].
					if (count < val.length)
						VSEL[i] = val[count] + adjVolt;
					else
						VSEL[i] = val[val.length - 1];
					b = true;
				} else {
					count += 1;
					base += 50000;
				}
			} while (b != true);
		}
		len = VSEL.length;
		for (i = 0; i < len; i++) {
			VOLTS[i] = Integer.toString(VSEL[i]);
			Log.i(TAG + "step " + (i + 1) + ") " + cpuSteps[i] + " vsel "
					+ (i + 1) + ") " + VSEL[i]);
		}
		return VOLTS;
	}

	private void writeCpuValues(String cpu[], String vsel[]) {
		// Saves the steps and voltages as space-joined strings plus the customCpuAtBoot flag that
		// marks them for use at boot.
		SharedPreferences.Editor editor = preferences.edit();
		String steps = Helpers.arrayToString(cpu, " ");
		String volts = Helpers.arrayToString(vsel, " ");
		editor.putString("bootCpuSteps", steps);
		editor.putString("bootCpuVolts", volts);
		editor.putBoolean("customCpuAtBoot", true);
		editor.commit();
	}

	public void exitSlider(View target) {
		slidingInfo.animateClose();
		mHandler.removeCallbacks(sliderInfoRun);
	}

	/**
	 * Fills the drawer once now and again on each open, and swaps the handle image to match the
	 * open state.
	 */
	public void sliderListen() {
		InfoSlide.sliderInfo(this);
		final ImageView slideInfoImage = (ImageView) findViewById(R.id.handleImage);
		slidingInfo = (SlidingDrawer) findViewById(R.id.infoSlide);
		slidingInfo.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				mHandler.removeCallbacks(sliderInfoRun);
				// Removing first keeps a second open from starting a parallel chain; the first
				// refresh comes after 100 ms.
				mHandler.postDelayed(sliderInfoRun, 100);
				InfoSlide.sliderInfo(AllActivity.this);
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

	/**
	 * Shows the current frequency and reposts itself every 1000 ms until removed on close, exit or
	 * destroy.
	 */
	public Runnable sliderInfoRun = new Runnable() {
		public void run() {
			TextView cur = (TextView) findViewById(R.id.infoCur);
			cur.setText(InfoSlide.getCurFreq());
			mHandler.postDelayed(this, 1000);
		}
	};
}
