/*
 * Builds and caches, per GUI session, the site-map start point for one user: that user's
 * applications, plus helpers that turn request elements into instance and environment lists. load
 * reuses the root stored in the request's session, or builds one from the request options and
 * stores it there. It records each such session so clearCache can later destroy every session that
 * received a root.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.sitemap.requests.startpoint.RequestApplicationsSiteMap;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.I3Instances;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.session.SessionManager;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

import static java.lang.Integer.valueOf;

public class StartPointRoot {
	
	public static final String ENV_ID = "env-id";
	private static final String INCLUDE_EMPTY = "include-empty";
	private static final String NO = "n";
	private static final String YES = "y";
	private static final String ALERTS = "alerts";
	
	private UiLanguage m_uiLanguage;
	private Applications m_environments;

	/**
	 * Sessions that received a root; access is guarded by synchronizing on the list itself, which
	 * works because the field is never reassigned.
	 */
	private static volatile List<Session> m_sessions = new LinkedList<Session>(); // synchronized
	/**
	 * Cached StartPointRoot class used as the session lookup key, filled on the first load.
	 */
	private static Class startPointRootClass;
	
	/**
	 * Without a session-id child no session is consulted, and a fresh root is built on every call.
	 * With one, the session is searched by class, and on a miss the new root is stored in it and
	 * the session is remembered.
	 */
	public static StartPointRoot load(Element request) throws PssInternalException {
		StartPointRoot root = null;
		String sessionId = request.getChildText("session-id");
		if (sessionId != null) {
			Session session = GuiApi.getSession(request);
			Class rootClass = startPointRootClass;
			if (rootClass == null) {
				// The component type of a StartPointRoot array is StartPointRoot itself, so this
				// yields the same Class as StartPointRoot.class.
				StartPointRoot[] roots = new StartPointRoot[0];
				rootClass = roots.getClass().getComponentType();
				startPointRootClass = rootClass;
			}
			root = (StartPointRoot) session.getSessionObject(rootClass, false);
		}
		if (root == null) {
			root = new StartPointRoot(valueOf(getLoginUserIdFromRequest(request)), new UiLanguage(request), getIncludeEmptyElementsInd(request), getIncludeAlertsInd(request), getUrlGroup(request));
			if (sessionId != null) {
				Session session = GuiApi.getSession(request);
				session.setSessionObjectByClass(root);
				synchronized (m_sessions) {
					m_sessions.add(session);
				}
			}
		}
		return root;
	}
	
	public static void clearCache() throws PssInternalException {
		synchronized (m_sessions) {
			for (Session session : m_sessions) {
				SessionManager.destroy(session);
			}
			m_sessions.clear();
		}
	}
    
    /**
     * The include-empty indicator drives several Applications arguments at once, both as-is and
     * negated, and also selects the standard required permission.
     */
    private StartPointRoot(Integer loginUserId, UiLanguage uiLanguage, boolean includeEmptyElementsInd, boolean includeAlertsInd, String urlGroup) throws PssInternalException {
        m_uiLanguage = uiLanguage;
        m_environments = new Applications(loginUserId.intValue(), m_uiLanguage, includeEmptyElementsInd, Applications.getRequiredPermissionStandard(includeEmptyElementsInd), urlGroup, false, includeEmptyElementsInd, !includeEmptyElementsInd);
    }
    
	/**
	 * Falls back to user id 500 when login-user-id is absent.
	 */
	private static int getLoginUserIdFromRequest(Element request) throws PssInternalException {
		Integer userId = XmlUtility.getChildTextAsInteger(request, "login-user-id");
		if (userId == null)
			userId = valueOf(500);
		
		return userId;
	}

	/**
	 * Defaults to true; only a value equal to n after lowercasing, such as N, turns empty elements
	 * off, and any other text leaves them on.
	 */
	private static boolean getIncludeEmptyElementsInd(Element request) {
		boolean includeEmptyElementsInd = true;		
		String includeEmptyString = request.getChildText(INCLUDE_EMPTY);
		if (includeEmptyString != null) {
			if (EnhancedString.lower(includeEmptyString).equals(NO))
				includeEmptyElementsInd = false;
		}
		return includeEmptyElementsInd;
	}

	/**
	 * Defaults to false; only y or Y switches alerts on.
	 */
	private static boolean getIncludeAlertsInd(Element request) {
		boolean returnValue = false;
		String alertsInd = request.getChildText(ALERTS);
		if (alertsInd != null) {
			if (EnhancedString.lower(alertsInd).equals(YES))
				returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * A missing url-group becomes the empty string, so the constructor never receives null here.
	 */
	private static String getUrlGroup(Element request) {
		String urlGroup = request.getChildText("url-group");
		if (urlGroup == null)
			urlGroup = "";
		return urlGroup;
	}

	//=========================================================================================================================
	//
	// Interface
	//
	//=========================================================================================================================
	
	public Applications getEnvironments() {
		return m_environments;
	}
	
	/**
	 * An absent, empty or "0" env-id returns every instance of the user's applications. Otherwise
	 * env-id must parse as an int. When the request marks GUI empty environments, the result stays
	 * empty; otherwise all instances of every tier of that environment are collected.
	 */
	public I3Instances getInstances(Element request) throws PssInternalException {
		I3Instances instancesList = new I3Instances();
		String envIdStr = request.getChildText(ENV_ID);
		if (  new EnhancedString(envIdStr).isEmptyOrNull() || envIdStr.equals("0") ){
			instancesList.addAll( getEnvironments().getInstances() );
		}else
		{
			int envId = Integer.parseInt(envIdStr);
			boolean alertsCandidatesInd = RequestApplicationsSiteMap.isGuiEmptyEnvironments(request);
			if (!alertsCandidatesInd)
			{
				Application env = m_environments.getEnvironment(envId, true);
				
				for (Tier tier : env.getTiers().values()) {
					for (I3Instance instance : tier.getInstances().values()) {
						instancesList.add(instance);
					}
				}
			}
		}
		return instancesList;
	}
	
	/**
	 * Returns a new list on each call, so callers can change it without altering the list held by
	 * Applications.
	 */
	public LinkedList<Application> getEnvironments(Element request) throws PssInternalException {
		LinkedList<Application> environmentsList = new LinkedList<Application>();
		environmentsList.addAll(getEnvironments().getEnvironmentsList());
		return environmentsList;
	}


	
	
	
}
