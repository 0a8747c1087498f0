package com.calrilin;

/**
 * Starts the stand-in servers of stubs/ once per test JVM, through the README's stubs/start.sh.
 * A system property marks the start, since Robolectric loads this class again in each sandbox.
 */
public final class StubServers {
	private StubServers() {
	}

	public static void start() {
		if (System.getProperty("stubs.started") != null) {
			return;
		}
		try {
			Process process = new ProcessBuilder("bash", "stubs/start.sh").inheritIO().start();
			if (process.waitFor() != 0) {
				throw new IllegalStateException("stubs/start.sh failed");
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("stubs.started", "true");
	}
}
