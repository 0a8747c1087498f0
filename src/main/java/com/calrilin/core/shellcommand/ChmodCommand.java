package com.calrilin.core.shellcommand;

import android.content.Context;

import java.io.IOException;

public class ChmodCommand extends ShellCommand {

	public ChmodCommand(Context context){
		super(context, "/system/bin/chmod");
	}
	
	/**
	 * 
	 * @param permCode
	 * - code must be specified in numeric form.
	 * @param file
	 * - full path to the file to change permissions for.
	 * @return
	 * - true if the operation was successful.
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public boolean chmod(String permCode, String file) throws IllegalStateException, IOException, InterruptedException {
		clearCommandArgs();
		// Mode first, then path, matching chmod's own order, e.g. "755" then the file.
		addCommandArg(permCode);
		addCommandArg(file);
		
		return run();
	}
	
	/**
	 * Returning 0 tells ShellCommand to extract nothing and run the absolute system path as given.
	 */
	@Override
	public int getRawResourceId() {
		// no binary required.
		return 0;
	}

	@Override
	protected int getVersion() {
		return 0;
	}
}
