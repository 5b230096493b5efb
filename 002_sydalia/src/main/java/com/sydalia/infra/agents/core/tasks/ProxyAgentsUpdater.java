package com.sydalia.infra.agents.core.tasks;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Updates LCLs on proxy by sending the latest info from the centralLCL
 * 
 * 
 */
public class ProxyAgentsUpdater implements InterfaceRequestXml {
    public static final String REQUEST_CODE = "update-agents-cache";

    /**
     * The proxy on which the LCL is updated
     */
    private DbProxy m_proxy;

    private Agents m_agents;

    /**
     * The proxy is loaded as mandatory, so an unknown proxy id fails here.
     */
    public ProxyAgentsUpdater(int proxyId) throws PssInternalException {
        m_proxy = DbProxy.loadById(proxyId, true /* mandatory */);
        m_agents = new Agents();
    }

    // generic invocation constructor
    public ProxyAgentsUpdater() {
    }

    public void addAgent(AgentWithStatus agent) throws PssInternalException {
        m_agents.addAgent(agent);
    }

    public void update() throws PssInternalException {
        try {
            updateWorker();
        } catch (Exception e) {
            AgentsLogger.getLogger().warning("1001601", "failed updating proxy", new Object[] { m_proxy.getAlias() }, e);
        }
    }

    /**
     * When the proxy's installed focal server cannot run "Agents", nothing is sent and its LCL
     * keeps its older data.
     */
    public void updateWorker() throws PssInternalException {
        if (!ServerAgents.isServerOk(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(m_proxy).getId())) {
            // server is not ok - skip...
            return;
        }
        Requestor requestor = new Requestor("in-agents-simple", m_proxy.getFullName(), m_proxy.getPort());
        requestor.addRequest(REQUEST_CODE, getInput());
        requestor.sendRequests();
    }

    private Element getInput() throws PssInternalException {
        Element input = new Element("root");
        // collect agents details and write them to the proxy
        for (AgentWithStatus agent : m_agents.getList()) {
            AgentResponseStatus agentStatus = agent.getStatus();
            // A statusTime of 0 means the agent was never sampled. Neither that nor a status with
            // an error is forwarded, so the proxy keeps its previous entry.
            if (agentStatus.getStatusTime() == 0 || agentStatus.getResultError() != null) {
                // not updated- nothing to write to the proxy
                continue;
            }
            Element cacheAgent = agentStatus.toXml(/* isHistory */false, /* forProxy */true);
            input.addContent(cacheAgent);
        }
        return (input);
    }

    /**
     * The work on the proxy - write the information into the local LCL
     */
    public void doWork(Element request, Element response) throws Throwable {
        // load the current agents
        Agents agents = new Agents();
        agents.loadAll(false, /* exclude disabled */true);

        Iterator<?> iterator = request.getChildren().iterator();
        while (iterator.hasNext()) {
            Element agentXml = (Element) iterator.next();
            saveAgentCache(agents, agentXml);
        }
    }

    /**
     * Save the information of a single agent to the local LCL.
     * 
     * @param elem
     */
    private void saveAgentCache(Agents agents, Element elem) throws PssInternalException {
        // save the agent status information to the local LCL
        String agentKey = XmlUtility.getChildTextMandatory(elem, "AGENT_KEY");
        long statusTime = XmlUtility.getChildTextMandatoryAsLong(elem, "STATUS_TIME_LONG");
        String statusXml = XmlUtility.getChildTextMandatory(elem, "STATUS");
        // Wraps the status in the same "+SUCCESS" / "+status" line format that a direct status
        // response uses.
        String status = "+SUCCESS\n" +
                        "+" + statusXml + "\n";
        // The lookup is mandatory, so an agent that is unknown or disabled on the proxy aborts the
        // rest of the batch.
        AgentWithStatus agent = agents.getAgent(agentKey, /* mandatory */ true);
        agent.updateStatusWithoutSendingRequest(status, statusTime);
    }

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
