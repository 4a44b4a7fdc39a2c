/*
 * Root-shell helpers for a CPU overclocking app: they check for su and busybox, remount /system
 * read-write or read-only, load a kernel module and write frequency tables through its /proc
 * entries, and read or change system properties. Most methods build a shell string, run it through
 * a fresh ShellCommand's su runner and judge success by the returned CommandResult. loadOverclock
 * remounts /system writable, unloads any loaded module and then calls initModule, so the static
 * flags in Overclock must already be set. cleanUp works on the static shell process and its
 * streams, and it swallows any exception along the way.
 */
package com.valdaza.droidx.overclock;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class Helpers {

	/**
	 * App-private directory where getMount and initModule expect to find busybox and overclock.ko;
	 * paths are built by plain concatenation, so the trailing slash is required.
	 */
	public static String DATA = "/data/data/com.valdaza.droidx.overclock/files/";
	public static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static String BIN = "/system/bin/";
	public static String XBIN = "/system/xbin/";
	/**
	 * Shared su process and its streams, closed by cleanUp and handed out by the two getters.
	 */
	private static Process mSuperUser;
	private static DataInputStream mStdIn;
	private static DataOutputStream mStdOut;

	private static final String TAG = "Helpers - ";

	public static boolean checkSu() {
		boolean ret = false;
		// Check and see if su exists
		if (!new File("/system/bin/" + "su").exists()
				&& !new File("/system/xbin/" + "su").exists()) {
			Log.e(TAG + "su does not exist!!!");
		} else {
			// SU exists do we have permission?
			try {
				// Listing /data/app-private needs root, so a successful exit shows that su
				// actually granted permission, not just that the binary exists.
				ShellCommand.CommandResult r = new ShellCommand().su.runWaitFor("ls /data/app-private");
				if (r.success()) {
					Log.i(TAG + " SU exists and we have permission");
					ret = true;
				} else {
					Log.i(TAG + " SU exists but we dont have permission");
				}
			} catch (NullPointerException e) {
				Log.e(TAG + e.getLocalizedMessage().toString());
			}
		}
		return ret;
	}

	public static void cleanUp() {
		try {
			setReadOnlyMount();
			// Remounting read-only comes before the exit command, while root is still available;
			// any exception stops the remaining steps and is ignored.
			mStdOut.writeBytes("exit\n");
			mStdOut.flush();
			mStdOut.close();
			mStdIn.close();
			mSuperUser.destroy();
		} catch (IOException e) {
		} catch (NullPointerException e) {
		}
	}

	/**
	 * @param fileURL
	 *            the file to download from https://files.example/misc/
	 * @param fileName
	 *            the full path to file where downloaded file will be stored
	 * @return true if the download succeeded or the file exists
	 */
	public static Boolean DownloadFromUrl(String fileURL, String fileName) {
		Boolean retr = false;
		try {
			File file = new File(fileName);
			java.net.URL url = new URL("https://files.example/misc/" + fileURL);
			URLConnection ucon = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection) ucon;
			// Only a 200 response can replace the local copy; any other status returns true only
			// when an earlier copy already exists.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int fLength = (int) file.length();
				int cLength = httpConnection.getContentLength();
				// A missing file has length 0, so it is fetched unless the server reports 0; an
				// unknown length (-1) always differs. Example: a local 4096-byte file and a
				// Content-Length of 4096 skip the download and still return true.
				if (fLength != cLength) {
					Log.i(TAG + "Downloading new file " + fileName);
					if (file.exists())
						file.delete();
					InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					/*
					 * Read bytes to the end of the source
					 */
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					// Reads one byte at a time into a growing buffer, so the whole body is held in
					// memory before the file is written in a single call.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					bis.close();
					FileOutputStream fos;
					fos = new FileOutputStream(file);

					/*
					 * Write the bytes read to the file
					 */
					fos.write(baf.toByteArray());
					fos.close();
					Log.i(TAG + "Downloading complete!");
				} else {
					Log.i(TAG + "Same file, no need to update");
				}
				retr = true;
			} else
				retr = (file.exists()) ? true : false;
		} catch (IOException e) {
			Log.e(TAG + "Error Downloading " + fileURL + ": " + e);
		}
		return retr;
	}

	/**
	 * @return true if sdcard is accessible
	 */
	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * @param dir
	 * @param fileName
	 * @return true if file does not exist
	 */
	public static boolean fileExists(String dir, String fileName) {
		// dir must end with a separator, as DATA does; e.g. DATA + "busybox".
		String path = dir + fileName;
		File file = new File(path);
		if (file.exists()) {
			return false;
		} else {
			return true;
		}
	}

	public static DataInputStream getInputString() {
		return mStdIn;
	}

	public static DataOutputStream getOutputStream() {
		return mStdOut;
	}

	public static String getProp(String def, String prop) {
		String ret = def;
		ShellCommand.CommandResult r = new ShellCommand().su.runWaitFor("getprop " + prop);
		// Falls back to def when the command fails or prints nothing or a single space.
		if (r.success()) {
			String val = r.stdout;
			if (!(val.equals(null) || val.equals("") || val.equals(" "))) {
				ret = val;
				Log.i(TAG + prop + "=" + ret);
			}
		}

		return ret;
	}

	public static String[] getMounts(String str) {
		BufferedReader br;
		try {
			// Returns the first line containing str anywhere, split on spaces into device, mount
			// point, filesystem type and options; null when no line matches or reading fails.
			br = new BufferedReader(new FileReader("/proc/mounts"), 256);
			String str2;
			while ((str2 = br.readLine()) != null) {
				if (str2.contains(str)) {
					br.close();
					return str2.split(" ");
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG + "/proc/mounts does not exist");
			return null;
		} catch (IOException e) {
			Log.d(TAG + "Error reading /proc/mounts");
			return null;
		}
		return null;
	}

	public static boolean getMount(String command) {
		boolean ret = true;
		// not sure to use the busybox PARAM mount -o remount / system
		// or mount -o PARAM,remount -t rfs /dev/block/stl9 /system
		ShellCommand cmd = new ShellCommand();
		String[] mounts = getMounts("/system");
		// First tries a remount built from the /proc/mounts entry, e.g. "mount -o rw,remount -t
		// ext3 <device> /system"; if that entry is missing or the command fails, the result comes
		// from the busybox fallback.
		if (mounts != null && mounts.length >= 3) {
			String device = mounts[0];
			String mountPoint = mounts[1];
			String fs = mounts[2];
			boolean success = cmd.su.runWaitFor("mount -o " + command + ",remount -t " + fs + " "
					+ device + " " + mountPoint).success();
			if (success)
				return ret;
		}
		ret = cmd.su.runWaitFor(DATA + "busybox mount -o remount," + command + " /system").success();
		return ret;
	}

	/**
	 * @return true is success
	 */
	public static boolean setReadOnlyMount() {
		boolean ret = true;
		// When the read-write mount is kept, nothing runs and true is returned.
		if (!Overclock.keepReadWriteMount) {
			ret = getMount("ro");
		} else {
			Log.i(TAG + "skipped read-only mount.");
		}
		return ret;
	}

	/**
	 * @return true is success
	 */
	public static boolean setReadWriteMount() {
		return getMount("rw");
	}

	/**
	 * @return true is success
	 */
	public static boolean setReboot() {
		boolean ret = true;
		if (!new ShellCommand().su.runWaitFor("reboot").success()) {
			Log.e(TAG + " failed to getReboot");
			ret = false;
		} else
			Log.i(TAG + "getReboot success.");
		return ret;
	}

	/**
	 * @return false if an error was thrown while installing
	 */
	public static final boolean initModule() {
		boolean ret = true;
		try {
			ShellCommand cmd = new ShellCommand();
			if (Overclock.supportedPhone && !Overclock.removeModule) {
				Log.i(TAG + "Supported phone, Loading Module");
				// Loads only when the module file is present and /proc/overclock is not yet a
				// directory, that is, when no module is currently loaded.
				if (new File(DATA + "overclock.ko").exists()
						&& !new File("/proc/overclock").isDirectory()) {
					Log.i(TAG + "Module found, installing...");
					// Set permissions 644
					cmd.su.runWaitFor("chmod 644 " + DATA + "overclock.ko");
					String hexaddr = "Auto";
					// With the new module enabled, the kernel symbol address is looked up; a
					// result containing "Auto", including the default, loads the module without an
					// address parameter.
					if (Overclock.useNewModule || Overclock.onlyUseNewModule)
						hexaddr = InfoSlide.findKallsymsAddr(" T omap2_clk_init_cpufreq_table");
					if (hexaddr.contains("Auto")) {
						if (Log.isDebug()) {
							Log.i(TAG + "Installing with Auto");
						}
						cmd.su.runWaitFor("busybox insmod " + DATA + "overclock.ko");
					} else {
						if (Log.isDebug()) {
							Log.i(TAG + "Installing with address: 0x" + hexaddr);
						}
						cmd.su.runWaitFor(
								"busybox insmod " + DATA
										+ "overclock.ko omap2_clk_init_cpufreq_table_addr=0x"
										+ hexaddr);
						// Add cpufreq_stats_update
						String freqaddr = InfoSlide.findKallsymsAddr(" t cpufreq_stats_update");
						// Must follow insmod, because this /proc entry exists only once the module
						// is loaded.
						cmd.su.runWaitFor("echo 0x" + freqaddr
								+ " > /proc/overclock/cpufreq_stats_update_addr");
					}
				}
			}
		} catch (Throwable e) {
			// Only a thrown exception yields false; the shell commands' own results are not
			// checked.
			ret = false;
			Log.e(TAG + "Error Installing Modules");
		}
		return ret;
	}

	/**
	 * @param c
	 * @return always true
	 */
	public static final boolean initOverclock(Context c) {
		boolean ret = true;
		// The context and the result of loadOverclock are ignored, so this always reports success.
		loadOverclock();
		Log.i(TAG + "initOverclock successful..");
		return ret;
	}

	public static boolean isAProp(String str) {
		ShellCommand.CommandResult r = new ShellCommand().su.runWaitFor("getprop " + str);
		if (r.success()) {
			String val = r.stdout;
			// Same emptiness rule as getProp.
			if (!(val.equals(null) || val.equals("") || val.equals(" "))) {
				return true;
			}
		}
		Log.i(TAG + str + " does not exist!");
		return false;
	}

	public static void applyCustomCpu(String[] custom, String[] custom2) {
		ShellCommand cmd = new ShellCommand();
		// custom holds frequencies, highest first, and custom2 the paired values for mpu_opps; an
		// empty custom2 fails on this first command with an ArrayIndexOutOfBoundsException.
		cmd.su.runWaitFor("busybox echo " + custom2[0] + " > /proc/overclock/mpu_opps");
		cmd.su.runWaitFor("busybox echo " + custom[0] + " > /proc/overclock/max_rate");
		int arraylength = custom.length - 1;
		for (int i = 0; i <= arraylength; i++) {
			// mpu_opps entries are numbered from 1 in reverse array order with "000" appended,
			// while freq_table indexes from 0 in array order. Example: custom {"1000","800"} and
			// custom2 {"a","b"} write "1 800000 b" and "2 1000000 a", then "0 1000" and "1 800".
			cmd.su.runWaitFor("busybox echo " + (i + 1) + " " + custom[(arraylength - i)] + "000 "
					+ custom2[(arraylength - i)] + " > /proc/overclock/mpu_opps");
			cmd.su.runWaitFor("busybox echo " + i + " " + custom[i] + " > /proc/overclock/freq_table");
		}
		// The first element becomes the scaling maximum and the last the minimum, so the array
		// order sets these limits.
		cmd.su.runWaitFor("busybox echo " + custom[0] + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
		cmd.su.runWaitFor("busybox echo " + custom[arraylength] + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
	}
	
    /**
     * Joins the elements with separator between them; {"a","b"} with "," gives "a,b", and an empty
     * array gives "".
     */
    public static String arrayToString(String[] a, String separator) {
        StringBuffer result = new StringBuffer();
        if (a.length > 0) {
            result.append(a[0]);
            for (int i = 1; i < a.length; i++) {
                result.append(separator);
                result.append(a[i]);
            }
        }
        return result.toString();
    }

	public static boolean isBusyboxInstalled() {
		boolean ret = false;
		// Check and see if busybox exists
		if (!new File(XBIN + "busybox").exists() && !new File(BIN + "busybox").exists()) {
			Log.e(TAG + "Busybox not in xbin or bin!");
		} else {
			// Busybox exists, does it run?
			try {
				// Running busybox with no arguments and getting a successful exit is taken to mean
				// the binary works.
				ShellCommand.CommandResult r = new ShellCommand().su.runWaitFor("busybox");
				if (r.success()) {
					ret = true;
				} else {
					Log.e(TAG + " Busybox is there but it is borked! ");
				}
			} catch (NullPointerException e) {
				Log.e(TAG + e.getLocalizedMessage().toString());
			}
		}
		return ret;
	}

	/**
	 * @return true is success
	 */
	public static boolean loadOverclock() {
		if (Log.isDebug()) {
			Log.i(TAG + "loadOverclock getting backend scripts..");
		}
		boolean ret = true;
		try {
			setReadWriteMount();
			ShellCommand cmd = new ShellCommand();
			if (Overclock.supportedPhone && !Overclock.removeModule) {
				// Unloading first lets the /proc/overclock check in initModule pass, so the module
				// is loaded fresh; /system is left writable afterwards.
				cmd.su.runWaitFor("rmmod overclock");
			}
			ret = initModule();
		} catch (NullPointerException e) {
			Log.e(TAG + e.getLocalizedMessage().toString());
			ret = false;
		}
		return ret;
	}

	public static void msgLong(Context c, String text) {
		// A null context or text does nothing; the text is trimmed before it is shown.
		if (c != null)
			if (text != null)
				Toast.makeText(c, text.trim(), Toast.LENGTH_LONG).show();
	}

	public static void msgShort(Context c, String text) {
		if (c != null)
			if (text != null)
				Toast.makeText(c, text.trim(), Toast.LENGTH_SHORT).show();
	}

	public static void sendMsg(Context c, String text) {
		if (c != null)
			if (text != null)
				msgLong(c, text);
	}

	public static void setProp(String prop, String value) {
		ShellCommand cmd = new ShellCommand();
		String seperator = "=";
		// Check if there is a space in the line
		ShellCommand.CommandResult r = cmd.su.runWaitFor("busybox grep " + prop + " /system/build.prop");
		if (r.success()) {
			// Matches the spacing style of the existing line, so "ro.x = 1" is rewritten as "ro.x
			// = 2" rather than "ro.x=2".
			if (r.stdout.contains(" = ")) {
				seperator = " = ";
			}
		}
		// Edits in place every line matching prop followed by the separator; prop is used as a sed
		// pattern, and /system must already be mounted writable.
		cmd.su.runWaitFor("busybox sed -i 's|" + prop + ".*" + seperator + ".*|" + prop + seperator
				+ value + "|' /system/build.prop");

		// Also updates the running value, since the build.prop edit only affects later boots.
		cmd.su.runWaitFor("setprop " + prop + " " + value);
	}

}
