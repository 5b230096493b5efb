package com.sydalia.autodiscovery.detectors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

  /**
   * Encapsulates all the processes found on a host.
  * It acts as the root object. 
  */
public class Processes implements Cloneable {

    private Map<Long, Process> m_processes;
    private ProcessFilter m_processFilter;
    private String m_hostName;
	private String m_osType;

    /**
     * Creates a Processes objects.
     * 
     * @param hostName
     *            The host name
     */
    public Processes(String hostName, String osType) {
	m_hostName = hostName;
	m_osType = osType;
	// Insertion order keeps the processes in the order they were added. Adding a PID a second time
	// replaces the entry but keeps its first position.
	m_processes = new LinkedHashMap<Long, Process>();
    }
    
    /**
     * Returns the List of Process object stored in the aggregator. 
     * @return
     *        List of Process objects.
     */
    public List<Process> getProcesses() {
	// Returns a new list, so changes to it do not affect the map.
	List<Process> processesList =  new ArrayList<Process>(m_processes.values());
	return processesList;
    }

    /**
     * 
     * Adds a Process object to the aggregator.
     * @param process - The process object to be added.
     */
    public void addProcess(Process process) {
	// Keyed by PID, so a later process with the same PID replaces the earlier one.
	m_processes.put(new Long(process.getPID()), process);
    }

    /**
     * Sets the process filter that was used for this process aggregator.
     * @param processFilter - The ProcessFilter object
     */
    public void setProcessFilter(ProcessFilter processFilter) {
	m_processFilter = processFilter;
    }
    
    /**
     *  Sets the working directory for a process, given a PID.
     * @param pid - The process pid.
     * @param workingDir - The working directory
     */
    public void addProcessWorkingDir(long pid, String workingDir) {
	// A PID that is not in the map is ignored without error.
	Process tmpProcess = m_processes.get(new Long(pid));
	
	if (tmpProcess != null) {
	    tmpProcess.setWorkingDir(workingDir);
	}
    }
    /**
     * Returns the Process object, indexed by the PID.
     * @param pid The PID
     * @return The Process object
     */
    public Process getProcess(long pid) {
	Process tmpProcess = m_processes.get(new Long(pid));
	return tmpProcess;
    }
    
    /**
     * 
     *  Converts the object to a string.  
     * @return The string representation
     */
    public String toString() {
	StringBuffer sb = new StringBuffer();
	
	sb.append("HostName: ").append(m_hostName);
	sb.append("\nFilter: ").append(m_processFilter);
	sb.append("\nProcesses: ").append(m_processes);
    
	return sb.toString();
    }
    
    /**
     * 
     * @return true if the Processes aggregator is empty.
     */
    public boolean isEmpty() {
	return m_processes.isEmpty();
    }

    /**
     * @return the hostname for the host that was the source of the processes.
     */
    public String getHostName() {
	return m_hostName;
    }
    
    /**
     * @return the OS type for the host that was the source of the processes.
     */
    public String getOsType() {
	return m_osType;
    }
    
	/**
	 * Checks if a parent process exists.
	 * @param process - the process whose parent we are checking.
	 * @return <b>true</b> if the parent process exists and <b>false</b> otherwise.
	 */
	public boolean parentProcessExists(Process process) {
		// Get the parent id
		boolean rc = false;
		// A negative parent PID means no parent, so the result is false.
		long ppid = process.getParentPID();

		// If there is a parent process, then make sure it is in the map
		if (ppid >= 0) {
			// True only if the parent was added to this same collection; a parent that was
			// filtered out gives false.
			rc = m_processes.containsKey(new Long(ppid));
		} else { // No parent was specified so it is not the child of some other process.
		    rc = false;
		}
		
		return rc;
	}
    
}
