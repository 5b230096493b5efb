/*
 * Verifies agents by overriding the per-agent status test that AgentsVerifier uses, so that more
 * states count as passing.
 */
package com.sydalia.shared.pw.controller.verify;

import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.controller.verify.verifyimpl.AgentsVerifier;

public class MultiStatusAgentsVerifier extends AgentsVerifier
{

    /*
     * Accepts agents that are started, in fault or in unknown state.
     */
    protected boolean isAgentStatusOk(RuleStatus status, TaskParameters taskParameters, AgentStatus agentStatus)
    {
        // Only agentStatus decides the result; the rule status and task parameters are ignored.
        if ((agentStatus.equals(AgentStatus.START)) || (agentStatus.equals(AgentStatus.FAULT))
                || (agentStatus.equals(AgentStatus.UNKNOWN)))
        {
            return true;
        }

        // Every other AgentStatus value fails the check.
        return false;

    }

}
