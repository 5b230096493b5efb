/*
 * Keeps one OAEvent per session id in a shared map, with the id read from the request's query
 * string. getLSOAEvent reuses a stored event for the id and otherwise falls back to getOAEvent,
 * which always creates a new event, stamps it with the id and stores it. Both methods are
 * synchronized on the class, so the lookup and insert on the shared map happen as one step. The
 * query parameter name comes from a system property, defaulting to DEFAULT_COOKIE_NAME.
 */
package com.sydalia.javaperf.tac.oracleapps;

import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.tac.HttpServletRequestUtilities;
import com.sydalia.javaperf.tac.config.OAConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.StringTokenizer;
import java.util.WeakHashMap;

public abstract class BaseOALogger extends Logger {
    
	protected static final String DEFAULT_COOKIE_NAME = "JServSessionIdforms";
	protected static final String COOKIE_SYSTEM_PROPERTY = "orca.session.cookie.name";

	protected static OAConfigurationManager configMgr = OAConfigurationManager
			.getInstance();

	/**
	 * Keys are session id strings held weakly, so an entry can disappear once nothing else
	 * references its key, and the next lookup then creates a fresh event.
	 */
	protected static WeakHashMap events = new WeakHashMap();

	private static final Trace trace = Trace.getInstance(BaseOALogger.class);

	
	
	/**
	 * Each call replaces any event already stored for the id; requests with no id all share the
	 * "NULL" key.
	 */
	protected static synchronized OAEvent getOAEvent(Object request) {
		String sessionId = getJservSessionIdForms(request);
		if (sessionId == null) {
			sessionId = "NULL";
		}

		OAEvent event = new OAEvent();
		trace.log(TraceLevel.VERBOSE, "***creating new OAEvent: sessionId="
				+ sessionId);
		event.setHttpSessionID(sessionId);
		events.put(sessionId, event);

		return event;
	}

	protected static synchronized OAEvent getLSOAEvent(Object req) {
		String sessionId = getJservSessionIdForms(req);
		OAEvent event = null;
		if ((sessionId != null) || (!"".equals(sessionId))) {
			event = (OAEvent) events.get(sessionId);
			if (event != null) {
				trace.log(TraceLevel.VERBOSE,
						"***using existing OAEvent", new Object[] {"sessionId", sessionId});
			}
		}
		// On a miss, getOAEvent reads the query string again and creates, stores and returns a new
		// event; the class lock is re-entrant, so the nested call does not block.
		if (event == null) {
			event = getOAEvent(req);
		}
		return event;
	}
	
	protected static String getSessionIdLabel()
	{
		String sessionId = System.getProperty(COOKIE_SYSTEM_PROPERTY);
		if (sessionId == null || sessionId.equals("")) {
			sessionId = DEFAULT_COOKIE_NAME;
		}
	    return sessionId;
	}

	/**
	 * Reads the id from the query string, not from cookies, under the name returned by
	 * getSessionIdLabel().
	 */
	protected static String getJservSessionIdForms(Object request) {
		String sessionId = null;
		String temp = null;
		String queryString = HttpServletRequestUtilities
				.getQueryString(request);
		if (queryString != null) {
			trace.log(TraceLevel.DEBUG, "***name_value", new Object[] {"queryString",
					queryString});
			// Splitting on ?, = and & turns a=1&JServSessionIdforms=XYZ into a, 1,
			// JServSessionIdforms, XYZ; the token after a case-insensitive name match becomes the
			// id, here XYZ, and a later match overrides an earlier one.
			StringTokenizer stok = new StringTokenizer(queryString, "?=&");
			while (stok != null && stok.hasMoreElements()) {
				temp = (String) stok.nextElement();
				// the value follows the name unless the name is the last token
				if (getSessionIdLabel().equalsIgnoreCase(temp) && stok.hasMoreElements()) {
                    sessionId = (String) stok.nextElement();
                }
			}
		}

		return sessionId;
	} 
}
