/*
 * Declares the sending side of a thin client. It creates empty data elements and table managers to
 * fill, then sends either raw bytes or a data element, tagged with a request type and an
 * application version.
 */
package com.sydalia.shared.util.thin;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Sends the data of one thin-client instance to the listener.
 */
public interface InterfaceThinProducer {
	public InterfaceThinDataElement createDataElement();

	public InterfaceThinTablesManager createTableManager();

	public void sendData(String requestType, String applicationVersion, byte[] buffer);

	public void sendData(String requestType, String applicationVersion, InterfaceThinDataElement element);

	public InterfaceThinLogger getLogger();

	public Integer getInstanceId() throws PssInternalException;

	public boolean installAndWait() throws PssInternalException;
}
