package com.sydalia.javaperf.log;

/**
 * This class is used to store all the information that needs to be shared
 * between logging methods.
 */

public class LoggerDTO {

	/**
	 * This data ThreadLocal variable containes the LoggerPassedData. It allows the
	 * logging strategy to share the access on this data between different actions.
	 */

	private static ThreadLocal data = new ThreadLocal() {
		// Every thread lazily gets its own instance, so logging calls on different threads never
		// share passed data.
		public Object initialValue() {
			return new LoggerPassedData();
		}
	};

	/**
	 * Retrieve the LoggerPassedData object of the current thread.
	 * 
	 * @return LoggerPassedData
	 */
	public static LoggerPassedData getLoggerPassedData() {
		return (LoggerPassedData) data.get();
	}

	/**
	 * Clear all the Passed Data. Create a new LoggerPassedData Object.
	 */
	public static void clearPassedData() {
		// Replaces the instance instead of resetting fields, so a clone or reference held
		// elsewhere keeps its old values.
		data.set(new LoggerPassedData());
	}

}
