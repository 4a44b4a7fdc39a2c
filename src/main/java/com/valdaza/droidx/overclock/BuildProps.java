/*
 * Reads six system properties in a background thread, shows a slider for each one it finds, and
 * writes changed values back when Apply is pressed. onCreate calls loadValues to show a loading
 * screen, then starts a thread that parses each property into a static int and sets its IsProp
 * flag. That thread sends message 1 to the handler, which on the UI thread sizes and positions the
 * sliders, hides rows for missing properties and attaches listeners. Moving a slider stores
 * progress plus a fixed minimum and sets an Apply flag. applyValues then writes every flagged,
 * readable property on another thread and reports back with message 2 or 3.
 */
package com.valdaza.droidx.overclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.valdaza.droidx.overclock.views.LoadingBar;
import com.valdaza.droidx.overclock.views.PopupDialog;

/**
 * The activity is itself the listener for the Apply button and for every slider, so onClick and
 * onProgressChanged tell the sources apart by view id or by comparing the SeekBar reference.
 */
public class BuildProps extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	/***********************************************************************
	 * BUILD.PROP CONFIGURATOR CLASS
	 * 
	 * Use this class to read and write to your /system/build.prop
	 * 
	 * @current properties supported: dalvik.vm.heapsize,
	 *          windowsmgr.max_events_per_sec, ro.sf.lcd_density,
	 *          ro.telephony.call_ring.delay, mot.proximity.delay,
	 *          wifi.supplicant_scan_interval
	 *          
	 * Total of 6 properties
	 * 
	 * 
	 ***********************************************************************/

	/******
	 * MISC. VARIABLES
	 ******/
	Handler mHandler = new Handler();
	/**
	 * Prefix prepended to every log message this class writes.
	 */
	private static String TAG = "BuildProps - ";
	/**
	 * Floating label that shows the value being dragged; it is visible only between
	 * onStartTrackingTouch and onStopTrackingTouch.
	 */
	private TextView mPopup;

	/******
	 * LCD DENSITY
	 ******/
	private static String PROP_LCD_DENSITY = "ro.sf.lcd_density";
	private TextView mReadingLcdDensity;
	private SeekBar mSeekBarLcdDensity;
	/**
	 * Holds the density read from the property and then the value chosen on the slider; static, so
	 * it outlives this activity instance and is shared with the worker threads.
	 */
	private static int mLcdDensity;
	/**
	 * Set to true by the first slider change and never cleared by this class, so each later Apply
	 * writes this property again.
	 */
	private static boolean mApplyLcdDensity = false;
	/**
	 * True only when the property exists and its value parsed as an int; false hides the row and
	 * skips both the listener and the write. The other five property groups below follow the same
	 * three-field pattern.
	 */
	private static boolean mLcdDensityIsProp = false;

	/******
	 * RING DELAY
	 ******/
	private static String PROP_CALL_RING_DELAY = "ro.telephony.call_ring.delay";
	private TextView mReadingRingDelay;
	private SeekBar mSeekBarRingDelay;
	private static int mCallRingDelay;
	private static boolean mApplyCallRingDelay = false;
	private static boolean mCallRingDelayIsProp = false;

	/******
	 * VM HEAP
	 ******/
	private static String PROP_VM_HEAP = "dalvik.vm.heapsize";
	private TextView mReadingVMHeap;
	private SeekBar mSeekBarVMHeap;
	private static int mVMHeap;
	private static boolean mApplyVMHeap = false;
	private static boolean mVMHeapIsProp = false;

	/******
	 * WIFI SCANNING INTERVAL
	 ******/
	private static String PROP_WIFI_SCAN_INTERVAL = "wifi.supplicant_scan_interval";
	private TextView mReadingWifiScanInterval;
	private SeekBar mSeekBarScanInterval;
	private static int mWifiScanInterval;
	private static boolean mApplyWifiScanInterval = false;
	private static boolean mWifiScanIntervalIsProp = false;

	/******
	 * MAX EVENTS VALUE
	 ******/
	private static String PROP_MAX_EVENTS = "windowsmgr.max_events_per_sec";
	private TextView mReadingMaxEvents;
	private SeekBar mSeekBarMaxEvents;
	private static int mMaxEvents;
	private static boolean mApplyMaxEvents = false;
	private static boolean mMaxEventsIsProp = false;

	/******
	 * PROXOMITY SENSOR DELAY
	 ******/
	private static String PROP_PROX_DELAY = "mot.proximity.delay";
	private TextView mReadingProxDelay;
	private SeekBar mSeekBarProxDelay;
	private static int mProxDelay;
	private static boolean mApplyProxDelay = false;
	private static boolean mProxDelayIsProp = false;

	/******
	 * BUTTONS
	 ******/
	private Button mButtonApply;

	/******
	 * PROFILE VALUES TEXT VIEW
	 ******/
	private TextView mSliderText01;
	private TextView mSliderText02;
	private TextView mSliderText03;
	private TextView mSliderText04;
	private TextView mSliderText05;
	private TextView mSliderText06;
	
	/******
	 * SLIDINGDRAWER
	 ******/
	private SlidingDrawer slidingInfo;
	
	/******
	 * RELATIVELAYOUT FOR HIDING BUTTONS
	 ******/
	private RelativeLayout killButtons;
	
	/******
	 * SCROLLVIEW
	 ******/
	private ScrollView Main_Layout;

	/******
	 * ANIMATIONS
	 ******/
	private Animation fade_in;
	private Animation fade_out;
	
	/******
	 * CUSTOM PROGRESSBAR
	 ******/
	private LoadingBar pBar;
	
	/******
	 * STOPS THREAD AFTER LOADING FINISHES UP BUT TELLS US TO LOAD THE MAIN LAYOUT FIRST
	 ******/
	protected boolean doneLoading;
	
	/******
	 * THREADS
	 ******/
	private Thread loadThread;

	/**
	 * Written on the worker thread before message 2 or 3 is sent, then read by the handler to show
	 * the toast.
	 */
	protected String toastMsg;

	/******
	 * MENUS
	 ******/
	private final int OC_ABOUT = 1;
	private final int ALL_INFO = 2;
	
	/******
	 * SPECIAL DIALOGS
	 ******/
	private final int PROMPT_REBOOT = 3;
	
	/******
	 * CONTEXT
	 ******/
	Context aContext;
	
	/******
	 * FOR THE SLIDER
	 ******/
	protected boolean isSliderOpen;

	/******
	 * REFRESH UI ELEMENTS
	 ******/
	private final Handler handler = new Handler() {
	    // The handler is created while the activity is constructed on the UI thread, so messages
	    // from the load and apply threads are handled there. what 1 means loading finished, 2
	    // means the apply succeeded, and 3 means it failed.
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case 1:
	        	setRequestedOrientation
	        	(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        	Main_Layout.setVisibility(View.VISIBLE);
	        	slidingInfo.setVisibility(View.VISIBLE);
				if (Log.isDebug()) {
					Log.d(TAG + "Finished getting current props. Loading main layout...");
				}
				
				((TextView) findViewById(R.id.titleText))
				.setText(getResources().getString(R.string.title_props));
				
				mReadingLcdDensity = (TextView) findViewById(R.id.LcdDensity);
				mSeekBarLcdDensity = (SeekBar) findViewById(R.id.seekBarLcdDensity);
				mSliderText01 = (TextView) findViewById(R.id.sliderText01);
				
				// The slider's minimum is 160, so progress is the value minus 160. A value of 280
				// or less gets max 120, giving a range of 160 to 280; for example, 240 gives
				// progress 80. A larger value gets max value-100; for example, 320 gives max 220,
				// reaching 380.
				if (mLcdDensityIsProp == true) {
					mReadingLcdDensity.setText(getString(R.string.t_propreading_lcd,
							Integer.toString(mLcdDensity)));

					mSeekBarLcdDensity
							.setMax(mLcdDensity > 280 ? (mLcdDensity - 100) : 120);

					mSeekBarLcdDensity.setProgress(mLcdDensity - 160);
				} else {
					mReadingLcdDensity.setVisibility(View.GONE);
					mSeekBarLcdDensity.setVisibility(View.GONE);
					mSliderText01.setVisibility(View.GONE);
				}

				mReadingRingDelay = (TextView) findViewById(R.id.RingDelay);
				mSeekBarRingDelay = (SeekBar) findViewById(R.id.seekBarRingDelay);
				mSliderText02 = (TextView) findViewById(R.id.sliderText02);

				if (mCallRingDelayIsProp == true) {
					mReadingRingDelay.setText(getString(R.string.t_propreading_ring,
							Integer.toString(mCallRingDelay)));
					int maxRingDelay;
					maxRingDelay = 2250;
					
					// The minimum is 750. Up to 3000 the max is 2250, giving 750 to 3000, and 1000
					// sits at progress 250. Above 3000 the max becomes the value itself, so the
					// top is value+750.
					if (mCallRingDelay > 3000) {
						maxRingDelay = mCallRingDelay;
					}

					mSeekBarRingDelay.setMax(maxRingDelay);

					mSeekBarRingDelay.setProgress(mCallRingDelay - 750);
				} else {
					mReadingRingDelay.setVisibility(View.GONE);
					mSeekBarRingDelay.setVisibility(View.GONE);
					mSliderText02.setVisibility(View.GONE);
				}

				mReadingVMHeap = (TextView) findViewById(R.id.VMHeap);
				mSeekBarVMHeap = (SeekBar) findViewById(R.id.seekBarVMHeap);
				mSliderText03 = (TextView) findViewById(R.id.sliderText03);

				if (mVMHeapIsProp == true) {
					// The reading keeps the "m" suffix that was stripped when the value was
					// parsed.
					mReadingVMHeap.setText(getString(R.string.t_propreading_heap,
							Integer.toString(mVMHeap) + "m"));

					// The minimum is 12. Up to 50 the max is 38, giving 12 to 50, and 32 sits at
					// progress 20. Above 50 the max equals the value, so the top is value+12.
					mSeekBarVMHeap.setMax(mVMHeap > 50 ? mVMHeap : 38);

					mSeekBarVMHeap.setProgress(mVMHeap - 12);
				} else {
					mReadingVMHeap.setVisibility(View.GONE);
					mSeekBarVMHeap.setVisibility(View.GONE);
					mSliderText03.setVisibility(View.GONE);
				}

				mReadingWifiScanInterval = (TextView) findViewById(R.id.WifiScanInterval);
				mSeekBarScanInterval = (SeekBar) findViewById(R.id.seekBarWifiScan);
				mSliderText04 = (TextView) findViewById(R.id.sliderText04);

				if (mWifiScanIntervalIsProp == true) {
					mReadingWifiScanInterval.setText(getString(
							R.string.t_propreading_wifi,
							Integer.toString(mWifiScanInterval)));

					// The minimum is 10. Up to 300 the max is 290, giving 10 to 300, and 45 sits
					// at progress 35. Above 300 the max is value+40, so the top is value+50.
					mSeekBarScanInterval
							.setMax(mWifiScanInterval > 300 ? (mWifiScanInterval + 40)
									: 290);

					mSeekBarScanInterval.setProgress(mWifiScanInterval - 10);
				} else {
					mReadingWifiScanInterval.setVisibility(View.GONE);
					mSeekBarScanInterval.setVisibility(View.GONE);
					mSliderText04.setVisibility(View.GONE);
				}

				mReadingMaxEvents = (TextView) findViewById(R.id.MaxEvents);
				mSeekBarMaxEvents = (SeekBar) findViewById(R.id.seekBarMaxEvents);
				mSliderText05 = (TextView) findViewById(R.id.sliderText05);

				if (mMaxEventsIsProp == true) {
					mReadingMaxEvents.setText(getString(R.string.t_propreading_maxevents,
							Integer.toString(mMaxEvents)));

					// The minimum is 40. Up to 70 the max is 30, giving 40 to 70, and 55 sits at
					// progress 15. Above 70 the max equals the value.
					mSeekBarMaxEvents
							.setMax(mMaxEvents > 70 ? mMaxEvents : 30);

					mSeekBarMaxEvents.setProgress(mMaxEvents - 40);
				} else {
					mReadingMaxEvents.setVisibility(View.GONE);
					mSeekBarMaxEvents.setVisibility(View.GONE);
					mSliderText05.setVisibility(View.GONE);
				}

				mReadingProxDelay = (TextView) findViewById(R.id.ProxDelay);
				mSeekBarProxDelay = (SeekBar) findViewById(R.id.seekBarProxDelay);
				mSliderText06 = (TextView) findViewById(R.id.sliderText06);

				if (mProxDelayIsProp == true) {
					mReadingProxDelay.setText(getString(R.string.t_propreading_proxdelay,
							Integer.toString(mProxDelay)));

					// The minimum is 100. Up to 400 the max is 300, giving 100 to 400. Above 400
					// the max equals the value; for example, 450 gives max 450 and progress 350.
					mSeekBarProxDelay
							.setMax(mProxDelay > 400 ? mProxDelay : 300);

					mSeekBarProxDelay.setProgress(mProxDelay - 100);
				} else {
					mReadingProxDelay.setVisibility(View.GONE);
					mSeekBarProxDelay.setVisibility(View.GONE);
					mSliderText06.setVisibility(View.GONE);
				}

				mPopup = (TextView) findViewById(R.id.Popup);

				fade_in = AnimationUtils.loadAnimation(BuildProps.this, R.anim.fade_in);
				fade_out = AnimationUtils.loadAnimation(BuildProps.this, R.anim.fade_out);
				
				((TextView) findViewById(R.id.LoadingText)).setText(getString(R.string.loadingText));

				// Removing any pending SlideIn first leaves only one slide-out queued; it runs one
				// second later.
				mHandler.removeCallbacks(SlideIn);
				mHandler.postDelayed(SlideIn, 1000);
				pBar.dismiss();
				// Listeners are attached only after every setProgress above, so the initial
				// positioning does not fire onProgressChanged and no Apply flag is set before the
				// user touches a slider.
				sliderListen();
				OnClickListen();
					break;
		    	// The write succeeded: show the toast, refresh Overclock's values, and queue the
		    	// reboot prompt if Overclock asks for one.
		    	case 2:
		    		mHandler.removeCallbacks(SlideIn);
		    		mHandler.postDelayed(SlideIn, 1000);
		    		Helpers.msgShort(getApplicationContext(), toastMsg);
		    		Overclock.updateCPUValues();
		    		if (Overclock.promptReboot) {
		    			mHandler.removeCallbacks(RebootDialog);
		    			mHandler.postDelayed(RebootDialog, 1000);
		    		}
		    		break;
		    	// The write failed or the remount was refused; toastMsg already holds the reason
		    	// set by the worker thread.
		    	case 3:
		    		mHandler.removeCallbacks(SlideIn);
		    		mHandler.postDelayed(SlideIn, 1000);
		    		Helpers.msgShort(getApplicationContext(), toastMsg);
		        }
	    }
	};

	/******
	 * RUNNABLES
	 ******/
	public Runnable RebootDialog = new Runnable() { 
		public void run() {
			// The dialog itself is built in onCreateDialog under PROMPT_REBOOT.
			showDialog(PROMPT_REBOOT);
			mHandler.removeCallbacks(RebootDialog);
		}
    };
	public Runnable SlideIn = new Runnable() {
		public void run() {
			// Slides the loading bar out and hides the overlay that applyValues and onCreate show
			// while work runs.
			pBar.exitAni = true;
			pBar.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_out_left));
			killButtons.setVisibility(View.GONE);
			mHandler.removeCallbacks(SlideIn);
		}
    };
	public Runnable sliderInfoRun = new Runnable() {
		public void run() {
			TextView cur = (TextView) findViewById(R.id.infoCur);
			cur.setText(InfoSlide.getCurFreq());
			// Reposts itself, so the reading repeats every second until
			// mHandler.removeCallbacks(sliderInfoRun) is called in onClick or onDestroy.
			mHandler.postDelayed(this, 1000);	// Refresh every second
		}
	};
    
	/******
	 * APPLY ACTION -> APPLY VALUES TO build.prop
	 ******/
	public void applyValues() {
		// Shows the same overlay and loading bar used during loading; SlideIn hides them again
		// once the handler receives message 2 or 3.
		killButtons.setVisibility(View.VISIBLE);
		pBar.startLoading(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_left));
		
		// This is the success message; the failure branches below overwrite it before sending
		// message 3.
		toastMsg = getString(R.string.tst_set_props);
		Thread runThread = new Thread() {
			public void run() {
				Looper.prepare(); // For Preparing Message Pool for the child Thread
				try {
					// If the remount fails, nothing is written and only message 3 is sent.
					if (!Helpers.setReadWriteMount()) {
						toastMsg = getString(R.string.tst_fail_rw);
						handler.sendEmptyMessage(3);
						return;
					}
					// A property is written only when its slider was moved and it was read
					// successfully at load time.
					if (mApplyCallRingDelay && mCallRingDelayIsProp) {
						Helpers.setProp(PROP_CALL_RING_DELAY, Integer.toString(mCallRingDelay));
					}
					
					if (mApplyLcdDensity && mLcdDensityIsProp) {
						Helpers.setProp(PROP_LCD_DENSITY, Integer.toString(mLcdDensity));
					}
					
					if (mApplyVMHeap && mVMHeapIsProp) {
						// The "m" suffix stripped while loading is appended again, so 32 is
						// written as "32m".
						Helpers.setProp(PROP_VM_HEAP, Integer.toString(mVMHeap) + "m");
					}
					
					if (mApplyWifiScanInterval && mWifiScanIntervalIsProp) {
						Helpers.setProp(PROP_WIFI_SCAN_INTERVAL, Integer.toString(mWifiScanInterval));
					}
					
					if (mApplyMaxEvents && mMaxEventsIsProp) {
						Helpers.setProp(PROP_MAX_EVENTS, Integer.toString(mMaxEvents));
					}
					
					if (mApplyProxDelay && mProxDelayIsProp) {
						Helpers.setProp(PROP_PROX_DELAY, Integer.toString(mProxDelay));
					}
					
				} catch (Throwable e) {
					toastMsg = getString(R.string.tst_failed_set_props);
					Log.i(TAG + toastMsg);
					handler.sendEmptyMessage(3);
					return;
				}
				// Reached only when every flagged write returned without throwing.
				handler.sendEmptyMessage(2);
			}
		};
		runThread.start();
		
	}

	/******
	 * SLIDER METHODS
	 ******/
	public void exitSlider(View target) {
		// Closes the info drawer with its animation; the close listener set in sliderListen then
		// clears isSliderOpen.
		slidingInfo.animateClose();
	}

	/******
	 * SETS UP THE LAYOUT SHOWN WHILE THE VALUES ARE READ FROM build.prop
	 ******/
	public void loadValues() {
		// Inflates the layout and hides the property list and drawer; handler case 1 makes them
		// visible once the values are loaded.
		setContentView(R.layout.props);
		pBar = (LoadingBar) findViewById(R.id.progressBar);
		Main_Layout = (ScrollView) findViewById(R.id.propLayout);
		slidingInfo = (SlidingDrawer) findViewById(R.id.infoSlide);
		Main_Layout.setVisibility(View.GONE);
        slidingInfo.setVisibility(View.GONE);

		// Set the theme
		if (Overclock.theme.equals("app")) {
			// The background resource depends on Overclock.theme: "app" selects APPBG, and any
			// other value selects TRANSBG.
			findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.APPBG);
		} else {
			findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.TRANSBG);
		}
        ((ImageView) findViewById(R.id.logo)).setImageResource(Overclock.detectPhone());
        ((TextView) findViewById(R.id.titleText))
        .setText(getString(R.string.title_loadvalues));
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
        
		case R.id.Btn_Apply_Props:
        	// The drawer is closed and its once-a-second refresh stopped before the write starts.
        	if (isSliderOpen) {
        		slidingInfo.animateClose();
        		mHandler.removeCallbacks(sliderInfoRun);
        	}
			applyValues();
			break;

		}

	}

	/**
	 * Sliders whose property was not found are hidden and get no listener.
	 */
	public void OnClickListen() {

		if (mLcdDensityIsProp == true) {
			mSeekBarLcdDensity.setOnSeekBarChangeListener(this);
		}

		if (mCallRingDelayIsProp == true) {
			mSeekBarRingDelay.setOnSeekBarChangeListener(this);
		}

		if (mVMHeapIsProp == true) {
			mSeekBarVMHeap.setOnSeekBarChangeListener(this);
		}

		if (mWifiScanIntervalIsProp == true) {
			mSeekBarScanInterval.setOnSeekBarChangeListener(this);
		}

		if (mMaxEventsIsProp == true) {
			mSeekBarMaxEvents.setOnSeekBarChangeListener(this);
		}

		if (mProxDelayIsProp == true) {
			mSeekBarProxDelay.setOnSeekBarChangeListener(this);
		}

		mButtonApply = (Button) findViewById(R.id.Btn_Apply_Props);
		mButtonApply.setOnClickListener(this);
	}
	
	/******
	 * BUILDPROPS onCreate
	 ******/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Overclock.applyTheme(this);
		super.onCreate(savedInstanceState);
		// loadValues must run before killButtons and pBar are used below, because it sets the
		// content view.
		loadValues();
		// Check to see if the layout is done loading if not load it and start the thread
		if (doneLoading != true) {
		killButtons = (RelativeLayout) findViewById(R.id.killButtons);
		killButtons.setVisibility(View.VISIBLE);
		pBar.startLoading(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_left));
		loadThread = new Thread() {
			public void run() {
				Looper.prepare(); // For Preparing Message Pool for the child Thread
				// Each property sets its flag first and clears it if parsing throws, so a
				// non-numeric value hides that row rather than showing a wrong number.
				if (Helpers.isAProp(PROP_LCD_DENSITY)) {
					mLcdDensityIsProp = true;
					try {
						mLcdDensity = Integer.parseInt(Helpers.getProp("240", PROP_LCD_DENSITY));
					} catch (NumberFormatException nfe) {
						mLcdDensityIsProp = false;
						Log.i(TAG + "error processing " + PROP_LCD_DENSITY);
					}

				}

				if (Helpers.isAProp(PROP_CALL_RING_DELAY)) {
					mCallRingDelayIsProp = true;
					try {
						mCallRingDelay = Integer.parseInt(Helpers.getProp("45", PROP_CALL_RING_DELAY));
					} catch (NumberFormatException nfe) {
						mCallRingDelayIsProp = false;
						Log.i(TAG + "error processing " + PROP_CALL_RING_DELAY);
					}

				}

				if (Helpers.isAProp(PROP_VM_HEAP)) {
					mVMHeapIsProp = true;
					try {
						// Every "m" is removed before parsing; for example, "32m" becomes 32.
						mVMHeap = Integer.parseInt(Helpers.getProp("32m", PROP_VM_HEAP).replace("m", ""));
					} catch (NumberFormatException nfe) {
						mVMHeapIsProp = false;
						Log.i(TAG + "error processing " + PROP_VM_HEAP);
					}

				}

				if (Helpers.isAProp(PROP_WIFI_SCAN_INTERVAL)) {
					mWifiScanIntervalIsProp = true;
					try {
						mWifiScanInterval = Integer.parseInt(Helpers.getProp("45", PROP_WIFI_SCAN_INTERVAL));
					} catch (NumberFormatException nfe) {
						mWifiScanIntervalIsProp = false;
						Log.i(TAG + "error processing " + PROP_WIFI_SCAN_INTERVAL);
					}

				}

				if (Helpers.isAProp(PROP_MAX_EVENTS)) {
					mMaxEventsIsProp = true;
					try {
						mMaxEvents = Integer.parseInt(Helpers.getProp("55", PROP_MAX_EVENTS));
					} catch (NumberFormatException nfe) {
						mMaxEventsIsProp = false;
						Log.i(TAG + "error processing " + PROP_MAX_EVENTS);
					}

				}

				if (Helpers.isAProp(PROP_PROX_DELAY)) {
					mProxDelayIsProp = true;
					try {
						mProxDelay = Integer.parseInt(Helpers.getProp("450", PROP_PROX_DELAY));
					} catch (NumberFormatException nfe) {
						mProxDelayIsProp = false;
						Log.i(TAG + "error processing " + PROP_PROX_DELAY);
					}
				}
				// The static fields are all written before message 1 is sent, so the handler reads
				// finished values on the UI thread.
				doneLoading = true;
				handler.sendEmptyMessage(1);
		    }
		};
		loadThread.start();
		}
   }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds one of three dialogs by id and returns null for any other id. Each button calls
		// removeDialog, so the next showDialog builds the dialog afresh.
		PopupDialog dialog1;
		if (id == OC_ABOUT) {
			dialog1 = new PopupDialog.Builder(BuildProps.this)
					.setIcon(R.drawable.ad_info)
					
					.setTitle(getString(R.string.dt_about)).setCancelable(true)
					.setMessage(
					getString(R.string.app_name) + ": V" + getString(R.string.ver) + "\n\n"
                             + getString(R.string.dm_warning) + "\n\n")
					
					.setPositiveButton(getString(R.string.db_more_info), false, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                // The About dialog is removed and the help list is opened in its
                                // place.
                                removeDialog(OC_ABOUT);
                                showDialog(ALL_INFO);
                       }
                    })
                   .setNegativeButton(getString(R.string.db_ok), false, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                               removeDialog(OC_ABOUT);
                       }
                   })
                   .create();
		} else if (id == ALL_INFO) {
			String[] helpItems;
			helpItems = getResources().getStringArray(R.array.d_btns_help);
			dialog1 = new PopupDialog.Builder(this)
				.setIcon(R.drawable.ad_info2)
				.setTitle(getString(R.string.dt_about))
				.setCancelable(true)
				.setMessage(getString(R.string.dm_all_info))
				.setItems(helpItems, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// Items 0 to 2 set the help page that About opens; any other index
							// leaves Overclock.HELP_URL unchanged.
							if (which == 0) {
								Overclock.HELP_URL = "file:///android_asset/html/overclock_help.html";
							}else if (which == 1) {
								Overclock.HELP_URL = "file:///android_asset/html/cpu_scaling_help.html";
							}else if (which == 2) {
								Overclock.HELP_URL = "file:///android_asset/html/extras_help.html";
							}
							startActivity(new Intent(BuildProps.this, About.class));
							removeDialog(ALL_INFO);
						}
				 }).create();
		}
		else if (id == PROMPT_REBOOT) {
			dialog1 = new PopupDialog.Builder(this)
	                 .setIcon(R.drawable.ad_info)
	                 .setTitle(getString(R.string.dt_prompt_reboot))
	                 .setCancelable(true)
	                 .setMessage(getString(R.string.dm_prompt_reboot))
	                 .setPositiveButton(getString(R.string.db_yes), true,
	                		 new DialogInterface.OnClickListener() {
	                             public void onClick(DialogInterface dialog,
	                                     int whichButton) {
	                            	// If the reboot call reports failure, a message is shown and
	                            	// the dialog is removed.
	                            	if ( !Helpers.setReboot() ) {
	                      				Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_fail_reboot));
	                      			}
	                            	removeDialog(PROMPT_REBOOT);
	                             }
	                     	})
	                     	.setNegativeButton(getString(R.string.db_no), false, new DialogInterface.OnClickListener() {
	                     		public void onClick(DialogInterface dialog, int whichButton) {
	                            	removeDialog(PROMPT_REBOOT);
	                     		}
	                     	})
	                 .create();
		}
		else {
			dialog1 = null;
    	}
		return dialog1;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}
	
	
	@Override
	protected void onDestroy() {
		// Stops sliderInfoRun so it does not keep reposting itself after the activity is gone.
		if (isSliderOpen) {
    		slidingInfo.animateClose();
    		mHandler.removeCallbacks(sliderInfoRun);
    	}
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here are passed to the superclass, and its result is returned.
		boolean handled = true;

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
				handled = super.onOptionsItemSelected(item);
				break;
		}
	
		return(handled);
	}

	/******
	 * METHODS FOR CLICKING THE SEEKBAR
	 ******/
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Each value is progress plus the same minimum the handler subtracted: ring 750, density
		// 160, heap 12, scan 10, events 40, proximity 100. For example, ring progress 250 gives
		// 1000. The Apply flag is set whether or not fromUser is true.
		if (seekBar == mSeekBarRingDelay) {
			mApplyCallRingDelay = true;
			mCallRingDelay = progress + 750; // offset because the minimum
											// setting should be 750 (not 0)
			mReadingRingDelay.setText("Ring Delay: "
					+ Integer.toString(mCallRingDelay));
			mPopup.setText(Integer.toString(mCallRingDelay));
		} else if (seekBar == mSeekBarLcdDensity) {
			mApplyLcdDensity = true;
			mLcdDensity = progress + 160; // offset because the minimum setting
											// should be 160 (not 0)
			mReadingLcdDensity.setText("LCD Density: "
					+ Integer.toString(mLcdDensity));
			mPopup.setText(Integer.toString(mLcdDensity));
		} else if (seekBar == mSeekBarVMHeap) {
			mApplyVMHeap = true;
			mVMHeap = progress + 12; // offset because the minimum setting
										// should be 12 (not 0)
			mReadingVMHeap.setText("VM Heap: " + Integer.toString(mVMHeap)
					+ "m");
			mPopup.setText(Integer.toString(mVMHeap) + "m");
		} else if (seekBar == mSeekBarScanInterval) {
			mApplyWifiScanInterval = true;
			mWifiScanInterval = progress + 10; // offset because the minimum
												// setting should be 10 (not 0)
			mReadingWifiScanInterval.setText("Scan Interval: "
					+ Integer.toString(mWifiScanInterval));
			mPopup.setText(Integer.toString(mWifiScanInterval));
		} else if (seekBar == mSeekBarMaxEvents) {
			mApplyMaxEvents = true;
			mMaxEvents = progress + 40; // offset because the minimum setting
										// should be 40 (not 0)
			mReadingMaxEvents.setText("Max Events: "
					+ Integer.toString(mMaxEvents));
			mPopup.setText(Integer.toString(mMaxEvents));
		} else if (seekBar == mSeekBarProxDelay) {
			mApplyProxDelay = true;
			mProxDelay = progress + 100; // offset because the minimum setting
											// should be 100 (not 0)
			mReadingProxDelay.setText("Prox Delay: "
					+ Integer.toString(mProxDelay));
			mPopup.setText(Integer.toString(mProxDelay));
		}

	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		// Show popup
		mPopup.setVisibility(View.VISIBLE);
		// Shows the value label and fades it in while the user drags.
		mPopup.startAnimation(fade_in);
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// Fade out popup
		mPopup.startAnimation(fade_out);
		// The fade-out animation starts, but the label is set to GONE in the same call.
		mPopup.setVisibility(View.GONE);
	}
	
	public void sliderListen() {
		// Fills the drawer once now and again each time it opens.
		InfoSlide.sliderInfo(BuildProps.this);
		final ImageView slideInfoImage = (ImageView) findViewById(R.id.handleImage);
		// Looks up the same drawer id as loadValues, so the listeners attach to the drawer already
		// on screen.
		slidingInfo = (SlidingDrawer) findViewById(R.id.infoSlide);
		slidingInfo.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
	        public void onDrawerOpened() {
	        	InfoSlide.sliderInfo(BuildProps.this);
	        	isSliderOpen = true;
	        	// The handle image and isSliderOpen change together on every open and close, so
	        	// later checks of the flag match the drawer's state.
	        	slideInfoImage.setImageResource(R.drawable.slide_in);
	        }
	    });
		slidingInfo.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
            	isSliderOpen = false;
            	slideInfoImage.setImageResource(R.drawable.slide_out);
            }
        });
	}

}
