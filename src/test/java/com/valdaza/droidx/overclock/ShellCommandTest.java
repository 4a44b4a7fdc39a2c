/*
 * Checks what runWaitFor on ShellCommand's su shell puts in its CommandResult. Output comes back
 * without the last newline, empty output comes back as null, and on failure the result carries the
 * exit code and stderr. The commands also reach Phone's su log and files.
 */
package com.valdaza.droidx.overclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ShellCommand runs its commands through the phone's su (the stand-in under test). */
public class ShellCommandTest {
	private final ShellCommand.SH su = new ShellCommand().su;

	@Test
	public void returnsWhatTheCommandPrintedWithoutTheLastNewline() {
		ShellCommand.CommandResult r = su.runWaitFor("busybox cut -d ' ' -f1 /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
		assertTrue(r.success());
		// Four lines of output; only the trailing newline is dropped and the inner ones stay.
		assertEquals("300000\n600000\n800000\n1000000", r.stdout);
		assertTrue(Phone.log("su").contains("time_in_state"));
	}

	@Test
	public void aCommandThatPrintsNothingGivesNoOutput() {
		ShellCommand.CommandResult r = su.runWaitFor("busybox echo 55 > /proc/overclock/max_rate");
		assertTrue(r.success());
		// Empty output is reported as null, not as an empty string.
		assertNull(r.stdout);
		assertEquals("55", Phone.read("/proc/overclock/max_rate"));
	}

	@Test
	public void aFailingCommandIsNoSuccess() {
		// exit 3 ends the shell with that code after cat fails, so stderr and the exit value come
		// from one command line.
		ShellCommand.CommandResult r = su.runWaitFor("busybox cat /proc/overclock/none; exit 3");
		assertFalse(r.success());
		assertEquals(Integer.valueOf(3), r.exit_value);
		assertTrue(r.stderr.contains("No such file"));
	}
}
