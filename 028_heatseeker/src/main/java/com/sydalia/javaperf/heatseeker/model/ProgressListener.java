/*
 * Callback that receives a task start with its step count, step updates, then completion.
 */
package com.sydalia.javaperf.heatseeker.model;

public interface ProgressListener {

	public void startTask(String message, int maxStep);
	
	public void step(int currentStep, String message);
	
	public void endTask();

}
