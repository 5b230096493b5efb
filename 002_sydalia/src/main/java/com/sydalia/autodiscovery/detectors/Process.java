/*
 * Holds what discovery recorded about one process: its PID, parent PID, owner, command line, name,
 * executable path and working directory. Equality and hashing use only the PID, so two records for
 * the same PID compare equal even when their other fields differ. The working directory passes
 * through setWorkingDir both at construction and on later updates, so every stored path gets the
 * same compaction and error handling.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.shared.util.logger.Level;

import java.io.IOException;

/**
 *
 *   Holds the data pertinent to a single process, such as PID.
 *
 */
public class Process implements Cloneable {
	/**
	 * The only field that equals and hashCode look at.
	 */
	private long m_pid;
	private long m_ppid;
	private String m_user;
	private String m_commandLine;
	private String m_workingDir;
	private String m_processName;
	private String m_executablePath;

	/**
	 * Creates a Process
	 */
	public Process(long pid, long ppid, String user, String cmdLine,
			String dir, String processName, String exePath, String workingDir) {
		m_pid = pid;
		m_ppid = ppid;
		m_user = user;

		m_commandLine = cmdLine;
		m_processName = processName;
		m_executablePath = exePath;

		// Calls the setter rather than assigning the field, so a directory given here is compacted
		// just like one set later.
		setWorkingDir(workingDir);
	}

	public long getPID() {
		return m_pid;
	}

	public String getCommandLine() {
		return m_commandLine;
	}

	public String getWorkingDir() {
		return m_workingDir;
	}

	public String getUser() {
		return m_user;
	}

	public long getParentPID() {
		return m_ppid;
	}

	public String getProcessName() {
		return m_processName;
	}

	/**
	 * Only the PID decides equality, which matches hashCode so that records can be used as hash
	 * keys by PID.
	 */
	public boolean equals(Object obj) {
		boolean rc = false;
		if (obj instanceof Process) {
			Process newProcess = (Process) obj;
			rc = (newProcess.getPID() == m_pid);
		}
		return rc;
	}

	public int hashCode() {
		return new Long(m_pid).hashCode();
	}

	public Object clone() {
		return null;
	}

	public String getExecutablePath() {
		return m_executablePath;
	}

	public void setWorkingDir(String workingDir) {
		// Try to get compact representation of the path
		try {
			// Null and empty paths skip compaction and are stored as given.
			if (workingDir != null && workingDir.length() > 0) {
				workingDir = FileUtils.getCompactPath(workingDir);
			}
		} catch (IOException e) {
			// After logging the IOException, execution falls through, so the uncompacted input is
			// stored.
			ADLogger.focalLogger.log(Level.SEVERE, "1005150", new Object[]{workingDir}, e); 
		}

		m_workingDir = workingDir;
	}

	public void setProcessName(String processName) {
		m_processName = processName;
	}

	/**
	 * Fields are joined with commas in the order pid, ppid, user, name, executable path, working
	 * directory, command line, for example "42,1,root,sshd,/usr/sbin/sshd,/,sshd -D". A null field
	 * prints as "null", and the command line comes last so commas inside it do not shift the
	 * earlier fields.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(m_pid).append(",").append(m_ppid).append(",");
		sb.append(m_user).append(",").append(m_processName).append(",");
		sb.append(m_executablePath).append(",");
		sb.append(m_workingDir).append(",").append(m_commandLine);

		return sb.toString();
	}

}
