/*
 * Builds an agent that is not backed by a real installation, either from explicit values or from
 * an XML element, and passes both paths through initializeVirtual. initializeVirtual fills a
 * Parameters map with a fixed Windows platform, IVP disabled and proxy alias "none", then hands
 * the map to initializeAgent. The overrides return the stored key and instance name, route
 * requests by server id, prefix the description with "VIRTUAL ", add INSTANCE_NAME to outgoing
 * requests and rename serialized XML to ROOT. IVP insert and delete do nothing and action items
 * are always empty. Related instance ids come only from the XML constructor.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.AgentsLoadData;
import com.sydalia.infra.agents.core.operation.AgentOperation;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessages;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Collection;
import java.util.HashSet;

import org.jdom.Element;

public class AgentVirtual extends AgentWithStatus {

	/**
	 * Root element name given to this agent's XML. IvpFactory.getRequestData renames the agent XML
	 * it sends to the same name.
	 */
	public static final String ROOT = "agent-xml";

	private int m_proxyId;
	private Integer m_instanceId;
	private String m_instanceName;
	private String m_key;
	/**
	 * Filled only by the XML constructor through loadRelatedInstances, so it stays empty for
	 * agents built with the explicit-value constructor.
	 */
	private HashSet<Integer> m_relatedInstancesIds = new HashSet<Integer>();

	public AgentVirtual(Agents agents, String serverAlias, int serverId, ProductCode productCode,
			InstallationCode installationCode, String instanceName, String key, int proxyId,
			Integer instanceId, int installationId) throws PssInternalException {
		initializeVirtual(agents, serverAlias, serverId, productCode, installationCode, instanceName, key, proxyId,
				instanceId, installationId);
	}

	/**
	 * Reads the server, product, installation, instance and proxy values from mandatory child
	 * elements; INSTANCE_ID and INSTALLATION_ID are read as Integer values instead.
	 */
	public AgentVirtual(Element xml) throws PssInternalException {
		RegisteredProducts products = RegisteredProducts.getInstance();
		ProductCode productCode = products.produceProduct(XmlUtility.getChildTextMandatory(xml, "PRODUCT_CODE"));
		InstallationCode installationCode = products.produceInstallation(XmlUtility.getChildTextMandatory(xml, "INSTALLATION_CODE"));

		// Each agent built from XML gets a fresh Agents object rather than one supplied by the
		// caller.
		initializeVirtual(new Agents(), 
						  XmlUtility.getChildTextMandatory(xml, "SERVER_NAME"), 
						  XmlUtility.getChildTextMandatoryAsInt(xml, "SERVER_ID"), 
						  productCode,
						  installationCode, 
						  XmlUtility.getChildTextMandatory(xml, "INSTANCE_NAME"), 
						  XmlUtility.getChildTextMandatory(xml, "AGENT_KEY"),
						  XmlUtility.getChildTextMandatoryAsInt(xml, "PROXY_ID"), 
						  XmlUtility.getChildTextAsInteger(xml, "INSTANCE_ID"), 
						  XmlUtility.getChildTextAsInteger(xml, "INSTALLATION_ID"));
		
		// Must run after initializeVirtual, because the fallback branch reads m_instanceId, which
		// is set there.
		loadRelatedInstances(xml);
	}

	
	/**
	 * If a RELATED_INSTANCES_IDS child exists, its text is parsed into integers. Otherwise the
	 * single instance id is used when non-null. When both are absent, the set stays empty.
	 */
	private void loadRelatedInstances(Element xml) {
		Element related=xml.getChild(AgentPerServer.RELATED_INSTANCES_IDS);
		
		if (related!=null){
			m_relatedInstancesIds.addAll(EnhancedList.fromNiceInteger(related.getText()).getRaw());
		}else if (m_instanceId!=null){
			m_relatedInstancesIds.add(m_instanceId);
		}
	}
	
	/**
	 * Stores the key, instance name, instance id and proxy id in fields before building the
	 * parameter map, then initializes the agent with default-language load data.
	 */
	private void initializeVirtual(Agents agents, String serverAlias, int serverId, ProductCode productCode,
			InstallationCode installationCode, String instanceName, String key, int proxyId,
			Integer instanceId, int installationId) throws PssInternalException {
		m_key = key;
		m_instanceName = instanceName;
		m_instanceId = instanceId;
		m_proxyId = proxyId;

		Parameters map = new Parameters();
		map.setParameter("SERVER_NAME", serverAlias);
		map.setParameter("SERVER_ID", serverId);
		map.setParameter("PRODUCT_CODE", productCode);
		map.setParameter("PRODUCT_FOLDER", productCode.getProductFolder());
		// The platform flavor and OS type are always Windows, whatever the input values.
		map.setParameter("SERVER_PLATFORM_FLAVOR", new OsFlavorWindows());
		map.setParameter("SERVER_PLATFORM_OS", new OsTypeWindows());
		map.setParameter("INSTALLATION_CODE", installationCode);
		map.setParameter("INSTALLATION_ID", installationId);
		// IVP use is set to "F" here; deleteIvp and insertIvp are also overridden as no-ops.
		map.setParameter("USE_IVP", "F");
		map.setParameter("PROXY_ALIAS", "none");
		map.setParameter("PROXY_ID", proxyId);
		

		AgentsLoadData data = new AgentsLoadData(UiLanguage.DEFAULT);
		initializeAgent(map, data);
	}

	@Override
	public String getKey(boolean translate) {
		return m_key;
	}

	@Override
	protected ClientRequestor getRequestor(String msgCode, Integer serverId) throws PssInternalException {
		ClientRequestor requestor = new ClientRequestor(msgCode,
				new StringBuffer("/server_id/").append(getServer().getId()).toString());
		return requestor;
	}

	@Override
	public String getAgentDescription(UiLanguage language) throws PssInternalException {
		return new StringBuffer("VIRTUAL ").append(super.getAgentDescription(language)).toString();
	}

	@Override
	public Element prepareAgentRequest(AgentOperation request) throws PssInternalException {
		Element data = super.prepareAgentRequest(request);
		// INSTANCE_NAME is added to the request only when a name was supplied.
		if (m_instanceName != null) {
			data.addContent(new Element("INSTANCE_NAME").setText(m_instanceName));
		}
		return data;
	}

	@Override
	public ActionItems getActionItems() throws PssInternalException {
		return new ActionItems();
	}

	@Override
	public void deleteIvp() throws PssInternalException {
	}

	@Override
	public void insertIvp(UiMessages messages) throws PssInternalException {
	}

	@Override
	public String getDisplayEnvironments() {
		return "";
	}

	@Override
	public String getDisplayInstanceName() {
		return m_instanceName;
	}

	@Override
	public Element toXml(boolean includeIvpResult, boolean alwaysIncludeInstance) throws PssInternalException {
		// Replaces the base element name with ROOT so the output is recognisable as a virtual
		// agent's XML.
		Element result = super.toXml(includeIvpResult, alwaysIncludeInstance);
		result.setName(ROOT);
		return result;
	}

	@Override
	public Collection<Integer> getRelatedInstancesIds() throws PssInternalException {
		// Returns the internal set itself rather than a copy.
		return m_relatedInstancesIds;
	}
	
	@Override
	public boolean isTemplateRelatedAndUpdate() throws PssInternalException {
		// Always reports false, so a virtual agent is never treated as template-related and never
		// pruned.
		return false;
	}

	public int getProxyId() {
		return this.m_proxyId;
	}
}
