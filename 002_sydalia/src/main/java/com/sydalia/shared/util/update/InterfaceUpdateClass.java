package com.sydalia.shared.util.update;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * A class that an update names to install itself. The framework creates it, initializes it with
 * the update's parameters, asks for its disk space and pre action items, then installs it, or
 * rolls it back when the install fails.
 */
public interface InterfaceUpdateClass {
	/** Package names of the os flavors and types, as InterfaceUpdateServer returns them. */
	public static final String FLAVOR_WIN = "WIN";
	/**
	 * FLAVOR_WIN and TYPE_WIN share the value "WIN"; compare flavors only to FLAVOR_ constants and
	 * types only to TYPE_ constants.
	 */
	public static final String FLAVOR_UNIX = "UNIX";
	public static final String TYPE_WIN = "WIN";
	public static final String TYPE_LINUX = "Linux";

	public void initialize(Element parameters) throws PssInternalException;

	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException;

	public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException;

	public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException;

	/**
	 * The error is the one that ended the install.
	 */
	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities) throws PssInternalException;
}
