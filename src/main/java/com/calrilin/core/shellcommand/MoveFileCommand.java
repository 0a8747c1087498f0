package com.calrilin.core.shellcommand;

import android.content.Context;

import java.io.IOException;

public class MoveFileCommand extends ShellCommand {

	/**
	 * Moves files from one location to another.
	 * 
	 * @throws IllegalStateException
	 */
	public MoveFileCommand(Context context) throws IllegalStateException {
		super(context, "/system/bin/mv");
	}
	
	/**
	 * 
	 * @param source
	 * - absolute path to the source location of the file
	 * @param dest
	 * - absolute path to the destination to move the file to.
	 * @return
	 * - true if command executed successfully; false otherwise.
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public boolean mv(String source, String dest) throws IllegalStateException, IOException, InterruptedException {
		clearCommandArgs();
		// Source must be added before dest to match mv's order; each is passed as one separate
		// argument.
		addCommandArg(source);
		addCommandArg(dest);
		
		return run();
	}

	/**
	 * Returning 0 skips extraction, so the absolute /system/bin/mv path is run as is.
	 */
	@Override
	public int getRawResourceId() {
		// binary works with no executable extracted.
		return 0;
	}

	@Override
	protected int getVersion() {
		return 0;
	}
}
