package com.sydalia.javaperf.log;

/**
 * Allots the serial number that names a JVM of a server; the logging plug-in provides it.
 */
public interface JVMNamingService {

	/**
	 * Returns the serial number allotted to the given server id, "0" when none could be allotted.
	 */
	public String createEntry(String id);

}
