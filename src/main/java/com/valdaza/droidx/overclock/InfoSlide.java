/*
 * Reads CPU frequency, governor, temperature and kernel module details from sysfs and proc files,
 * formats them as text, and fills an information panel in an activity. Most readers go through
 * getFile, which returns the whole file with a newline after each line, an empty string when the
 * file is missing or unreadable, and null when reading fails; callers then parse the text or fall
 * back to defaults. getAllSteps and getSpeedSteps also run busybox commands through ShellCommand.
 * sliderInfo collects every value on a background thread into the static fields, then messages a
 * Handler that writes them into the TextViews.
 */
package com.valdaza.droidx.overclock;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.valdaza.droidx.overclock.service.MainService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;

public class InfoSlide {
	
	// Static Globals
	private static final String TAG = "InfoSlide - ";
	static Context context;
	/**
	 * Assigned by sliderInfo before the loader thread starts; that thread sends it message 0 once
	 * every info field below is filled.
	 */
	private static Handler mHandler;
	/**
	 * Written by the loader thread and read by the handler; phoneModel is taken from Build.MODEL
	 * only the first time.
	 */
	private static String phoneModel, tempInfo, maxInfo, minInfo, govInfo, versionInfo, profileInfo, slotInfo;
	static ImageView slideInfoHandle;
	static SlidingDrawer slidingInfo;
	
	// Temperature File Locations
	static final String TEMP = "/sys/class/power_supply/battery/batt_temp";
	static final String TEMP2 = "/sys/class/power_supply/battery/temp";
	/**
	 * Checked before TEMP and TEMP2 and read as whole degrees, while the two battery files are
	 * read in tenths of a degree.
	 */
	static final String TEMP3 = "/sys/class/hwmon/hwmon0/device/temp1_input";
	
	// Freq File Locations
	private static final String CUR_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
	private static final String STEPS = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";
	static final String GETALL_GOV = "sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors";
	/**
	 * Replaced on every getAllGovs call.
	 */
	private static String[] ALL_GOV;
	private static final String VERSION = "/proc/overclock/version";
	/**
	 * SPEED_STEPS holds MHz values sorted ascending, and VOLT_STEPS is also sorted; getSpeedSteps
	 * pairs them by index.
	 */
	private static int[] SPEED_STEPS = null;
	private static int[] VOLT_STEPS = null;
	
	// Generic
	static final String MAXSCALE = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
	static final String MINSCALE = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";
	static final String CUR_GOV = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
	public static final String up_threshold = "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold";
	public static final String sampling_rate = "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/sampling_rate";
	
	/** Temperature Info
	 * <p>Returns the current temperature in Celsius and Fahrenheit
	 */
	public static String getTemp() {
		String tempInfo = "";
		File TempFile = new File(TEMP);
		File TempFile2 = new File(TEMP2);
		File TempFile3 = new File(TEMP3);
		try {
			// The hwmon value is taken as whole degrees Celsius: 38 gives 38 and (short)(38 * 1.8
			// + 32) = 100, since 100.4 is truncated.
			if (TempFile3.exists()) {
				tempInfo = getFile(TEMP3);
				if (tempInfo != null && tempInfo != ""
						&& tempInfo != " ") {
					int temptole = Integer.parseInt(tempInfo.trim());
					short tempFtole = (short) (temptole * 1.8 + 32);
					tempInfo = new StringBuilder(String.valueOf(temptole)).append(Overclock.C).append(" / ").append(tempFtole).append(Overclock.F).toString();
					return tempInfo;
				}
			}
			// TEMP wins over TEMP2; if neither exists tempInfo keeps what it held before this
			// point.
			if (TempFile.exists()) {
				tempInfo = getFile(TEMP);
			} else if (TempFile2.exists()) {
				tempInfo = getFile(TEMP2);
			}
			if (tempInfo != null && tempInfo != ""
					&& tempInfo != " ") {
				// Battery readings are in tenths, so 385 becomes 38 by integer division and then
				// 100 in Fahrenheit.
				int temptole = Integer.parseInt(tempInfo.trim()) / 10;
				short tempFtole = (short) (temptole * 1.8 + 32);
				tempInfo = new StringBuilder(String.valueOf(temptole)).append(Overclock.C).append(" / ").append(tempFtole).append(Overclock.F).toString();
			} else
				tempInfo = Overclock.batteryTemp;
		} catch (NullPointerException ex) {
			Log.e(TAG, "Error getting Temp: ", ex);
			tempInfo = Overclock.batteryTemp;
		}
		return tempInfo;
	}
	
	/** Sampling Rate
	 * <p>Returns the sampling rate (default = 46875)
	 */
	public static String getSamplingRate() {
		String info = getFile(sampling_rate);
		// Null only comes from a read error; a missing file yields an empty string, which is
		// trimmed and returned.
		if (info == null) {
			info = "46875";
		}
		return info.trim();
	}
	
	/** Up Threshold
	 * <p>Returns the up threshold (default = 86)
	 */
	public static String getUpThreshold() {
		String info = getFile(up_threshold);
		if (info == null) {
			info = "86";
		}
		return info.trim();
	}
	
	private static String getCurMin() {
		String curmininfo = getFile(MINSCALE);
		if (curmininfo != null && curmininfo != "" && curmininfo != " ") {
			int curmintole = Integer.parseInt(curmininfo.trim());
			// Converts kHz to MHz by integer division, so 300000 gives "Min Freq: 300MHz".
			curmininfo = "Min Freq: " + curmintole / 1000 + "MHz";
		} else
			curmininfo = "Min Freq: N/A";
		return curmininfo;
	}

	/**
	 * Returns the minimum scaling frequency in MHz, or 0 when the file gives no value.
	 */
	public static int scaleMin() {
		int curmin = 0;
		String scalemin = getFile(MINSCALE);
		if (scalemin != null && scalemin != "" && scalemin != " ") {
			curmin = Integer.parseInt(scalemin.trim()) / 1000;
		}
		return curmin;
	}
	
	public static String getCurFreq() {
		String curfrefinfo = getFile(CUR_FREQ);
		if (curfrefinfo != null && curfrefinfo != "" && curfrefinfo != " ") {
			int curfreftole = Integer.parseInt(curfrefinfo.trim());
			curfrefinfo = "Current Freq: " + curfreftole / 1000 + "MHz";
		} else
			curfrefinfo = "Current Freq: N/A";
		return curfrefinfo;
	}

	/**
	 * Returns the current frequency in MHz for callers that need a number, 0 when no value is
	 * available.
	 */
	public static int slideCur() {
		int curslide = 0;
		String curfrefslide = getFile(CUR_FREQ);
		if (curfrefslide != null && curfrefslide != "" && curfrefslide != " ") {
			curslide = Integer.parseInt(curfrefslide.trim()) / 1000;
		}
		return curslide;
	}

	private static String getCurMax() {
		String curmaxinfo = getFile(MAXSCALE);
		if (curmaxinfo != null && curmaxinfo != "" && curmaxinfo != " ") {
			int curmaxtole = Integer.parseInt(curmaxinfo.trim());
			curmaxinfo = "Max Freq: " + curmaxtole / 1000 + "MHz";
		} else
			curmaxinfo = "Max Freq: N/A";
		return curmaxinfo;
	}

	/**
	 * Returns the maximum scaling frequency in MHz, or 0 when the file gives no value.
	 */
	public static int scaleMax() {
		int curmax = 0;
		String scalemax = getFile(MAXSCALE);
		if (scalemax != null && scalemax != "" && scalemax != " ") {
			curmax = Integer.parseInt(scalemax.trim()) / 1000;
		}
		return curmax;
	}
	
	private static String getCurGov() {
		String curgovinfo = getFile(CUR_GOV);
		if (curgovinfo != null) {
			curgovinfo = "Governor: " + curgovinfo.trim();
		} else {
			curgovinfo = "Governor: N/A";
		}
		return curgovinfo;
	}
	
	/** Get Current Governor
	 * <p>Returns the Current Governor
	 */
	public static String getGov() {
		String govinfo = getFile(CUR_GOV);
		// The "ondemand" default is used only when getFile returns null.
		if (govinfo != null) {
			govinfo = govinfo.trim();
		} else {
			govinfo = "ondemand";
		}
		return govinfo;
	}
	
	/** Get All Available Governors
	 * <p>Returns All Available Governors
	 */
	public static String[] getAllGovs() {
		String govfile = getFile(GETALL_GOV);
		String[] gov;
		if (govfile != null && govfile != "") {
			// Splits on single spaces, so "ondemand userspace performance\n" gives three entries
			// once the trailing newline is trimmed.
			gov = govfile.trim().split(" ");
			ALL_GOV = new String[gov.length];
			for (int g = 0, ll = gov.length; g < ll; g++) {
				ALL_GOV[g] = gov[g];
			}
		} else {
			gov = new String[] {"ondemand", "userspace", "performance"};
			// The fallback array itself becomes ALL_GOV, so later callers share it.
			ALL_GOV = gov;
		}
		return ALL_GOV;
	}
	
	private static String getVersion() {
		String VERSIONINFO = getFile(VERSION);
		if (VERSIONINFO != null && VERSIONINFO != "") {
			VERSIONINFO = "Module Version: " + VERSIONINFO.trim();
		} else
			VERSIONINFO = "Module Version: N/A";
		return VERSIONINFO;
	}
	
	/** Get Kallsyms Address...
	 * <p>Searches kallsyms for the provided symbol, then removes the symbol name from the matching line to leave its hex address.
	 */
	public static String findKallsymsAddr(String address) {
		String kallsums="";
		ShellCommand.CommandResult r;
		ShellCommand cmd = new ShellCommand();
		// Returns only the first kallsyms line containing the given text; when the command fails,
		// "Auto" is used instead.
		r = cmd.su.runWaitFor("busybox grep -m 1 \"" + address + "\" /proc/kallsyms");
        if (r.success()) {
        	kallsums = r.stdout;
        } else {
        	kallsums = "Auto";
        }
    	// Every occurrence of address, read as a regular expression, is removed, so the rest of
    	// the line, including the address and trailing newline, remains.
    	return kallsums.replaceAll(address, "");
	}
	
	private static String getSpeedSteps() {
		String stepsinfo = "";
		String voltsinfo = "";
		String[] volts;
		int[] CPU_STEPS = getAllSteps();
		ShellCommand cmd = new ShellCommand();
    	// Takes the fourth space-separated field of each mpu_opps line; the "vsel=" prefix is then
    	// stripped to leave numbers.
    	ShellCommand.CommandResult v = cmd.su.runWaitFor("busybox cut -d ' ' -f4 proc/overclock/mpu_opps");
		voltsinfo  = v.stdout == null ? "" : v.stdout.replace("vsel=", "");
		// Output that is empty or still starts with "vs" is not parsed, and four placeholder
		// values of 5 are used.
		if (voltsinfo != null && voltsinfo != "" && !voltsinfo.startsWith("vs")) {
			volts = voltsinfo.trim().split("[ \n]+");
			VOLT_STEPS = new int[volts.length];
			for (int i = 0, ll = volts.length; i < ll; i++) {
				VOLT_STEPS[i] = Integer.parseInt(volts[i]);
			}
			// Voltages are sorted apart from the frequencies and paired by position, so the lowest
			// voltage goes with the lowest frequency.
			Arrays.sort(VOLT_STEPS);
		} else VOLT_STEPS = new int[] {5,5,5,5};
		for (int i = 0, ll = CPU_STEPS.length; i < ll; i++) {
			String line = "";
			String step = "N/A ";
			String nl = "\n\n";
			boolean bvolt = false;
			boolean bstep = false;
			int stepdata = CPU_STEPS[i];
			// Slots beyond the voltage list get the placeholder 5, which hides the voltage part of
			// that slot.
			int voltdata = (i >= VOLT_STEPS.length ? 5 : VOLT_STEPS[i]);
			int slot = i + 1;
			if (voltdata == 5) bvolt = true;
			// 50000 is the placeholder written by getAllSteps and is shown as "N/A ".
			if (stepdata == 50000) bstep = true;
			String volt = (bvolt ? "" : ", " + String.valueOf(voltdata) + "V");
			step = (bstep ? step : (stepdata + "MHz"));
			// The last slot gets no trailing blank line; steps {300, 600} with volts {30, 40} give
			// "Slot1:\n300MHz, 30V\n\nSlot2:\n600MHz, 40V".
			if (i == CPU_STEPS.length - 1) nl = "";
			line = ("Slot" + slot + ":\n" + step + volt + nl);
			stepsinfo += line;
		}
		return stepsinfo;
	}
	
	static String getFile(String location) {
		String line = "";
		File sUseFile = new File(location);
		if (sUseFile.exists() && sUseFile.canRead()) {
			BufferedReader buffer;
			try {
				buffer = new BufferedReader(new FileReader(sUseFile), 256);
				while (true) {
					String newLine = buffer.readLine();
					if (newLine == null)
						break;
					// A newline follows every line, the last included, which is why callers trim
					// before parsing.
					line += newLine + "\n";
				}
				buffer.close();
			} catch (Exception e) {
				Log.e(TAG, "Error reading file: " + location, e);
				// Null on a read error lets callers tell a failed read from a missing file, which
				// gives "".
				line = null;
			}
		}
		return line;
	}
	
	static int[] getAllSteps() {
		String stepsfile = getFile(STEPS);
		String[] steps;
		if (stepsfile != null && stepsfile != "") {
			// When Overclock.MODULES or Overclock.EXITAPP is set, the file contents are ignored
			// and four 50000 placeholders are returned.
			if (Overclock.MODULES || Overclock.EXITAPP) {
				SPEED_STEPS = new int[] {50000, 50000, 50000, 50000};
			} else {
				// Splits on spaces and newlines, converts kHz to MHz, and sorts ascending, so
				// "600000 300000" becomes {300, 600}.
				steps = stepsfile.trim().split("[ \n]+");
				SPEED_STEPS = new int[steps.length];
				for (int i = 0, ll = steps.length; i < ll; i++) {
					SPEED_STEPS[i] = Integer.parseInt(steps[i]) / 1000;
				}
				Arrays.sort(SPEED_STEPS);
			}
		} else {
			ShellCommand.CommandResult r;
			ShellCommand cmd = new ShellCommand();
	    	// With no frequency list, falls back to the first column of time_in_state, which holds
	    	// one frequency per line.
	    	r = cmd.su.runWaitFor("busybox cut -d ' ' -f1 /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
	    	stepsfile = r.stdout;
	    	if (stepsfile != null && stepsfile != "") {
	    		steps = stepsfile.trim().split("[ \n]+");
				SPEED_STEPS = new int[steps.length];
				for (int i = 0, ll = steps.length; i < ll; i++) {
					SPEED_STEPS[i] = Integer.parseInt(steps[i]) / 1000;
				}
				Arrays.sort(SPEED_STEPS);
	    	} else {
				// Same four placeholders as above, so getSpeedSteps shows four "N/A" slots.
				SPEED_STEPS = new int[] {50000, 50000, 50000, 50000};
	    	}
		}
    	return SPEED_STEPS;
	}
	
	public static void sliderInfo(final Activity act) {
		// Views are looked up on the calling thread and captured by the handler, which is the only
		// code that touches them.
		final TextView phone = (TextView) act.findViewById(R.id.infoPhone);
		final TextView temp = (TextView) act.findViewById(R.id.infoTemp);
		final TextView max = (TextView) act.findViewById(R.id.infoMax);
		final TextView min = (TextView) act.findViewById(R.id.infoMin);
		final TextView gov = (TextView) act.findViewById(R.id.infoGov);
		final TextView version = (TextView) act.findViewById(R.id.infoModule);
		final TextView driver = (TextView) act.findViewById(R.id.infoDriver);
		final TextView slot = (TextView) act.findViewById(R.id.slot);
		Thread load = new Thread() {
			@Override
			public void run() {
				// Reads the profiles flag each time the panel loads, so the profile line follows
				// the current preference.
				Boolean mProfilesEnabled = Overclock.preferences.getBoolean("profiles_enabled", false);
				if (phoneModel == null) phoneModel = Build.MODEL;
				tempInfo = getTemp();
				maxInfo = getCurMax();
				minInfo = getCurMin();
				govInfo = getCurGov();
				versionInfo = getVersion();
				if (mProfilesEnabled) {
					profileInfo = MainService.PROFILE;
				} else profileInfo = "Disabled";
				slotInfo = getSpeedSteps();
				// Sent only after every field is set, so the handler never shows a partly loaded
				// panel.
				mHandler.sendEmptyMessage(0);
			}
		};
		// update views
		mHandler = new Handler() {
			// The Handler was created on the thread that called sliderInfo, so this runs on that
			// thread's Looper rather than the loader thread.
			@Override
			public void handleMessage(Message msg) {
				phone.setText("Model: " + phoneModel);
				temp.setText("Temp: " + tempInfo);
				max.setText(maxInfo);
				min.setText(minInfo);
				gov.setText(govInfo);
				version.setText(versionInfo);
				driver.setText("Profile: " + profileInfo);
				slot.setText(slotInfo);
				// Selecting these views lets them scroll long text as a marquee, if the layout
				// enables marquee ellipsizing.
				phone.setSelected(true);
				version.setSelected(true);
			}
		};
		// start loading only once the handler for these views is in place
		load.start();
	}
}
