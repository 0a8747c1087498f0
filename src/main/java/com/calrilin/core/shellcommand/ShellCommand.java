package com.calrilin.core.shellcommand;

import android.content.Context;

import com.calrilin.core.util.FileUtil;
import com.calrilin.core.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Wrapper to process builder to reduce the amount of code repeated in almost
 * every command that we use.
 */
public abstract class ShellCommand {
	/**
	 * Exit codes that run(boolean) compares against the result of waitFor.
	 */
	public static final int COMMAND_SUCCESS = 0;
	public static final int COMMAND_FAILURE = -1;
	/**
	 * Mode applied to extracted binaries: owner rwx, group and others r-x.
	 */
	public static final String PERMISSIONS = "755";

	/** Context used to interact with file system, resources, etc. */
	private Context mContext = null;

	/** The actual command that will be executed */
	private String mCommand = null;

	/** Arguments to the command to be executed; the command itself is the first entry */
	private List<String> mCommandArgs = new ArrayList<String>();

	private Process mProcess = null;
	private ProcessBuilder mProcessBuilder = null;
	private StringBuilder mOutput = new StringBuilder();
	private StringBuilder mErrorOutput = new StringBuilder();
	private boolean mSuccess = false;
	private boolean mIsInstalled = false;

	public ShellCommand(Context cxt, String command) throws IllegalStateException {
		mContext = cxt;

		// Relative names are local binaries, and the version suffix gives each version its own
		// file, e.g. "nice" at version 0 becomes "nicev0". getVersion runs before subclass fields
		// are initialised, so it must return a constant.
		if (!command.startsWith("/")) {
			mCommand = command + "v" + getVersion();
		} else {
			mCommand = command;
		}

		// If install throws, the builder is never created and mIsInstalled stays false, so run()
		// throws IllegalStateException.
		init();
	}

	private void init() {
		try {
			mIsInstalled = install();
		} catch (IOException e) {
			e.printStackTrace();
			Logger.e("ShellCommand", "Failed to install binary!");
			mIsInstalled = false;
			return;
		}

		mProcessBuilder = new ProcessBuilder();
		mProcessBuilder.redirectErrorStream(true);
	}

	private boolean install() throws IOException {
		boolean ret = true;
		File f;

		// are we local?
		if (!mCommand.startsWith("/")) {
			// For example, a files directory ending in /files gives /files/shellcommand/nicev0.
			String localScripts = mContext.getFilesDir() + "/shellcommand";
			f = new File(localScripts);

			// do the localScripts directory.
			if (f.exists()) {
				// if it's not a directory, we need to delete it and create the
				// directory.
				if (!f.isDirectory()) {
					// A plain file at the directory path is removed first so the directory can be
					// created.
					f.delete();
					f.mkdirs();
				}
			} else {
				// create directory.
				f.mkdirs();
			}

			// update to our local path.
			mCommand = String.format(Locale.US, "%s/%s", localScripts, mCommand);
		}

		// create/open file.
		f = new File(mCommand);

		// if it doesn't exist, then we need to install it.
		if (!f.exists()) {
			// Extraction happens only when the file is absent, so an existing copy is never
			// overwritten; only a new getVersion value leads to a fresh copy.
			int resourceId = getRawResourceId();

			// a resource ID of 0 means there is no binary to install; the
			// command is expected to exist on the system.
			if (resourceId > 0) {
				InputStream in = mContext.getResources().openRawResource(resourceId);
				FileOutputStream out = new FileOutputStream(f);
				FileUtil.copyFile(in, out);

				// allow to execute
				ret = fixPermissions();
			}
		}

		// the command itself is the first argument.
		mCommandArgs.add(0, mCommand);

		// This is true unless chmod of a freshly extracted binary failed. By this point the
		// command path is at index 0 of the argument list.
		return ret;
	}

	private boolean fixPermissions() {
		// chmod is absolute and has no resource, so creating it here never triggers another
		// extraction.
		ChmodCommand chmod = new ChmodCommand(mContext);
		try {
			return chmod.chmod(PERMISSIONS, mCommand);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();

		} finally {
			if (chmod.getProcess() != null) {
				chmod.getProcess().destroy();
			}
		}

		// Any exception while running chmod counts as a failed install.
		return false;
	}

	/**
	 * Returns the raw resource ID (R.raw.*) of the binary to install, or 0 if
	 * no binary needs to be installed.
	 * 
	 * @return
	 */
	public abstract int getRawResourceId();
	protected abstract int getVersion();
	
	public String getCommand() {
		return mCommand;
	}
	
	protected ShellCommand addCommandArg(String arg) {
		mCommandArgs.add(arg);
		return this;
	}

	protected ShellCommand addCommandArg(int arg) {
		addCommandArg(String.valueOf(arg));
		return this;
	}

	protected ShellCommand addCommand(float arg) {
		addCommandArg(String.valueOf(arg));
		return this;
	}

	protected List<String> getCommandArgs() {
		return mCommandArgs;
	}

	/**
	 * Re-adds the command at index 0 so the list is still a runnable command line after clearing.
	 */
	protected ShellCommand clearCommandArgs() {
		mCommandArgs.clear();
		mCommandArgs.add(0, mCommand);
		return this;
	}

	/**
	 * @return true for 0; false for any other exit code
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public boolean run() throws IllegalStateException, IOException, InterruptedException {
		return run(true);
	}

	/**
	 * Needs a prior run(). stderr is merged into stdout by the builder, so this stream is normally
	 * empty. Text is appended to what earlier calls read since the last run.
	 */
	public String getErrorOutput() {
		InputStream is = mProcess.getErrorStream();
		String line = null;
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		try {
			while ((line = br.readLine()) != null) {
				mErrorOutput.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return mErrorOutput.toString();
	}

	/**
	 * Needs a prior run(). Reads until the process closes its output and appends to text kept from
	 * earlier calls since the last run.
	 */
	public String getOutput() {
		InputStream is = mProcess.getInputStream();
		String line = null;
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		try {
			while ((line = br.readLine()) != null) {
				mOutput.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return mOutput.toString();
	}

	/**
	 * @param wait
	 * 
	 * @return true for 0; false for any other exit code
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws IllegalStateException
	 */
	public boolean run(boolean wait) throws IOException, InterruptedException, IllegalStateException {
		if (!mIsInstalled) {
			throw new IllegalStateException("Failed to install the binary!  Cannot run!");
		}

		Logger.d("ShellCommand", "Executing: " + this.toString());
		mProcessBuilder.command(mCommandArgs);
		mProcess = mProcessBuilder.start();
		mOutput.setLength(0);
		mErrorOutput.setLength(0);
		
		// With wait false the process keeps running and the result is whatever the previous run
		// left, initially false.
		if(wait) {
			int error = mProcess.waitFor();
	
			// Exit code 0 sets mSuccess; any other exit code, for example 1, clears it.
			switch (error) {
			case COMMAND_FAILURE:
				mSuccess = false;
				break;
			case COMMAND_SUCCESS:
				mSuccess = true;
				break;
			default:
				mSuccess = false;
				break;
			}
		}

		return mSuccess;
	}

	protected Context getContext() {
		return mContext;
	}

	protected Process getProcess() {
		return mProcess;
	}

	protected ProcessBuilder getProcessBuilder() {
		return mProcessBuilder;
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(" ");

		for (String arg : mCommandArgs) {
			ret.append(arg).append(" ");
		}

		// get rid of leading and trailing space.
		return ret.toString().trim();
	}
}
