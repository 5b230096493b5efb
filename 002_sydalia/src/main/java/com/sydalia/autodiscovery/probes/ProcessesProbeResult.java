package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.Process;
import com.sydalia.autodiscovery.detectors.ProcessFilter;
import com.sydalia.autodiscovery.detectors.Processes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstraction that holds he result for a process probe.
 * Result may include the following objects:
 * The processes retrieved from the machine,
 * The process' environment variables and the process' modules
 */
public class ProcessesProbeResult implements ProbeResult {
    /**
     * Holds every process added to this result; the other two maps are kept apart from it and
     * keyed by pid alone.
     */
    private Processes m_processes;
    /**
     * Keyed by boxed pid; getEnvVars returns the stored map itself, so callers that change it
     * change this result.
     */
    private Map<Long, Map<String, String>> m_envVars;
    private Map<Long, List<String>> m_modules;

    /**
     * Creates an empty result
     */
    public ProcessesProbeResult() {
        m_processes = new Processes("", "");
        m_envVars = new HashMap<Long, Map<String, String>>();
        m_modules = new HashMap<Long, List<String>>();
    }

    /**
     * Returns the processes
     *
     * @return - the processes
     */
    public Processes getProcesses() {
        return m_processes;
    }

    /**
     * adds a module to a process
     *
     * @param pid    process ID
     * @param module module name
     */
    public void addModule(long pid, String module) {
        // The list is looked up before the put, so a second module for the same pid joins the list
        // already stored.
        List<String> modulesList = m_modules.get(new Long(pid));

        if (modulesList == null) {
            // First module for this pid; the list is only stored by the addModules call below.
            modulesList = new ArrayList<String>();
        }
        modulesList.add(module);
        // When the list already existed this puts the same list back, which leaves the map
        // unchanged.
        addModules(pid, modulesList);
    }

    /**
     * Adds an environment variable to a process
     *
     * @param pid   process ID
     * @param name  environment variable name
     * @param value environment variable value
     */
    public void addEnvVar(long pid, String name, String value) {
        Map<String, String> envVars = m_envVars.get(new Long(pid));
        if (envVars == null) {
            // First variable for this pid; a repeated name later replaces the earlier value.
            envVars = new HashMap<String, String>();
        }
        envVars.put(name, value);
        addEnvVars(pid, envVars);
    }

    /**
     * Adds environment variables to a process
     *
     * @param pid     process ID
     * @param envVars environment variables
     */
    public void addEnvVars(long pid, Map<String, String> envVars) {
        // Replaces any map stored earlier for this pid rather than merging with it, so variables
        // added before are lost.
        m_envVars.put(new Long(pid), envVars);
    }

    /**
     * Adds modules to a process
     *
     * @param pid     process ID
     * @param modules modules list
     */
    public void addModules(long pid, List<String> modules) {
        // Replaces any list stored earlier for this pid rather than appending to it.
        m_modules.put(new Long(pid), modules);
    }

    /**
     * Adds a process working dir
     *
     * @param pid        process ID
     * @param workingDir working dir
     */
    public void addProcessWorkingDir(long pid, String workingDir) {
        m_processes.addProcessWorkingDir(pid, workingDir);
    }

    /**
     * Adds a process object
     *
     * @param process Process object
     */
    public void addProcess(Process process) {
        m_processes.addProcess(process);
    }

    /**
     * retrieves environment vars for a given process
     *
     * @param pid process ID
     * @return - a mapping between environment var names and values
     */
    public Map<String, String> getEnvVars(long pid) {
        // Returns null, not an empty map, when nothing was recorded for the pid.
        return m_envVars.get(new Long(pid));
    }

    /**
     * Retrieves environment variable for a given process
     *
     * @param pid     process ID
     * @param varName variable name
     * @return - variable value
     */
    public String getEnvVar(long pid, String varName) {
        String rcEnvVar = null;
        Map<String, String> pidMap = m_envVars.get(new Long(pid));
        if (pidMap != null) {
            rcEnvVar = pidMap.get(varName);
        }

        return rcEnvVar;
    }

    /**
     * Retrieves process working dir for a given process
     *
     * @param pid Process ID
     * @return process working dir
     */
    public String getProcessWorkingDir(long pid) {
        String workingDir = null;
        // m_processes is set in the constructor and never reassigned here, so this check guards
        // nothing the shown code can reach.
        if (m_processes != null) {
            Process process = m_processes.getProcess(pid);
            if (process != null) {
                workingDir = process.getWorkingDir();
            }
        }

        return workingDir;
    }

    /**
     * Retrieves a module with a given name for a given process
     *
     * @param pid    process ID
     * @param module module name
     * @return the first module that ends with the given module name for a given pid;
     * Returns null if module was not found
     */
    public String getModule(long pid, String module) {
        String rcModule = null;

        //Retrieve the process modules with the given pid
        List<String> modules = m_modules.get(new Long(pid));

        if (modules != null) {
            int modulesSize = modules.size();
            for (int i = 0; i < modulesSize; i++) {
                String fullPathModule = modules.get(i);
                // Suffix match: "x.dll" also matches a path ending in "libx.dll"; the first hit in
                // insertion order wins.
                if (fullPathModule.endsWith(module)) {
                    rcModule = fullPathModule;
                    break;
                }
            }
        }
        //If not found, rcModule should be null
        return rcModule;
    }

    /**
     * Set the filter to be active on the process beans in the Process beans
     *
     * @param processFilter Process filter bean
     */
    public void setProcessesFilter(ProcessFilter processFilter) {
        m_processes.setProcessFilter(processFilter);
    }

    /**
     * Retrieves a process by its pid
     *
     * @param pid - the pid of a process to return
     * @return a Process for this pid
     */
    public Process getProcess(long pid) {
        return m_processes.getProcess(pid);
    }

    /**
     * Represents the object as string
     *
     * @return the object as string
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("");
        // Sections are appended with no separator between them.
        if (!m_processes.isEmpty()) {
            sb.append("Processes: ").append(m_processes);
        }
        if (!m_envVars.isEmpty()) {
            sb.append("Environment variables: ").append(m_envVars);
        }
        if (!m_modules.isEmpty()) {
            sb.append("Modules: ").append(m_modules);
        }

        return sb.toString();
    }
}
