package com.calrilin.core.shellcommand;

import android.content.Context;

import com.calrilin.core.util.Logger;

import java.io.IOException;

public class PSCommand extends ShellCommand {

	public PSCommand(Context context) {
		super(context, "/system/bin/ps");
	}

	@Override
	public int getRawResourceId() {
		// doesn't require resource because it's a binary on the system.
		return 0;
	}

	/**
	 * Greps for process using 'ps' and string contained in 'stringToFind' param
	 * and returns its PID. If unable to find the PID, it returns 0.
	 * 
	 * @param stringToFind
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws IllegalStateException
	 */
	public int grepPid(String stringToFind) throws IllegalStateException, IOException, InterruptedException {
		int pid = 0;

		// Returns 0 both when ps fails and when no line matches; only the first matching line is
		// used.
		if (run()) {
			String[] lines = getOutput().split("\n");
			for (String line : lines) {
				if (line.contains(stringToFind)) {
					pid = getPid(line);
					break;
				}
			}
		}

		return pid;
	}

	/**
	 * Gets PID from a line return by PS. Returns it as an int. Returns zero on
	 * failure
	 * 
	 * @param line
	 * @return
	 */
	private int getPid(String line) {
		int pid = 0;
		// Runs of spaces are collapsed so columns split cleanly; the second column is read as the
		// PID, e.g. "root  1234  1 ..." gives 1234.
		line = line.trim().replaceAll(" +", " ");
		String tokens[] = line.split(" ");

		// Lines with fewer than two columns, or a non-numeric second column, yield 0.
		if (tokens.length >= 2) {
			try {
				pid = Integer.parseInt(tokens[1]);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e("PSCommand", "Failed to get PID!");
			}
		}

		return pid;
	}

	@Override
	protected int getVersion() {
		return 0;
	}
}
