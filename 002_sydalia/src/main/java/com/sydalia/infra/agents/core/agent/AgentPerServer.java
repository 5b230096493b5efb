/*
 * Tracks the instances a server-wide agent monitors, using two maps keyed by instance id: one
 * holds names and one holds technology codes. addMonitoredInstance fills both maps together. The
 * maps then drive the sorted display name, the related-ids XML element and INSTANCE_NAME field
 * lookups. isTemplateRelatedAndUpdate reports true only when every instance is a template;
 * otherwise it removes the template instances from both maps, so later reads see only the
 * remaining ones.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * @description An agent that runs on server, and reports on all installations on the server.
 */
public class AgentPerServer extends AgentWithStatus {
	/**
	 * Used as the XML element name here and also read by AgentVirtual.loadRelatedInstances, so
	 * both sides depend on this one constant.
	 */
	public final static String RELATED_INSTANCES_IDS = "RELATED_INSTANCES_IDS";
	/**
	 * Maps instance id to instance name; its key set is the authoritative list of related instance
	 * ids.
	 */
	private HashMap<Integer, String> m_instancesNames = new HashMap<Integer, String>();
	/**
	 * Holds the same keys as m_instancesNames; every put and remove is made on both maps so the
	 * keys stay in step.
	 */
	private HashMap<Integer, TechnologyCode> m_instancesTechnologies = new HashMap<Integer, TechnologyCode>();

	/**
	 * Returns the map's live key-set view, so ids removed later by removeTemplates also disappear
	 * from a collection obtained earlier.
	 */
	public Collection<Integer> getRelatedInstancesIds() throws PssInternalException {
		return m_instancesNames.keySet();
	}

	public void addMonitoredInstance(Parameters row) throws PssInternalException {
		// Adding the same INSTANCE_ID twice overwrites the earlier name and technology rather than
		// adding a second entry.
		int instanceId = row.getParameterValueAsInteger("INSTANCE_ID", true);
		String instanceName = row.getParameterValue("INSTANCE_NAME", true);
		String technology = row.getParameterValue("TECHNOLOGY_CODE", true);

		m_instancesNames.put(instanceId, instanceName);

		// The raw technology string is converted through the RegisteredProducts registry, so the
		// stored value is the produced TechnologyCode and not the text.
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		m_instancesTechnologies.put(instanceId, technologyCode);
	}

	@Override
	protected Parameters getAgentQueryParameters() throws PssInternalException {
		Parameters queryParameters = super.getAgentQueryParameters();
		// Whatever INSTANCE_ID the base parameters carried is replaced with the literal string
		// "NULL".
		queryParameters.setParameter("INSTANCE_ID", "NULL");
		return queryParameters;
	}

	@Override
	protected String listAgentAdditional(boolean alwaysIncludeInstance) throws PssInternalException {
		StringBuffer result = new StringBuffer();

		// The resulting element order is instance name, empty environment, related ids, then
		// whatever the base class appends.
		if (alwaysIncludeInstance) {
			result.append(XmlStreamWriter.getXmlElement("INSTANCE_NAME", getDisplayInstanceName(), null, false));
			result.append(XmlStreamWriter.getXmlElement("ENVIRONMENT_NAME", "", null, false));
		}

		EnhancedSet<Integer> ids = new EnhancedSet<Integer>(m_instancesNames.keySet());
		String relatedIds = ids.toNiceString();
		result.append(XmlStreamWriter.getXmlElement(RELATED_INSTANCES_IDS, relatedIds, null, false));

		result.append(super.listAgentAdditional(alwaysIncludeInstance));

		return result.toString();
	}

	@Override
	public String getFieldValue(String fieldName, boolean specialHandleAlerts) throws PssInternalException {
		if (fieldName.equals("INSTANCE_NAME")) {
			return getDisplayInstanceName();
		} else {
			return super.getFieldValue(fieldName, specialHandleAlerts);
		}
	}

	/**
	 * Names are sorted before wrapping, so the same set of names yields the same string whatever
	 * the HashMap order; for example, names "b" and "a" are rendered as "a" then "b".
	 */
	public String getDisplayInstanceName() {
		LinkedList<String> instances = new LinkedList<String>();
		instances.addAll(m_instancesNames.values());
		Collections.sort(instances);
		EnhancedSet<String> instancesSet = new EnhancedSet<String>(instances);
		return instancesSet.toNiceString();
	}

	@Override
	public boolean isTemplateRelatedAndUpdate() throws PssInternalException {
		// With no instances, the method returns false at once and nothing is pruned.
		if (m_instancesNames.size() == 0) {
			return false;
		}

		LinkedList<Integer> templatesIds = new LinkedList<Integer>();

		// We check every instance of the agent if it is a template...
		for (Integer instanceId : m_instancesNames.keySet()) {
			String instanceName = m_instancesNames.get(instanceId);
			TechnologyCode technologyCode = m_instancesTechnologies.get(instanceId);

			if (I3Instance.isTemplateInstance(instanceName, technologyCode)) {
				templatesIds.add(instanceId);
			}
		}

		// For example, if all 3 of 3 instances are templates, the method returns true and the maps
		// are unchanged; if 2 of 3 are templates, those 2 are removed, false is returned and 1
		// instance remains.
		if (templatesIds.size() == m_instancesNames.size()) {
			// All the instances are templates
			return true;
		}

		removeTemplates(templatesIds);
		return false;
	}

	/**
	 * Removes each id from both maps so they keep identical key sets.
	 */
	private void removeTemplates(LinkedList<Integer> templatesIds) {
		for (Integer templateId : templatesIds) {
			m_instancesNames.remove(templateId);
			m_instancesTechnologies.remove(templateId);
		}
	}

}
