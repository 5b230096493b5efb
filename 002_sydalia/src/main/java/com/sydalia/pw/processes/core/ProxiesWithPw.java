/*
 * Answers the permission check for each proxy id by loading the user and testing administrate-view
 * permission, either on any resource or only on the I3 technology, as fixed by the flag given at
 * construction. The proxies themselves come from the ones registered for the PW product code. The
 * static helpers ask one proxy's pw-dbms-connections service whether the PW uses partitions: they
 * send a request built on first use that names USE_PARTITIONS, and return the boolean read from
 * the reply.
 */
package com.sydalia.pw.processes.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.main.core.ProxiesCore;
import com.sydalia.pw.processes.WarehouseLogger;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Document;
import org.jdom.Element;

public class ProxiesWithPw extends ProxiesCore {

	/**
	 * True tests permission on any resource; false narrows the test to the I3 technology.
	 */
	private boolean m_checkPermissionOnAnyResource = false;
	
	private static Document m_usePartitionRequest = null;

	public ProxiesWithPw(int userId, boolean checkPermissionOnAnyResource) {
		super(userId);
		m_checkPermissionOnAnyResource = checkPermissionOnAnyResource;
	}

	@Override
	protected DbProxies loadProxies() throws PssInternalException {
		return DbProxies.loadByProduct(RegisteredProductPw.PRODUCT_CODE, true);
	}

	// --------------------------------------------------------------
	// @description:
	// Checks whether the current user has administrate-view permission on the
	// given proxy, either on any resource or on the I3 technology
	// -----------------------------------------------------------------------------------
	@Override
	protected boolean checkProxyPermissions(int proxyId) throws PssInternalException {
		boolean hasPermissions = false;
		// The user is loaded anew on every call, once per proxy id checked.
		User user = User.loadById(getUserId());
		if (isCheckPermissionOnAnyResource())
			hasPermissions = user.hasPermissionOnAnyResourceSpecificProxy(UserPermissionsManager.ADMINISTRATE_VIEW,
					proxyId);
		else
			hasPermissions = user.hasPermissionOnI3TechnologySpecificProxy(UserPermissionsManager.ADMINISTRATE_VIEW,
					proxyId);
		return hasPermissions;
	}

	public static Document getUsePartitionRequest() {
		// Built on first use and then shared by every later call; it holds request id 1 and the
		// single parameter USE_PARTITIONS.
		if (m_usePartitionRequest == null) {
			Element partitionsElement = new Element("request");
			partitionsElement.setAttribute("id", "1");
			partitionsElement.addContent(new Element("parameter").setText("USE_PARTITIONS"));
			m_usePartitionRequest = new Document(partitionsElement);
		}
		return m_usePartitionRequest;
	}

	public static boolean isPwUsingPartitions(int proxyId) {

		// Starts as true, so any exception from sending the request or reading the reply leaves
		// the answer as partitions in use.
		boolean usePartition = true;
		try {
			// Addresses the proxy by path, so proxy 12 is reached at /proxy/12.
			ClientRequestor requestor = new ClientRequestor("pw-dbms-connections", "/proxy/" + proxyId);
			ClientData data = new ClientData(getUsePartitionRequest());
			data = requestor.sendAndReceive(data);

			usePartition = XmlUtility.getChildTextMandatoryAsBoolean(data.getReturnedXml().getRootElement(),
					"USE_PARTITIONS");
			WarehouseLogger.getLogger().finer("The USE_PARTITION value retrieved from the PW on proxy " + proxyId
					+ " is " + usePartition);
		} catch (Exception e) {
			// Failures are logged as a warning with the proxy id as the message argument and are
			// not rethrown.
			WarehouseLogger.getLogger().warning("2050351",
					"", new Object[] { proxyId }, e);
		}

		return usePartition;
	}

	public boolean isCheckPermissionOnAnyResource() {
		return m_checkPermissionOnAnyResource;
	}
}
