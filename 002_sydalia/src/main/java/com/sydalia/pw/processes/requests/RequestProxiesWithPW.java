/*
 * Builds the PW proxies list: the request's requestFrom child picks the permission scope. For
 * requests that are not from the hour group, a USE_PARTITIONS element holding the answer from that
 * proxy's PW is added to each proxy row.
 */
package com.sydalia.pw.processes.requests;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.requests.RequestProxiesRowSet;
import com.sydalia.pw.processes.core.ProxiesWithPw;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class RequestProxiesWithPW extends RequestProxiesRowSet {
	/**
	 * Written by getDbProxies and read by addAdditionalColumns, so getDbProxies must run first.
	 * Once set to true it is never reset.
	 */
	private boolean m_isRequestFromHourGroup = false;
	public static final String USE_PARTITIONS_ELEMENT_NAME = "USE_PARTITIONS";

	@Override
	public DbProxies getDbProxies(int userId) throws PssInternalException {
		DbProxies proxies = null;
		String requestFrom = getRequest().getChildText("requestFrom");
		if (requestFrom != null) {
			// The match ignores case, so HOURGROUP also counts. A missing requestFrom leaves the
			// flag false and keeps the any-resource check.
			if (requestFrom.equalsIgnoreCase("hourGroup")) {
				m_isRequestFromHourGroup = true;
			}
		}
		
		// requests coming from the hour group window don't check the proxy
		// permissions on any resource
		
		proxies = new ProxiesWithPw(userId, !m_isRequestFromHourGroup).getProxies();
		 
		return proxies;
	}

	@Override
	public void addAdditionalColumns(Element proxyXML, DbProxy dbProxy) throws PssInternalException {

		if (!m_isRequestFromHourGroup) {
			Element usePartitionElement = new Element(USE_PARTITIONS_ELEMENT_NAME);
			// This makes one remote request per proxy row.
			boolean usePartition = ProxiesWithPw.isPwUsingPartitions(dbProxy.getId());
			usePartitionElement.setText(Boolean.toString(usePartition));
			proxyXML.addContent(usePartitionElement);
		}
	}
}
