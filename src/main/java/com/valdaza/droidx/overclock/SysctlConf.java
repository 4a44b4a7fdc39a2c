/*
 * Reads and edits five kernel VM tunables by running the sysctl command under su. onCreate shows a
 * loading screen and starts a worker thread that reads each key, using a default when the read
 * fails. That thread posts MSG_DONELOADING, so the UI thread calls init to rebuild the layout and
 * fill the fields. The apply button copies the fields into the shared static strings, saves them
 * to the default SharedPreferences and writes each key on another thread, then posts MSG_COMPLETE
 * to show toastMsg. While the info drawer is open, a current-frequency label refreshes every
 * second.
 */
package com.valdaza.droidx.overclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.valdaza.droidx.overclock.views.LoadingBar;
import com.valdaza.droidx.overclock.views.PopupDialog;

public class SysctlConf extends Activity implements View.OnClickListener {

	private static final String TAG = "SysctlConfig - ";
	/**
	 * Message codes that worker threads send to handler: MSG_DONELOADING after reading the values,
	 * MSG_COMPLETE after applying them.
	 */
	private static final int MSG_DONELOADING = 1;
	private static final int MSG_COMPLETE = 2;
	private EditText minFreeKbytes, dirtyRatio, dirtyBackgroundRatio, vfsCachePressure;
	private CheckBox oomKillAllocatingTask, applyBoot;
	/**
	 * Full sysctl key names, passed as the key argument to getSysctlValue and setSysctlValue.
	 */
	private static String MIN_FREE_KBYTES = "vm.min_free_kbytes",
	DIRTY_RATIO = "vm.dirty_ratio",
	DIRTY_BACKGROUND_RATIO = "vm.dirty_background_ratio",
	VFS_CACHE_PRESSURE = "vm.vfs_cache_pressure",
	OOM_KILL_ALLOCATING_TASK = "vm.oom_kill_allocating_task";
	/**
	 * Static cache of the current values as text. The load thread fills it, init copies it into
	 * the fields, and onClick overwrites it from the fields. Because it is static, it outlives any
	 * single instance.
	 */
	private static String mMinFreeKBytes,
	mDirtyRatio,
	mDirtyBackgroundRatio,
	mVfsCachePressure,
	mOomKillAllocatingTask;
	public static SharedPreferences preferences;
	/**
	 * The load thread sets this to true just before posting MSG_DONELOADING, and onCreate starts
	 * that thread only while it is false.
	 */
	protected boolean doneLoading;
	private Thread loadThread;
	private ScrollView Main_Layout;
	protected boolean isSliderOpen;
	private SlidingDrawer slidingInfo;
	private RelativeLayout killButtons;
	private LoadingBar pBar;
	protected String toastMsg;
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the matching PopupDialog for each.
	 */
	private int OC_ABOUT=0;
	private int ALL_INFO= 1;
	/**
	 * mHandler only runs the delayed runnables SlideIn and sliderInfoRun, while handler below
	 * receives the worker-thread messages. Both are created with the activity on the UI thread, so
	 * they run on the main looper.
	 */
	Handler mHandler = new Handler();
	/**
	 * handleMessage runs on the UI thread, which is why worker threads send a message here rather
	 * than touching views themselves.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DONELOADING:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				Main_Layout.setVisibility(View.VISIBLE);
				slidingInfo.setVisibility(View.VISIBLE);
				Log.i(TAG + "Finished getting sysctl values. Loading main layout...");
				// init calls setContentView again, so the LoadingText and pBar used on the next
				// lines are the views of the new layout.
				init();
				TextView LoadTitle = (TextView) findViewById(R.id.LoadingText);
				LoadTitle.setText(getString(R.string.loadingText));
				// Removing before posting leaves at most one SlideIn pending; it runs 1000 ms
				// later to slide the loading bar away.
				mHandler.removeCallbacks(SlideIn);
				mHandler.postDelayed(SlideIn, 1000);
				pBar.dismiss();
				sliderListen();
				break;
			case MSG_COMPLETE:
				mHandler.removeCallbacks(SlideIn);
				mHandler.postDelayed(SlideIn, 1000);
				// toastMsg holds the success text, or the failure text if setSysctlValue or the
				// catch block replaced it.
				Helpers.msgShort(getApplicationContext(), toastMsg);
				break;
			}
		}
	};
	
	/**
	 * Marks the loading bar as exiting, plays its slide_out_left animation and hides the
	 * killButtons overlay.
	 */
	public Runnable SlideIn = new Runnable() {
		public void run() {
			pBar.exitAni = true;
			pBar.startAnimation(AnimationUtils.loadAnimation(SysctlConf.this.getBaseContext(), R.anim.slide_out_left));
			killButtons.setVisibility(View.GONE);
			mHandler.removeCallbacks(SlideIn);
		}
	};

	/**
	 * Reposts itself every 1000 ms. The loop runs until removeCallbacks is called in the drawer
	 * close listener, exitSlider, onClick or onDestroy.
	 */
	public Runnable sliderInfoRun = new Runnable() {
		public void run() {
			TextView cur = (TextView) findViewById(R.id.infoCur);
			cur.setText(InfoSlide.getCurFreq());
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// applyTheme is called before super.onCreate and before loadValues inflates the layout.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Overclock.applyTheme(this);
		super.onCreate(savedInstanceState);
		loadValues();

		if (!doneLoading) {
			loadThread = new Thread() {
				@Override
				public void run() {
					// Android requires a Looper on a thread before a Handler can be created there.
					Looper.prepare();

					// Each call blocks on a su shell command. A failed command or empty output
					// gives the default, so min_free_kbytes becomes "2048" in that case.
					mMinFreeKBytes = getSysctlValue(MIN_FREE_KBYTES, "2048");
					mDirtyRatio = getSysctlValue(DIRTY_RATIO, "95");
					mDirtyBackgroundRatio = getSysctlValue(DIRTY_BACKGROUND_RATIO, "60");
					mVfsCachePressure = getSysctlValue(VFS_CACHE_PRESSURE, "50");
					mOomKillAllocatingTask = getSysctlValue(OOM_KILL_ALLOCATING_TASK, "1");
					doneLoading = true;
					handler.sendEmptyMessage(MSG_DONELOADING);
				}
			};
			loadThread.start();
		}
	}
	
	/**
	 * Inflates the sysctl layout in its loading state: it hides the scroll view and the drawer,
	 * shows the killButtons overlay and slides the loading bar in.
	 */
	public void loadValues() {
		setContentView(R.layout.sysctl);
		pBar = (LoadingBar) findViewById(R.id.progressBar);
		Main_Layout = (ScrollView) findViewById(R.id.sysctlLayout);
		slidingInfo = (SlidingDrawer) findViewById(R.id.infoSlide);
		Main_Layout.setVisibility(View.GONE);
		slidingInfo.setVisibility(View.GONE);
		// A theme of "app" selects APPBG; any other value selects TRANSBG. Overclock.theme must
		// not be null here, since equals is called on it.
		if (Overclock.theme.equals("app")) {
			findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.APPBG);
		} else {
			findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.TRANSBG);
		}
		ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setImageResource(Overclock.detectPhone());
		TextView Title = (TextView) findViewById(R.id.titleText);
		Title.setText(getString(R.string.title_loadvalues));
		killButtons = (RelativeLayout) findViewById(R.id.killButtons);
		killButtons.setVisibility(View.VISIBLE);
		pBar.startLoading(AnimationUtils.loadAnimation(getBaseContext(),	R.anim.slide_in_left));
	}

	/**
	 * Re-inflating replaces every view, so pBar and killButtons are looked up again; the old
	 * references would point at detached views.
	 */
	public void init() {
		setContentView(R.layout.sysctl);
		if (Overclock.theme.equals("app")) {
			findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.APPBG);
		} else {
			findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.TRANSBG);
		}
		ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setImageResource(Overclock.detectPhone());
		killButtons = (RelativeLayout) findViewById(R.id.killButtons);
		pBar = (LoadingBar) findViewById(R.id.progressBar);
		TextView LoadTitle = (TextView) findViewById(R.id.LoadingText);
		LoadTitle.setText(getString(R.string.loadingText));
		pBar.dismiss();
		TextView Title = (TextView) findViewById(R.id.titleText);
		Title.setText(getString(R.string.title_sysctl));
		minFreeKbytes = (EditText) findViewById(R.id.minfree_kbytes);
		dirtyRatio = (EditText) findViewById(R.id.dirty_ratio);
		dirtyBackgroundRatio = (EditText) findViewById(R.id.dirty_background_ratio);
		vfsCachePressure = (EditText) findViewById(R.id.vfs_cache_pressure);
		oomKillAllocatingTask = (CheckBox) findViewById(R.id.oom_allocating_task);
		minFreeKbytes.setText(mMinFreeKBytes);
		dirtyRatio.setText(mDirtyRatio);
		dirtyBackgroundRatio.setText(mDirtyBackgroundRatio);
		vfsCachePressure.setText(mVfsCachePressure);
		// Only the exact text "1" checks the box, so a read value of "0" leaves it unchecked. The
		// string is never null, because getSysctlValue returns either its default or a substring.
		if (mOomKillAllocatingTask.equals("1")) {
			oomKillAllocatingTask.setChecked(true);
		} else {
			oomKillAllocatingTask.setChecked(false);
		}
		
		applyBoot = (CheckBox) findViewById(R.id.applyBoot);
		// The saved preference defaults to false. The box is only ever set to checked here, so its
		// unchecked state comes from the layout.
		Overclock.setSysctlTweaksAtBoot = preferences.getBoolean("apply_sysctl_on_boot", false);
		if (Overclock.setSysctlTweaksAtBoot) {
			applyBoot.setChecked(true);
		}
		
		Button sub1button = (Button) findViewById(R.id.btn_applySysctl);
		sub1button.setOnClickListener(this);
		sliderListen();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.MENU_SETTINGS:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.MENU_HELP:
			// showDialog calls onCreateDialog the first time for this id; removeDialog in the
			// button handlers makes the next call build it again.
			showDialog(OC_ABOUT);
			return true;
		case R.id.MENU_PROFILES:
			startActivity(new Intent(this, Profiles.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Any other id gets null.
        Dialog dialog=null; 
        if(id==OC_ABOUT) {
            dialog = new PopupDialog.Builder(this)
            .setIcon(R.drawable.ad_info)
            .setTitle(getString(R.string.dt_about))
            .setCancelable(true)
            .setMessage(getString(R.string.app_name) + ": V" + getString(R.string.ver) + "\n\n" + getString(R.string.dm_warning) + "\n\n")
            .setPositiveButton(getString(R.string.db_more_info), false, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		// Removes the about dialog first, so ALL_INFO replaces it rather than stacking
            		// on top.
            		removeDialog(OC_ABOUT);
            		showDialog(ALL_INFO);
            	}
            })
            .setNegativeButton(getString(R.string.db_ok), false, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		removeDialog(OC_ABOUT);
            	}
            })
            .create();
        }
        else if (id==ALL_INFO) {
        	String[] helpItems = getResources().getStringArray(R.array.d_btns_help);
        	dialog = new PopupDialog.Builder(this)
            .setIcon(R.drawable.ad_info2)
            .setTitle(getString(R.string.dt_about))
            .setCancelable(true)
            .setMessage(getString(R.string.dm_all_info))
            .setItems(helpItems, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			// which indexes the d_btns_help array. Indexes 0 to 2 set HELP_URL; any other
        			// index keeps the previous URL and still opens About.
        			if (which==0) {
        				Overclock.HELP_URL = "file:///android_asset/html/overclock_help.html";
        			}
        			else if (which==1) {
        				Overclock.HELP_URL = "file:///android_asset/html/cpu_scaling_help.html";
        			}
        			else if (which==2) {
        				Overclock.HELP_URL = "file:///android_asset/html/extras_help.html";
        			}
        			startActivity(new Intent(SysctlConf.this, About.class));
        			removeDialog(ALL_INFO);
        		}
            })
            .create();
        }
        return dialog;
    }

	@Override
	protected void onDestroy() {
		// Stops the refresh loop so it does not keep posting once the activity is gone.
		if (isSliderOpen) {
			slidingInfo.animateClose();
			mHandler.removeCallbacks(sliderInfoRun);
		}

		super.onDestroy();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_applySysctl :
			if (isSliderOpen) {
				slidingInfo.animateClose();
				mHandler.removeCallbacks(sliderInfoRun);
			}
			// Shows the overlay and loading bar; the SlideIn run after MSG_COMPLETE hides them
			// again.
			killButtons.setVisibility(View.VISIBLE);
			pBar.startLoading(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_left));
			// Starts with the success text, which is replaced on failure.
			toastMsg = getString(R.string.tst_sysctl);
			Thread runThread = new Thread() {
				@Override
				public void run() {		
					Looper.prepare();
					try {
						// The field text is stored in the static cache, so a later init shows what
						// was last applied.
						mMinFreeKBytes = minFreeKbytes.getText().toString();
						mDirtyRatio = dirtyRatio.getText().toString();
						mDirtyBackgroundRatio = dirtyBackgroundRatio.getText().toString();
						mVfsCachePressure = vfsCachePressure.getText().toString();
						
						SharedPreferences.Editor editor = preferences.edit();
						// The preference keys drop the "vm." prefix of the sysctl keys. The four
						// numbers are stored as strings and the two checkboxes as booleans.
						editor.putString("min_free_kbytes", mMinFreeKBytes);
						editor.putString("dirty_ratio", mDirtyRatio);
						editor.putString("dirty_background_ratio", mDirtyBackgroundRatio);
						editor.putString("vfs_cache_pressure", mVfsCachePressure);
						editor.putBoolean("oom_kill_allocating_task", oomKillAllocatingTask.isChecked());
						editor.putBoolean("apply_sysctl_on_boot", applyBoot.isChecked());
						// commit writes synchronously, which is acceptable here because this runs
						// off the UI thread.
						editor.commit();

						// setSysctlValue sets the failure text on a failed command. toastMsg also
						// takes it if something in this block throws.
						setSysctlValue(MIN_FREE_KBYTES, mMinFreeKBytes);
						setSysctlValue(DIRTY_RATIO ,mDirtyRatio);
						setSysctlValue(DIRTY_BACKGROUND_RATIO,mDirtyBackgroundRatio);
						setSysctlValue(VFS_CACHE_PRESSURE,mVfsCachePressure);

						// A checked box writes "1"; an unchecked box writes "0".
						if (oomKillAllocatingTask.isChecked()) {
							setSysctlValue(OOM_KILL_ALLOCATING_TASK, "1");
						} else {
							setSysctlValue(OOM_KILL_ALLOCATING_TASK, "0");
						}	
					}
					catch (Throwable t) {
						toastMsg = getString(R.string.tst_sysctl_fail);
						Log.e(TAG + toastMsg);
					}
					// Sent on success and on failure alike, so the overlay always slides out and a
					// toast is always shown.
					handler.sendEmptyMessage(MSG_COMPLETE);
				}
			};
			runThread.start();
			break;
		}
	}

	/**
	 * For stdout "vm.dirty_ratio = 95", lastIndexOf(" ") finds the space before 95, and the
	 * substring after it gives "95". Output with no space gives an index of -1, plus 1 is 0, so
	 * the whole output is kept. The method is static, so it needs no instance.
	 */
	public static String getSysctlValue(String key, String defval) {
		String r = defval;
		ShellCommand cmd = new ShellCommand();
		ShellCommand.CommandResult commandResult = cmd.su.runWaitFor("sysctl " + key);
		if (commandResult.success()) {
			String tmp = commandResult.stdout;
			if (tmp.equals(null) || tmp.equals("") || tmp.equals(" ")) {
				// Do nothing
			} else {
				// output is "key = value"; keep the part after the last space
				tmp = tmp.substring(tmp.lastIndexOf(" ") + 1);
				r = tmp;
				Log.e(TAG + "sysctl key: " + key + " value: " + r);
			}
		}
		return r;
	}

	/**
	 * For val 95 the command is sysctl -w vm.dirty_ratio='95'. A value containing a quote, such as
	 * it's, becomes 'it'\''s'. toastMsg is only ever set to the failure text, never reset, so one
	 * failed key among the five keeps that text for the toast.
	 */
	public void setSysctlValue(String key, String val) {
		ShellCommand cmd = new ShellCommand();
		// quote the value so user input cannot inject extra shell commands
		String quotedVal = "'" + String.valueOf(val).replace("'", "'\\''") + "'";
		ShellCommand.CommandResult commandResult = cmd.su.runWaitFor("sysctl -w " + key + "=" + quotedVal);
		if (!commandResult.success()) {
			toastMsg = getString(R.string.tst_sysctl_fail);
			Log.e(TAG + "FAILED setting - sysctl key: " + key + " value: " + val);
		}
	}

	/**
	 * Closes the drawer and stops the refresh loop, the same cleanup that onClick and onDestroy
	 * do.
	 */
	public void exitSlider(View target) {
		slidingInfo.animateClose();
		mHandler.removeCallbacks(sliderInfoRun);
	}

	/**
	 * Fills the drawer info, then looks up the drawer again because init may have inflated a new
	 * layout. Opening the drawer starts the refresh after 100 ms and then every 1000 ms; closing
	 * it stops the refresh and swaps the handle image.
	 */
	public void sliderListen() {
		InfoSlide.sliderInfo(this);

		final ImageView slideInfoImage = (ImageView) findViewById(R.id.handleImage);

		slidingInfo = (SlidingDrawer) findViewById(R.id.infoSlide);

		slidingInfo.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			public void onDrawerOpened() {
				InfoSlide.sliderInfo(SysctlConf.this);
				// Removing before posting keeps a reopened drawer from running two refresh loops
				// at once.
				mHandler.removeCallbacks(sliderInfoRun);
				mHandler.postDelayed(sliderInfoRun, 100);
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
