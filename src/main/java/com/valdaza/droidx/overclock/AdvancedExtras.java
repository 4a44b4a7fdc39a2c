/*
 * Activity for an advanced-tuning submenu that shows only the options whose kernel files exist on
 * the device: low-memory-killer presets, kernel tweaks and sysctl settings. The minfree dialog
 * reads the current minfree line, preselects the nearest preset and, on save, passes a root shell
 * command to runCmd. runCmd runs it on a worker thread, and the thread reports back through a
 * Handler that hides the loading bar and shows a toast. A sliding info drawer refreshes the
 * current CPU frequency every second while it is open. The button handlers, onDestroy and runCmd
 * all read isSliderOpen to close the drawer and stop that refresh first.
 */
package com.valdaza.droidx.overclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdaza.droidx.overclock.views.LoadingBar;
import com.valdaza.droidx.overclock.views.PopupDialog;

import java.io.File;

public class AdvancedExtras extends Activity implements
        android.view.View.OnClickListener {

    /**
     * Set only by putCPUValue; nothing else in this class reads it.
     */
    Context aContext;
    private static String TAG = "AdvancedExtras - ";
    private static final int MSG_COMPLETE = 1;
    private LoadingBar pBar;
    /**
     * Set and cleared by the drawer listeners in sliderListen, and read on both the UI thread and
     * runCmd's worker thread to decide whether the drawer must be closed.
     */
    protected boolean isSliderOpen;
    private SlidingDrawer slidingInfo;
    private RelativeLayout killButtons;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; each value must stay distinct
     * or one dialog would be built in place of another.
     */
    private int OC_ABOUT = 0, ALL_INFO = 1, MINFREE = 2;
    protected String toastMsg;
    private Spinner mSelectMinFree;
    /**
     * Spinner position last reported by the minfree listener; the Save button uses it to pick both
     * the preset string and the label in the toast.
     */
    private int whichMinFree;
    /**
     * Posts sliderInfoRun on the UI thread; every close path calls removeCallbacks on it so the
     * once-a-second refresh stops with the drawer.
     */
    Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so whatever it applies is in place
        // before the layout is inflated.
        Overclock.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_menu);
        // Any theme value other than "app" gets the transparent background.
        if (Overclock.theme.equals("app"))
            findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.APPBG);
        else
            findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.TRANSBG);

        ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.setImageResource(Overclock.detectPhone());

        killButtons = (RelativeLayout) findViewById(R.id.killButtons);
        pBar = (LoadingBar) findViewById(R.id.progressBar);
        TextView LoadTitle = (TextView) findViewById(R.id.LoadingText);
        LoadTitle.setText(getString(R.string.loadingText));
        // The loading bar stays dismissed until runCmd starts it; killButtons is shown and hidden
        // alongside it.
        pBar.dismiss();

        TextView Title = (TextView) findViewById(R.id.titleText);
        Title.setText(getString(R.string.title_adv_extras));

        Button sub1button = (Button) findViewById(R.id.btn_a);
        Button sub2button = (Button) findViewById(R.id.btn_b);
        Button sub3button = (Button) findViewById(R.id.btn_c);
        Button sub4button = (Button) findViewById(R.id.btn_d);
        Button sub5button = (Button) findViewById(R.id.btn_e);
        Button sub6button = (Button) findViewById(R.id.btn_f);
        Button sub7button = (Button) findViewById(R.id.btn_g);

        // The sysctl button needs no file check and is always enabled; buttons d to g are unused
        // on this screen and hidden.
        sub3button.setOnClickListener(this);
        sub3button.setText(R.string.btn_sysctl);
        sub4button.setVisibility(View.GONE);
        sub5button.setVisibility(View.GONE);
        sub6button.setVisibility(View.GONE);
        sub7button.setVisibility(View.GONE);

        // The minfree option only makes sense when the low-memory-killer parameter exists, since
        // both reading and writing target this path.
        if (new File("/sys/module/lowmemorykiller/parameters/minfree").exists()) {
            sub1button.setOnClickListener(this);
            sub1button.setText(R.string.btn_freemem);
        } else sub1button.setVisibility(View.GONE);

        // Kernel Tweaks
        if (new File("/sys/devices/system/cpu/cpu0/cpufreq/ondemand/sampling_rate").exists()
                || new File("/sys/devices/system/cpu/cpufreq/ondemand/sampling_rate").exists()
                || new File("/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold").exists()
                || new File("/sys/devices/system/cpu/cpufreq/ondemand/up_threshold").exists()
                || new File("/sys/devices/system/cpu/cpufreq/ondemand/powersave_bias").exists()
                || new File("/sys/devices/system/cpu/cpufreq/ondemand/powersave_bias").exists()
                || new File("/sys/devices/system/cpu/cpufreq/ondemand/ignore_nice_load").exists()
                || new File("/sys/kernel/debug/sched_features").exists()
                || new File("/sys/block/mmcblk0/queue/scheduler").exists()) {
            // Enabled when at least one of the governor, scheduler or I/O queue paths exists; the
            // KernelTweaks screen is opened whichever one is present.
            sub2button.setOnClickListener(this);
            sub2button.setText(R.string.btn_kernel_tweaks);
        } else sub2button.setVisibility(View.GONE);

        // The drawer listeners must be attached here so isSliderOpen tracks the drawer from the
        // start.
        sliderListen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The three handled items consume the event; anything else falls back to the default menu
        // handling.
        boolean toReturn = true;
        switch (item.getItemId())
        {
            case R.id.MENU_SETTINGS:
                startActivity(new Intent(this, Preferences.class));
                toReturn = true;
                break;
            case R.id.MENU_HELP:
                // showDialog builds the dialog through onCreateDialog only the first time for an
                // id; later calls reuse the cached one until removeDialog is called.
                showDialog(OC_ABOUT);
                toReturn = true;
                break;
            case R.id.MENU_PROFILES:
                startActivity(new Intent(this, Profiles.class));
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the About dialog text as app name, ": V", version, then the warning string,
        // separated by blank lines.
        if (id == OC_ABOUT) {
            return new PopupDialog.Builder(this)
                    .setIcon(R.drawable.ad_info)
                    .setTitle(getString(R.string.dt_about))
                    .setCancelable(true)
                    .setMessage(
                            new StringBuilder(getString(
                                    R.string.app_name))
                                    .append(": V")
                                    .append(getString(R.string.ver))
                                    .append("\n\n")
                                    .append(getString(R.string.dm_warning))
                                    .append("\n\n").toString())
                    .setPositiveButton(
                            getString(R.string.db_more_info), false,
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    // Removing rather than just dismissing drops the cached
                                    // dialog, so OC_ABOUT is rebuilt next time before switching to
                                    // the help list.
                                    AdvancedExtras.this.removeDialog(OC_ABOUT);
                                    AdvancedExtras.this.showDialog(ALL_INFO);

                                }
                            })
                    .setNegativeButton(getString(R.string.db_ok),
                            false, new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    removeDialog(OC_ABOUT);

                                }
                            }).create();
        } else if (id == ALL_INFO) {
            // Help topics
            String[] helpItems = getResources().getStringArray(R.array.d_btns_help);
            // Lists help topics; picking one sets the page for the About screen and closes this
            // dialog.
            return new PopupDialog.Builder(this)
                    .setIcon(R.drawable.ad_info2)
                    .setTitle(getString(R.string.dt_about))
                    .setCancelable(true)
                    .setMessage(getString(R.string.dm_all_info))
                    .setItems(helpItems, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // Only indexes 0 to 2 assign a page; any other index leaves
                            // Overclock.HELP_URL at its previous value before About is started.
                            if (which == 0)
                                Overclock.HELP_URL = "file:///android_asset/html/overclock_help.html";
                            else if (which == 1)
                                Overclock.HELP_URL = "file:///android_asset/html/cpu_scaling_help.html";
                            else if (which == 2)
                                Overclock.HELP_URL = "file:///android_asset/html/extras_help.html";
                            startActivity(new Intent(AdvancedExtras.this,
                                    About.class));
                            AdvancedExtras.this.removeDialog(ALL_INFO);
                        }
                    }).create();
        } else if (id == MINFREE) {
            // The content view is built fresh from MinFreeView, and both buttons call
            // removeDialog, so each opening rereads the current minfree value.
            return new PopupDialog.Builder(this)
                    .setContentView(MinFreeView())
                    .setTitle(getString(R.string.dt_minfree))
                    .setPositiveButton(getString(R.string.db_save), false,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    removeDialog(MINFREE);
                                    // If whichMinFree is outside 0 to 3, minFree stays empty and
                                    // the echo writes nothing useful; the four strings must stay
                                    // in the same order as the spinner entries.
                                    String minFree = "";
                                    String minFreeSel = mSelectMinFree.getItemAtPosition(
                                            whichMinFree).toString();
                                    if (whichMinFree == 0) {
                                        minFree = "1536,2048,4096,5120,5632,6144";
                                    } else if (whichMinFree == 1) {
                                        minFree = "2560,3840,6400,7680,10240,12800";
                                    } else if (whichMinFree == 2) {
                                        minFree = "2560,3840,6400,10240,12800,19200";
                                    } else if (whichMinFree == 3) {
                                        minFree = "2560,3840,6400,12800,19200,25600";
                                    }
                                    // Runs asynchronously; the passed text becomes the toast only
                                    // if the command succeeds, otherwise runCmd replaces it.
                                    runCmd("busybox echo " +
                                    		minFree +
                                    		" > /sys/module/lowmemorykiller/parameters/minfree",
                                    		"Set " + minFreeSel + " of RAM free.");
                                }
                            })
                    .setNegativeButton(getString(R.string.db_cancel), false,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    removeDialog(MINFREE);
                                }
                            }).create();
        }
        return null;
    }

    public View MinFreeView() {
        // Inflates a new view each time, and mSelectMinFree is reassigned to the spinner inside
        // it, so the Save handler always reads the spinner of the dialog being shown.
        final View v = View.inflate(AdvancedExtras.this, R.layout.minfree, null);
        TextView tv01 = (TextView) v.findViewById(R.id.curMinFree);
        tv01.setText(getString(R.string.t_current_minfree, getMinFree()));
        mSelectMinFree = (Spinner) v.findViewById(R.id.Min_Free);
        // Worked mapping: the last field of each preset converts to 24, 50, 75 and 100 MB, which
        // falls into ranges below 37, 37 to 62, 63 to 87, and 88 or more, giving positions 0, 1, 2
        // and 3. A value of 0 from a failed read selects position 0.
        int mf = getMinFreeValue();
        int sel;
		if (mf < 37) {
			sel = 0;
		} else if (mf < 63 && mf >= 37) {
			sel = 1;
		} else if (mf < 88 && mf >= 63) {
			sel = 2;
		} else {
			sel = 3;
		}
        // Setting the selection makes the spinner report it through onItemSelected, which fills
        // whichMinFree and the description text.
        mSelectMinFree.setSelection(sel);
        mSelectMinFree.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                // Kept in the field because the Save handler runs later, outside this listener.
                whichMinFree = position;
                TextView tv02 = (TextView) v.findViewById(R.id.minFreeText01);
                String minfree = mSelectMinFree.getItemAtPosition(
                        whichMinFree).toString();
                tv02.setText(getString(R.string.t_min_free, minfree));
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
        return v;
    }

    private static int getMinFreeValue() {
    	int emptyApp = 0;
    	// Only the last comma-separated field is used, as the empty-app threshold.
    	String minfree = InfoSlide.getFile("/sys/module/lowmemorykiller/parameters/minfree");
        // With no comma, lastIndexOf gives -1, so the substring starts at 0 and the whole trimmed
        // line is parsed.
        String emptyapp = minfree.substring(minfree.lastIndexOf(",") + 1).trim();
        if (emptyapp != null) {
			try {
				// The last minfree field is in 4 KB pages, so *4/1024 gives megabytes: 6144 -> 24,
				// 12800 -> 50, 19200 -> 75, 25600 -> 100. Integer division drops any
				// fraction.
				emptyApp = Integer.parseInt(emptyapp)*4/1024;
			} catch (NumberFormatException e) {
				Log.i(TAG+"error processing "+emptyapp);
			}
        }
        // Returns 0 when the field is not a number; callers treat 0 as no reading.
        return emptyApp;
    }

    public static String getMinFree() {
        int mf = getMinFreeValue();
        // For example, 0 gives "N/A" and 50 gives "50mb".
        return (mf > 0 ? Integer.toString(mf) + "mb" : "N/A");
    }

    /**
     * Created on the UI thread with the activity, so handleMessage runs there and may touch views
     * even though the messages come from runCmd's worker thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message hides the loading bar and buttons; only MSG_COMPLETE also shows the
            // toast.
            pBar.exitAni = true;
            pBar.startAnimation(AnimationUtils.loadAnimation(
                    getBaseContext(), R.anim.slide_out_left));
            killButtons.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_COMPLETE:
                    Helpers.msgShort(getApplicationContext(), toastMsg);
                    break;
            }
        }
    };

    public void runCmd(final String myCmd, String msg) {
        // The buttons and loading bar are shown on the UI thread before the worker starts; the
        // handler hides them again when the worker finishes.
        killButtons.setVisibility(View.VISIBLE);
        pBar.startLoading(AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.slide_in_left));
        // This is the success text; the worker overwrites it with a failure text before
        // signalling, and the handler reads it afterward.
        toastMsg = msg;
        Thread runThread = new Thread() {

            @Override
            public void run() {
                // Gives the worker thread its own Looper before any code on it needs one.
                Looper.prepare();
                // The drawer is closed and its refresh stopped so the frequency readout does not
                // update while the command runs.
                if (isSliderOpen) {
                    slidingInfo.animateClose();
                    mHandler.removeCallbacks(sliderInfoRun);
                }
                try {
                    // The command runs as superuser only after the read-write switch succeeds;
                    // otherwise the user gets the read-write failure message.
                    if (Helpers.setReadWriteMount()) {
                    	ShellCommand cmd = new ShellCommand();
                    	ShellCommand.CommandResult r = cmd.su.runWaitFor(myCmd);
                    	// Read-only is restored after the command, whether or not it succeeded.
                    	Helpers.setReadOnlyMount();
                    	// A failed result sends its own completion message and returns, so each
                    	// run sends exactly one MSG_COMPLETE.
                    	if (!r.success()) {
                    		toastMsg = "Failed";
                    		handler.sendEmptyMessage(MSG_COMPLETE);
                    		return;
                    	}
                    } else {
                        toastMsg = getString(R.string.tst_fail_rw);
                        handler.sendEmptyMessage(MSG_COMPLETE);
                        return;
                    }
                } catch (Throwable e) {
                    // Any throwable, such as a failure to start the su shell, becomes "Failed" and
                    // falls through to the single completion message below.
                    toastMsg = "Failed";
                    Log.e(TAG + "Failed running "+myCmd);
                }
                // Reached on success or after the catch; toastMsg then holds either the caller's
                // text or "Failed".
                handler.sendEmptyMessage(MSG_COMPLETE);
            }
        };
        runThread.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the repeating sliderInfoRun so it does not keep posting itself after the activity
        // is gone.
        if (isSliderOpen) {
            slidingInfo.animateClose();
            mHandler.removeCallbacks(sliderInfoRun);
        }
        super.onDestroy();
    }

    /**
     * Writes value under "gPreset" in the "CurrentValues" preferences; commit writes synchronously
     * before returning.
     */
    public void putCPUValue(Context context, String value) {
        aContext = context;
        // The file is private to this app. The value is stored under "gPreset".
        SharedPreferences settings = getSharedPreferences("CurrentValues", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("gPreset", value);
        editor.commit();
    }

    public void onClick(View theView)
    // define the action for clicking a button
    {
        // Each button click resets this shared Overclock value to "none" before acting.
        Overclock.ACTDATA = "none";
        switch (theView.getId()) {

            case R.id.btn_a:
                // Every button first closes an open drawer and stops its refresh before leaving
                // for a dialog or another screen.
                if (isSliderOpen) {
                    slidingInfo.animateClose();
                    mHandler.removeCallbacks(sliderInfoRun);
                }
                showDialog(MINFREE);
                break;

            case R.id.btn_b:
                if (isSliderOpen) {
                    slidingInfo.animateClose();
                    mHandler.removeCallbacks(sliderInfoRun);
                }
                startActivity(new Intent(this, KernelTweaks.class));
                break;

            case R.id.btn_c:
                if (isSliderOpen) {
                    slidingInfo.animateClose();
                    mHandler.removeCallbacks(sliderInfoRun);
                }
                startActivity(new Intent(this, SysctlConf.class));
                break;
        }
    }

    /**
     * Closes the drawer and stops the refresh; the close listener then clears isSliderOpen.
     */
    public void exitSlider(View target) {
        slidingInfo.animateClose();
        mHandler.removeCallbacks(sliderInfoRun);
    }

    public void sliderListen() {
        final ImageView slideInfoImage = (ImageView) findViewById(R.id.handleImage);
        slidingInfo = (SlidingDrawer) findViewById(R.id.infoSlide);
        slidingInfo.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                // Removing before posting keeps a single refresh chain when the drawer opens
                // again; the first update comes after 100 ms.
                mHandler.removeCallbacks(sliderInfoRun);
                mHandler.postDelayed(sliderInfoRun, 100);
                InfoSlide.sliderInfo(AdvancedExtras.this);
                isSliderOpen = true;
                slideInfoImage.setImageResource(R.drawable.slide_in);
            }
        });
        slidingInfo.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                // Stops the refresh, clears the flag that runCmd and the button handlers check,
                // and swaps the handle image back.
                mHandler.removeCallbacks(sliderInfoRun);
                isSliderOpen = false;
                slideInfoImage.setImageResource(R.drawable.slide_out);
            }
        });
    }

    /**
     * Shows the current frequency, then reposts itself every 1000 ms until removeCallbacks is
     * called on mHandler.
     */
    public Runnable sliderInfoRun = new Runnable() {
        public void run() {
            TextView cur = (TextView) findViewById(R.id.infoCur);
            cur.setText(InfoSlide.getCurFreq());
            mHandler.postDelayed(this, 1000);
        }
    };

}
