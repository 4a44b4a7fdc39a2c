/*
 * Resets and inspects the phone tree named by the PHONE environment variable, and drives
 * Robolectric's main looper while app threads run. fresh rebuilds the tree and device state before
 * each test, and read and log read results back. until, settle and quiet poll a condition while
 * idling the main looper; none of them throws on timeout, so a test only sees a timeout through
 * its next assertion.
 */
package com.valdaza.droidx.overclock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

/** Test helper: the stand-in phone that stubs/jvm/bin/java sets up for the test JVM. */
public final class Phone {
	public static final String DIR = System.getenv("PHONE");

	private Phone() {
	}

	/** A phone (a Droid X) as the seed gives it, with empty logs and its SD card in. */
	public static void fresh() {
		// Saves cpu/online in log, wipes everything else under PHONE, copies the seed from
		// stubs/phone under the base directory, then puts online back, so that one file survives
		// resets while the logs start empty.
		String restore = "cd \"$PHONE\" && rm -rf log && mkdir log && cp sys/devices/system/cpu/online log/"
				+ " && find . -mindepth 1 -maxdepth 1 ! -name log -exec rm -rf {} + && cp -a \"$0\"/stubs/phone/. ."
				+ " && mv log/online sys/devices/system/cpu/online";
		try {
			// In sh -c the argument after the script becomes $0, which is how the basedir property
			// reaches the script.
			new ProcessBuilder("sh", "-c", restore, System.getProperty("basedir")).inheritIO().start().waitFor();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		ShadowBuild.setModel("DROIDX");
		insertSdcard();
	}

	/** The SD card is the phone's /sdcard, mounted, as on the phone. */
	public static void insertSdcard() {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A file of the phone, read through the phone's own path. */
	public static String read(String path) {
		try {
			// Any read failure, such as a missing file, gives an empty string, so an absent log
			// reads the same as an empty one.
			return new String(Files.readAllBytes(Paths.get(path))).trim();
		} catch (Exception e) {
			return "";
		}
	}

	/** What a recording stand-in (su, mount, reboot, ...) was asked so far. */
	public static String log(String tool) {
		return read(DIR + "/log/" + tool + ".log");
	}

	public static void clearLogs() {
		File[] logs = new File(DIR, "log").listFiles();
		if (logs != null) for (File f : logs) f.delete();
	}

	/** Waits for the app's worker threads (but the loading bars' ticks) to end, so none outlives its test. */
	public static void quiet() {
		until(() -> {
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				// Threads named Progress and the caller are skipped, so only other threads with
				// app frames on their stack are waited for.
				if (t.getKey() == Thread.currentThread() || t.getKey().getName().equals("Progress")) continue;
				for (StackTraceElement e : t.getValue()) {
					if (e.getClassName().startsWith("com.valdaza.droidx.overclock")) return false;
				}
			}
			return true;
		}, 10000);
	}

	/** Lets worker threads finish and runs what they posted to the main thread. */
	public static void settle(long millis) {
		until(() -> false, millis);
	}

	/** Runs the main thread's work until done holds, for 15 seconds at most. */
	public static void until(BooleanSupplier done) {
		until(done, 15000);
	}

	private static void until(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			if (done.getAsBoolean()) return;
			// Each round idles the main looper by 100 ms of Robolectric time, then sleeps 50 ms of
			// real time so background threads can advance.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		// One last idle runs what was posted after the final check, whether the condition held or
		// not.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
