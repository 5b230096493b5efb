/*
 * Restarts one agent described by configuration. operate first records the server, product,
 * installation and instance values in status. It then resolves the DbServer: the local one when
 * the name is "localhost", otherwise one loaded by name. Next it builds an Agent, with or without
 * an instance id, and calls restart with the configured timeout. A PssInternalException is stored
 * in status as RESTART_ERROR instead of being thrown.
 */
package com.sydalia.shared.util.controller.verify.operationimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.Operation;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;

public class RestartAgentOperation implements Operation {

    /**
     * Sentinel meaning no instance id was configured. It selects the three-argument Agent
     * constructor.
     */
    protected static final int NO_INSTANCE = -1;

    private String m_serverName;
    private String m_productCode;
    private String m_installationCode;
    private int m_instanceId;
    private long m_timeoutMillis;
    
    public void init(Conf configuration) throws Exception {
        m_serverName = configuration.getString("server-name");
        m_productCode = configuration.getString("product-code");
        m_installationCode = configuration.getString("installation-code");
        // Read as a long and narrowed to int. It stays at -1 when "instance-id" is absent.
        m_instanceId = (int)configuration.getLong("instance-id", NO_INSTANCE);
        // Milliseconds passed to agent.restart. Defaults to 2000 when "stop-timeout" is absent.
        m_timeoutMillis = configuration.getLong("stop-timeout", 2000);        
    }

    public void operate(RuleStatus status, TaskParameters taskParameters) {
        status.put("SERVER_NAME", m_serverName);
        status.put("PRODUCT_CODE", m_productCode);
        status.put("INSTALLATION_CODE", m_installationCode);
        // Stored as null rather than -1 when no instance id is configured.
        status.put("INSTANCE_ID", m_instanceId != NO_INSTANCE ? new Integer(m_instanceId) : null);

        try {
            DbServer dbServer;
            // The match ignores case, so "LOCALHOST" also takes the local server path.
            if (m_serverName.equalsIgnoreCase("localhost")) {
                dbServer = new SiteConfigParms().getLocalDbServer();
            } else {
                // Checked only on the by-name path, right before the global load.
                MainThread.verifyNotMainThread();
                dbServer = DbServer.loadByNameGlobal(m_serverName, false, true);
            }
            Agent agent;
            if (m_instanceId != NO_INSTANCE) {
                agent = new Agent(dbServer, m_productCode, m_installationCode, m_instanceId);
            } else {
                agent = new Agent(dbServer, m_productCode, m_installationCode);
            }
            agent.restart(m_timeoutMillis);
        } catch (PssInternalException x) {
            status.put("RESTART_ERROR", x);
        }
    }
}
