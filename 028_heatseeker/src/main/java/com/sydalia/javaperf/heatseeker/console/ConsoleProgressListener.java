/*
 * Callback interface for reporting the start, steps and end of a task.
 */
package com.sydalia.javaperf.heatseeker.console;

public interface ConsoleProgressListener {
	void startTask(String description, int numSteps);

	void step(int step, String description);

	void endTask();
}
