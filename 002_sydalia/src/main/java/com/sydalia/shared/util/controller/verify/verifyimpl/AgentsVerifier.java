/*
 * Checks that every alias and server id in the task parameters can be reached, then that every
 * listed agent is started. For each alias or server id it creates an I3CommunicationVerifier on
 * first use and reuses it afterwards. Each one shares this verifier's cache settings and connect
 * timeout. getStatus and forceGetStatus follow the same flow and differ only in whether the
 * sub-verifiers and the agent list may use cached data. The loaded agent list and the last update
 * time persist between calls. Each stage returns false at its first failure, so later checks are
 * skipped.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.tasks.ProxyAgentsUpdater;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.controller.verify.Verifier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Hashtable;

import org.jdom.Element;

/**
 * The AgentsVerifier checks the aliases and servers of the task parameters
 * with communication verifiers, then checks that all the given agents are up and running.
 * Agent is considered running only if its status is 'started'.
 */
public class AgentsVerifier extends AbstractVerifier {

    /**
     * Alias to sub-verifier map, filled lazily by getVerifier(String).
     */
    private volatile Hashtable<String, Verifier> m_verifiersByAlias = new Hashtable<String, Verifier>();
    /**
     * Server id to sub-verifier map, filled lazily by getVerifier(int).
     */
    private volatile Hashtable<Integer, Verifier> m_verifiersByServerId= new Hashtable<Integer, Verifier>();

    /**
     * Agent list loaded by getAgentsStatus and reused while the cache is valid.
     */
    private Agents m_agents = null;
    public boolean forceGetStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException {
        boolean result = true;
        
        // Stops at the first unreachable alias. Server ids and agents are then not checked.
        for (String alias : taskParameters.getAliases()) {
            result = result && getVerifier(alias).forceGetStatus(status, taskParameters);
            if (!result) {
                return result;
            }
        }
        
        for (Integer serverId : taskParameters.getServersIds()) {
            result = result && getVerifier(serverId.intValue()).forceGetStatus(status, taskParameters);
            if (!result) {
                return result;
            }
        }

        // Forced mode always reloads the agent list.
        result = getAgentsStatus(status, taskParameters, true);


        return result;
    }

    

    /**
     * Refreshes agent statuses by sending a "get-agents-status" request for this proxy's id. The
     * returned rowset is passed to ProxyAgentsUpdater. Every Throwable is swallowed, so a failure
     * leaves the statuses from the earlier load in place.
     */
    private void updateStatusCache() {
    	try {
            Requestor requestor = new Requestor("in-agents-simple", "/main");
            Element oneRequest = new Element("req");
            String proxyId = Integer.toString(RegisteredProductInfrastructure.TYPE_FOCAL.getProxyAnywhereInDb().getId());
            oneRequest.addContent(new Element("source-proxy").setText(proxyId));
            requestor.addRequest("get-agents-status", oneRequest);
            
            ProxyAgentsUpdater agentsUpdater = new ProxyAgentsUpdater();
            
            Element response = requestor.sendRequests();
            agentsUpdater.doWork(response.getChild("response").getChild("rowset"), new Element("requests"));
        } catch (Throwable th) {
        	// errors are ignored, the status is taken from the loaded agents
        }
    }

    public boolean getStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException {
        boolean result = true;
        
        for (String alias : taskParameters.getAliases()) {
            result = result && getVerifier(alias).getStatus(status, taskParameters);
            if (!result) {
                return result;
            }
        }
        
        for (Integer serverId : taskParameters.getServersIds()) {
            result = result && getVerifier(serverId.intValue()).getStatus(status, taskParameters);
            if (!result) {
                return result;
            }
        }

        // Non-forced mode reloads agents only when useCache() reports the cache is no longer
        // usable.
        result = getAgentsStatus(status, taskParameters, false);


        return result;
    }

    private boolean getAgentsStatus(RuleStatus status, TaskParameters taskParameters, boolean force) {
        boolean result = true;
        // With no agent ids, nothing is loaded and the result stays true.
        if (taskParameters.getAgentIds().size() > 0) {
            try {
                if (force || (!useCache())) {
                    m_agents = new Agents();
                    m_agents.loadAll(false, true);
                    // The status refresh is skipped when CommunicationForI3FP.inI3FP is true.
                    if (!CommunicationForI3FP.inI3FP) {    
                        updateStatusCache();
                    }
                    // Stamped only on this path, after loading and refreshing, so the fallback
                    // load below does not restart the cache period.
                    m_lastUpdateTime = System.currentTimeMillis();
                }
                
                // in case useCache returns true although m_agents was never loaded.
                if (m_agents == null) {
                    m_agents = new Agents();
                    m_agents.loadAll(false, true);                    
                }
                    
                for (String agentId : taskParameters.getAgentIds()) {

                    AgentWithStatus agent = m_agents.getAgent(agentId, true);
                    // Overwritten for each agent. After a failure it names the failing agent;
                    // after success it names the last one checked.
                    status.put("ALIAS", agent.getAgentDescription(UiLanguage.DEFAULT));
                    result = result && isAgentStatusOk(status, taskParameters, agent.getStatus().getAgentStatus());
                    if (!result) {
                        return result;
                    }
                }
            } catch (Exception ex) {
                // Any exception from loading or from looking up an agent is recorded and reported
                // as failure.
                status.addException(ex);
                return false;
            }
        }
        return result;
    }

    /**
     * @return true if the agent status is 'started'
     * @throws PssInternalException
     */
    protected boolean isAgentStatusOk(RuleStatus status, TaskParameters taskParameters, AgentStatus agentStatus) throws PssInternalException {
        // Only AgentStatus.START passes. Subclasses can override this to accept other statuses.
        return agentStatus.equals(AgentStatus.START);
    }

    protected boolean doTest(RuleStatus status, TaskParameters taskParameters) {
        // Neither getStatus nor forceGetStatus in this class calls doTest.
        return false;
    }
    

    protected Verifier getVerifier(String key) throws PssInternalException {
        // One sub-verifier per alias, created on first use, so its own cached result is reused on
        // later calls.
        Verifier verifier = m_verifiersByAlias.get(key);
        if (verifier == null) {
            verifier = createNewVerifier(key);
            m_verifiersByAlias.put(key, verifier);
        }
        return verifier;
    }
    
    protected Verifier getVerifier(int serverId) throws PssInternalException {
        // Same lazy creation as for aliases, keyed by server id.
        Verifier verifier = m_verifiersByServerId.get(serverId);
        if (verifier == null) {
            verifier = createNewVerifier(serverId);
            m_verifiersByServerId.put(serverId, verifier);
        }
        return verifier;
    }
    private Verifier createNewVerifier(int serverId) throws PssInternalException {
        I3CommunicationVerifier verifier = new I3CommunicationVerifier();        
        // Passes this verifier to setCacheSettings and its connect timeout to the sub-verifier.
        verifier.setCacheSettings(this);
        verifier.setServerId(serverId);  
        verifier.setConnectTimeOut(m_setConnectTimeOut);
        return verifier;
    }


    private Verifier createNewVerifier(String alias) throws PssInternalException {
        I3CommunicationVerifier verifier = new I3CommunicationVerifier();
        verifier.setCacheSettings(this);
        verifier.setAlias(alias);
        verifier.setConnectTimeOut(m_setConnectTimeOut);
        return verifier;
    }
    
  

}
