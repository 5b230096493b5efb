/*
 * Sets an instance's availability target: it reads INSTANCE_ID, SLA and login-user-id, loads the
 * instance, verifies the user's permission on it, stores the value as the red level with yellow
 * cleared, then syncs the instance's proxy and sends an SLA_UPDATE notice. Steps run strictly in
 * that order, so an exception in one stops all later ones.
 */
package com.sydalia.infra.applications.requests.sla;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceSlaAvailability;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * The instance availability is stored as an SLA rule with only one level: red.
 */
public class RequestSetInstanceAvailability implements InterfaceRequestXml {

	public final static String REQUEST_CODE = "set-instance-availability";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element replyContent) throws Throwable {

		int instanceId = XmlUtility.getChildTextMandatoryAsInt(request, "INSTANCE_ID");
		// Parsed as a double and stored as the red level without any range check here.
		double sla = XmlUtility.getChildTextMandatoryAsDouble(request, "SLA");
		int loginUserId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");

		DbInstance dbInstance = DbInstance.loadById(instanceId, true);

		// The permission check precedes the write so a refused user changes nothing, and sync plus
		// notice follow the write so they run only after the new value is stored.
		verifyUpdatePermissions(loginUserId, dbInstance);
		updateAvailability(dbInstance, sla);
		syncAndInform(dbInstance.getProxy().getId());
	}

	private void verifyUpdatePermissions(int loginUserId, DbInstance dbInstance) throws PssInternalException {

		UserPermissionsManager userPermissionsManager = new UserPermissionsManager(loginUserId);
		// Checked against this one instance as a resource, with ADMINISTRATE_EXECUTE as the only
		// permission required.
		userPermissionsManager.verifyPermission(UserPermissionsManager.RESOURCE_TYPE_INSTANCE, dbInstance.getId(),
				new Permission[] { UserPermissionsManager.ADMINISTRATE_EXECUTE });
	}

	private void updateAvailability(DbInstance dbInstance, double sla) throws PssInternalException {

		// addOrUpdate below covers both a record that already exists and a new one.
		DbInstanceSlaAvailability dbInstanceSlaAvailability = DbInstanceSlaAvailability.loadByInstance(dbInstance, true);
		dbInstanceSlaAvailability.setRed(sla);
		// Yellow is forced to 0 on every call, overwriting any earlier yellow value.
		dbInstanceSlaAvailability.setYellow(0);
		dbInstanceSlaAvailability.addOrUpdate();
	}

	private void syncAndInform(int proxyId) throws PssInternalException {

		// The proxy is synced first; then one informer request is built from the product and
		// installation codes, null as the third argument, the proxy id and the SLA_UPDATE event,
		// and sent.
		SyncProxy.syncToProxyStandard(proxyId);

		InformerParameters parameters = new InformerParameters(
				RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
				InstallationCode.FOCAL.getCode(),
				null, proxyId,
				"SLA_UPDATE");

		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(parameters);
		requestor.send();
	}

}
