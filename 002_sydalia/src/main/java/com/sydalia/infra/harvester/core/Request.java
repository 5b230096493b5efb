package com.sydalia.infra.harvester.core;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * One request of a harvester requests set: what is done locally before sending, the xml sent to the
 * server, and whether the server answered it.
 */
public abstract class Request
{
	/** The id of the request in its set; a later request of the same id replaces the earlier one. */
	public abstract String getId();

	/**
	 * Runs locally before the request's xml is sent.
	 */
	public abstract void localPerform() throws PssInternalException;

	public abstract Element toXml() throws PssInternalException;

	/** True when the server answers this request with data. */
	public abstract boolean returnStream();

	/**
	 * Whether the server answered this request.
	 */
	public abstract boolean doneOK();
}
