package com.calrilin.core.shellcommand;

import android.content.Context;

public class RMCommand extends ShellCommand {

	public RMCommand(Context cxt, String pathToRemove) throws IllegalStateException {
		super(cxt, "/system/bin/rm");

		// Flags and path are fixed here, so run() removes this one path recursively without
		// prompting.
		this.addCommandArg("-rf");
		this.addCommandArg(pathToRemove);
	}

	@Override
	public int getRawResourceId() {
		// doesn't require resource because it's a binary on the system.
		return 0;
	}

	@Override
	protected int getVersion() {
		return 0;
	}

}
