/*
 * Lets the user edit, save and apply four frequency and voltage slots held in five
 * SharedPreferences files: a default and four numbered presets. customCpuDisplay names the file on
 * screen; loadValues copies it into the text fields and writeValues copies the fields back.
 * Applying writes the fields, then a worker thread sends the values to the CPU through Helpers,
 * records the preset name and boot settings, and messages the UI-thread handler, which reloads the
 * screen. Menu items add voltage calculation, zip import and export of the presets on the SD card,
 * and a reset, while a sliding drawer polls the current frequency once a second.
 */
package com.valdaza.droidx.overclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.droidx.overclock.views.LoadingBar;
import com.valdaza.droidx.overclock.views.PopupDialog;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Advance extends Activity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Default shared preferences, assigned in onCreate; sendToCPU stores the boot-time steps and
	 * voltages here.
	 */
	public static SharedPreferences preferences;
	private CheckBox applyBoot;
	private LoadingBar pBar;
	private TextView slot1r, slot1v, slot2r, slot2v, slot3r, slot3v, slot4r, slot4v, name;
	private RelativeLayout mainV, killButtons;
	private SlidingDrawer slidingInfo;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private final int dPRESET = 1, ALL_INFO = 2, IMPORT = 3;
	/**
	 * Kept by the drawer's open and close listeners so save, apply and onDestroy know whether
	 * polling must be stopped.
	 */
	protected boolean isSliderOpen;
	/**
	 * customCpuDisplay is the SharedPreferences file whose values the fields show and which save
	 * and apply write to; tempName is the preset name reported in the save toast.
	 */
	private String customCpuDisplay, tempName;
	/**
	 * Schedules the drawer's frequency polling on the UI thread.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Created on the UI thread, so handleMessage runs there even though the apply thread sends the
	 * message; it refreshes the views once applying is done.
	 */
	private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	loadValues(customCpuDisplay);
        	Overclock.updateCPUValues();
        	// showName(true) rebuilds the layout through init, so pBar and killButtons below refer
        	// to the new views.
        	showName(true);
        	pBar.exitAni = true;
    		pBar.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_out_left));
       		killButtons.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getString(R.string.tst_apply_to_cpu), Toast.LENGTH_LONG).show();
        }
    };
    
    // Picks a voltage value for each frequency slot from a table stepped every 50000 above 200000
    public void calV() {
    	final int[] CPU_STEPS = new int[4];
    	final int[] VSEL = new int[CPU_STEPS.length];
    	final int[] val = {
    			23,27,29,32,35,
    			37,40,42,44,46,
    			49,56,53,57,59,
    			61,62,65,68,72,
    			75,78,81,84,88,
    			91,94,98,99
    	}; 
    	final TextView[] tvR = {slot1r, slot2r, slot3r, slot4r};
    	final TextView[] tvV = {slot1v, slot2v, slot3v, slot4v};
    	int i = 0;
    	for (i = 0; i < CPU_STEPS.length; i++) {
    		// A field without a number leaves every voltage as it is.
    		try {
    			CPU_STEPS[i] = Integer.parseInt(tvR[i].getText().toString());
    		} catch (NumberFormatException e) {
    			return;
    		}
    		// base is the upper bound for the current table index, starting at 200000 for index 0,
    		// so any value up to 200000 gets the first entry.
    		int base = 200000, count = 0;
    		boolean b = false;
    		// Past the table's last step, its last value stands.
    		do if (CPU_STEPS[i] <= base || count == val.length - 1) {
    				VSEL[i] = val[count];
    				b = true; 
    			} else {
    				count++; base+=50000; 
    			} while (b == false);
    	}
    	for (i = 0; i < VSEL.length; i++) { tvV[i].setText(String.valueOf(VSEL[i])); }
    }
	
    /**
     * Shows an error message and returns false when Helpers reports no SD card, so callers can
     * skip SD-card dialogs.
     */
    private Boolean checkSdcard() {
		if (Helpers.isSdPresent()) {
			return true;
		} else {
			Helpers.sendMsg(getApplicationContext(), "Error, Make sure SDCARD is mounted.");
			return false;
		}
    }
    
	/**
	 * Seeds any preset file that has no slot1r with stock values, then reads which file was last
	 * shown from the default file's "default" key.
	 */
	private void checkValues() {
		SharedPreferences settings = getSharedPreferences("default_cpu", Activity.MODE_PRIVATE);
		final String X0 = settings.getString("slot1r", null);
		if (X0 == null) {
			defaultValues("default_cpu");
		}
		// This overwrites customCpuDisplay on every init, so a value set before init is replaced
		// by the stored one.
		customCpuDisplay = settings.getString("default", null);
		
		SharedPreferences settings1 = getSharedPreferences("custom_cpu1", Activity.MODE_PRIVATE);
		final String X1 = settings1.getString("slot1r", null);
		if (X1 == null) {
			defaultValues("custom_cpu1");
		}
		
		SharedPreferences settings2 = getSharedPreferences("custom_cpu2", Activity.MODE_PRIVATE);
		final String X2 = settings2.getString("slot1r", null);
		// Only custom_cpu2 is checked; presets 2 to 4 are seeded together when it is empty.
		if (X2 == null) {
			defaultValues("custom_cpu2");
			defaultValues("custom_cpu3");
			defaultValues("custom_cpu4");
		}
	}
	
	/**
	 * Resets one preset file to the four stock slot pairs, boot apply off, and a display name
	 * matching the file; only the default file also gets its "default" pointer set back to itself.
	 */
	private void defaultValues(String v) {
		SharedPreferences settings = getSharedPreferences(v, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (v == "default_cpu") {
			editor.putString("name", "Default");
		} else { if (v == "custom_cpu1") {
			editor.putString("name", "Preset 1");
		} else { if (v == "custom_cpu2") {
			editor.putString("name", "Preset 2");
		} else { if (v == "custom_cpu3") {
			editor.putString("name", "Preset 3");
		} else { if (v == "custom_cpu4") {
			editor.putString("name", "Preset 4");
		}}}}}
		editor.putString("slot1r", "350000");
		editor.putString("slot1v", "33");
		editor.putString("slot2r", "500000");
		editor.putString("slot2v", "48");
		editor.putString("slot3r", "800000");
		editor.putString("slot3v", "58");
		editor.putString("slot4r", "1000000");
		editor.putString("slot4v", "62");
		editor.putBoolean("applyBoot", false);
		if (v == "default_cpu") { editor.putString("default", "default_cpu"); }
		// commit writes synchronously, so the values can be read as soon as this returns.
		editor.commit();
	}
	
    /**
     * Closes the drawer and stops the polling runnable it started.
     */
    public void exitSlider(View target) {
    	slidingInfo.animateClose();
    	mHandler.removeCallbacks(sliderInfoRun);
    }
	
	/**
	 * Returns null when the file has no name yet.
	 */
	private String getName(String v) {
		SharedPreferences settings = getSharedPreferences(v, Activity.MODE_PRIVATE);
		return settings.getString("name", null);
	}
	
	/**
	 * Entry 0 is the literal "Default", whatever the default file's stored name; the order matches
	 * the dialog's which indexes 0 to 4.
	 */
	private String[] getNames() {
		String[] a = { "Default", getName("custom_cpu1"), getName("custom_cpu2"), getName("custom_cpu3"), getName("custom_cpu4") };
		return a;
	}
	
	/**
	 * Builds the screen from scratch: inflates the layout, re-binds every view field, applies the
	 * theme background and reloads the preset named by the "default" key. showName(true) calls
	 * this again, so it must stay repeatable.
	 */
	private void init() {
		setContentView(R.layout.adv_menu);
		mainV = (RelativeLayout)findViewById(R.id.Main_Layout);
		if (Overclock.theme.equals("app")) { mainV.setBackgroundResource(Overclock.APPBG);
		} else { mainV.setBackgroundResource(Overclock.TRANSBG); } 
		final ImageView logo = (ImageView)findViewById(R.id.logo);
		logo.setImageResource(Overclock.detectPhone());
		killButtons = (RelativeLayout) findViewById(R.id.killButtons);
		pBar = (LoadingBar)findViewById(R.id.progressBar);
		pBar.dismiss();
		((TextView) findViewById(R.id.LoadingText)).setText(getString(R.string.loadingText));		
		((TextView) findViewById(R.id.titleText)).setText(getString(R.string.title_adv));		
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_apply).setOnClickListener(this);
		findViewById(R.id.btn_presets).setOnClickListener(this);	
		name = (TextView) findViewById(R.id.edit_name);
		slot1r = (TextView) findViewById(R.id.edit_slot1r);
		slot1v = (TextView) findViewById(R.id.edit_slot1v);
		slot2r = (TextView) findViewById(R.id.edit_slot2r);
		slot2v = (TextView) findViewById(R.id.edit_slot2v);
		slot3r = (TextView) findViewById(R.id.edit_slot3r);
		slot3v = (TextView) findViewById(R.id.edit_slot3v);
		slot4r = (TextView) findViewById(R.id.edit_slot4r);
		slot4v = (TextView) findViewById(R.id.edit_slot4v);
		applyBoot = (CheckBox) findViewById(R.id.applyBoot);
		// The listener fixes the layout height once it is measured; see onSizeChanged.
		mainV.getViewTreeObserver().addOnGlobalLayoutListener(this);
		checkValues();
		loadValues(customCpuDisplay);
		sliderListen();
	}
	
	/**
	 * Copies a preset file into the fields; a missing key gives a null text and applyBoot defaults
	 * to unchecked.
	 */
	private void loadValues(String v) {
		SharedPreferences settings = getSharedPreferences(v, Activity.MODE_PRIVATE);
		final String Vname = settings.getString("name", null);
		
		final String Vslot1r = settings.getString("slot1r", null);
		final String Vslot1v = settings.getString("slot1v", null);
		final String Vslot2r = settings.getString("slot2r", null);
		final String Vslot2v = settings.getString("slot2v", null);
		final String Vslot3r = settings.getString("slot3r", null);
		final String Vslot3v = settings.getString("slot3v", null);
		final String Vslot4r = settings.getString("slot4r", null);
		final String Vslot4v = settings.getString("slot4v", null);
		
		final Boolean VapplyBoot = settings.getBoolean("applyBoot", false);
		
		name.setText(Vname, TextView.BufferType.EDITABLE);
		
		slot1r.setText(Vslot1r, TextView.BufferType.EDITABLE);
		slot1v.setText(Vslot1v, TextView.BufferType.EDITABLE);
		slot2r.setText(Vslot2r, TextView.BufferType.EDITABLE);
		slot2v.setText(Vslot2v, TextView.BufferType.EDITABLE);
		slot3r.setText(Vslot3r, TextView.BufferType.EDITABLE);
		slot3v.setText(Vslot3v, TextView.BufferType.EDITABLE);
		slot4r.setText(Vslot4r, TextView.BufferType.EDITABLE);
		slot4v.setText(Vslot4v, TextView.BufferType.EDITABLE);
		
		if (VapplyBoot == true) {
			applyBoot.setChecked(true);
		} else { applyBoot.setChecked(false); }
	}

	public void onClick(View p) {
		final int viewId = p.getId();
		switch (viewId) {
		case R.id.btn_presets:
			showDialog(dPRESET);
			break;
		case R.id.btn_save: { 
			if (isSliderOpen) {
		    	slidingInfo.animateClose();
		    	mHandler.removeCallbacks(sliderInfoRun);
			}
			String a = name.getText().toString();
			tempName = a;
			// Saving over the default is redirected: a name starting with "Default" saves into
			// custom_cpu1 as "Preset 1", so "Default copy" ends up stored as Preset 1 and the
			// default file keeps its values.
			if (a.startsWith("Default")) { customCpuDisplay = "custom_cpu1"; tempName = "Preset 1"; }
			writeValues(customCpuDisplay);
			// The pointer is committed before showName(true), whose init reads it back into
			// customCpuDisplay; in the other order the screen would reload the previous preset.
			setDefaultName(customCpuDisplay);
			loadValues(customCpuDisplay);
			showName(true);
			Toast.makeText(getApplicationContext(), getString(R.string.tst_save_settings, tempName), Toast.LENGTH_LONG).show();
			break; }
		// Apply shows the loading bar and writes the fields on the UI thread, then does the rest
		// on a worker thread; handler ends the loading state when it is done.
		case R.id.btn_apply: {
			killButtons.setVisibility(View.VISIBLE);
			pBar.startLoading(AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_left));
			if (isSliderOpen) {
		    	slidingInfo.animateClose();
		    	mHandler.removeCallbacks(sliderInfoRun);
			}
			if (name.getText().toString().startsWith("Default")) {
				customCpuDisplay = "custom_cpu1";
			}
			writeValues(customCpuDisplay);
			Thread runThread = new Thread() {
				public void run() {
					// Looper.prepare gives this worker thread a message queue, which Android
					// requires before a Handler or Toast can be created on it.
					Looper.prepare();
					setDefaultName(customCpuDisplay);
					sendToCPU();
					// The applied preset's name is recorded under cPreset, and under cBoot as well
					// when boot apply is checked.
					putCPUValue("cPreset");
					if (applyBoot.isChecked()) {
						putCPUValue("cBoot");
					}
					Overclock.updateWidget(Advance.this);
					// Signals handler that the work is finished; the message carries no data.
					handler.sendEmptyMessage(0);
				}
			};
			runThread.start();
			return;
		}  }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // preferences must be set before any apply, as sendToCPU writes through it; applyTheme
        // runs before super.onCreate so the theme is in place when views are created.
        preferences = PreferenceManager .getDefaultSharedPreferences(this);
        Overclock.applyTheme(this);
		super.onCreate(savedInstanceState);	
		init();
		// When the stored preset is the default, the name field is locked against editing.
		if (customCpuDisplay.equals("default_cpu")) {
			showName(false);
		}
	}
	
	/**
	 * Builds a dialog for dPRESET, ALL_INFO or IMPORT and returns null for any other id. Each item
	 * handler calls removeDialog, so the next showDialog builds it anew with current preset names
	 * or zip files.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == dPRESET) {
			String[] a = getNames();		
			dialog = new PopupDialog.Builder(Advance.this)
				.setIcon(R.drawable.ad_list)
                .setTitle(getString(R.string.dt_custom_presets))
                .setCancelable(true)
                .setMessage(getString(R.string.dm_custom_presets))
				.setItems(a, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							showName(false);
							customCpuDisplay = "default_cpu";
						} else { if (which == 1) {
							// showName(true) runs init, which resets customCpuDisplay from the
							// stored pointer, so the chosen file is assigned after it and then
							// loaded.
							showName(true);
							customCpuDisplay = "custom_cpu1";
						} else { if (which == 2) {
							showName(true);
							customCpuDisplay = "custom_cpu2";
						} else { if (which == 3) {
							showName(true);
							customCpuDisplay = "custom_cpu3";
						} else { if (which == 4) {
							showName(true);
							customCpuDisplay = "custom_cpu4";
						} }}}}
						loadValues(customCpuDisplay);
						removeDialog(dPRESET);
				} }).create();
		} else { if (id == ALL_INFO) {
			String[] b = getResources().getStringArray(R.array.d_btns_help);
			dialog = new PopupDialog.Builder(Advance.this)
				.setIcon(R.drawable.ad_info2)
                .setTitle(getString(R.string.dt_about))
                .setCancelable(true)
                .setMessage(getString(R.string.dm_all_info))
				.setItems(b, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Each item points the shared Overclock.HELP_URL at a bundled help page
						// before About starts and loads it.
						if (which == 0) {
							Overclock.HELP_URL = "file:///android_asset/html/overclock_help.html";
						} else { if (which == 1) {
							Overclock.HELP_URL = "file:///android_asset/html/cpu_scaling_help.html";
						} else { if (which == 2) {
							Overclock.HELP_URL = "file:///android_asset/html/extras_help.html";
						} }}
						startActivity(new Intent(Advance.this, About.class));
						removeDialog(ALL_INFO);
					} }).create();
			} else { if (id == IMPORT) {
				dialog = new PopupDialog.Builder(Advance.this)
					.setIcon(R.drawable.ad_file)
					.setTitle(getString(R.string.dt_import_zip))
					.setMessage(getString(R.string.dm_import_zip))
					.setCancelable(true)
						.setItems(pickImport(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The chosen name is taken by index from a fresh listing, so it
							// matches the shown item as long as the folder's contents are
							// unchanged.
							String name = pickImport()[which];
							String zipFile = Helpers.SDCARD + "/" + name;
							// The archive is extracted into Overclock.PREFS; on success the screen
							// switches to the default file.
							String unzipLocation = Overclock.PREFS;
							Decompress d = new Decompress(zipFile, unzipLocation);
							if (d.unzip()) {
								customCpuDisplay = "default_cpu";
								loadValues(customCpuDisplay);
								showName(false);
								Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_import_zip, name));
							} else {
								Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_failed_import_zip, name));
							}
							removeDialog(IMPORT);
						} }).setNegativeButton(getString(R.string.db_cancel), false, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(IMPORT);
						} }).create();
			} } }
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.advance_menu, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Stops the polling so sliderInfoRun is not left re-posting itself after the activity is
		// gone.
		if (isSliderOpen) {
	    	slidingInfo.animateClose();
	    	mHandler.removeCallbacks(sliderInfoRun);
		}
		super.onDestroy();
	}
	
	/**
	 * Called on layout passes while registered in init.
	 */
	public void onGlobalLayout() {
		onSizeChanged();
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.CALC:
			calV();
			return true;
		case R.id.PRESET:
			showDialog(dPRESET);
			return true;
		case R.id.IMPORT:
			if (checkSdcard()) {
				showDialog(IMPORT);
			}
			return true;
		case R.id.EXPORT: {
			// Stamp example: day 5 at 3:07 gives presets_dx2_5_37.zip, as HOUR is the 12-hour
			// field and the minutes follow it with no separator or padding.
			final Calendar ca = Calendar.getInstance();
			final String stamp = "presets_dx2_"+ca.get(Calendar.DAY_OF_MONTH)+"_"+ca.get(Calendar.HOUR)+ca.get(Calendar.MINUTE) + ".zip";
			final String zipName = Overclock.DATA + "backup.zip";
			// Only the four custom presets are exported; the default file is not included.
			final String[] files = { Overclock.PREFS + "custom_cpu1.xml",
									Overclock.PREFS + "custom_cpu2.xml",
									Overclock.PREFS + "custom_cpu3.xml",
									Overclock.PREFS + "custom_cpu4.xml" };
			Compress c = new Compress(files, zipName);
			c.zip();
			final ShellCommand cmd = new ShellCommand();
			// The archive is copied to the SD card as root with busybox and the temporary copy
			// removed; only the copy's result decides the message.
			ShellCommand.CommandResult r1 = cmd.su.runWaitFor("busybox cp -f " + zipName + " " + Helpers.SDCARD + "/" + stamp);
			cmd.su.runWaitFor("busybox rm " + zipName);
			if (r1.success()) {
				Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_export_zip, stamp));
			} else {
				Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_no_sdcard));
			}
			return true; }
		// Restores all five files to stock values, including the "default" pointer, and shows the
		// default.
		case R.id.RESET:
			defaultValues("default_cpu");
			defaultValues("custom_cpu1");
			defaultValues("custom_cpu2");
			defaultValues("custom_cpu3");
			defaultValues("custom_cpu4");
			customCpuDisplay = "default_cpu";
			loadValues(customCpuDisplay);
			showName(false);
			Toast.makeText(getApplicationContext(), getString(R.string.tst_reset_values), Toast.LENGTH_LONG).show();
			return true;
		case R.id.MENU_SETTINGS: 
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.MENU_PROFILES: 
			startActivity(new Intent(this, Profiles.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs on each layout pass until the main layout has a nonzero height, then fixes its layout
	 * height at that value and removes itself, so it takes effect once.
	 */
	private void onSizeChanged() {
		final int height = mainV.getHeight();
		if (height != 0) {
			mainV.getLayoutParams().height = height;
			mainV.requestLayout();
			mainV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}
	
	/**
	 * Lists preset zips on the SD card sorted by name, or an empty array when the folder cannot be
	 * listed. The loop stops at the first directory the filter returns, so files listed after it
	 * are left out.
	 */
	private String[] pickImport() {
		final File sdcard = new File(Helpers.SDCARD);
		final List<String> names = new LinkedList<String>();
		if (sdcard.listFiles() != null) {
			for (File file : sdcard.listFiles(new PresetZipFilter()))  {
				if (file.isDirectory()) {
					break;
				} else {
					names.add(file.getName());
				}
			}
		}
		Collections.sort(names);
		return names.toArray(new String[0]);		
	}
	
	/**
	 * Copies the shown preset's name into CurrentValues under the given key.
	 */
	private void putCPUValue(String loc) {
		SharedPreferences settings = getSharedPreferences(customCpuDisplay, Activity.MODE_PRIVATE);
		final String n0 = new String(settings.getString("name", null));
		SharedPreferences settings1 = getSharedPreferences("CurrentValues", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings1.edit();
		editor.putString(loc, n0);
		editor.commit();
	}

	/**
	 * Reads the saved preset rather than the fields, so writeValues must commit first. Slots go in
	 * reverse order, slot 4 first; with stock values that is 1000000 down to 350000. The CPU is
	 * written only when Overclock.MODULES is false, but the boot steps, voltages and flag are
	 * stored either way.
	 */
	private void sendToCPU() {
		SharedPreferences settings = getSharedPreferences(customCpuDisplay, Activity.MODE_PRIVATE);
		final String Vslot1r = settings.getString("slot1r", null);
		final String Vslot1v = settings.getString("slot1v", null);
		final String Vslot2r = settings.getString("slot2r", null);
		final String Vslot2v = settings.getString("slot2v", null);
		final String Vslot3r = settings.getString("slot3r", null);
		final String Vslot3v = settings.getString("slot3v", null);
		final String Vslot4r = settings.getString("slot4r", null);
		final String Vslot4v = settings.getString("slot4v", null);
		final boolean VapplyBoot = settings.getBoolean("applyBoot", false);
		final String[] steps = { Vslot4r, Vslot3r, Vslot2r, Vslot1r };
		final String[] vsel = { Vslot4v, Vslot3v, Vslot2v, Vslot1v };
		if (!Overclock.MODULES) {
			Helpers.applyCustomCpu(steps, vsel);
		}
		final SharedPreferences.Editor editor = preferences.edit();
		String sSteps = Helpers.arrayToString(steps, " ");
		String sVolts = Helpers.arrayToString(vsel, " ");
		editor.putString("bootCpuSteps", sSteps);
		editor.putString("bootCpuVolts", sVolts);
		editor.putBoolean("customCpuAtBoot", VapplyBoot);
		editor.commit();	
	} 
	
	/**
	 * Points the default file's "default" key at the preset to show on the next init.
	 */
	private void setDefaultName(String v) {
		SharedPreferences settings1 = getSharedPreferences("default_cpu", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings1.edit();
		editor.putString("default", v);
		editor.commit();
	}
	
	/**
	 * true rebuilds the screen through init and makes the name editable and focused; false only
	 * locks the name field without reloading.
	 */
	private void showName(Boolean v) {
		if (v == true) {
			init();
			name.setBackgroundResource(R.drawable.textfield_main);
			name.setEnabled(true);
			name.setFocusable(true);
			name.refreshDrawableState();
			name.requestFocus();
		} else {
			name.setBackgroundDrawable(null);
			name.setEnabled(false);
			name.setFocusable(false);
			name.refreshDrawableState();
		}
	}
    
	/**
	 * Fills the drawer once, then on open refreshes it and starts polling after 100 ms; removing
	 * first keeps a single pending runnable. Closing stops the poll.
	 */
	public void sliderListen() {
		InfoSlide.sliderInfo(this);
		final ImageView slideInfoImage = (ImageView)findViewById(R.id.handleImage);
		slidingInfo = (SlidingDrawer)findViewById(R.id.infoSlide);
		slidingInfo.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() { public void onDrawerOpened() {
				InfoSlide.sliderInfo(Advance.this);
				mHandler.removeCallbacks(sliderInfoRun);
				mHandler.postDelayed(sliderInfoRun, 100);
				isSliderOpen = true;
				slideInfoImage.setImageResource(R.drawable.slide_in);
		} });
		slidingInfo.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() { public void onDrawerClosed() {
				mHandler.removeCallbacks(sliderInfoRun);
				isSliderOpen = false;
				slideInfoImage.setImageResource(R.drawable.slide_out);
		} });
	}

	/**
	 * Shows the current frequency and re-posts itself every 1000 ms until removeCallbacks stops
	 * it.
	 */
	public Runnable sliderInfoRun = new Runnable() { public void run() {
		((TextView)findViewById(R.id.infoCur)).setText(InfoSlide.getCurFreq());
		mHandler.postDelayed(this, 1000);
	} };

	/**
	 * Writes the fields into the given preset file. A name starting with "Default" is first
	 * replaced with "Preset 1" in the field; the second name put then stores the field's text,
	 * which holds the final name in both cases.
	 */
	private void writeValues(String v) {
		SharedPreferences settings = getSharedPreferences(v, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		final String a = name.getText().toString();
		if (a.startsWith("Default")) {
			editor.putString("name", "Preset 1");
			name.setText("Preset 1", TextView.BufferType.EDITABLE);
		} else {
			editor.putString("name", a);
		}
		editor.putString("name", name.getText().toString());
		editor.putString("slot1r", slot1r.getText().toString());
		editor.putString("slot1v", slot1v.getText().toString());
		editor.putString("slot2r", slot2r.getText().toString());
		editor.putString("slot2v", slot2v.getText().toString());
		editor.putString("slot3r", slot3r.getText().toString());
		editor.putString("slot3v", slot3v.getText().toString());
		editor.putString("slot4r", slot4r.getText().toString());
		editor.putString("slot4v", slot4v.getText().toString());		
		if (applyBoot.isChecked()) {
			editor.putBoolean("applyBoot", true);
		} else { editor.putBoolean("applyBoot", false); }
		editor.commit();
	}
}
