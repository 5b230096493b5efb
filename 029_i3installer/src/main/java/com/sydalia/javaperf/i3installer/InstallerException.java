package com.sydalia.javaperf.i3installer;

/**
 * Installer failure carrying a severity and a flag that records whether the error has already been
 * reported.
 */
public class InstallerException extends Exception {

	private static final long serialVersionUID = 1L;
	public static final int INFORMATIONAL = 0;
	/**
	 * Only INFORMATIONAL and FATAL are accepted as severities.
	 */
	public static final int FATAL = 1;

	/**
	 * The variable to house the severity of the error.
	 *  
	 */
	int _severity = 0;

	/**
	 * Simple bit denoting if the error has been reported (typically to the
	 * Installer server process).
	 */
	protected boolean errorReported = false;

	public InstallerException() {
		super();
		errorReported = false;
	}

	public InstallerException(boolean hasBeenReported) {
		super();
		errorReported = hasBeenReported;
	}

	public InstallerException(int severity, String msg, boolean hasBeenReported) {
		super(msg);
		// Any other severity is ignored and the default, INFORMATIONAL (0), is kept.
		if (severity == INFORMATIONAL
				|| severity == FATAL)
			_severity = severity;
		errorReported = hasBeenReported;
	}

	public InstallerException(String msg, boolean hasBeenReported) {
		super(msg);
		errorReported = hasBeenReported;
	}

	public InstallerException(String msg) {
		super(msg);
		errorReported = false;
	}

	/**
	 * Getter to return the error's severity.
	 * 
	 * @return int the error severity
	 */
	public int getSeverity() {
		return (_severity);
	}

	/**
	 * Setter to get this exception set-up as having been reported.
	 */
	public void setReported() {
		errorReported = true;
	}

	/**
	 * Getter.
	 * 
	 * @return true if this error has been reported.
	 */
	public boolean hasBeenReported() {
		return (errorReported);
	}
}
