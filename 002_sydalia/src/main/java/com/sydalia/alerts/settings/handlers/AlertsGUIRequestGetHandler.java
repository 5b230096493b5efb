package com.sydalia.alerts.settings.handlers;

import com.sydalia.alerts.settings.handlers.metrics.operations.AlertsInstanceForProxy;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.message.entities.JaxbError;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.I3Instances;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.requestors.PermissionCheckRequest;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A request that reads: when the user has the permission, buildResponse fills the rows of the
 * response, else the response carries the permission denied error. One handler serves all the
 * requests of its id, so the request in hand is kept per thread.
 */
public abstract class AlertsGUIRequestGetHandler implements AlertsGUIRequestHandlerInterface
{
	/**
	 * The thread locals hold the request in hand for the thread that runs it. handleRequest
	 * overwrites them on every call and never clears them, so each getter returns the values of
	 * the last request on that thread.
	 */
	private ThreadLocal<String> m_userId = new ThreadLocal<String>();
	private ThreadLocal<Document> m_requestDocument = new ThreadLocal<Document>();
	private ThreadLocal<Element> m_requestElement = new ThreadLocal<Element>();

	public abstract boolean userHasPermission() throws PssInternalException;

	public abstract void buildResponse(JaxbRowset responseRowset) throws PssInternalException;

	public JaxbRowset handleRequest(String userId, Document requestDocument, Element request) throws PssInternalException
	{
		m_userId.set(userId);
		m_requestDocument.set(requestDocument);
		m_requestElement.set(request);
		JaxbRowset responseRowset = new JaxbRowset();
		// Code 0 is set first, so a request that passes the check answers 0 unless a later step
		// replaces it. A denied request gets only the permission-denied code.
		setResponseErrorCode(responseRowset, 0);
		// The check runs after the thread locals are set, so userHasPermission may read the user
		// and the request.
		if (!userHasPermission())
		{
			setResponseErrorCode(responseRowset, PermissionCheckRequest.PERMISSION_DENIED_ERROR_CODE);
			return responseRowset;
		}
		handle(responseRowset);
		return responseRowset;
	}

	/**
	 * Runs the request for a user that has the permission.
	 */
	protected void handle(JaxbRowset responseRowset) throws PssInternalException
	{
		buildResponse(responseRowset);
	}

	protected int getUserId()
	{
		// A user id that is missing or not a number throws NumberFormatException.
		return Integer.parseInt(m_userId.get());
	}

	protected Document getRequestDocument()
	{
		return m_requestDocument.get();
	}

	protected Element getRequestElement()
	{
		return m_requestElement.get();
	}

	protected void setResponseErrorCode(JaxbRowset responseRowset, int code)
	{
		JaxbError error = new JaxbError();
		// The code is cast to short, so only codes in the short range keep their value.
		error.setCode((short) code);
		responseRowset.setError(error);
	}

	/**
	 * @return the instances that the user may view, each with all its links to application tiers
	 */
	protected I3Instances getViewableInstances(Element request) throws PssInternalException
	{
		TreeNodeRoot tree = new TreeNodeRoot(Integer.valueOf(getUserId()), new UiLanguage(request), UserPermissionsManager.ADMINISTRATE_VIEW);
		return tree.getInstances(true, false);
	}

	/**
	 * @return the instances that the user may view whose technology is the request's technology_id
	 * (and so that have its metrics), but those whose ids are to be excluded
	 */
	protected LinkedList<I3Instance> getInstancesWithMetrics(Element request, List<String> instancesToExclude) throws PssInternalException
	{
		String technologyId = request.getAttributeValue("technology_id");
		LinkedList<I3Instance> rc = new LinkedList<I3Instance>();
		for (I3Instance instance : getViewableInstances(request))
		{
			// Both technology and ids are compared as text. A request without technology_id
			// matches no instance, and an excluded "07" does not exclude instance 7.
			if (instance.getTechnology().getCode().equals(technologyId) && !instancesToExclude.contains(String.valueOf(instance.getId())))
			{
				rc.add(instance);
			}
		}
		return rc;
	}

	/**
	 * @return the proxies' Alerts FocalPoints (the instances of technology AM, whose ids are the
	 * proxy ids), but those whose ids are to be excluded
	 */
	protected LinkedList<AlertsInstanceForProxy> getProxyInstancesWithMetrics(Element request, List<String> instancesToExclude) throws PssInternalException
	{
		LinkedList<AlertsInstanceForProxy> rc = new LinkedList<AlertsInstanceForProxy>();
		for (DbProxy proxy : DbProxies.loadAll(true))
		{
			String proxyId = String.valueOf(proxy.getId());
			if (!instancesToExclude.contains(proxyId))
			{
				// The proxy's id stands as the instance id, and only the full name and alias come
				// from the proxy.
				rc.add(new AlertsInstanceForProxy(proxyId, proxy.getFullName(), "", "", "", "", proxy.getAlias()));
			}
		}
		return rc;
	}
}
