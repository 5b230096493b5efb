/*
 * A single static listener relay. The package-private startTask, step and endTask forward to the
 * listener set through the public setter, and do nothing while it is null. A new setter call
 * replaces the previous listener.
 */
package com.sydalia.javaperf.heatseeker.console;

public class ConsoleProgressMessageBus {
	private static ConsoleProgressListener consoleProgressListener;

	public static ConsoleProgressListener getConsoleProgressListener() {
		return consoleProgressListener;
	}

	public static void setConsoleProgressListener(
			ConsoleProgressListener progressListener) {
		consoleProgressListener = progressListener;
	}

	static void startTask(String description, int numSteps) {
		if (consoleProgressListener != null) {
			consoleProgressListener.startTask(description, numSteps);
		}
	}

	static void step(int step, String description) {
		if (consoleProgressListener != null) {
			consoleProgressListener.step(step, description);
		}
	}

	static void endTask() {
		if (consoleProgressListener != null) {
			consoleProgressListener.endTask();
		}
	}
}
