package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.HashSet;

import org.jdom.Element;

/**
 * Base class describing permissions components such as permission type and permission operation.
 */
public abstract class PermissionAbstractComponent {

	protected String			m_dbId;
	protected String			m_value;
	protected String			m_uiReousrceId;
	protected HashSet<String>	m_sources;
	protected boolean			m_appliesOnAll;


	protected PermissionAbstractComponent(String value) {
		init(value, null, "IN");
	}


	protected PermissionAbstractComponent(String value, String uiResourceIdSuffix) {
		init(value, uiResourceIdSuffix, "IN");
	}


	protected PermissionAbstractComponent(Element componentDefinition, String source) {
		init(componentDefinition.getAttributeValue("name"), componentDefinition.getAttributeValue("ui-resource"), source);
	}


	private void init(String value, String uiResourceIdSuffix, String source) {
		// The value is upper-cased so that lookups and equality ignore case.
		m_value = EnhancedString.upper(value);
		if (uiResourceIdSuffix != null)
			m_uiReousrceId = uiResourceIdSuffix;
		else
			m_uiReousrceId = new StringBuffer().append(getUiResourcesPrefix()).append(m_value).toString();

		m_sources = new HashSet<String>();
		m_sources.add(source);
		// Components built in code use source "IN" and apply on every resource; components read
		// from definitions are limited to their listed sources.
		if (source.equals("IN"))
			m_appliesOnAll = true;
		else
			m_appliesOnAll = false;
	}


	public void addSource(String source) {
		// Once a component applies on all, its sources are never consulted, so adding more would
		// have no effect.
		if (m_appliesOnAll)	// if the component is defined as applying on all, no need to be concerned about other sources.
			return;

		m_sources.add(source);
	}


	public boolean canBeDefinedOnResource(Resource<?> resource) throws PssInternalException {
		if (m_appliesOnAll)
			return true;
		for (TechnologyCode code : resource.getResourceTechnologies()) {
			if (m_sources.contains(code.getCode()))
				return true;
		}
		return false;
	}


	public boolean canBeDefinedOnContext(PermissionResourceContext context) throws PssInternalException {
		if (m_appliesOnAll)
			return true;
		Resource<?> resource = context.getResource();
		// An all-resources context is always accepted, even for a component limited to certain
		// sources.
		if (resource instanceof ResourceAll)
			return true;
		return canBeDefinedOnResource(resource);
	}


	/**
	 * @return Prefix of ui resources id for this component.
	 */
	protected abstract String getUiResourcesPrefix();


	/**
	 * Load to db this component.
	 * 
	 * @return id of component.
	 * @throws PssInternalException in case of failure.
	 */
	protected abstract String loadToDb() throws PssInternalException;


	/**
	 * Copies additional elements that are defined, to the provided component.
	 * 
	 * @param component destination component of copying.
	 * @throws PssInternalException in case of problem in copying.
	 */
	protected abstract void copyAdditionalData(PermissionAbstractComponent component) throws PssInternalException;


	protected void syncToDb() throws PssInternalException {
		// The id is loaded once and then cached; a null result from loadToDb causes another load
		// on the next call.
		if (m_dbId == null)
			m_dbId = loadToDb();
	}


	public boolean equals(String value) {
		value = EnhancedString.upper(value);

		return m_value.equals(value);
	}


	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return m_value.hashCode();
	}


	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object object) {
		// Casts without a type check; equality and hashCode both use only the upper-cased value.
		return equals((PermissionAbstractComponent) object);
	}


	public boolean equals(PermissionAbstractComponent other) {
		return m_value.equals(other.m_value);
	}


	public String getValue() {
		return m_value;
	}


	public String getDbId() throws PssInternalException {
		syncToDb();
		return m_dbId;
	}


	public String toString() {
		return m_value;
	}


	public String getDescription() throws PssInternalException {
		return new UiMessageConstants().getConstant(m_uiReousrceId);
	}

}
