package com.sydalia.shared.pw;

/**
 * Tells the PW code whether it runs inside the PW focal point JVM (set by StartWarehouse at
 * start-up) or in another process.
 */
public class PwFocalPointNotifier
{
	/** True once the PW focal point has started in this JVM. */
	public static boolean inPwFP = false;
}
