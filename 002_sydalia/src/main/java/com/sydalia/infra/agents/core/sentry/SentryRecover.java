/*
 * Restarts the sentry on servers whose infrastructure agent reports fault diagnostic 11501, and
 * marks a server broken after repeated restarts. doWork loads all enabled agents, keeps those of
 * the infrastructure product and passes each to handleAgent. Per-server restart counts live in a
 * static table shared by all instances. The broken mark is an empty file named by the server id in
 * BROKEN_FOLDER, so it outlives the process. While that file exists no restart is sent, until the
 * agent reports START again.
 */
package com.sydalia.infra.agents.core.sentry;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.jdom.Element;

public class SentryRecover {
	/**
	 * Server id to the number of faults counted so far. It is static, so counts carry over between
	 * the instances created on each status run.
	 */
	private static volatile Hashtable<Integer, Integer> m_faultCount = new Hashtable<Integer, Integer>();
	private static volatile long m_agentCacheTime;
	private static volatile long m_retriesBeforeBroken;

	private static final String BROKEN_FOLDER = "./products/i3fp/sentry-recovery/broken/";

	public SentryRecover()
	{
		File directory = new File(BROKEN_FOLDER);
		directory.mkdirs();

		try {
			// Both fields are static, so every construction reloads them for all instances. If
			// either lookup throws, both fall back to the defaults of 900000 ms and 3 retries.
			m_agentCacheTime = QuickRegistry.getValueLong("/registry/products/infrastructure/agents/settings/sentry-recovery-cache-ttl");
			m_retriesBeforeBroken = QuickRegistry.getValueLong("/registry/products/infrastructure/agents/settings/sentry-recovery-retries-before-broken");
		} catch (PssInternalException e)
		{
			// get default parameters values in case of problem
			m_agentCacheTime = 900 * 1000; // 15 minutes
			m_retriesBeforeBroken = 3L;
		}
	}

	public void doWork()
	{
		try
		{
			Agents agents = new Agents();
			agents.loadAll(false, true);
			agents = agents.filterByProduct(RegisteredProductInfrastructure.PRODUCT_CODE);

			for (AgentWithStatus agent : agents.getList())
			{
				SentryRecoveryLogger.getLogger().fine("Handling agent: " + agent.getAgentDescription(UiLanguage.DEFAULT));

				handleAgent(agent);
			}
		}
		catch (Exception e)
		{
			SentryRecoveryLogger.getLogger().warning("1002043", e);
		}
	}

	private void handleAgent(AgentWithStatus agent) throws Exception
	{
		AgentResponseStatus agentResponseStatus = agent.getStatus();

		// if cache older than max cache time - do nothing
		if (System.currentTimeMillis() >= agentResponseStatus.getStatusTime() + m_agentCacheTime) {
			return;
		}

		AgentStatus status = agentResponseStatus.getAgentStatus();

		SentryRecoveryLogger.getLogger().fine("Agent status: " + status.getCode());

		if (status.equals(AgentStatus.FAULT))
		{
			if (agentResponseStatus.getDiagnostic()!=null && agentResponseStatus.getDiagnostic().getCode()==11501)
			{
				SentryRecoveryLogger.getLogger().fine("Handling stopped sentry");

				// had we already handled this fault?
				boolean brokenIndicationExists = isBrokenIndicationExists(agent.getServer().getId());
				if (!brokenIndicationExists) {
					// no - handle this here
					handleStoppedSentry(agent.getServer().getId());
				}
			}
		}
		else if (status == AgentStatus.START)
		{
			// A START status resets the count and deletes the broken file, which re-enables
			// automatic restarts for that server.
			clearFault(agent.getServer().getId());
		}
	}

	private void handleStoppedSentry(int serverId) throws Exception
	{
		// The restart is sent before the count is checked. With 3 retries and a fault that
		// persists, calls store 1, 2 and 3, and the fourth call finds 3 >= 3 and creates the
		// broken file. The sentry is therefore restarted four times.
		restartSentry(serverId);

		Integer count = m_faultCount.get(serverId);
		// increase the count of the times the fault occur
		if (count != null) {
			SentryRecoveryLogger.getLogger().fine("Count is: " + count);

			if (count >= m_retriesBeforeBroken) {
				// indicate it's broken
				createBrokenIndication (serverId);

				// remove from count
				m_faultCount.remove(serverId);
			} else {
				// increase count
				count += 1;
			}
		} else
		{
			count = 1;
		}

		m_faultCount.put(serverId, count);
	}

	private boolean isBrokenIndicationExists(int serverId) throws IOException
	{
		return new File(BROKEN_FOLDER + serverId).exists();
	}

	private void createBrokenIndication (int serverId) throws IOException {
		new File(BROKEN_FOLDER + serverId).createNewFile();
	}

	private void clearFault (int serverId) throws IOException {
		if (m_faultCount.containsKey(serverId)) {
			m_faultCount.remove(serverId);
		}

		// File.delete just returns false when no file exists, and the result is ignored, so
		// clearing a server that was never broken does nothing.
		new File(BROKEN_FOLDER + serverId).delete();
	}

	private void restartSentry(int serverId) throws PssInternalException
	{
		// The request is routed to the server through its id path.
		Requestor requestor = new Requestor("in-start-sentry", "/server_id/" + serverId);
		requestor.addRequest("restart-sentry", new Element("restart-sentry"));
		requestor.sendRequests();
	}
}
