/*
 * Builds an extras menu screen whose buttons open managed dialogs for ad blocking, install
 * location, cache clearing and reboot options, each created in onCreateDialog. Confirming a dialog
 * passes a shell command to runCmd, which runs it as root on a worker thread and reports back
 * through handler, which hides the loading bar and then toasts toastMsg or opens the cache dialog.
 * The spinner listeners record their choices in whichLocation, whichCache and whichReboot, which
 * the apply buttons read later. The cache button must first compute the static cache sizes on a
 * worker thread, because the cache dialog only reads them. A sliding drawer, while open, refreshes
 * the current CPU frequency once a second through mHandler.
 */
package com.valdaza.droidx.overclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdaza.droidx.overclock.views.LoadingBar;
import com.valdaza.droidx.overclock.views.PopupDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class Scripts extends Activity implements View.OnClickListener
{
	/**
	 * Prefix joined to every log message written by this class.
	 */
	private static String TAG = "Extras - ";
	
	/**
	 * Dialog ids passed to showDialog; onCreateDialog compares against them to decide which dialog
	 * to build.
	 */
	private final int OC_ABOUT = 0;
	private final int ALL_INFO = 1;
	private final int INSTALL_LOC = 2;
	private final int ADS = 3;
	private final int CACHE = 4;
	private final int REBOOT = 5;
	
	/**
	 * Message codes for handler: MSG_COMPLETE shows toastMsg as a toast, MSG_CACHESIZE opens the
	 * cache dialog.
	 */
	private static final int MSG_COMPLETE = 1;
	private static final int MSG_CACHESIZE = 2;
	
	private TextView mRomVersion;
	private TextView mSystemVersion;
	private TextView mKernelVersion;
	private TextView mTemperature;
	
	private RelativeLayout killButtons;
	private LoadingBar pBar;
	
	private CheckBox mAdsCheckBox;
	private Spinner mSelectLocation, mSelectCache;
	/**
	 * Spinner positions stored by the listeners in the dialog views and read when Apply, Clear or
	 * Reboot is pressed; whichLocation is passed as is to pm setInstallLocation, so the spinner
	 * order must match pm's numbering.
	 */
	private int whichLocation, whichCache, whichReboot;
	
	/**
	 * Written by the cache-size worker thread and read by CacheView when the CACHE dialog is
	 * built, so they must be set before showDialog(CACHE) runs.
	 */
	private static String mSdcardCacheSize, mDataCacheSize;
	
	/**
	 * Written on the UI thread or by worker threads and read by handler only for MSG_COMPLETE; the
	 * cache-size path sets it to null because MSG_CACHESIZE never reads it.
	 */
	protected String toastMsg;
	
	private SlidingDrawer slidingInfo;
	/**
	 * Set and cleared by the drawer listeners; every click path checks it so it can close the
	 * drawer and stop the refresh loop.
	 */
	protected boolean isSliderOpen;
	/**
	 * Created during construction on the UI thread, so sliderInfoRun always runs there and may
	 * touch views.
	 */
	Handler mHandler = new Handler();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// apply the selected theme
		Overclock.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sub_menu);

		// The theme setting picks between the app background and the transparent background.
		if (Overclock.theme.equals("app")) findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.APPBG);
		else findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.TRANSBG);
		((ImageView) findViewById(R.id.logo)).setImageResource(Overclock.detectPhone());
		((TextView) findViewById(R.id.titleText)).setText(getString(R.string.title_extras));
		
		killButtons = (RelativeLayout) findViewById(R.id.killButtons);
		pBar = (LoadingBar) findViewById(R.id.progressBar);
		((TextView) findViewById(R.id.LoadingText)).setText(getString(R.string.loadingText));
		// The loading bar starts hidden; runCmd and the cache button show it, and handler hides it
		// again.
		pBar.dismiss();

		Button sub1buton = (Button) findViewById(R.id.btn_a);
		Button sub2buton = (Button) findViewById(R.id.btn_b);
		Button sub3buton = (Button) findViewById(R.id.btn_c);
		Button sub4buton = (Button) findViewById(R.id.btn_d);
		Button sub5buton = (Button) findViewById(R.id.btn_e);
		Button sub6buton = (Button) findViewById(R.id.btn_f);
		Button sub7buton = (Button) findViewById(R.id.btn_g);

		// The second button is wired only below, on Froyo or later, and the seventh button is
		// hidden and never gets a listener.
		sub1buton.setOnClickListener(this);
		sub3buton.setOnClickListener(this);
		sub4buton.setOnClickListener(this);
		sub5buton.setOnClickListener(this);
		sub6buton.setOnClickListener(this);
		
		sub1buton.setText(R.string.btn_ads);
		sub3buton.setText(R.string.btn_props);
		sub4buton.setText(R.string.btn_cache);
		sub5buton.setText(R.string.btn_reboot_options);
		sub6buton.setText(R.string.btn_advancedExtras);
		sub7buton.setVisibility(View.GONE);

		// The install-location button appears only on Froyo (API 8) or later; on older versions it
		// is removed from the layout.
		int sdkVer = Build.VERSION.SDK_INT;
		if (sdkVer >= Build.VERSION_CODES.FROYO)
		{
			sub2buton.setOnClickListener(this);
			sub2buton.setText(R.string.btn_a2sd);
		}
		else
		{
			sub2buton.setVisibility(View.GONE);
		}
		// Fills the info panel once, then sets up the drawer and its refresh loop.
		initExtraInfo();
		sliderListen();
	}
	
	public void initExtraInfo()
	{
		findViewById(R.id.Extra_Info).setVisibility(View.VISIBLE);
		mRomVersion = (TextView) findViewById(R.id.ei_romversion);
        mSystemVersion = (TextView) findViewById(R.id.ei_systemversion);
        mKernelVersion = (TextView) findViewById(R.id.ei_kernelversion);
        mTemperature = (TextView) findViewById(R.id.ei_temp);
        
        // getProp is given "N/A" as its fallback, and a row whose property comes back as "N/A" is
        // hidden instead of shown.
        String ROM = Helpers.getProp("N/A", "ro.modversion");
        String SYSTEM = Helpers.getProp("N/A", "ro.build.version.full");
        	if(ROM.equals("N/A"))
        	{mRomVersion.setVisibility(View.GONE);}
        	else
        	{mRomVersion.setText(getString(R.string.t_romversion, ROM));
        	 mRomVersion.setSelected(true);}
    
        	if(SYSTEM.equals("N/A"))
        	{mSystemVersion.setVisibility(View.GONE);}
        	else
        	{mSystemVersion.setText(getString(R.string.t_systemversion, SYSTEM));
        	 mSystemVersion.setSelected(true);}
        
        	mKernelVersion.setText(getString(R.string.t_kernelversion, Overclock.getFormattedKernelVersion()));
        	mKernelVersion.setSelected(true);
        	
	        // The temperature is read once when the screen is created and is not refreshed
	        // afterwards.
	        mTemperature.setText(getString(R.string.t_temp, InfoSlide.getTemp()));
	        mTemperature.setSelected(true);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
			// Help shows the about dialog; settings and profiles open their own activities.
			case R.id.MENU_HELP: showDialog(OC_ABOUT); break;
			case R.id.MENU_SETTINGS: startActivity(new Intent(this, Preferences.class)); break;
			case R.id.MENU_PROFILES: startActivity(new Intent(this, Profiles.class)); break;
			default: return super.onOptionsItemSelected(item); 
		}
		return true;
	}
	
	@Override
    protected Dialog onCreateDialog(int id) 
	{
		// Stays null for an id that none of the branches below handle, so showDialog gets no
		// dialog for it.
		PopupDialog dialog = null;
		if(id== OC_ABOUT)
		{
			// The buttons call removeDialog instead of only dismissing, so the next showDialog
			// call runs onCreateDialog again and rebuilds the dialog with fresh state.
			dialog = new PopupDialog.Builder(this)
	        .setIcon(R.drawable.ad_info)
	        .setTitle(getString(R.string.dt_about))
	        .setCancelable(true)
	        .setMessage(getString(R.string.app_name)+": V"+getString(R.string.ver)+"\n"
	        +"\n"+getString(R.string.dm_warning)+"\n"
	        +"\n").setPositiveButton(getString(R.string.db_more_info), false,
	        
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					removeDialog(OC_ABOUT);
					showDialog(ALL_INFO);
				}
			})
			.setNegativeButton(getString(R.string.db_ok), false,
			
	    	new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    			removeDialog(OC_ABOUT);
	    		}
	    	}).create();
		}
		
		else if(id == ALL_INFO)
		{
			// List positions 0 to 2 choose a help page; any other position leaves the previous
			// HELP_URL in place before About starts.
			String[] homeDialog = getResources().getStringArray(R.array.d_btns_help);
			
			dialog = new PopupDialog.Builder(this)
			.setIcon(R.drawable.ad_info2)
	        .setTitle(getString(R.string.dt_about))
	        .setCancelable(true)
	        .setMessage(getString(R.string.dm_all_info))
	        .setItems(homeDialog, new DialogInterface.OnClickListener() 
	        {
				public void onClick(DialogInterface dialog, int item)
				{
					if (item == 0) 
					{
						Overclock.HELP_URL = "file:///android_asset/html/overclock_help.html";
					} 
					else if (item == 1)
					{
						Overclock.HELP_URL = "file:///android_asset/html/cpu_scaling_help.html";
					}
					else if (item == 2)
					{
						Overclock.HELP_URL = "file:///android_asset/html/extras_help.html";
					}
					startActivity(new Intent(Scripts.this, About.class));
					removeDialog(ALL_INFO);
				}
			}).create();
		}
		
		else if(id == INSTALL_LOC)
		{
			// InstallLocationView presets the spinner from the device's current setting; Apply
			// then runs, for example, "pm setInstallLocation 2" when position 2 is chosen.
			dialog = new PopupDialog.Builder(this)
			.setContentView(InstallLocationView())
			.setTitle(getString(R.string.dt_install_loc))
			.setPositiveButton(getString(R.string.db_apply), false, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int item) 
				{
					removeDialog(INSTALL_LOC);
					runCmd("pm setInstallLocation "+whichLocation, getString(R.string.tst_install_location, mSelectLocation.getItemAtPosition(whichLocation).toString()));
				}
			})
			.setNegativeButton(getString(R.string.db_cancel), false, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int item) 
				{
					removeDialog(INSTALL_LOC);
				}
			}).create();
		}
		
		else if(id == ADS)
		{
			dialog = new PopupDialog.Builder(this)
			.setContentView(AdView())
			.setTitle(getString(R.string.dt_ads))
			.setPositiveButton(getString(R.string.db_apply), false, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int item) 
				{
					removeDialog(ADS);
					String hostFile;
					// Checked selects the ad-blocking hosts file and unchecked selects the local
					// one; either file is then copied over /system/etc/hosts.
					if(mAdsCheckBox.isChecked()) hostFile = "hosts.adblock";
					else hostFile = "hosts.local";
					
					// The download runs off the UI thread; the copy is then started back on it.
					new Thread()
					{
						@Override
						public void run()
						{
							// A hosts file already saved under Overclock.DATA is reused, so a
							// download happens only when that file is missing.
							if (!(new File(Overclock.DATA + hostFile).exists()))
							{
								// local hosts file does not exist; Attempt to download
								Log.i(TAG + hostFile + " not found. Downloading...");
								
								// Each failure sets the toast text and ends the thread through
								// handler, so no copy is tried.
								if (!Overclock.IsConnectedToNetwork(Scripts.this))
								{
									toastMsg = getString(R.string.tst_noconnection);
									handler.sendEmptyMessage(MSG_COMPLETE);
									return;
								}
								else if (!Helpers.DownloadFromUrl(hostFile, Overclock.DATA + hostFile))
								{
									toastMsg = getString(R.string.tst_fail_download_hosts);
									handler.sendEmptyMessage(MSG_COMPLETE);
									return;
								}
							}
							
							// runCmd changes views and starts a thread of its own, so it is posted
							// back to the UI thread.
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									runCmd("busybox cp -f "+Overclock.DATA+hostFile+" /system/etc/hosts", getString(R.string.tst_ads, mAdsCheckBox.isChecked() ? getString(R.string.blocked) : getString(R.string.enabled)));
								}
							});
						}
					}.start();
				}
			})
			.setNegativeButton(getString(R.string.db_cancel), false, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int item) 
				{
					removeDialog(ADS);
				}
			}).create();
		}
		
		else if(id == CACHE)
		{
			dialog = new PopupDialog.Builder(this)
			.setContentView(CacheView())
			.setTitle(getString(R.string.dt_cache))
			.setPositiveButton(getString(R.string.db_clear), false, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int item) 
				{
					removeDialog(CACHE);
					String dir;
					// Position 0 searches /data/data, 1 searches both roots, and 2 searches the
					// sdcard; for example, position 1 gives "/data/data " followed by the sdcard
					// path, so find is given two start paths.
					switch(whichCache)
					{
						case 1: dir = "/data/data " + Helpers.SDCARD; break;
						case 2: dir = Helpers.SDCARD; break;
						default: dir = "/data/data";
					}
					// create cache clearing script
					writeNewFile(Overclock.DATA+"clear_cache.sh",
					"busybox find " + dir + " -type d -iname \"*cache*\" -exec busybox rm -rf {} ';' ; exit 0");
					// run cache clearing script
					runCmd("sh " + Overclock.DATA + "clear_cache.sh", getString(R.string.tst_cleared_cache, mSelectCache.getItemAtPosition(whichCache).toString()));
				}
			})
			.setNegativeButton(getString(R.string.db_cancel), false, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int item) 
				{
					removeDialog(CACHE);
				}
			}).create();
		}
		
		else if(id == REBOOT)
		{
			dialog = new PopupDialog.Builder(this)
			.setContentView(RebootView())
			.setTitle(getString(R.string.dt_reboot))
			.setPositiveButton(getString(R.string.db_reboot), false, 
					new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int item) 
				{
					removeDialog(REBOOT);
					// Position 0 reboots, 1 kills system_server, 2 enters recovery (through a flag
					// file when logwrapper.bin is present), and 3 powers off with reboot -p.
					String rebootCmd = "reboot"; // default reboot
					if (whichReboot == 1) rebootCmd = "busybox killall system_server";
					else if (whichReboot == 2)
					{
						if(new File ("/system/bin/logwrapper.bin").exists()) rebootCmd = "echo 1 > /data/.recovery_mode; sync; reboot";
						else rebootCmd = "reboot recovery";
					}
					else if (whichReboot == 3) rebootCmd = "reboot -p";
					// An empty message means handler shows an empty toast for this command.
					runCmd(rebootCmd, "");
				}
			})
			.setNegativeButton(getString(R.string.db_cancel), false, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int item) 
				{
					removeDialog(REBOOT);
				}
			}).create();
		}
			return dialog;
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops the once-a-second refresh so it does not keep running after the activity is gone.
		if (isSliderOpen)
		{
			slidingInfo.animateClose();
			mHandler.removeCallbacks(sliderInfoRun);
		}
		super.onDestroy();
	}
	
	public void onClick(View v)	
	{
		// Reset on every button press, before the MODULES check.
		Overclock.ACTDATA = "none";
		
		// When Overclock.MODULES is true, no button on this screen does anything.
		if(!Overclock.MODULES)
		{
			switch(v.getId())
			{
			case R.id.btn_a:
				if (isSliderOpen)
				{
					slidingInfo.animateClose();
					mHandler.removeCallbacks(sliderInfoRun);
				}
				showDialog(ADS);
				break;
			
		case R.id.btn_b: showDialog(INSTALL_LOC); break;
			
		case R.id.btn_c:
			if (isSliderOpen)
			{
				slidingInfo.animateClose();
				mHandler.removeCallbacks(sliderInfoRun);
			}
			startActivity(new Intent(this, BuildProps.class));
			break;
			
		case R.id.btn_d:
			if (isSliderOpen)
			{
				slidingInfo.animateClose();
				mHandler.removeCallbacks(sliderInfoRun);
			}
			// Shows the loading bar and measures both cache sizes off the UI thread; MSG_CACHESIZE
			// then opens the CACHE dialog, whose view reads the sizes stored here.
			killButtons.setVisibility(View.VISIBLE);
   			pBar.startLoading(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_left));
   			toastMsg = null;
   			Thread runThread = new Thread() 
   			{
				@Override
				public void run()
				{
					Looper.prepare();
					mDataCacheSize = getCacheSize("/data/data");
					// The second measurement uses the external storage root that the system
					// reports.
					mSdcardCacheSize = getCacheSize(Environment.getExternalStorageDirectory().toString());
					handler.sendEmptyMessage(MSG_CACHESIZE);
				}
   			};
   			runThread.start();
			break;
			
		case R.id.btn_e:
			if (isSliderOpen)
			{
				slidingInfo.animateClose();
				mHandler.removeCallbacks(sliderInfoRun);
			}
			showDialog(REBOOT);
			break;
			
		case R.id.btn_f:
			if (isSliderOpen)
			{
				slidingInfo.animateClose();
				mHandler.removeCallbacks(sliderInfoRun);
			}
			startActivity(new Intent(this, AdvancedExtras.class));
			break;
			default: break;
			}
		}
	}
	
	// hides the loading bar and reports the result of a background task
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// exit animation
			pBar.exitAni = true;
			pBar.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_out_left));
			killButtons.setVisibility(View.GONE);
			
			switch(msg.what)
			{
			case MSG_COMPLETE:
				Helpers.msgShort(getApplicationContext(), toastMsg); break;
			case MSG_CACHESIZE:
				showDialog(CACHE);
			}
		}
	};
	
	/**
	 * Reposts itself every 1000 ms, so it keeps running until a close path calls removeCallbacks.
	 */
	public Runnable sliderInfoRun = new Runnable()
	{
		public void run()
		{
			((TextView)findViewById(R.id.infoCur)).setText(InfoSlide.getCurFreq());
			mHandler.postDelayed(this, 1000);
		}
	};
	
	/**
	 * Closes the info drawer and shows the loading bar, then runs myCmd as root on a new thread
	 * with /system mounted read-write. Every path ends in exactly one MSG_COMPLETE, which hides the
	 * bar and shows toastMsg.
	 */
	public void runCmd(final String myCmd, String msg)
 	{
		// The bar is shown and toastMsg is set on the calling thread before the worker starts; the
		// worker may overwrite the message on failure.
		killButtons.setVisibility(View.VISIBLE);
		pBar.startLoading(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_left));
 		toastMsg = msg;
 		if (isSliderOpen)
 		{
 			slidingInfo.animateClose();
 			mHandler.removeCallbacks(sliderInfoRun);
 		}
 		Thread runThread = new Thread() 
 		{
 			@Override
 			public void run()
 			{
 				Looper.prepare();
 				try
 				{
					// /system is remounted read-write before the command; if that fails, the
					// command is never run.
					if (!Helpers.setReadWriteMount())
					{
						toastMsg = getString(R.string.tst_fail_rw);
						handler.sendEmptyMessage(MSG_COMPLETE);
						return;
					}
 					ShellCommand sa = new ShellCommand();
 					ShellCommand.CommandResult result = sa.su.runWaitFor(myCmd);

 					// Read-only is restored after the command, whether or not it succeeded.
					Helpers.setReadOnlyMount();
 					// A failed command replaces the caller's message with a plain "Failed" toast.
 					if (!result.success()) 
					{
						toastMsg = "Failed";
						handler.sendEmptyMessage(MSG_COMPLETE);
						return;
					}
 				} 
 				catch (Throwable e)
 				{
 					// An exception names the command in the toast and log, then falls through to
 					// the final MSG_COMPLETE below.
 					toastMsg = "Failed running " + myCmd;
 					Log.e(TAG + toastMsg);
 				}
 				handler.sendEmptyMessage(MSG_COMPLETE);
 			}
 		};
 		runThread.start();
 	}
	
  	public View InstallLocationView()
  	{
  		// getInstallLocation runs a root command and waits for it, so building this view blocks
  		// the UI thread until pm answers.
  		View v = View.inflate(this, R.layout.install_loc, null);
  		mSelectLocation = (Spinner) v.findViewById(R.id.Install_Location);
  		
  		mSelectLocation.setSelection(getInstallLocation());
  		mSelectLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
  		{
  			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  			{
  				((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
  				// Recorded for the Apply button; the first text view of the spinner is recolored
  				// white each time an item is selected.
  				whichLocation = position;
  			}
  			public void onNothingSelected(AdapterView<?> parent) {}
  		});
        return v;
  	}
  	
  	public View AdView()
  	{
  		View addView = View.inflate(this, R.layout.ads, null);
  		mAdsCheckBox = (CheckBox) addView.findViewById(R.id.adCheckbox);
	    // The checkbox starts checked when the current hosts file is longer than 100 bytes.
	    if(new File("/system/etc/hosts").length() > 100)
	    	{mAdsCheckBox.setChecked(true);}
	    	else {mAdsCheckBox.setChecked(false);}
	    	
  		// The listener does nothing; the Apply handler reads isChecked directly.
  		mAdsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
  		{
			public void onCheckedChanged(CompoundButton check, boolean isChecked) {}
		});
        return addView;
  	}
  	
  	public View CacheView()
  	{
  		final View v = View.inflate(this, R.layout.cache, null);
  		// assign spinner
  		mSelectCache = (Spinner) v.findViewById(R.id.Cache_Location);
  		// set cache size text, set default spinner option (/data/data)
  		((TextView) v.findViewById(R.id.freeCache)).setText("Data Cache: " + mDataCacheSize + "\nSdcard Cache: " + mSdcardCacheSize);
  		// Starts on position 0, the /data/data option, each time the dialog is rebuilt.
  		mSelectCache.setSelection(0);
  		// listen for spinner change
  		mSelectCache.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
  		{
  			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
  			{
  				((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
  				// The label below the spinner is rewritten to name the chosen location.
  				whichCache = position;
  				// update clear cache text
  				((TextView) v.findViewById(R.id.cacheTextView01))
  					.setText(getString(R.string.t_clearcache, mSelectCache.getItemAtPosition(whichCache).toString()));
  			}
  			public void onNothingSelected(AdapterView<?> parent) {}
  		});
  		return v;
  	}
  	
  	public View RebootView()
  	{
  		final View v = View.inflate(this, R.layout.reboot, null);
  		((Spinner) v.findViewById(R.id.Reboot_Options))
  			.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
  		{
  			@Override
  			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
  			{
  				((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
  				// Each of the four positions shows its own explanation text, matching the branches
  				// in the REBOOT dialog's Apply handler.
  				whichReboot = position;
  				TextView tv = (TextView)v.findViewById(R.id.rebootText); 
  				if (whichReboot == 0) tv.setText(getString(R.string.t_reboot01));
  				else if (whichReboot == 1) tv.setText(getString(R.string.t_reboot02));
  				else if (whichReboot == 2) tv.setText(getString(R.string.t_reboot03));
  				else if (whichReboot == 3) tv.setText(getString(R.string.t_reboot04));
  			}
  			
  			public void onNothingSelected(AdapterView<?> parent) {}
  		});
  		return v;
  	}
  	
  	public static int getInstallLocation()
  	{
  		// Stays 0 when the command fails or its output mentions neither location; "internal" is
  		// checked first.
  		int loc = 0;
  		ShellCommand sa = new ShellCommand();
  		ShellCommand.CommandResult result = sa.su.runWaitFor("pm getInstallLocation");
 		if (result.success())
 		{
 			String output = result.stdout;
 			if (output.contains("internal")) loc = 1;
 			else if (output.contains("external")) loc = 2;
 		}
 		return loc;
  	}
  	
  	private String getCacheSize(String location)
  	{
  		// The old result file is deleted first so a previous run's total cannot be read; if no
  		// directory matches, the loop never writes the file.
  		File tmp = new File(Helpers.DATA, "cache_size.txt");
  		tmp.delete();
  		File script = new File(Helpers.DATA, "get_cache_size.sh");
  		writeNewFile(script.getAbsolutePath(),
 				"SIZE=0; busybox find " + location + " -type d -iname \"*cache*\" -print | while read dir; do SIZE=$(( $SIZE + $( busybox du -ks \"$dir\" | busybox awk '{print $1}' ) )); echo $SIZE > " + tmp.getAbsolutePath() + "; done");
  		ShellCommand sa = new ShellCommand();
 		ShellCommand.CommandResult result = sa.su.runWaitFor("sh " + script.getAbsolutePath());
 		if (result.success())
 		{
 			String size = InfoSlide.getFile(tmp.getAbsolutePath());
 			if (size != null)
 			{
 				try
 				{
 					// For example, "2048" KB becomes 2048 * 1024 = 2,097,152 bytes, which formats
 					// to about 2 MB; a value too large for an int throws and ends in the fallback.
 					long bytes = Integer.parseInt(size.trim()) * 1024L;
 					return Formatter.formatFileSize(getBaseContext(), bytes);
 				}
 				catch (NumberFormatException e) {}
 			}
 		}
 		// Returned when the script fails, no size can be read, or the number cannot be parsed.
 		return "0.00B";
  	}
  	
    public static void writeNewFile(String filePath, String fileContents)
    {
    	File file = new File(filePath);
    	// Any old file is deleted before writing; a write failure is only logged, so callers go on
    	// and run whatever is on disk.
    	if (file.exists()) file.delete();
		try
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			out.write(fileContents);
			out.close();
		} 
		catch (Exception e) 
		{ 
			Log.i(TAG + "Failed to create " + filePath + " File contents: " + fileContents);
		}
    }
    
	/**
	 * Closes the drawer and stops the refresh loop; the close listener then clears isSliderOpen.
	 */
	public void exitSlider(View target)
	{
		slidingInfo.animateClose();
		mHandler.removeCallbacks(sliderInfoRun);
	}
	
	public void sliderListen()
	{
		// The drawer contents are filled once here and again each time the drawer opens.
		InfoSlide.sliderInfo(this);

	    final ImageView slideInfoImage = (ImageView) findViewById(R.id.handleImage);
		
	    slidingInfo = (SlidingDrawer) findViewById(R.id.infoSlide);
		slidingInfo.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() 
		{
			public void onDrawerOpened()
			{
				mHandler.removeCallbacks(sliderInfoRun); // prevent multiple loops
				// The first refresh runs after 100 ms; sliderInfoRun then repeats itself every
				// second.
				mHandler.postDelayed(sliderInfoRun, 100);
				InfoSlide.sliderInfo(Scripts.this);
				isSliderOpen = true;
				slideInfoImage.setImageResource(R.drawable.slide_in);
			}
		});
		
		slidingInfo.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
		{
			public void onDrawerClosed()
			{
				// Closing by any route stops the refresh loop and resets the flag that the click
				// paths check.
				mHandler.removeCallbacks(sliderInfoRun);
				isSliderOpen = false;
				slideInfoImage.setImageResource(R.drawable.slide_out);
			}
		});
	}
}
