package com.sydalia.pw.scheduler;

import java.sql.Connection;

import org.jdom.Element;

/**
 * Builds the parameters that the general loader sends to a product's loader for one row of the
 * installations query. Implementations are named in the scheduled event and built by
 * GeneralLoadReq through a public (int alarmId) constructor.
 */
public interface GeneralLoadParams
{
	/**
	 * @return the parameters element to send, or null when none can be built
	 */
	Element getParameters(Connection conn, Element rowElement);
}
