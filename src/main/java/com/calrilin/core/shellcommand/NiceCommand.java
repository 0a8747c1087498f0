package com.calrilin.core.shellcommand;

import android.content.Context;

import com.calrilin.R;

import java.io.IOException;

public class NiceCommand extends ShellCommand {

	public NiceCommand(Context context) {
		// A relative name makes ShellCommand extract R.raw.nice into the app's files directory as
		// "nicev0", with "v" plus getVersion as the suffix.
		super(context, "nice");
	}

	/**
	 * Runs the nice command to change process priority and on which core(s) it
	 * runs. If the affinity mask is below 1, 0x1 is used instead.
	 * 
	 * @param pid
	 * - PID of the process that we are priority-tweaking for.
	 * @param priority
	 * - the priority level to set the task to. -20(VERY high) -
	 * +20(VERY low).
	 * @param affinity
	 * - this is the core affinity mask. 0x1 == core 0, 0x2 == core 1, 0x4
	 * == core 2, 0x8 == core 3, and 0x10 == core 4. These are added up for
	 * multiple core usage.
	 * @return true if command executed successfully; false otherwise.
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public boolean nice(int pid, int priority, int affinity) throws IllegalStateException, IOException,
			InterruptedException {

		clearCommandArgs();
		// a mask below 1 is replaced by core 0 only.
		affinity = (affinity < 1) ? 0x1 : affinity;

		addCommandArg(pid);
		addCommandArg(priority);
		// Values are passed as decimal strings; a mask of 0x6 (cores 1 and 2) becomes "6".
		addCommandArg(affinity);

		return run();
	}

	/**
	 * Runs nice with only the PID and priority, without an affinity mask.
	 * 
	 * @param pid
	 * @param priority
	 * @return
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public boolean nice(int pid, int priority) throws IllegalStateException, IOException, InterruptedException {
		clearCommandArgs();
		addCommandArg(pid);
		addCommandArg(priority);

		return run();
	}

	/**
	 * Runs nice with only the PID, leaving the priority to the binary's default.
	 * 
	 * @param pid
	 * @return
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public boolean nice(int pid) throws IllegalStateException, IOException, InterruptedException {
		clearCommandArgs();
		addCommandArg(pid);

		return run();
	}

	/**
	 * The file name depends on this value, e.g. 1 gives "nicev1", so changing it makes a fresh
	 * copy of the binary get extracted.
	 */
	@Override
	protected int getVersion() {
		return 0;
	}

	@Override
	public int getRawResourceId() {
		return R.raw.nice;
	}
}
