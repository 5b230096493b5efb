/*
 * Runs the "ivp" operation on every enabled agent. All agents are loaded and the whole list goes
 * to one AgentsController with the startStop flag set.
 */
package com.sydalia.infra.agents.core.tasks;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.AgentsController;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * @see AgentsTask
 * 
 */
public class AgentsTaskIvp extends AgentsTask {

    protected String getName() {
        return("ivp");
    }
    
    public void doWork() throws PssInternalException {
        Agents agents = new Agents();
        agents.loadAll(false, /* exclude disabled */true);
        LinkedList<AgentWithStatus> list = agents.getList();
        new AgentsController(list, "ivp", /* startStop */ true).handleAgents();
    }

}
