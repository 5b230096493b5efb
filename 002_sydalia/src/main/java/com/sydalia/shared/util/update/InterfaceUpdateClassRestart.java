package com.sydalia.shared.util.update;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An update class that also restarts what it installed, once the install is done.
 */
public interface InterfaceUpdateClassRestart extends InterfaceUpdateClass {

	/**
	 * Runs after install, with the utilities of the current server.
	 */
	public void restart(InterfaceUpdateClassUtilities utilities) throws PssInternalException;
}
