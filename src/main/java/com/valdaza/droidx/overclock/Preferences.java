/*
 * Builds the settings screen: on creation it records which governor modules and the safe-mode
 * marker file exist, inflates the preference XML, and removes entries the device or kernel can't
 * use. Two preferences drive the rest through onPreferenceClick. The safe-mode entry downloads a
 * recovery zip to the SD card through DownloadFileAsync, which reports through the progress dialog
 * made in onCreateDialog. The perflock entry copies a kernel module out of the assets and loads it
 * as root. The module name chosen from the kernel version in onCreate is shared by the click
 * handler and the preference-change handler.
 */
package com.valdaza.droidx.overclock;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.valdaza.droidx.overclock.views.PopupDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Preferences extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String KEY_SAFE_MODE_ZIP = "safemode_zip";

	private static final String KEY_OLD_PRESETS = "use_old_presets";

	private static final String KEY_SCALING_GOVS = "scaling_governors";

	private static final String KEY_TOGGLE_MODULE = "newmodule";

	private static final String KEY_MISC_SETTINGS = "misc_settings";

	/**
	 * Dialog ids passed to showDialog; onCreateDialog switches on them to build the matching
	 * dialog.
	 */
	private static final int DIALOG_ABOUT_SAFEMODE = 0x00000001;

	private static final int DIALOG_DOWNLOAD_PROGRESS = 0x00000000;

	/**
	 * Created along with the download dialog and kept so the download task can update its bar and
	 * dismiss it.
	 */
	private ProgressDialog pbarDialog;

	private static final String KEY_DISABLE_PEFLOCK = "disable_perflock";

	private static final String KEY_MODULE_SETTINGS = "module_settings";

	/**
	 * Public and static, and assigned at the very start of onCreate to the default shared
	 * preferences file.
	 */
	public static SharedPreferences preferences;

	/**
	 * Static so both handlers see the module name picked in onCreate; it is null when the kernel
	 * version matches none of the bundled modules.
	 */
	private static String mPerflockModule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		SharedPreferences.Editor editor = preferences.edit();
		// Each flag mirrors what the device exposes; for example, a kernel without
		// /sys/module/cpufreq_smartass stores false for enable_smartass_governor.
		boolean cpufreq_interactive = new File(
				"/sys/module/cpufreq_interactive").isDirectory();
		boolean cpufreq_conservative = new File(
				"/sys/module/cpufreq_conservative").isDirectory();
		boolean cpufreq_smartass = new File("/sys/module/cpufreq_smartass")
				.isDirectory();
		boolean safemode_enabled = new File(
				"/data/local/android_overclock_safemode").exists();

		editor.putBoolean("enable_interactive_governor", cpufreq_interactive);
		editor.putBoolean("enable_conservative_governor", cpufreq_conservative);
		editor.putBoolean("enable_smartass_governor", cpufreq_smartass);
		editor.putBoolean("toggle_safemode", safemode_enabled);
		// Committed before the XML is inflated so the checkboxes built from it show these detected
		// values.
		editor.commit();
		addPreferencesFromResource(R.xml.settings);

		// When only the new module is used, its on/off checkbox is removed and the rest of the
		// module category stays.
		if (Overclock.onlyUseNewModule) {
			PreferenceCategory mCategoryModuleSettings = (PreferenceCategory) findPreference(KEY_MODULE_SETTINGS);
			CheckBoxPreference mCheckBoxPrefNewModule = (CheckBoxPreference) findPreference(KEY_TOGGLE_MODULE);
			mCategoryModuleSettings.removePreference(mCheckBoxPrefNewModule);
		}
		// On an unsupported phone the module and governor categories are emptied and the
		// old-presets checkbox is removed, leaving only the remaining settings.
		if (!Overclock.supportedPhone) {
			PreferenceCategory mCategoryModuleSettings = (PreferenceCategory) findPreference(KEY_MODULE_SETTINGS);
			mCategoryModuleSettings.removeAll();
			PreferenceCategory mCategoryScalingGovs = (PreferenceCategory) findPreference(KEY_SCALING_GOVS);
			mCategoryScalingGovs.removeAll();
			PreferenceCategory mCategoryMiscSettings = (PreferenceCategory) findPreference(KEY_MISC_SETTINGS);
			CheckBoxPreference mCheckBoxPrefOldPresets = (CheckBoxPreference) findPreference(KEY_OLD_PRESETS);
			mCategoryMiscSettings.removePreference(mCheckBoxPrefOldPresets);
		}

		String kernelVersion = Overclock.getFormattedKernelVersion();
		mPerflockModule = perfModule(kernelVersion);

		// With a known module the disable-perflock entry becomes clickable; otherwise the
		// dperflock category is emptied so none of its entries are shown.
		if (mPerflockModule != null) {
			this.getPreferenceScreen()
					.findPreference(KEY_DISABLE_PEFLOCK)
					.setOnPreferenceClickListener(this);
		} else {
			PreferenceCategory mCategoryDPerflock = (PreferenceCategory) findPreference("dperflock_category");
			mCategoryDPerflock.removeAll();
		}
		this.getPreferenceScreen()
				.findPreference(KEY_SAFE_MODE_ZIP)
				.setOnPreferenceClickListener(this);

		// Registered last, so the detected values committed above are not reported to
		// onSharedPreferenceChanged.
		preferences.registerOnSharedPreferenceChangeListener(this);

	}

	private String perfModule(String kernelVersion) {
		if (kernelVersion.contains("2.6.29")) {
			return "perflock_disable29.ko";
		} else if (kernelVersion.contains("2.6.32.15")) {
			return "perflock_disable3215.ko";
		} else if (kernelVersion.contains("2.6.32.17")) {
			return "perflock_disable3217.ko";
		} else if (kernelVersion.contains("2.6.32.21")) {
			return "perflock_disable3221.ko";
		} else if (kernelVersion.contains("2.6.35.9")) {
			return "perflock_disable359.ko";
		} else if (kernelVersion.contains("2.6.35.10")) {
			return "perflock_disable3510.ko";
		}
		return null;
	}

	/**
	 * A root shell finds the perflock_notifier_call line in /proc/kallsyms and keeps its first
	 * eight characters, the symbol's hex address. The command's stdout is returned unchanged.
	 */
	static private String perflock_notifier_call() {
		ShellCommand cmd = new ShellCommand();
		return cmd.su
				.runWaitFor("su -c \"busybox grep perflock_notifier_call /proc/kallsyms | busybox cut -c1-8\"").stdout;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Info popup shown after the zip is found on the card or finishes downloading.
		case DIALOG_ABOUT_SAFEMODE:
			dialog = new PopupDialog.Builder(this)
					.setIcon(R.drawable.ad_info).setTitle("Safemode")
					.setCancelable(true)
					.setMessage("Safemode can be used if your device will not boot due to overclocking or undervolting.\n\nWhen safemode is disabled Android Overclock will not set your cpu at boot.\n\nYou can install this zip in recovery to toggle it on or off. The zip is called android_overclock_safemode.zip and is on your SD card.")
					.create();
			break;
		case DIALOG_DOWNLOAD_PROGRESS:
			// A horizontal, non-cancelable bar, kept in pbarDialog so onProgressUpdate can set its
			// percentage.
			pbarDialog = new ProgressDialog(this);
			pbarDialog.setMessage("Downloading safemode zip...");
			pbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pbarDialog.setCancelable(false);
			pbarDialog.show();
			dialog = pbarDialog;
		default:
			break;
		}
		return dialog;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String key = preference.getKey();

		// The zip is fetched only when an SD card is present and no copy exists yet; an existing
		// copy just shows the info dialog.
		if (key.equals(KEY_SAFE_MODE_ZIP)) {
			File zip = new File(Helpers.SDCARD,
					"android_overclock_safemode.zip");
			if (!Helpers.isSdPresent()) {
				Helpers.sendMsg(getApplicationContext(),
						getString(R.string.tst_no_sdcard));
				return true;
			}
			if (zip.exists()) {
				Helpers.sendMsg(getApplicationContext(),
						"Safemode was already found on your SD card.");
				showDialog(DIALOG_ABOUT_SAFEMODE);
				return true;
			}
			// params[0] is the source address and params[1] the target path, the order
			// doInBackground reads them in.
			String[] params = new String[] {
					"https://downloads.example/AndroidOverclock/Misc/"
							+ zip.getName(), zip.getAbsolutePath() };
			new DownloadFileAsync().execute(params);
			return true;
		}

		else if (key.equals(KEY_DISABLE_PEFLOCK)) {
			// The kernel address becomes the module's perflock_notifier_call_addr argument, so
			// loading is refused up front when no address came back.
			String perflock_notifier_call = perflock_notifier_call();
			if (perflock_notifier_call == null) {
				Helpers.sendMsg(getApplicationContext(),
						"Failed to disable perflock");
				return false;
			}
			File perflock_disable_module = new File(Helpers.DATA,
					mPerflockModule);
			ShellCommand cmd = new ShellCommand();
			// The module is copied from the assets and made executable only when its file is
			// missing; later clicks reuse the file.
			if (!perflock_disable_module.exists()) {
				transferAsset(mPerflockModule, mPerflockModule);
				cmd.su.runWaitFor("chmod 755 "
						+ perflock_disable_module.getAbsolutePath());
			}
			if (!cmd.su.runWaitFor("insmod "
					+ perflock_disable_module.getAbsolutePath()
					+ " perflock_notifier_call_addr=0x"
					+ perflock_notifier_call).success()) {
				Helpers.sendMsg(getApplicationContext(),
						"Failed to disable perflock");
				return false;
			}
			// Returns false whether or not insmod succeeded; only the safe-mode branch reports the
			// click as handled.
			return false;
		}
		return false;
	}

	/**
	 * Deletes any file at Helpers.DATA plus tofilename, then writes the asset into the app's
	 * private files under tofilename, reading it in one buffer sized by available().
	 */
	void transferAsset(String filename, String tofilename) {
		File asset = new File(Helpers.DATA + tofilename);
		if (asset.exists()) {
			asset.delete();
		}
		try {
			InputStream is = getResources().getAssets().open(filename);
			FileOutputStream os = openFileOutput(tofilename, MODE_PRIVATE);
			byte[] data = new byte[is.available()];
			is.read(data);
			os.write(data);

			is.close();
			os.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Changing dperflock_boot makes sure the module file chosen in onCreate exists and is
		// executable.
		if (key.equals("dperflock_boot")) {
			File dperflockFile = new File(Helpers.DATA, mPerflockModule);
			if (!dperflockFile.exists()) {
				transferAsset(mPerflockModule, mPerflockModule);
				ShellCommand cmd = new ShellCommand();
				cmd.su.runWaitFor("chmod 755 " + Helpers.DATA + mPerflockModule);
			}
		}

	}

	/**
	 * Downloads aurl[0] to the file at aurl[1] and publishes whole-number percentages along the
	 * way. It returns null on success or the exception text on failure.
	 */
	public class DownloadFileAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs before the background work starts; showDialog builds pbarDialog through
			// onCreateDialog.
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			// The parent folder is created first so that FileOutputStream can open the target
			// file.
			File dir = new File(aurl[1]).getParentFile();
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			try {
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				int lenghtOfFile = conexion.getContentLength();

				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(aurl[1]);

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// The value is the percentage of the reported length read so far; for example,
					// 3072 bytes of 12288 gives 25.
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				// nothing partial is left on the card to pass for the zip later
				new File(aurl[1]).delete();
				return e.toString();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Runs on the UI thread with the percentage string sent by publishProgress.
			pbarDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/** @param error null after a complete download, else what went wrong */
		@Override
		protected void onPostExecute(String error) {
			// The cached dialog is dropped so the next download builds a fresh bar through
			// onCreateDialog.
			removeDialog(DIALOG_DOWNLOAD_PROGRESS);
			pbarDialog.dismiss();
			if (error != null) {
				Helpers.sendMsg(getApplicationContext(), "Download failed!");
				return;
			}
			Helpers.sendMsg(getApplicationContext(), "Download complete!");
			showDialog(DIALOG_ABOUT_SAFEMODE);
		}
	}
}
