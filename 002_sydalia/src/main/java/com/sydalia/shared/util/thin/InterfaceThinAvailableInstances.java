package com.sydalia.shared.util.thin;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * What is known of the thin-client instances that send data to the listeners.
 */
public interface InterfaceThinAvailableInstances {
	public boolean isFound(int instanceIdInProxy) throws PssInternalException;

	public long getLastDataTime(int instanceIdInProxy) throws PssInternalException;

	public boolean isSslAvailable(int instanceIdInProxy) throws PssInternalException;

	public boolean isAnyConsumerUp() throws PssInternalException;
}
