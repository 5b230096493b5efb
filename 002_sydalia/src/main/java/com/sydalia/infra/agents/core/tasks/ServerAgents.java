/*
 * Collects and records the status of all agents on one server as a single pool task. The creator
 * adds agents, the pool calls run, and another thread blocks in waitUntilCompleted until run has
 * finished. If the Controller refuses "Agents" for the server, every agent is set to UNKNOWN.
 * Otherwise one in-server-agents-status request carries a status operation per agent, and each
 * reply element updates the matching agent. A connection failure sets all agents to UNKNOWN and
 * the server's first infrastructure agent to STOP, then rethrows.
 */
package com.sydalia.infra.agents.core.tasks;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.CachedAgents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.operation.AgentOperation;
import com.sydalia.infra.agents.core.operation.AgentOperationStatus;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The status of all agents on a single server  
 *  
 */
public class ServerAgents implements Runnable {
    /**
     * Name of the request element that carries the status cache TTL read from the registry.
     */
    private static final String TTL = "agent-status-cache-ttl";

    private DbServer m_server;
    
    /**
     * Set from the pool thread and read in waitUntilCompleted, both under this object's lock. The
     * notifyAll/wait pair on this object is what wakes the waiter.
     */
    private boolean m_completed = false;
    
    /**
     * Failure caught in run, kept so waitUntilCompleted can rethrow it wrapped when reportErrors
     * is set. It is written before the synchronized block in finally, so the waiter sees it after
     * acquiring the lock.
     */
    private Throwable m_error = null;

    private Agents m_agents; 

    public ServerAgents(DbServer server) throws PssInternalException {
        m_server = server;
        m_agents = new Agents();
    }

    public void add(AgentWithStatus agent) throws PssInternalException {
        m_agents.addAgent(agent);
    }
    
    public void run() {
        // Stays empty if getName itself fails, in which case the log entry carries an empty server
        // name.
        String serverName = "";
        try {                    
            serverName = m_server.getName();
            doWork();
        } catch (Throwable e) {
            m_error = e;
            AgentsLogger.getLogger().log(Level.WARNING, "1001607", "server agents status failure", new Object[]{serverName}, e);
        } finally {
            // The flag is set and notified under the lock the waiter checks it under, so an
            // early notify is not lost.
            synchronized(this) { 
                m_completed = true;
                notifyAll(); 
            }
        }
    }
    
    /**
     * Waits for the task - doesn't return until the task is completed.
     * @param reportErrors - throw exception (caused by server error)
     */
    public void waitUntilCompleted(boolean reportErrors) throws PssInternalException {
        synchronized(this) {
            // The loop guards against wakeups before completion. Interrupts are swallowed, so the
            // wait ends only once run sets the flag.
            while (!m_completed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        if (reportErrors && m_error != null) {
            throw new InfraException(m_error, "error in task");
        }        
    }
    
    public static boolean isServerOk(int serverId) throws PssInternalException {
        TaskParameters params = new TaskParameters();
        params.addServer(serverId);
        // Asks the Controller whether the "Agents" task may run on this single server.
        // ProxyAgentsUpdater uses it too for the proxy's server.
        return(Controller.getInstance().canRun("Agents", params));
    }
    
    private void doWork() throws PssInternalException {
        AgentsLogger.getLogger().fine("server " + m_server.getName() + " starting");
        if (!isServerOk(m_server.getId())) {
            // A skipped server still gets a new status entry for every agent, stamped with the
            // current time.
            updateAllAgentsToUnknown();
            return;
        }
        AgentsLogger.getLogger().fine("server " + m_server.getName() + " ok - sampling agents");
        try {
            Element result = sendRequest();
            analyzeResponse(result);
        } catch (Exception e) {
            // Any failure while sending or parsing is wrapped with the server name and rethrown to
            // run. This includes the connect exception after sendRequest has handled it.
            throw new InfraException(e, "error handling server " + m_server.getName());
        }
        AgentsLogger.getLogger().fine("server " + m_server.getName() + " done");
    }

    /**
     * Prepares the status request of all the agents
     */
    private Document prepareRequest() throws PssInternalException {
        Element root = new Element ("request");
        // The TTL is read again for every request, and a failed lookup propagates before anything
        // is sent.
        long agentStatusCacheTtl = QuickRegistry.getValueLong("/registry/products/infrastructure/agents/settings/agent-status-cache-ttl");
        root.addContent (new Element (TTL).setText(Long.toString(agentStatusCacheTtl)));
        AgentOperation operation = new AgentOperationStatus();
        for (AgentWithStatus agent : m_agents.getList()) {
            // One child element per agent, in the order the agents were added.
            root.addContent(agent.prepareAgentRequest(operation));
        }
        return(new Document(root));
    }
    
    private Element sendRequest() throws PssInternalException {
        ClientRequestor requestor = new ClientRequestor("in-server-agents-status", "/server_id/" + m_server.getId());
        try {
            ClientData clientData = new ClientData(prepareRequest());
            clientData = requestor.sendAndReceive(clientData);
            XmlBuilderTraced builder = new XmlBuilderTraced(clientData.getReturnedInputStream());
            return(builder.getRoot());
        } catch (CommunicationConnectException e) {
            // Setting everything to UNKNOWN first and then marking the listener STOP leaves the
            // listener as the only agent with STOP. The exception is rethrown afterwards.
            updateAllAgentsToUnknown();
            // The listener is down - updating the status to "stopped".
            updateListenerDown(m_server);
            throw(e);
        }
    }

	public static void updateListenerDown(DbServer server) throws PssInternalException {
        // The listener is taken from CachedAgents, not from m_agents, as the first infrastructure
        // agent on this server. LinkedList.getFirst throws NoSuchElementException when there is
        // none.
        Agents agents = CachedAgents.getAllAgentsWithoutTemplate().filterByServer(server.getId()).filterByProduct(RegisteredProductInfrastructure.PRODUCT_CODE);
        AgentWithStatus listener = agents.getList().getFirst();
        String status = "+SUCCESS\n" +
		"+STOP\n";
        listener.updateStatusWithoutSendingRequest(status, System.currentTimeMillis());
	}

    /**
     * Walk over all agents and pass their responses to the agents. 
     */
    private void analyzeResponse(Element response) throws PssInternalException {
        // An error at any level of the reply aborts the whole analysis before any agent is
        // updated.
        XmlAnswer.checkNoErrorAllLevels(response);
        
        for (Object x : response.getChildren()) {
            Element agent = (Element)x;
            analyzeResponseAgent(agent);
        }
    }
    
    private void analyzeResponseAgent(Element response) throws PssInternalException {
        String psControlResult = response.getChildText("STATUS");
        // Agents whose reply has no STATUS child keep their previous status and time.
        if (psControlResult == null) {
            // not sampled - nothing more to do
            return;
        }
        // Once STATUS is present, STATUS_TIME_LONG must be too. A missing or non-numeric value
        // makes Long.parseLong throw NumberFormatException.
        long statusTime = Long.parseLong(response.getChildText("STATUS_TIME_LONG"));
        AgentWithStatus agent = m_agents.getAgentByKey(response);
        agent.updateStatusWithoutSendingRequest(psControlResult, statusTime);
    }

    /*
     * Set all the agents on this server to UNKNOWN
     */
    private void updateAllAgentsToUnknown() throws PssInternalException {
        // One timestamp is shared, so all agents on the server carry the same status time.
        long time = System.currentTimeMillis();
        String result = "+SUCCESS\n+UNKNOWN\n";
        for (AgentWithStatus agent : m_agents.getList()) {
            agent.updateStatusWithoutSendingRequest(result, time);
        }
    }
}
