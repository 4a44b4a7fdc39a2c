/*
 * Shows a sub-menu of voltage presets that serves either live CPU scaling or the boot-time
 * setting, depending on Overclock.atBootView. Four buttons store a preset title and id in
 * Overclock's static fields and open AllActivity. The fifth button applies a fixed stock table on
 * a worker thread, which reports back through handler on the UI thread so the loading bar can be
 * hidden and a toast shown. A sliding info drawer, wired in sliderListen, refreshes the current
 * frequency every second through sliderInfoRun on mHandler while it is open, and every exit path
 * cancels that loop.
 */
package com.valdaza.droidx.overclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.valdaza.droidx.overclock.views.LoadingBar;
import com.valdaza.droidx.overclock.views.PopupDialog;

public class SetScaling extends Activity implements android.view.View.OnClickListener{
	// CONSTANTS
	private static final int 	MSG_SUCCESS = 1;
	private static final int 	MSG_FAIL01 = 2;
	private static final int 	MSG_FAIL02 = 3;
	private static final int 	MSG_FAIL03 = 4;
	private static final String TAG = "SetScaling -";
	

	// CLASSES
	public static SharedPreferences settings;
	public static SharedPreferences preferences;
	private SlidingDrawer slidingInfo;
	/**
	 * Holds the context last passed to putCPUValue; handler passes this field back in when it
	 * records Stock.
	 */
	private Context aContext;
	private LoadingBar pBar;
	/**
	 * True while the drawer is open; the click handlers and onDestroy check it before closing the
	 * drawer and cancelling sliderInfoRun.
	 */
	protected boolean isSliderOpen;
	
	/**
	 * Dialog ids for showDialog, resolved in onCreateDialog.
	 */
	private int OC_ABOUT = 0;
	private int ALL_INFO = 1;

	// WIDGETS
	private RelativeLayout killButtons;

	// VARIABLES
	Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the window uses it from
		// the start.
		Overclock.applyTheme(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		settings = getSharedPreferences("CurrentValues", MODE_PRIVATE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_menu);
		
		//Sets the theme
		if (Overclock.theme.equals("app")){
		findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.APPBG);
		}
		else{
			findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.TRANSBG);
		}
		
		ImageView logo = (ImageView)findViewById(R.id.logo);
		logo.setImageResource(Overclock.detectPhone());
		
		//Set SubMenu Title Name
		String title;
		// The same screen serves the boot-frequency flow, so the title follows atBootView.
		if (Overclock.atBootView){
		title = getString(R.string.title_setFreq);
		}
		else{
			title = getString(R.string.title_SetScaling);
		}
		TextView Title = (TextView)findViewById(R.id.titleText);
		Title.setText(title);
		
		//Get ready for the Loading Bar
		killButtons = (RelativeLayout)findViewById(R.id.killButtons);
		pBar = (LoadingBar)findViewById(R.id.progressBar);
		TextView LoadTitle = (TextView)findViewById(R.id.LoadingText);
		LoadTitle.setText(getString(R.string.loadingText));
		// The bar starts hidden; the stock button starts it and handler ends it.
		pBar.dismiss();
		
		// Initialize our buttons
		Button sub1buton = (Button) findViewById(R.id.btn_a);
		Button sub2buton = (Button) findViewById(R.id.btn_b);
		Button sub3buton = (Button) findViewById(R.id.btn_c);
		Button sub4buton = (Button) findViewById(R.id.btn_d);
		Button sub5buton = (Button) findViewById(R.id.btn_e);
		Button sub6buton = (Button) findViewById(R.id.btn_f);
		Button sub7buton = (Button) findViewById(R.id.btn_g);
	
		//Set Click Listeners
		sub1buton.setOnClickListener(this);
		sub2buton.setOnClickListener(this);
		sub3buton.setOnClickListener(this);
		sub4buton.setOnClickListener(this);
		sub5buton.setOnClickListener(this);
		
		//Set Names to Submenus
		sub1buton.setText(R.string.btn_ulv);
		sub2buton.setText(R.string.btn_lv);
		sub3buton.setText(R.string.btn_mv);
		sub4buton.setText(R.string.btn_hv);
		sub5buton.setText(R.string.btn_stock);
		
		//Hide extra buttons
		sub6buton.setVisibility(View.GONE);
		sub7buton.setVisibility(View.GONE);
		
		sliderListen();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){ 
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.default_menu, menu); 
		return true; 
		
	}  //INFLATES THE OPTIONS MENU
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
			case R.id.MENU_SETTINGS:{
				startActivity(new Intent(SetScaling.this, Preferences.class)); 
				break; 
			} 
			case R.id.MENU_HELP:{ 
				showDialog(OC_ABOUT); 
				break; 
			} 
			
			case R.id.MENU_PROFILES:{ 
				startActivity(new Intent(SetScaling.this, Profiles.class)); 
				break; 
			} 

			default: 
				return super.onOptionsItemSelected(item); 
		} 
		return true; 
	}  //CHECKS WHICH BUTTONS HAVE BEEN SELECTED 
	
	/**
	 * Stores the value under cBoot in the boot view and under cPreset otherwise, in the
	 * CurrentValues file. For example, a successful stock run outside the boot view stores Stock
	 * under cPreset.
	 */
	public void putCPUValue(Context context, String value) {
		aContext = context;
		//SP VARIABLE FOR THE LINE IN THE SP FILE
		String s = "cPreset";	

		//IN THE BOOT VIEW STORE THE BOOT CPU
		if (Overclock.atBootView) 
			s = "cBoot";

		//RETURN THE STATUS BACK TO SP FILE
		SharedPreferences settings = getSharedPreferences("CurrentValues", MODE_PRIVATE); 																
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(s,value);
		editor.commit();
	}

	//------------------------------------------ Start Dialog Callback Creation -----------------------------------------   
	/** Dialog Box Created */  
	protected Dialog onCreateDialog(int id) { 
		// For OC_ABOUT, the more-info button swaps this popup for ALL_INFO. For ALL_INFO, the
		// chosen item 0, 1 or 2 selects a bundled help page in Overclock.HELP_URL before About
		// opens.
		Dialog dialog1 = null; 
		if (id == OC_ABOUT) { 
			dialog1 = new PopupDialog.Builder(this)
			.setIcon(R.drawable.ad_info)
			.setTitle(getString(R.string.dt_about))
			.setCancelable(true)  
			.setMessage(getString(R.string.app_name) + ": V" + 
					getString(R.string.ver) + "\n\n" + 
					getString(R.string.dm_warning) + "\n\n"
					)
					.setPositiveButton(getString(R.string.db_more_info), false, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							// removeDialog rather than dismiss, so the popup is rebuilt from
							// scratch the next time it is shown.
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

		else if (id == ALL_INFO){
			String[] a = getResources().getStringArray(R.array.d_btns_help);

			dialog1 = new PopupDialog.Builder(this)
			.setIcon(R.drawable.ad_info2)
			.setTitle(getString(R.string.dt_about))
			.setCancelable(true)
			.setMessage(getString(R.string.dm_all_info))
			.setItems(a, 
					new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					// Any other item leaves HELP_URL unchanged before About opens.
					if (which == 0){
						Overclock.HELP_URL = "file:///android_asset/html/overclock_help.html";
					}
					else if (which == 1){
						Overclock.HELP_URL = "file:///android_asset/html/cpu_scaling_help.html";
					}
					else if (which == 2){
						Overclock.HELP_URL = "file:///android_asset/html/extras_help.html";
					}
					startActivity(new Intent(SetScaling.this, About.class)); 
					removeDialog(ALL_INFO); 
				} 
			})
			.create();
		}
		return dialog1; 

	}  

	//------------------------------------------ End Dialog Callback Creation ----------------------------------------- 

	@Override 
	protected void onDestroy() {
		if (Log.isDebug())
			Log.d(TAG +"onDestory()");
		// Stops the refresh loop so that it no longer runs after the activity is gone.
		if (isSliderOpen == true){
			slidingInfo.animateClose();
			mHandler.removeCallbacks(sliderInfoRun);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// These statics are set before any button's branch, so the preset list and the storage key
		// match the current mode: advanced frequencies with old presets, and cBoot in the boot
		// view.
		if (Overclock.useOldPresets)
			Overclock.ACTARRAY = R.array.Scaling_Frequencies_Advanced;
		else
			Overclock.ACTARRAY = R.array.Scaling_Frequencies;
		if (Overclock.atBootView)
			Overclock.ACTDATA = "cBoot";
		else
			Overclock.ACTDATA = "cPreset";
		switch(view.getId()){
		// Each preset button closes the drawer and stops its refresh, then sets the title and id
		// and opens AllActivity.
		case R.id.btn_a:
			if (isSliderOpen == true){
				slidingInfo.animateClose();
				mHandler.removeCallbacks(sliderInfoRun);
			}
			Overclock.ACTTITLE = R.string.title_SetScalingULV;
			Overclock.ACTID = "ULV";
			startActivity(new Intent(this, AllActivity.class));
			break;
		case R.id.btn_b:
			if (isSliderOpen == true){
				slidingInfo.animateClose();
				mHandler.removeCallbacks(sliderInfoRun);
			}
			Overclock.ACTTITLE = R.string.title_SetScalingLV;
			Overclock.ACTID = "LV";
			startActivity(new Intent(this, AllActivity.class));
			break;
		case R.id.btn_c:
			if (isSliderOpen == true){
				slidingInfo.animateClose();
				mHandler.removeCallbacks(sliderInfoRun);
			}
			Overclock.ACTTITLE = R.string.title_SetScalingSV;
			Overclock.ACTID = "SV";
			startActivity(new Intent(this, AllActivity.class));
			break;
		case R.id.btn_d:
			if (isSliderOpen == true){
				slidingInfo.animateClose();
				mHandler.removeCallbacks(sliderInfoRun);
			}
			Overclock.ACTTITLE = R.string.title_SetScalingHV;
			Overclock.ACTID = "HV";
			startActivity(new Intent(this, AllActivity.class));
			break;
		// The stock button shows the loading overlay, then does the shell and preference work off
		// the UI thread.
		case R.id.btn_e:
			killButtons.setVisibility(View.VISIBLE);
			pBar.startLoading(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_left));
			if (isSliderOpen == true){
				slidingInfo.animateClose();
				mHandler.removeCallbacks(sliderInfoRun);
			}
			Thread runThread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					try {
						// Aborts with MSG_FAIL02 when the read-write mount can't be obtained,
						// before any value is written.
						if (!Helpers.setReadWriteMount()) {
							handler.sendEmptyMessage(MSG_FAIL02);
							return;
						}

						// The two arrays pair by index: 1000000 runs with vsel 62, 800000 with 53,
						// 500000 with 40 and 350000 with 32.
						String[] cpu = {"1000000", "800000", "500000", "350000"};
						String[] vsel = {"62", "53", "40", "32"};
						// In the boot view nothing is applied now. Both lists are stored
						// space-joined for boot, and customCpuAtBoot is set to true.
						if (Overclock.atBootView){
							SharedPreferences.Editor editor = preferences.edit();
							String steps = Helpers.arrayToString(cpu, " ");
							String volts = Helpers.arrayToString(vsel, " ");
							editor.putString("bootCpuSteps", steps);
							editor.putString("bootCpuVolts", volts);
							editor.putBoolean("customCpuAtBoot", true);
							editor.commit();
						}
						else {
							Helpers.applyCustomCpu(cpu, vsel);
						}
					}
					catch (Throwable e) {
						Log.e(TAG +"Big problem exec scripts");
						handler.sendEmptyMessage(MSG_FAIL03);
						return;
					}
					handler.sendEmptyMessage(MSG_SUCCESS);
				}
			};
			runThread.start();
			break;
		}
	}

	/**
	 * Created on the UI thread with the activity, so messages from the worker thread are handled
	 * there and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every result first slides the loading bar out and hides the overlay, then shows its
			// own toast.
			pBar.exitAni = true;
			pBar.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_out_left));
			killButtons.setVisibility(View.GONE);
			switch (msg.what) {
			case MSG_SUCCESS:
				// Only a successful run records Stock and refreshes the shown CPU values.
				putCPUValue(aContext, "Stock");
				Overclock.updateCPUValues();
				Helpers.msgShort(getApplicationContext(), getString(R.string.tst_stock_freq));
				break;
			case MSG_FAIL01:
				Helpers.msgShort(getApplicationContext(), getString(R.string.tst_fail_stock_freq));
				break;
			case MSG_FAIL02:
				Helpers.msgShort(getApplicationContext(), getString(R.string.tst_fail02));
				break;
			case MSG_FAIL03:
				Helpers.msgShort(getApplicationContext(), getString(R.string.tst_fail03));
				break;
			}
		}
	};
	/**
	 * Used as a view click handler: it closes the drawer and stops the refresh loop.
	 */
	public void exitSlider(View target) {
		slidingInfo.animateClose();
		mHandler.removeCallbacks(sliderInfoRun);
	}

	/**
	 * Updates the current-frequency text and the widget, then reposts itself one second later
	 * until removeCallbacks stops it.
	 */
	public Runnable sliderInfoRun = new Runnable() {
		public void run() {
			TextView cur = (TextView) findViewById(R.id.infoCur);
			cur.setText(InfoSlide.getCurFreq());
			Overclock.updateWidget(SetScaling.this);
			mHandler.postDelayed(this, 1000);
		}
	};

	public void sliderListen() {
		InfoSlide.sliderInfo(this);
		final ImageView slideInfoImage = (ImageView)findViewById(R.id.handleImage);
		slidingInfo = (SlidingDrawer) findViewById(R.id.infoSlide);

		slidingInfo.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				// Removing first keeps a repeated open from starting a second loop; the first
				// refresh comes 100 ms after opening.
				mHandler.removeCallbacks(sliderInfoRun);
				mHandler.postDelayed(sliderInfoRun, 100);
				InfoSlide.sliderInfo(SetScaling.this);	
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
