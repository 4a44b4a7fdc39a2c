/*
 * SH.runWaitFor starts the shell and reads stderr on a second thread while the calling thread
 * reads stdout. It then waits for the exit and returns both texts with the exit code. Any
 * IOException or interrupt gives a CommandResult with all three fields null, whose success() is
 * false.
 */
package com.valdaza.droidx.overclock;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs shell commands as root: each call starts the su program, writes the command to it and
 * waits for it to end.
 */
public class ShellCommand {
	private static final String TAG = "ShellCommand - ";

	public final SH su = new SH("su");

	/**
	 * The exit code and the output of one command. stdout is null when the command printed
	 * nothing, otherwise its text without the trailing newline.
	 */
	public static class CommandResult {
		public final Integer exit_value;
		public final String stdout;
		public final String stderr;

		CommandResult(Integer exit_value, String stdout, String stderr) {
			this.exit_value = exit_value;
			this.stdout = stdout;
			this.stderr = stderr;
		}

		public boolean success() {
			// A result from a failed start counts as failure here, because the null check comes
			// before the unboxing.
			return exit_value != null && exit_value == 0;
		}
	}

	public static class SH {
		private final String shell;

		public SH(String shell) {
			this.shell = shell;
		}

		public CommandResult runWaitFor(String command) {
			try {
				final Process process = Runtime.getRuntime().exec(shell);
				final String[] err = new String[1];
				// Reading stderr apart from stdout keeps either pipe from filling up and stalling
				// the process while the other is read.
				Thread errReader = new Thread() {
					public void run() {
						err[0] = read(process.getErrorStream());
					}
				};
				errReader.start();
				DataOutputStream toProcess = new DataOutputStream(process.getOutputStream());
				// The trailing exit ends the shell after the command, and closing stdin gives it
				// end of input, so waitFor can return.
				toProcess.writeBytes(command + "\nexit\n");
				toProcess.flush();
				toProcess.close();
				String out = read(process.getInputStream());
				int exit = process.waitFor();
				errReader.join();
				return new CommandResult(exit, out, err[0]);
			} catch (IOException e) {
				Log.e(TAG + "could not run " + shell + ": " + e);
			} catch (InterruptedException e) {
				Log.e(TAG + "interrupted: " + command);
			}
			return new CommandResult(null, null, null);
		}

		private static String read(InputStream in) {
			// Lines are joined with '\n' and the last newline is dropped: output "a\nb\n" gives
			// "a\nb". No output at all gives null rather than an empty string.
			StringBuilder text = null;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					if (text == null) {
						text = new StringBuilder(line);
					} else {
						text.append('\n').append(line);
					}
				}
				reader.close();
			} catch (IOException e) {
				Log.e(TAG + "error reading output: " + e);
			}
			return text == null ? null : text.toString();
		}
	}
}
