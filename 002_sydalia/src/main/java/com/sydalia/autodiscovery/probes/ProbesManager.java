/*
 * Callers either lend a session, which stays theirs, or give a server id and host name, in which
 * case the factory opens a session that close later hands back. Each typed probe method funnels
 * into runProbe, which sends the params' text under a message code with the configured timeout,
 * logs the answer and gives it to a fresh parser. getProbeOutputStr times every call into per-code
 * totals. After close on an owned session the session field is null, so close belongs after the
 * last probe.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.session.ADTransportSessionFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs the probes of one host through its transport session: each probe is a message code sent
 * with its parameters as text; the probe's parser turns the answer into its result. The time
 * spent is summed by message code.
 */
public class ProbesManager {

    /**
     * Message codes that name each probe to the session; only the processes probe can be sent
     * under another code, through its two-argument overload.
     */
    public static final String PROCESSES_PROBE = "ad-processes-probe";
    public static final String REGISTRY_PROBE = "ad-registry-probe";
    public static final String SERVICES_PROBE = "ad-services-probe";
    public static final String FILES_PROBE = "ad-files-probe";
    public static final String NETSTAT_PROBE = "ad-netstat-probe";
    public static final String LSOF_PROBE = "ad-lsof-probe";
    public static final String SERVER_NAMES_PROBE = "ad-server-names-probe";

    private ADTransportSession m_session;

    /** True when this manager opened the session itself and so hands it back on close. */
    private boolean m_ownsSession;

    /**
     * Milliseconds summed per message code over every call on this manager, failed calls included.
     */
    private Map<String, Long> m_executionTimes = new HashMap<String, Long>();

    public ProbesManager(ADTransportSession session) {
        m_session = session;
        // A lent session is never closed here.
        m_ownsSession = false;
    }

    public ProbesManager(Integer serverId, String hostName) throws PssInternalException {
        // A failure to open the session leaves the constructor as PssInternalException, so no
        // manager exists.
        m_session = ADTransportSessionFactory.createADTransportSession(serverId, hostName);
        m_ownsSession = true;
    }

    public String getTargetHostName() {
        return m_session.getHostName();
    }

    public String getTargetOSType() {
        return m_session.getHostOSType();
    }

    /**
     * @return the milliseconds spent in each probe, by message code
     */
    public Map<String, String> getTotalExecutionTime() {
        // Copies the totals as decimal text, e.g. 120 ms for the files probe becomes
        // "ad-files-probe" -> "120"; callers never get the live map.
        Map<String, String> rc = new HashMap<String, String>();
        for (Iterator<Map.Entry<String, Long>> iter = m_executionTimes.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, Long> entry = iter.next();
            rc.put(entry.getKey(), entry.getValue().toString());
        }
        return rc;
    }

    /**
     * Hands the session back to its pool when this manager opened it.
     */
    public void close() throws ADException {
        // The null check makes a repeated close do nothing.
        if (m_ownsSession && m_session != null) {
            m_session.close();
            m_session = null;
        }
    }

    public String getProbeOutputStr(String msgCode, String input, long timeout) throws ADException {
        long start = System.currentTimeMillis();
        try {
            return m_session.runCommandByMsgCode(msgCode, input, timeout);
        } finally {
            addExecutionTime(msgCode, System.currentTimeMillis() - start);
        }
    }

    public ProcessesProbeResult getProcessesProbeResult(ProcessesProbeParams params) throws ADException {
        return getProcessesProbeResult(params, PROCESSES_PROBE);
    }

    public ProcessesProbeResult getProcessesProbeResult(ProcessesProbeParams params, String msgCode) throws ADException {
        return (ProcessesProbeResult) runProbe(msgCode, params, new ProcessesProbeParser());
    }

    public RegistryProbeResult getRegistryProbeResult(RegistryProbeParams params) throws ADException {
        return (RegistryProbeResult) runProbe(REGISTRY_PROBE, params, new RegistryProbeParser());
    }

    public ServicesProbeResult getServicesProbeResult(ServicesProbeParams params) throws ADException {
        return (ServicesProbeResult) runProbe(SERVICES_PROBE, params, new ServicesProbeParser());
    }

    public FilesProbeResult getFilesProbeResult(FilesProbeParams params) throws ADException {
        return (FilesProbeResult) runProbe(FILES_PROBE, params, new FilesProbeParser());
    }

    public ConnectionProbeResult getNetworkConnectionsProbeResult(NetstatProbeParams params) throws ADException {
        return (ConnectionProbeResult) runProbe(NETSTAT_PROBE, params, new NetstatProbeParser());
    }

    public ConnectionProbeResult getInstanceConnectionsProbeResult(LsofProbeParams params) throws ADException {
        return (ConnectionProbeResult) runProbe(LSOF_PROBE, params, new LSofProbeParser());
    }

    /**
     * Resolves server names, one a line, to IPs; the probe answers "ip name" a line.
     *
     * @return the IP of each server name that was resolved
     */
    public Map<String, String> getIPsForServerNamesProbeResult(String serverNames) throws ADException {
        // The names go out as the raw request text, and the parser below gets null in place of a
        // params object.
        String output = getProbeOutputStr(SERVER_NAMES_PROBE, serverNames, getDefaultTimeout());
        ServerNamesProbeResult result = (ServerNamesProbeResult) new ServerNamesProbeParser().parseProbeOutput(null, output);
        Map<String, String> rc = new HashMap<String, String>();
        // Swaps key and value of the parser's map; if two entries share a value, the one iterated
        // last wins.
        for (Map.Entry<String, String> entry : result.getIPServerNameServers().entrySet()) {
            rc.put(entry.getValue(), entry.getKey());
        }
        return rc;
    }

    private ProbeResult runProbe(String msgCode, ProbeParams params, ProbeParser parser) throws ADException {
        // The request text is the params' toString, e.g. a processes request for working folders
        // and the variable PATH sends the filter's lines, then GET_WORKING_DIR and ENV_VAR PATH.
        String output = getProbeOutputStr(msgCode, params.toString(), getDefaultTimeout());
        ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
                "Probe " + msgCode + " on host " + getTargetHostName() + " returned:\n" + output, null);
        // A null answer becomes an empty string so parsers can split it; the processes parser then
        // sees one blank line and skips it.
        return parser.parseProbeOutput(params, output == null ? "" : output);
    }

    private long getDefaultTimeout() {
        // Read from the configuration for each probe rather than kept in a field.
        return ADConfig.getADConfig().getThreadPoolExecuterTaskTimeout();
    }

    private void addExecutionTime(String msgCode, long time) {
        Long total = m_executionTimes.get(msgCode);
        // The first call for a code stores its time and later ones add to it, e.g. 30 then 45 ms
        // leave 75.
        m_executionTimes.put(msgCode, Long.valueOf(total == null ? time : total.longValue() + time));
    }
}
