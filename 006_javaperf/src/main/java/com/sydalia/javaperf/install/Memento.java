package com.sydalia.javaperf.install;

import java.util.List;

/**
 * <p>
 * Describes the recorded state of a task: its description, completion and failure cause.
 * </p>
 */
public interface Memento
{

	/**
	 * Get description of this memento.
	 *
	 * @return the description of this memento object.
	 */
	String getDescription();

	/**
	 * Set description of this memento.
	 *
	 * @param description
	 *            a string containing description of this memento.
	 */
	void setDescription(String description);

	/**
	 * Return whether this Task has successfully completed or not.
	 *
	 * @return true if completed.
	 */
	boolean isTaskCompleted();

	/**
	 * State whether this Task completed or not.
	 *
	 * @param completed
	 *            true if completed
	 */
	void setTaskCompleted(boolean completed);

	/**
	 * Get the failure cause for the task if any...
	 *
	 * @return the failure cause for the task.
	 */
	AbstractMemento.Cause getCause();

	/**
	 * Set the cause of failure for the task.
	 *
	 * @param cause
	 *            the failure cause.
	 */
	void setCause(Throwable cause);

	/**
	 * Report failed commands along with the succeeded ones.
	 *
	 * @param reportedCommands
	 *            executed commands
	 */
	void reportFailure(List reportedCommands);

	/**
	 * Report only the failed commands.
	 *
	 * @param failedCommands
	 *            all failed commands to be reported.
	 */
	void reportFailedCommandsOnly(List failedCommands);

}
