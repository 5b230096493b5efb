/*
 * Holds one process-wide ProgressListener in a static field and forwards task start, step and end
 * calls to it, doing nothing while none is set. Only code in this package can call the forwarding
 * methods.
 */
package com.sydalia.javaperf.heatseeker.model;

public class ProgressMessageBus {

	public static ProgressListener getProgressListener() {
		return progressListener;
	}

	public static void setProgressListener(ProgressListener progressListener) {
		ProgressMessageBus.progressListener = progressListener;
	}

	static void startTask(String message, int maxStep) {
		if (progressListener != null) {
			progressListener.startTask(message, maxStep);
		}
	}

	static void step(int currentStep, String message) {
		if (progressListener != null) {
			progressListener.step(currentStep, message);
		}
	}

	static void endTask() {
		if (progressListener != null) {
			progressListener.endTask();
		}
	}

	private static ProgressListener progressListener;
	
	
}
