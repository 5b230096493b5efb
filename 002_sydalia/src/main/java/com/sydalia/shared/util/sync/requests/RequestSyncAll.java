/*
 * Starts a local sync through SyncRunner, taking the wait-to-complete and is-full flags from
 * optional child elements of the request. A PssInternalException from starting the sync is logged
 * at config level and not rethrown, so the request still completes normally. Nothing is returned.
 */
package com.sydalia.shared.util.sync.requests;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.sync.SyncLogger;
import com.sydalia.shared.util.sync.core.SyncRunner;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Runs a local sync according to the request.
 */
public class RequestSyncAll implements InterfaceRequestXml {

	/**
	 * request code.
	 */
	public static final String REQUEST_CODE = "in-sync-all";

	/**
	 * logger.
	 */
	private static Logger m_logger = SyncLogger.getLogger();

	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
	 */
	public void doWork(Element requestElement, Element returnedElement) throws Throwable {

		// Both flags default to false when their element is absent.
		boolean isWaitToComplete = false;
		boolean isFull = false;
		Element waitToComplete = requestElement.getChild("wait-to-complete");
		Element fullSync = requestElement.getChild("is-full");
		if (waitToComplete != null) {
			// The text goes through new Boolean, so only "true" in any letter case turns the flag
			// on.
			isWaitToComplete = (new Boolean(waitToComplete.getText())).booleanValue();
		}
		if (fullSync != null) {
			isFull = (new Boolean(fullSync.getText())).booleanValue();
		}
		try {
			// The first two constructor arguments are fixed at false and true; only the last two
			// come from the request.
			new SyncRunner(false, true, isWaitToComplete, isFull).startLocalSync();
		} catch (PssInternalException exp) {
			// Only PssInternalException is caught here; any other throwable from the sync still
			// propagates out of doWork.
			m_logger.config("1001104", "Cannot run sync.", null, exp);
		}
	}

	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
	 */
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

}
