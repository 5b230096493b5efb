package com.sydalia.javaperf.install.uninstaller;

/**
 * This class holds the "type" attribute values that pick an uninstall command set in the resource
 * XML.
 */
final class JECOLCmdAttribute {

	/**
	 * This is the last Apptier on a JECOL host.
	 */
	public static final String APPTIER_JECOL = "RemoveLastApptier_JECOL";

	/**
	 * This is the last Apptier on a host whose install type is not JECOL.
	 */
	public static final String APPTIER_FP = "RemoveLastApptier_FP";

	/**
	 * This is any apptier that is not the last apptier.
	 */
	public static final String APPTIER_AGNOSTIC = "RemoveApptier_AGNOSTIC";

	/**
	 * This field is stored but never read in this class.
	 */
	private final UninstallerCommand uninstallerCommand;

	/**
	 * JECOLCmdAttribute constructor
	 * 
	 * @param uninstallerCommand
	 */
	JECOLCmdAttribute(UninstallerCommand uninstallerCommand) {
		this.uninstallerCommand = uninstallerCommand;
	}
}
