package com.sydalia.infra.applications.core;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.thin.requests.RequestThinInformOnSsl;
import com.sydalia.infra.thin.requests.RequestThinInformSmartlink;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedHashMap;
import java.util.List;

import org.jdom.Element;

/**
 * Tells the thin listeners of each proxy that the application settings of instances changed, so
 * that the collectors of those instances get them again (smartlink use, slice size).
 */
public class ApplicationsInformer {

	public void informEnvironmentUpdate(DbEnvironment dbEnvironment) throws PssInternalException {
		informInstanceApptierUpdate(dbEnvironment.getInstances(false));
	}

	public void informApptierUpdate(DbAppTier dbAppTier) throws PssInternalException {
		informEnvironmentUpdate(dbAppTier.getEnvironment());
	}

	/**
	 * Informs, per proxy, the thin listeners of the remote instances among the given ones.
	 */
	public void informInstanceApptierUpdate(List<DbInstance> instances) throws PssInternalException {
		// filterInstances removes in place, so it works on a copy of the caller's list.
		DbInstances dbInstances = new DbInstances();
		dbInstances.addAll(instances);
		// Linked maps keep proxies in the order their first instance was met, so requests go out
		// in that order.
		LinkedHashMap<Integer, Element> requests = new LinkedHashMap<Integer, Element>();
		// The first instance of each proxy is kept only to reach its proxy object.
		LinkedHashMap<Integer, DbInstance> proxies = new LinkedHashMap<Integer, DbInstance>();
		for (DbInstance instance : RegisteredProductJ2ee.filterInstances(dbInstances, true)) {
			int proxyId = instance.getProxy().getId();
			Element request = requests.get(proxyId);
			if (request == null) {
				// Only the children of this element carry data: one instance id per remote
				// instance.
				request = new Element("dummy");
				requests.put(proxyId, request);
				proxies.put(proxyId, instance);
			}
			// Sends the translated id, not the stored id.
			request.addContent(new Element(RequestThinInformOnSsl.PROXY_INSTANCE_ID).setText(Integer.toString(instance.getTranslatedId())));
		}
		for (Integer proxyId : requests.keySet()) {
			// One call per proxy; when no remote instance is given, nothing is sent.
			RequestThinInformSmartlink.updateSslListeners(proxies.get(proxyId).getProxy(), requests.get(proxyId));
		}
	}
}
