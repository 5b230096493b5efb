/*
 * Holds a list of agents with their status, built from two query results: a row per agent, and a
 * row per instance that a whole-server agent monitors. Loading picks the agent kind of each row
 * and drops template-related agents unless asked to keep them. Filter methods return new lists
 * that share the load data and the ignore-control-errors flag. The list methods write XML or a
 * paged rowset, and start and stop wrap each agent in an Agent and run them one by one, in list
 * order or its reverse.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.core.agent.AgentBa;
import com.sydalia.infra.agents.core.agent.AgentI3FocalPoint;
import com.sydalia.infra.agents.core.agent.AgentPerInstance;
import com.sydalia.infra.agents.core.agent.AgentPerServer;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * A list of agents: loaded from the agents query (all, or those of a server), filtered, listed,
 * and started or stopped together.
 */
public class Agents {
	/**
	 * Query file of every named query that this class runs.
	 */
	public static final String QUERIES_FILE = "in_agents.xml";
	/**
	 * Name of the request child that carries an agent's key, read by getAgentByKey and getByKeys.
	 */
	public static final String AGENT_KEY = "AGENT_KEY";

	/**
	 * Each agent is initialized with this data when loaded, and filtered lists reuse the same
	 * object.
	 */
	private AgentsLoadData m_data;
	private LinkedList<AgentWithStatus> m_agents = new LinkedList<AgentWithStatus>();
	/**
	 * Passed to each Agent on start and stop, and copied into filtered lists by newList.
	 */
	private boolean m_ignoreControlErrors = false;

	/**
	 * Loads in the default UI language.
	 */
	public Agents() {
		this(new AgentsLoadData(UiLanguage.DEFAULT));
	}

	public Agents(AgentsLoadData data) {
		m_data = data;
	}

	/**
	 * An empty list with the same load data and error flag, so that a filtered list starts and
	 * stops its agents the same way as its source.
	 */
	private Agents newList() {
		Agents agents = new Agents(m_data);
		agents.m_ignoreControlErrors = m_ignoreControlErrors;
		return agents;
	}

	// ------------------------------------------------------------------ load

	/**
	 * Loads the agents of every server.
	 *
	 * @param includeTemplates also the agents that belong to template instances only
	 * @param excludeDisabled without the agents of unmonitored installations
	 */
	public void loadAll(boolean includeTemplates, boolean excludeDisabled) throws PssInternalException {
		// The bound value is the include-disabled flag, the negation of excludeDisabled, and both
		// queries run with the same variables.
		QuickBind bind = new QuickBind();
		bind.add(!excludeDisabled);
		load(I3DbQuery.runAndCheck("GetAgents", QUERIES_FILE, bind.getVariables()),
			I3DbQuery.runAndCheck("GetAgentsMonitoredInstances", QUERIES_FILE, bind.getVariables()), includeTemplates);
	}

	public static Agents loadByServer(DbServer server, boolean excludeDisabled) throws PssInternalException {
		QuickBind bind = new QuickBind();
		// The server is bound first, then the include-disabled flag; load gets includeTemplates
		// false, so template-related agents are never kept here.
		bind.add(server);
		bind.add(!excludeDisabled);
		Agents agents = new Agents();
		agents.load(I3DbQuery.runAndCheck("GetAgentsByServer", QUERIES_FILE, bind.getVariables()),
			I3DbQuery.runAndCheck("GetAgentsMonitoredInstancesByServer", QUERIES_FILE, bind.getVariables()), false);
		return agents;
	}

	/**
	 * The agents in the language of the request.
	 */
	public static Agents getAllByRequest(Element request, boolean excludeDisabled) throws PssInternalException {
		// Template-related agents are left out, and the agents are built in the request's
		// language.
		Agents agents = new Agents(new AgentsLoadData(new UiLanguage(request)));
		agents.loadAll(false, excludeDisabled);
		return agents;
	}

	/**
	 * Makes an agent of each row, of the kind that the row tells, and hands the instances that an
	 * agent of a whole server monitors to it.
	 */
	private void load(Element agentsRows, Element instancesRows, boolean includeTemplates) throws PssInternalException {
		// Keyed by agent key so that instance rows can find their agent; the map keeps the query's
		// row order, and a later row with the same key replaces the agent but keeps the first
		// row's position.
		LinkedHashMap<String, AgentWithStatus> agents = new LinkedHashMap<String, AgentWithStatus>();
		for (Object rowXml : I3DbQuery.getListOfRows(agentsRows)) {
			Parameters row = ParametersXml.produce((Element) rowXml);
			AgentWithStatus agent;
			// The kind checks run in this order and the first match wins; a row that matches none
			// becomes a per-server agent.
			if (AgentBa.isBasicListener(row))
				agent = new AgentBa();
			else if (AgentI3FocalPoint.isI3FocalPoint(row))
				agent = new AgentI3FocalPoint();
			else if (AgentPerInstance.isPerInstance(row))
				agent = new AgentPerInstance();
			else
				agent = new AgentPerServer();
			agent.initializeAgent(row, m_data);
			agents.put(agent.getKey(false), agent);
		}
		for (Object rowXml : I3DbQuery.getListOfRows(instancesRows)) {
			Parameters row = ParametersXml.produce((Element) rowXml);
			// The key is built from the instance row; a row whose agent is missing or not
			// per-server is ignored, since instanceof is false for null.
			AgentWithStatus agent = agents.get(AgentWithStatus.getKey(row));
			if (agent instanceof AgentPerServer)
				((AgentPerServer) agent).addMonitoredInstance(row);
		}
		for (AgentWithStatus agent : agents.values()) {
			// Because of the short-circuit, isTemplateRelatedAndUpdate is called only when
			// templates are to be left out.
			if (!includeTemplates && agent.isTemplateRelatedAndUpdate())
				continue;
			m_agents.add(agent);
		}
	}

	public void addAgent(AgentWithStatus agent) {
		m_agents.add(agent);
	}

	/**
	 * Returns the live list, not a copy, so changes made through it change this object.
	 */
	public LinkedList<AgentWithStatus> getList() {
		return m_agents;
	}

	// ------------------------------------------------------------------ find

	public AgentWithStatus getAgent(String key, boolean mandatory) throws PssInternalException {
		// A linear search in which the first match wins if keys repeat; when none matches, a
		// mandatory lookup throws InfraException and any other returns null.
		for (AgentWithStatus agent : m_agents) {
			if (agent.getKey(false).equals(key))
				return agent;
		}
		if (mandatory)
			throw new InfraException(null, "agent (" + key + ") not found");
		return null;
	}

	public AgentWithStatus getAgentByKey(Element request) throws PssInternalException {
		// The AGENT_KEY child must exist and must name a loaded agent.
		return getAgent(XmlUtility.getChildTextMandatory(request, AGENT_KEY), true);
	}

	/**
	 * @return the agents of every AGENT_KEY of the request
	 */
	public LinkedList<AgentWithStatus> getByKeys(Element request) throws PssInternalException {
		LinkedList<AgentWithStatus> result = new LinkedList<AgentWithStatus>();
		// Keys keep the request's order: a repeated key gives the same agent twice, and any
		// unknown key throws, so no partial list is returned.
		for (Object key : request.getChildren(AGENT_KEY))
			result.add(getAgent(((Element) key).getTextTrim(), true));
		return result;
	}

	// ------------------------------------------------------------------ filters

	public Agents filterByServer(int serverId) throws PssInternalException {
		// The filters keep the source order and share the agent objects with the source list.
		Agents result = newList();
		for (AgentWithStatus agent : m_agents)
			if (agent.getServer().getId() == serverId)
				result.addAgent(agent);
		return result;
	}

	public Agents filterByProxy(int proxyId) throws PssInternalException {
		Agents result = newList();
		for (AgentWithStatus agent : m_agents)
			if (agent.getServer().getProxy().getId() == proxyId)
				result.addAgent(agent);
		return result;
	}

	public Agents filterByProduct(ProductCode productCode) throws PssInternalException {
		Agents result = newList();
		for (AgentWithStatus agent : m_agents)
			if (agent.getProductCode().equals(productCode))
				result.addAgent(agent);
		return result;
	}

	public Agents filterByInstallation(InstallationCode installationCode) throws PssInternalException {
		Agents result = newList();
		for (AgentWithStatus agent : m_agents)
			if (agent.getInstallationCode().equals(installationCode))
				result.addAgent(agent);
		return result;
	}

	/**
	 * @return the agents on the servers of the environment
	 */
	public Agents filterByEnvironment(DbEnvironment environment, DbServers environmentServers) throws PssInternalException {
		Agents result = newList();
		// Compares server ids with each environment server and stops at the first match, so an
		// agent is added once even if its server id is listed twice.
		for (AgentWithStatus agent : m_agents) {
			for (DbServer server : environmentServers) {
				if (server.getId() == agent.getServer().getId()) {
					result.addAgent(agent);
					break;
				}
			}
		}
		return result;
	}

	public Agents filterByUser(Element request) throws PssInternalException {
		return filterByUser(new UserPermissionsManager(request));
	}

	public Agents filterByUser(UserPermissionsManager user) throws PssInternalException {
		Agents result = newList();
		// Only the agents that the user may view are kept.
		for (AgentWithStatus agent : m_agents)
			if (agent.isViewAllowed(user))
				result.addAgent(agent);
		return result;
	}

	// ------------------------------------------------------------------ lists

	public Element toXml(boolean includeIvpResult) throws PssInternalException {
		Element result = new Element("agents");
		// Each agent's XML in list order, with false as the second flag, where listAgents passes
		// true.
		for (AgentWithStatus agent : m_agents)
			result.addContent(agent.toXml(includeIvpResult, false));
		return result;
	}

	/**
	 * Writes the agents that the request's filter, sort and paging select, as a rowset.
	 */
	public void listAgents(Element request, PrintStream out, boolean includeIvpResult) throws PssInternalException {
		// The list is iterated after handleFilterSortAndPaging, so the rows written are the ones
		// it leaves; the info element it may return comes after the rows, inside the same rowset.
		EnhancedList<AgentWithStatus> list = new EnhancedList<AgentWithStatus>(m_agents, new AgentFieldIterface(false));
		Element info = list.handleFilterSortAndPaging(request, true, true, true);
		out.print("<rowset>");
		for (AgentWithStatus agent : list)
			out.print(new XmlPrinter(agent.toXml(includeIvpResult, true)).toString());
		if (info != null)
			out.print(new XmlPrinter(info).toString());
		out.print("</rowset>");
	}

	/**
	 * Writes the distinct values of a column of the agents that the request's filter selects.
	 */
	public void listByColumnName(PrintStream out, Element request, String columnName) throws PssInternalException {
		EnhancedList<AgentWithStatus> list = new EnhancedList<AgentWithStatus>(m_agents, new AgentFieldIterface(false));
		// Called with the last two flags false, where listAgents passes true for all three; the
		// column's values are then printed in the language of the load data.
		list.handleFilterSortAndPaging(request, true, false, false);
		list.printList(out, columnName, m_data.getLanguage(), true);
	}

	// ------------------------------------------------------------------ control

	public void setIgnoreControlErrors(boolean ignore) {
		// Takes effect on the next start or stop, and on lists filtered after this call.
		m_ignoreControlErrors = ignore;
	}

	public void startAndWaitForStatusGuiWrapper(GuiApi guiApi, long maxTimeWaitMillis) throws PssInternalException {
		for (AgentWithStatus agentWithStatus : m_agents) {
			// A new Agent wraps each agent, and agents are handled one after another: the next
			// starts only once the previous call has returned.
			Agent agent = new Agent(agentWithStatus);
			agent.setIgnoreControlErrors(m_ignoreControlErrors);
			agent.startAndWaitForStatusGuiWrapper(guiApi, maxTimeWaitMillis);
		}
	}

	/**
	 * Stops the agents in the reverse order of their start.
	 */
	public void stopAndWaitForStatusGuiWrapper(GuiApi guiApi, long maxTimeWaitMillis) throws PssInternalException {
		// Reverses a copy, so m_agents keeps its order; for agents A, B and C the stops run on C,
		// then B, then A.
		LinkedList<AgentWithStatus> reversed = new LinkedList<AgentWithStatus>(m_agents);
		Collections.reverse(reversed);
		for (AgentWithStatus agentWithStatus : reversed) {
			Agent agent = new Agent(agentWithStatus);
			agent.setIgnoreControlErrors(m_ignoreControlErrors);
			agent.stopAndWaitForStatusGuiWrapper(guiApi, maxTimeWaitMillis);
		}
	}
}
