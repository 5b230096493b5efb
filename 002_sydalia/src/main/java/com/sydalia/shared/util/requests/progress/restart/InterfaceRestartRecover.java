package com.sydalia.shared.util.requests.progress.restart;

import org.jdom.Element;

/**
 * A process that goes on after the server restarted: the restart request names the class, and
 * the recover request creates it and hands it the request.
 */
public interface InterfaceRestartRecover
{
	/**
	 * May throw any Throwable, so a caller must handle more than PssInternalException.
	 */
	public void continueAfterRestart(Element request, Element response, ProgressRequestRestartRecover recover) throws Throwable;
}
