/*
 * Agent tied to one monitored instance on a server. It adds the instance id and name to the
 * inherited agent data, the key, the XML listing, the query parameters, the action items and the
 * permission checks. initializeAgent must run first, since every other method reads the instance
 * fields it fills.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.AgentsLoadData;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.util.Collection;
import java.util.LinkedList;

public class AgentPerInstance extends AgentWithStatus {
	/**
	 * Joins the inherited key to the instance id, for example "12" and 5 give "12__5".
	 */
	public static final String KEY_SEPARATOR = "__";
	public static final String INSTANCE_ID = "INSTANCE_ID";

	private int m_instanceId;
	private String m_instanceName;
	
	
	public String getDisplayInstanceName() {
		return m_instanceName;
	}
	
	@Override
	public Collection<Integer> getRelatedInstancesIds() throws PssInternalException {
		LinkedList<Integer> list = new LinkedList<Integer>();
		list.add(m_instanceId);
		return list;
	}


	@Override
	public void initializeAgent(Parameters row, AgentsLoadData data) throws PssInternalException {
		super.initializeAgent(row, data);
	
		// The name is read as not mandatory, but the id is mandatory, so a row without INSTANCE_ID
		// fails here.
		m_instanceName = row.getParameterValue("INSTANCE_NAME", false);
		m_instanceId = row.getParameterValueAsInteger("INSTANCE_ID", true);
	}
	

	/**
	 * Adds the instance name and id after the parent's XML elements.
	 */
	@Override
	protected String listAgentAdditional(boolean alwaysIncludeInstance)
			throws PssInternalException {
		return new StringBuffer()
			.append(super.listAgentAdditional(alwaysIncludeInstance))
			.append(XmlStreamWriter.getXmlElement("INSTANCE_NAME", getDisplayInstanceName(),null, false))
			.append(XmlStreamWriter.getXmlElement("INSTANCE_ID", m_instanceId,null))
			.toString();
	}

	@Override
	public String getAgentDescription(UiLanguage language)
			throws PssInternalException {
		String agent = ComponentInstallationType.getNiceTranslation(
				getProductCode(), getInstallationCode(), language);
		
		UiMessage message = new UiMessage(
				11525,"agent on server monitoring instance");
		message.setParameter("agent", agent);
		message.setParameter("server", getServer().getName());
		message.setParameter("proxy", getProxyAlias());
		message.setParameter("instance", m_instanceName);
		
		String description = message.getText(language,false);
		
		return description; 
	}
	
	/**
	 * An empty or "0" INSTANCE_ID marks a row that is not per instance, for example "" and "0"
	 * give false and "5" gives true.
	 */
	public static boolean isPerInstance(Parameters row) throws PssInternalException {
		String instanceId = row.getParameterValue("INSTANCE_ID", false);
		if(instanceId.length() == 0 || instanceId.equals("0"))
			return false;
		
		return true;
	}

	/**
	 * Without translation the local instance id is used. With translation, the local id is mapped
	 * to its translated id, or with reverseTranslate a translated id is mapped back to the local
	 * instance through the server's proxy. The id is then added to the parent key after
	 * KEY_SEPARATOR.
	 */
	@Override
	public String getKey(boolean translateKey, boolean reverseTranslate) throws PssInternalException {
		int id = m_instanceId;
		if(translateKey) {
			DbProxy dbProxy = getServer().getProxy();
			if(reverseTranslate) {
				id = DbInstance.loadByProxyAndTranslatedId(dbProxy, m_instanceId, true).getId();
			} else {
				id = DbInstance.loadById(m_instanceId, true).getTranslatedId();
			}
		}
				
		String key = new StringBuffer()
			.append(super.getKey(translateKey, reverseTranslate))
			.append(KEY_SEPARATOR).append(id)
			.toString();
		return key;
	}
	
	/**
	 * Builds the key from a raw row, using the INSTANCE_ID text as it stands with no translation.
	 */
	public static String getKey(Parameters row) throws PssInternalException {
		String instanceId = row.getParameterValue("INSTANCE_ID", false);
		String key = new StringBuffer()
			.append(AgentWithStatus.getKey(row))
			.append(KEY_SEPARATOR).append(instanceId)
			.toString();
		return key;
	}
	
	/**
	 * Gives the same installation__instance shape without an agent, for example (12, 5) gives
	 * "12__5".
	 */
	public static String getKeyByInstallationAndInstance(int installationId, int instanceId) {
		String key = new StringBuffer()
			.append(installationId)
			.append(KEY_SEPARATOR).append(instanceId)
			.toString();
		return key;
	}

	/**
	 * Adds INSTANCE_ID to the parent's query parameters, so queries made with them are narrowed to
	 * this instance.
	 */
	protected Parameters getAgentQueryParameters() throws PssInternalException {
		Parameters queryParameters = super.getAgentQueryParameters();
		queryParameters.setParameter("INSTANCE_ID",Integer.toString(m_instanceId));
		return queryParameters;
	}

	/**
	 * Only INSTANCE_NAME is answered here; every other field goes to the parent.
	 */
	@Override
	public String getFieldValue(String fieldName, boolean specialHandleAlerts) throws PssInternalException {
		if(fieldName.equals("INSTANCE_NAME"))
			return m_instanceName;
		return super.getFieldValue(fieldName, specialHandleAlerts);
	}
	
	public String getInstanceName() {
		return m_instanceName;
	}

	/**
	 * Loads the instance record and keeps only the shared action items that the filter ties to
	 * that instance.
	 */
	@Override
	public ActionItems getActionItems() throws PssInternalException {
		DbInstance dbInstance = DbInstance.loadById(m_instanceId, true);
		return getData().getActionItems().filter(dbInstance);
	}
	
	@Override
	public int getInstanceId() throws PssInternalException {
		return m_instanceId;
	}

	/**
	 * Viewing needs the view-administration permission on this instance resource, not on the
	 * server.
	 */
	@Override
	public boolean isViewAllowed(UserPermissionsManager user)
			throws PssInternalException {
		return user.hasPermission(ResourceTypeInstance.getInstance(), getInstanceId(), 
				new Permission[] { UserPermissionsManager.ADMINISTRATE_VIEW});
	}
	
	@Override
	public void verifyPermission(UserPermissionsManager user, Permission permission)
			throws PssInternalException {
		user.verifyPermission(ResourceTypeInstance.getInstance(), getInstanceId(), 
				new Permission[] { permission });
	}


	/**
	 * True when the instance name and the technology code identify a template instance.
	 */
	public boolean isTemplateRelatedAndUpdate() throws PssInternalException {
		if(I3Instance.isTemplateInstance(m_instanceName, getTechnologyCode()))
			return true;
		
		return false;
	}
	

	/**
	 * Binds the installation first and the instance id second, in that order, to the named delete
	 * query in in_agents.xml.
	 */
	public void deleteIvp() throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(getInstallation());
		bind.add(m_instanceId);
		I3DbQuery.runAndCheck("DeleteAgentPerInstanceIvp","in_agents.xml",bind.getVariables());
	}

}
