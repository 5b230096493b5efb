/*
 * Answers a filtered-rules request for the SLA type named in the request by supplying the hooks
 * that the RequestGetRulesFiltered base calls. init stores the SLA type, and the technology code,
 * related proxies and entity id are all derived from it, so init has to run before any of the
 * other hooks.
 */
package com.sydalia.infra.applications.requests.sla;

import com.sydalia.infra.applications.core.sla.SlaType;
import com.sydalia.infra.applications.requests.RequestGetRulesFiltered;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetAvailableSlaRulesFiltered extends RequestGetRulesFiltered {

	public static final String REQUEST_CODE = "get-available-rules-filtered";

	/**
	 * Set only by init and null until then.
	 */
	private SlaType m_slaType;

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	protected String getTechnology() throws PssInternalException {
		return m_slaType.getTechnologyCode().getCode();
	}

	@Override
	protected void init(Element request) throws PssInternalException {
		m_slaType = RequestHelper.getSlaType(request);
	}

	@Override
	protected DbProxies getRelatedProxies() throws PssInternalException {
		return DbProxies.loadByTechnology(m_slaType.getTechnologyCode());
	}

	@Override
	protected String getEntityId() {
		return m_slaType.getEntityId();
	}

}
