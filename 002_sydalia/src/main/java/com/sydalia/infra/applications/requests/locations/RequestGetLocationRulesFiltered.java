/*
 * Supplies the location-specific inputs to the shared filtered-rules request. init reads the
 * technology code and entity id from the request, and the getters hand them back to the base
 * class. The candidate proxies are every proxy that DbProxies.loadAll(true) returns, not a proxy
 * tied to the entity.
 */
package com.sydalia.infra.applications.requests.locations;

import com.sydalia.infra.applications.requests.RequestGetRulesFiltered;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestGetLocationRulesFiltered extends RequestGetRulesFiltered {

	public static final String REQUEST_CODE = "get-location-rules-filtered";

	private String m_technology;
	private String m_entityId;

	@Override
	protected String getTechnology() throws PssInternalException {
		return m_technology;
	}

	@Override
	protected void init(Element request) throws PssInternalException {
		// Both values are mandatory, so a request missing either fails in init.
		m_technology = XmlUtility.getChildTextMandatory(request, RequestHelper.TECHNOLOGY_CODE);
		m_entityId = XmlUtility.getChildTextMandatory(request, RequestHelper.ENTITY_ID);
	}

	@Override
	protected DbProxies getRelatedProxies() throws PssInternalException {
		// A location may be bound to any proxy, so all enabled proxies are asked.
		return DbProxies.loadAll(true);
	}

	@Override
	protected String getEntityId() {
		// Returned as the raw text from the request; it is not parsed as a number here.
		return m_entityId;
	}

}
