package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.ProcessFilter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the processes probe is asked for: the processes that pass the filter (all of them
 * without one) and, on request, their working folders, parent data and environment variables.
 * Sent one request a line: the filter's lines, then GET_WORKING_DIR, GET_PARENT_INFO,
 * GET_PARENT_PWD and one "ENV_VAR name" line for each variable.
 */
public class ProcessesProbeParams implements ProbeParams {

    public static final String GET_WORKING_DIR = "GET_WORKING_DIR";
    public static final String GET_PARENT_INFO = "GET_PARENT_INFO";
    public static final String GET_PARENT_PWD = "GET_PARENT_PWD";
    public static final String ENV_VAR = "ENV_VAR";

    private ProcessFilter m_processFilter;
    private boolean m_workingDir = false;
    private boolean m_parentInfo = false;
    private boolean m_parentPWD = false;
    private Set<String> m_envVars = new LinkedHashSet<String>();

    public void setProcessFilter(ProcessFilter processFilter) {
        m_processFilter = processFilter;
    }

    public ProcessFilter getProcessFilter() {
        return m_processFilter;
    }

    public void setProcessWorkingDirInd() {
        m_workingDir = true;
    }

    public void setParentProcessInfo() {
        m_parentInfo = true;
    }

    public void setParentProcessPWD() {
        m_parentPWD = true;
    }

    public void addEnvVarToGet(String envVar) {
        m_envVars.add(envVar);
    }

    /**
     * The probe always lists processes, so there is always something to ask.
     */
    public boolean isEmpty() {
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (m_processFilter != null) {
            sb.append(m_processFilter.toString());
        }
        appendLine(sb, m_workingDir, GET_WORKING_DIR);
        appendLine(sb, m_parentInfo, GET_PARENT_INFO);
        appendLine(sb, m_parentPWD, GET_PARENT_PWD);
        for (String envVar : m_envVars) {
            appendLine(sb, true, ENV_VAR + " " + envVar);
        }
        return sb.toString();
    }

    private static void appendLine(StringBuffer sb, boolean condition, String line) {
        if (condition) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(line);
        }
    }
}
