package com.sydalia.shared.util.communication;

/**
 * Process-wide switches that tools set while they run on the focal point itself: inI3FP makes
 * requests run in this JVM, inMain tells that this JVM is also the main machine.
 */
public class CommunicationForI3FP
{
	/**
	 * Volatile so that a switch set by one thread is seen by all threads.
	 */
	public static volatile boolean inI3FP = false;

	public static volatile boolean inMain = false;
}
