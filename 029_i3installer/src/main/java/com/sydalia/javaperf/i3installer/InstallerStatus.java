package com.sydalia.javaperf.i3installer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Specialized class implementing-somehow-the Singleton pattern to store status
 * data of an installation.
 * <p>
 * The goal of this class is to persist the status of installation processes
 * that are ordered by steps. The status is serialized to the file given to
 * <code>getInstallerStatus()</code>.
 * <p>
 * To use the Singleton pattern correctly, the constructor of this class
 * is private and there is a static method to create/return a single instance of
 * an InstallerStatus object.
 */
public class InstallerStatus implements Serializable {

	/**
	 * Changing the serialized fields without updating this value can break reading status files
	 * written earlier.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The file where this InstallerStatus should be persisted.
	 */
	static transient String _statusFilename = null;
	/**
	 * The single instance of this object that the Installer uses to keep track
	 * of previously completed steps.
	 */
	static transient InstallerStatus _installerStatus = null;
	/**
	 * A flag field used to denote if this object has been persisted to disk.
	 */
	transient boolean _beenPersisted = false;
	/**
	 * Has FPInstaller completed successfully?
	 */
	boolean _fpInstalled = false;
	/**
	 * Has the Collector installer completed successfully?
	 */
	boolean _collectorInstalled = false;

	/**
	 * The last completed step for a PREVIOUS run. Failures at or before this
	 * step are not reported again.
	 */
	int _previousRunLastCompletedStep = -1;
	/**
	 * The completion status for the current program, as denoted by the
	 * completed step.
	 */
	int _thisStep = 0;

	/**
	 * Storage for where the agent was installed.
	 */
	String _installDir = null;

	/**
	 * Public accessor used to return an InstallerStatus object. On the first
	 * call the status is loaded from the given file; if that fails a new
	 * InstallerStatus is created.
	 * <p>
	 * 
	 * @param filename
	 *            The name of the file that the InstallerStatus for this program
	 *            should be stored.
	 * @return An InstallerStatus object denoting what steps in the install
	 *         process have been completed up to this point
	 */
	public static InstallerStatus getInstallerStatus(String filename) {
		// Not synchronized; only the first call's filename is used, and later arguments are
		// ignored.
		if (_installerStatus == null) {
			_statusFilename = filename;
			if (loadStatus() == false) {
				_installerStatus = new InstallerStatus();
			}
		}
		return (_installerStatus);
	}

	/**
	 * Public mutator. Stores the current InstallerStatus to disk unless it
	 * has already been persisted.
	 * 
	 * @exception InstallerException
	 *                If there is an error writing to disk
	 */
	public void saveInstallerStatus() throws InstallerException {
		// Nothing in this class sets _beenPersisted, so each call writes the file again.
		if (_beenPersisted == false) {
			storeStatus();
		}
	}

	/**
	 * Private constructor. Should only be called via the
	 * <code>getInstallerStatus()</code> public accessor during this class's
	 * lifetime.
	 */
	private InstallerStatus() {
	}

	/**
	 * Utility method that serializes this InstallerStatus to the status file.
	 * 
	 * @exception InstallerException
	 *                Thrown if errors occur during writes
	 */
	protected void storeStatus() throws InstallerException {
		ObjectOutputStream oos = null;
		try {
			// remember the current step as the last completed one
			_previousRunLastCompletedStep = _thisStep;

			// reset number of steps completed to 0 for new package
			if (_thisStep == 0) {
				_previousRunLastCompletedStep = -1;
			}
			_thisStep = 0;

			// persist this object
			oos = new ObjectOutputStream(new FileOutputStream(_statusFilename));
			oos.writeObject(this);
			oos.flush();
			oos.close();
			Log.log("Installer status persisted as: " + toString(), "Debug");
		} catch (Exception e) {
			throw new InstallerException("Failed to persist Installer status. "
					+ "Reason: " + e.getMessage());
		}
	}

	/**
	 * Utility method that reads the InstallerStatus from the status file.
	 * 
	 * @return <code>true</code> if the status was loaded
	 */
	protected static boolean loadStatus() {
		ObjectInputStream ois = null;
		boolean success = false;
		try {
			ois = new ObjectInputStream(new FileInputStream(_statusFilename));
			// A file written by an incompatible class version fails here, and a new status is
			// created instead.
			_installerStatus = (InstallerStatus) ois.readObject();
			ois.close();
			success = true;
		} catch (FileNotFoundException fnfe) {
			// do nothing; initialization will happen elsewhere
			// also this is ok since this is not a terminal error
			Log.log("File not found.  Initializing...", "Debug");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (success);
	}

	/**
	 * Accessor to check for completion of a Foundation package install.
	 * 
	 * @return <code>true</code> iff a Foundation install has run
	 *         "successfully"
	 */
	public boolean isFpInstalled() {
		return (_fpInstalled);
	}

	/**
	 * Mutator that sets the denotation of Foundation package installation
	 * complete.
	 */
	public void setFpInstalled(boolean status) {
		_fpInstalled = status;
	}

	/**
	 * Accessor to check for completion of a Collector install.
	 * 
	 * @return <code>true</code> iff a Collector install has run
	 *         "successfully"
	 */
	public boolean isCollectorInstalled() {
		return (_collectorInstalled);
	}

	/**
	 * Mutator that sets the denotation of Collector package installation
	 * complete.
	 */
	public void setCollectorInstalled(boolean status) {
		_collectorInstalled = status;
	}

	/**
	 * Accessor to get the step number that the Installer last completed
	 * successfully.
	 * <p>
	 * This method presumes that individual steps are themselves run
	 * "sequentially" and by extension, once the first step that has not been
	 * completed in a previous run (successfully or no) a re-install may be
	 * performed by starting with this return value's relevant step, since
	 * everything after should not have been completed and any errors may be
	 * live errors needing attention.
	 * 
	 * @return <code>int</code> denoting the step number that was last
	 *         completed
	 */
	public int getCompletionStep() {
		return (_thisStep);
	}

	/**
	 * Mutator to set the installation directory.
	 */
	public void setInstallDir(String installDir) {
		_installDir = installDir;
	}

	/**
	 * Accessor to get the installation directory.
	 * 
	 * @return <code>String</code> denoting the installation directory
	 */
	public String getInstallDir() {
		return (_installDir);
	}

	/**
	 * Mutator used to indicate completion of the current step.
	 */
	public void incrementCompletionStep() {
		// Each completed step raises the count. Example: after three increments, saving stores 3
		// as the previous-run mark.
		_thisStep++;
		Log.log("CompletionStep incremented to : " + _thisStep, "Debug");
	}

	/**
	 * Returns whether a failure is deemed reportable or not. Used to help
	 * the re-runability of a set of exception-possible steps by returning based
	 * on a previously generated status file, if a failure has been reported
	 * before. In essence, if this returns <code>FALSE</code>, then an error
	 * that is being reported currently should not be reported again.
	 */
	public boolean reportableFailure(int currentFailedStep) {
		boolean reportIt = true;

		// With a previous-run mark of 3, failures at steps 0 to 3 are not reported again, while
		// step 4 is; a mark of -1 reports every step.
		if (currentFailedStep <= _previousRunLastCompletedStep) {
			reportIt = false;
		}
		return (reportIt);
	}

	public String toString() {
		StringBuffer string = new StringBuffer("InstallerStatus object:");
		string.append("\n\tfpInstalled: " + _fpInstalled);
		string.append("\n\tcollectorInstalled: " + _collectorInstalled);
		string.append("\n\tpreviousRunLastCompletedStep: "
				+ _previousRunLastCompletedStep);
		// The "nextStep" label shows _thisStep, the number of steps completed in this run.
		string.append("\n\tnextStep: " + _thisStep);
		string.append("\n\tinstallDir: " + _installDir);
		return (string.toString());
	}
}
