package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.AgentsLoadData;
import com.sydalia.infra.agents.core.operation.AgentOperation;
import com.sydalia.infra.agents.core.operation.AgentOperationStart;
import com.sydalia.infra.agents.core.operation.AgentOperationStatus;
import com.sydalia.infra.agents.core.operation.AgentOperationStop;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;

/**
 * An agent of an installation on a server, as loaded from its row of the agents query: the
 * requests sent to it, its last known status and its IVP result.
 */
public abstract class AgentWithStatus {
	/** The service of a server that runs a request of one of its agents. */
	public static final String AGENT_REQUEST_SERVICE = "in-agent-request";
	public static final String ROOT = "agent";

	private Parameters m_row;
	private AgentsLoadData m_data;
	private DbServer m_server;
	private ProductCode m_productCode;
	private InstallationCode m_installationCode;
	/**
	 * Sorted and without duplicates, so an environment that comes from several rows is shown once.
	 */
	private TreeSet<String> m_environments = new TreeSet<String>();
	/** The name shown for the installation; subclasses may replace it. */
	protected String m_installationName;

	/**
	 * Sets the agent from its row: SERVER_ID, SERVER_NAME, PROXY_ID, PROXY_ALIAS, PRODUCT_CODE,
	 * PRODUCT_FOLDER, INSTALLATION_CODE, INSTALLATION_ID and optional ENVIRONMENT_NAME, IVP_TIME and IVP_RESULT.
	 */
	public void initializeAgent(Parameters row, AgentsLoadData data) throws PssInternalException {
		m_row = row;
		m_data = data;
		// Row and data are already set when this load runs, so a failure here leaves the codes and
		// name unset.
		m_server = DbServer.loadById(row.getParameterValueAsInteger("SERVER_ID", true), true);
		m_productCode = getProductCode(row);
		m_installationCode = getInstallationCode(row);
		// Must follow the two lines above: these instance getters return the codes those lines
		// just set.
		m_installationName = ComponentInstallationType.getNiceTranslation(getProductCode(), getInstallationCode(), data.getLanguage());
		// ENVIRONMENT_NAME is optional; a null or empty name adds nothing, so the set may stay
		// empty until setAdditionalEnvironment adds one.
		String environment = row.getParameterValue("ENVIRONMENT_NAME", false);
		if (!new EnhancedString(environment).isEmptyOrNull())
			m_environments.add(environment);
	}

	protected AgentsLoadData getData() {
		return m_data;
	}

	public UiLanguage getLanguage() {
		return m_data.getLanguage();
	}

	// ------------------------------------------------------------------ identity

	public static String getKey(Parameters row) throws PssInternalException {
		return row.getParameterValue("INSTALLATION_ID", true);
	}

	public static InstallationCode getInstallationCode(Parameters row) throws PssInternalException {
		return RegisteredProducts.getInstance().produceInstallation(row.getParameterValue("INSTALLATION_CODE", true));
	}

	public static ProductCode getProductCode(Parameters row) throws PssInternalException {
		return RegisteredProducts.getInstance().produceProduct(row.getParameterValue("PRODUCT_CODE", true));
	}

	/**
	 * @return true when the installation type has an agent per monitored instance
	 */
	public static boolean isPerInstance(DbInstallationType type) throws PssInternalException {
		return type.getPerInstance();
	}

	public String getKey(boolean translateKey) throws PssInternalException {
		return getKey(translateKey, false);
	}

	/**
	 * The key is the installation id; translated, it is the id that the main knows the
	 * installation by. The agent is loaded with the installation's own id, so a reverse
	 * translation leaves it as it is.
	 */
	public String getKey(boolean translateKey, boolean reverseTranslate) throws PssInternalException {
		int id = getInstallationId();
		// Only a plain translation swaps in the translated id; with reverseTranslate the
		// installation's own id is returned whatever translateKey says.
		if (translateKey && !reverseTranslate) {
			id = getInstallation().getTranslatedId();
		}
		return Integer.toString(id);
	}

	public int getInstallationId() throws PssInternalException {
		return m_row.getParameterValueAsInteger("INSTALLATION_ID", true);
	}

	public DbInstallation getInstallation() throws PssInternalException {
		return DbInstallation.loadById(getInstallationId(), true);
	}

	public InstallationCode getInstallationCode() {
		return m_installationCode;
	}

	public ProductCode getProductCode() {
		return m_productCode;
	}

	public String getProductFolder() throws PssInternalException {
		return m_row.getParameterValue("PRODUCT_FOLDER", true);
	}

	public TechnologyCode getTechnologyCode() throws PssInternalException {
		return getInstallation().getType().getTechnologyCode();
	}

	public DbServer getServer() {
		return m_server;
	}

	public String getProxyAlias() throws PssInternalException {
		return m_row.getParameterValue("PROXY_ALIAS", false);
	}

	public boolean isWindowsMachine() throws PssInternalException {
		return getServer().getOsFlavor() instanceof OsFlavorWindows;
	}

	/**
	 * @return 0, the agent of the whole installation
	 */
	public int getInstanceId() throws PssInternalException {
		return 0;
	}

	/**
	 * @return the instances that the agent monitors; none by default
	 */
	public Collection<Integer> getRelatedInstancesIds() throws PssInternalException {
		// A new list on each call.
		return new LinkedList<Integer>();
	}

	/**
	 * @return true when the agent belongs to template instances only (and is not shown)
	 */
	public boolean isTemplateRelatedAndUpdate() throws PssInternalException {
		return false;
	}

	/**
	 * @return false for an agent that may not be started or stopped from here
	 */
	public boolean isAllowControl() throws PssInternalException {
		return true;
	}

	/**
	 * @return the values for the resources of the agent's messages
	 */
	public Parameters getResourceParameters() throws PssInternalException {
		Parameters parameters = new Parameters();
		parameters.setParameter("product", getProductCode().getResourceText(getLanguage()));
		parameters.setParameter("installation", m_installationName);
		parameters.setParameter("server", getServer().getName());
		// PROXY_ALIAS is read as optional, so this value may be null.
		parameters.setParameter("proxy", getProxyAlias());
		return parameters;
	}

	protected Parameters getAgentQueryParameters() throws PssInternalException {
		Parameters parameters = new Parameters();
		parameters.setParameter("INSTALLATION_ID", Integer.toString(getInstallationId()));
		return parameters;
	}

	// ------------------------------------------------------------------ display

	public String getAgentDescription(UiLanguage language) throws PssInternalException {
		UiMessage message = new UiMessage(11524, "agent on server");
		message.setParameter("agent", ComponentInstallationType.getNiceTranslation(getProductCode(), getInstallationCode(), language));
		message.setParameter("server", getServer().getName());
		message.setParameter("proxy", getProxyAlias());
		return message.getText(language, false);
	}

	public String getDisplayProduct(boolean includeFolder) throws PssInternalException {
		String product = getProductCode().getResourceText(getLanguage());
		if (includeFolder)
			product = product + " (" + getProductFolder() + ")";
		return product;
	}

	public String getDisplayInstallation() {
		return m_installationName;
	}

	public String getDisplayInstanceName() {
		return "";
	}

	public void setAdditionalEnvironment(String environment) {
		m_environments.add(environment);
	}

	public String getDisplayEnvironments() {
		return new EnhancedSet<String>(m_environments).toNiceString();
	}

	/**
	 * @return the value of a column of the agents' list
	 */
	public String getFieldValue(String fieldName, boolean specialHandleAlerts) throws PssInternalException {
		// These four columns are computed. Any other column is read from the row, and an absent
		// one gives an empty string.
		if (fieldName.equals("STATUS"))
			return getStatus().getStatus();
		if (fieldName.equals("ENVIRONMENT_NAME"))
			return getDisplayEnvironments();
		if (fieldName.equals("INSTALLATION_NAME"))
			return getDisplayInstallation();
		if (fieldName.equals("PRODUCT_NAME"))
			return getDisplayProduct(specialHandleAlerts);
		String value = m_row.getParameterValue(fieldName, false);
		return value == null ? "" : value;
	}

	/**
	 * The agent's own elements; subclasses add theirs.
	 */
	protected String listAgentAdditional(boolean alwaysIncludeInstance) throws PssInternalException {
		return "";
	}

	public Element toXml(boolean includeIvpResult, boolean alwaysIncludeInstance) throws PssInternalException {
		// The agent's elements are built as text and parsed once, so that listAgentAdditional can
		// append raw elements. What it returns must fit inside the root, or the parse fails.
		StringBuffer xml = new StringBuffer("<").append(ROOT).append(">");
		xml.append(XmlStreamWriter.getXmlElement("AGENT_KEY", getKey(false), null, false));
		xml.append(XmlStreamWriter.getXmlElement("SERVER_NAME", getServer().getName(), null, false));
		xml.append(XmlStreamWriter.getXmlElement("SERVER_ID", getServer().getId(), null));
		xml.append(XmlStreamWriter.getXmlElement("PROXY_ID", getServer().getProxy().getId(), null));
		xml.append(XmlStreamWriter.getXmlElement("PROXY_ALIAS", getProxyAlias(), null, false));
		xml.append(XmlStreamWriter.getXmlElement("PRODUCT_CODE", getProductCode(), null));
		xml.append(XmlStreamWriter.getXmlElement("PRODUCT_NAME", getDisplayProduct(false), null, false));
		xml.append(XmlStreamWriter.getXmlElement("INSTALLATION_CODE", getInstallationCode(), null));
		xml.append(XmlStreamWriter.getXmlElement("INSTALLATION_ID", getInstallationId(), null));
		xml.append(XmlStreamWriter.getXmlElement("INSTALLATION_NAME", getDisplayInstallation(), null, false));
		xml.append(listAgentAdditional(alwaysIncludeInstance));
		xml.append("</").append(ROOT).append(">");
		Element result = new XmlBuilder(new EnhancedString(xml.toString()).getInputStream()).getRoot();
		// Status elements are added to the parsed root, after the text parse.
		getStatus().addResultXml(result);
		if (includeIvpResult) {
			// IVP_TIME is 0 when the row has no IVP time.
			result.addContent(new Element("IVP_TIME").setText(Long.toString(getIvpTime())));
			result.addContent(getIvpErrorsAsMessages().toXml("IVP_RESULT", "message"));
		}
		return result;
	}

	// ------------------------------------------------------------------ permissions

	public boolean isViewAllowed(UserPermissionsManager user) throws PssInternalException {
		// Viewing is checked on the proxy of the agent's server, not on the agent or the
		// installation.
		return user.hasPermission(ResourceTypeProxy.getInstance(), getServer().getProxy().getId(),
				new Permission[] { UserPermissionsManager.ADMINISTRATE_VIEW });
	}

	public void verifyPermission(UserPermissionsManager user, Permission permission) throws PssInternalException {
		user.verifyPermission(ResourceTypeProxy.getInstance(), getServer().getProxy().getId(), new Permission[] { permission });
	}

	// ------------------------------------------------------------------ action items

	public ActionItems getActionItems() throws PssInternalException {
		// The items are read once per load and then filtered to this installation. The
		// installation itself is loaded again on each call.
		return m_data.getActionItems().filter(getInstallation());
	}

	/**
	 * A start or stop is refused for an agent that may not be controlled, and a start (the items'
	 * block-start) while a pending blocking action item (or, when forced, any pending item) is open
	 * on the installation, but for the items the caller ignores. From the CLI the refusal is an error.
	 */
	public boolean isAllowed(AgentOperation request, GuiApi guiApi,
			boolean forceCheckOfNonBlockingActionItems, LinkedList<Integer> ignoredBlockingActionItems) throws PssInternalException {
		// Control first: an agent that may not be controlled refuses start and stop, but not other
		// operations.
		if (!isAllowControl() && (request instanceof AgentOperationStart || request instanceof AgentOperationStop))
			return false;
		// Only a start is checked against action items; every other operation is allowed from
		// here.
		if (!(request instanceof AgentOperationStart))
			return true;

		ActionItems items = getActionItems().filterByPending(true);
		// Unless forced, only blocking items can refuse the start.
		if (!forceCheckOfNonBlockingActionItems)
			items = items.filterByBlocking(true);
		for (ActionItem item : items.getItems()) {
			// The ignored list holds item resource codes; null ignores none.
			if (ignoredBlockingActionItems != null && ignoredBlockingActionItems.contains(item.getResource().getCode()))
				continue;
			UiMessage message = new UiMessage(11530, "open action item blocks the agent");
			message.setParameter("agent", getAgentDescription(getLanguage()));
			message.setParameter("action-item", item.getResource().getText(getLanguage(), false));
			// The first item not ignored decides. Outside GUI mode the refusal is thrown with the
			// message; in GUI mode the method only returns false.
			if (!GuiApi.isGuiMode(guiApi))
				throw new InfraException(message);
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------ requests

	/**
	 * Sends the request to the agent (or analyzes the given reply instead) and returns the
	 * handler with the result.
	 */
	public AgentResponse handleRequest(AgentOperation request, Element originalRequest, String alternateAgentResponse) throws PssInternalException {
		AgentResponse response = request.getRequestHandler();
		response.sendAndAnalyze(this, request, originalRequest, alternateAgentResponse);
		return response;
	}

	/**
	 * @return the request as the agent's server runs it: which agent and which operation
	 */
	public Element prepareAgentRequest(AgentOperation request) throws PssInternalException {
		Element data = new Element(ROOT);
		// The untranslated key, the installation's own id.
		data.addContent(new Element("AGENT_KEY").setText(getKey(false)));
		data.addContent(new Element("PRODUCT_FOLDER").setText(getProductFolder()));
		data.addContent(new Element("INSTALLATION_CODE").setText(getInstallationCode().getCode()));
		data.addContent(new Element("OPERATION").setText(request.getRequestCode()));
		return data;
	}

	protected ClientRequestor getRequestor(String msgCode, Integer serverId) throws PssInternalException {
		// The service is addressed to one server, e.g. server 7 gives "/server_id/7". Subclasses
		// may route elsewhere.
		return new ClientRequestor(msgCode, "/server_id/" + serverId);
	}

	/**
	 * @return the agent's reply, read by the request's handler
	 */
	public InputStream prepareAndSendRequest(AgentOperation request) throws PssInternalException {
		ClientRequestor requestor = getRequestor(AGENT_REQUEST_SERVICE, getServer().getId());
		// The wait comes from the operation, 120000 ms unless it overrides getRequestTimeout.
		requestor.setTimeout(request.getRequestTimeout());
		ClientData data = new ClientData(new Document(prepareAgentRequest(request)));
		data = requestor.sendAndReceive(data);
		return data.getReturnedInputStream();
	}

	// ------------------------------------------------------------------ status

	/**
	 * @return the last status read from the agent; UNKNOWN, at time 0, before any
	 */
	public AgentResponseStatus getStatus() throws PssInternalException {
		AgentResponseStatus status = AgentResponseStatus.getCachedAgentStatus(this);
		// A fresh status is returned when none is cached, and it is not put in the cache here.
		if (status == null)
			status = new AgentResponseStatus();
		return status;
	}

	/**
	 * Analyzes a status reply that was got another way, as read at the given time.
	 */
	public void updateStatusWithoutSendingRequest(String agentResponse, long time) throws PssInternalException {
		// The cast holds only while the status operation's handler is an AgentResponseStatus. No
		// original request is passed, so no user permission is involved.
		AgentResponseStatus status = (AgentResponseStatus) handleRequest(new AgentOperationStatus(), null, agentResponse);
		// The given time replaces the one the analysis set.
		status.setStatusTime(time);
	}

	public void updateStatusToUnknown() throws PssInternalException {
		AgentResponseStatus status = AgentResponseStatus.getCachedAgentStatus(this);
		// With no cached status there is nothing to change.
		if (status != null)
			status.setStatus(AgentStatus.UNKNOWN);
	}

	// ------------------------------------------------------------------ IVP

	public long getIvpTime() throws PssInternalException {
		String time = m_row.getParameterValue("IVP_TIME", false);
		if (new EnhancedString(time).isEmptyOrNull())
			return 0;
		// Milliseconds since the epoch, as insertIvp stores them. A value that is not a number
		// throws NumberFormatException.
		return Long.parseLong(time);
	}

	public UiMessages getIvpErrorsAsMessages() throws PssInternalException {
		String result = m_row.getParameterValue("IVP_RESULT", false);
		if (new EnhancedString(result).isEmptyOrNull())
			return new UiMessages();
		// Parsed as insertIvp writes it: an IVP_RESULT root with message children.
		Element xml = new XmlBuilder(new EnhancedString(result).getInputStream()).getRoot();
		return new UiMessages(xml, true, "IVP_RESULT", "message");
	}

	public void insertIvp(UiMessages messages) throws PssInternalException {
		// The old result is deleted first. That delete is bound by installation only, while the
		// insert below also binds the instance id.
		deleteIvp();
		String result = new XmlPrinter(messages.toXml("IVP_RESULT", "message")).toString();
		// One time value goes to both the database and the row, so the two agree.
		long time = System.currentTimeMillis();
		QuickBind bind = new QuickBind();
		bind.add(getInstallation());
		bind.add(getInstanceId());
		bind.add(result);
		bind.add(time);
		I3DbQuery.runAndCheck("InsertAgentIvp", "in_agents.xml", bind.getVariables());
		// The row is updated only after the insert succeeds, so the IVP getters see the new result
		// without a reload. A failed insert leaves the row as it was, though the delete has
		// already run.
		m_row.setParameter("IVP_RESULT", result);
		m_row.setParameter("IVP_TIME", time);
	}

	public void deleteIvp() throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(getInstallation());
		I3DbQuery.runAndCheck("DeleteAgentIvp", "in_agents.xml", bind.getVariables());
	}

	// ------------------------------------------------------------------ logs

	/**
	 * @return the content of a log file of the agent, read from the server that holds it
	 */
	public InputStream getLogFile(String file, int serverId) throws PssInternalException {
		// The server is given separately and need not be the agent's own.
		return new FilesHandler(DbServer.loadById(serverId, true)).getFileInputStream(file);
	}
}
