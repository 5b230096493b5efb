/*
 * Refreshes agent statuses in three ordered steps. First, one ServerAgents task per server queries
 * its agents on a pool, and the caller waits for all of them. Next, each proxy is sent the
 * statuses of the agents on servers behind it. Last, SentryRecover acts on the statuses. Each step
 * loads the enabled agents again on its own.
 */
package com.sydalia.infra.agents.core.tasks;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.AgentsController;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.sentry.SentryRecover;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.TaskPool;

import java.util.HashMap;

/**
 * @see AgentsTask
 * 
 */
public class AgentsTaskStatus extends AgentsTask {

    
    public void doWork() throws PssInternalException {
        // With reportErrors false, a failing server is only logged inside its ServerAgents, so
        // proxy updates and sentry recovery still run.
        doWork(false);
    }
    
    /**
     * @param reportErrors - throw exception in case of error 
     */
    public void doWork(boolean reportErrors) throws PssInternalException {
        // Agents are grouped by server id, so a server gets a task only if it has at least one
        // enabled agent.
        HashMap<Integer, ServerAgents> servers = loadServers();
        sendRequests(reportErrors, servers);
        updateProxies();
        new SentryRecover().doWork();
    }

    /**
     * Runs the status tasks of all servers and waits for them
     */
    private void sendRequests(boolean reportErrors, HashMap<Integer, ServerAgents> servers) throws PssInternalException {
        TaskPool taskPool = AgentsController.createTaskPool("background-threads-pool-size");
        for (ServerAgents server : servers.values()) {
            taskPool.addTask(server);
        }
        // waiting until all completed
        for (ServerAgents server : servers.values()) {
            server.waitUntilCompleted(reportErrors);
        }
        taskPool.stop(0L);
    }
    
    private HashMap<Integer, ServerAgents> loadServers() throws PssInternalException {
        HashMap<Integer, ServerAgents> servers = new HashMap<Integer,ServerAgents>();
        Agents agents = new Agents();
        agents.loadAll(false, /* exclude disabled */true);
        for (AgentWithStatus agent : agents.getList()) {
            ServerAgents srvAgents = servers.get(agent.getServer().getId());
            if (srvAgents == null) {
                srvAgents = new ServerAgents(agent.getServer());
                servers.put(agent.getServer().getId(), srvAgents);
            }
            srvAgents.add(agent);
        }
        return(servers);
    }
    
    protected String getName() {
        return("status");
    }
    
    private void updateProxies() throws PssInternalException {
        HashMap<Integer,ProxyAgentsUpdater> proxiesUpdaters = new HashMap<Integer,ProxyAgentsUpdater>();
        Agents agents = new Agents();
        agents.loadAll(false, /* exclude disabled */true);
        for (AgentWithStatus agent : agents.getList()) {
            // Agents are grouped by the proxy id of their server, with one ProxyAgentsUpdater per
            // proxy. Each updater logs and swallows its own send failure, so one proxy cannot stop
            // the others.
            int agentProxy = agent.getServer().getProxy().getId();
            ProxyAgentsUpdater proxyUpdater = proxiesUpdaters.get(agentProxy);
            if (proxyUpdater == null) {
                proxyUpdater = new ProxyAgentsUpdater(agentProxy);
                proxiesUpdaters.put(agentProxy, proxyUpdater);
            }
            proxyUpdater.addAgent(agent);
        }
        for (ProxyAgentsUpdater proxyUpdater : proxiesUpdaters.values()) {
            proxyUpdater.update();
        }
    }

    /**
     * "manual" invocation of the task.  
     */
    public static void invoke() throws PssInternalException {
        // Goes through the no-argument doWork, so per-server errors are logged, not thrown.
        new AgentsTaskStatus().doWork();
    }
}
