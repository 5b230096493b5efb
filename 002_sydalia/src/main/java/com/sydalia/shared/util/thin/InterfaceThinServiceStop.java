package com.sydalia.shared.util.thin;

/**
 * A worker of the thin service that is told when the service shuts down.
 */
public interface InterfaceThinServiceStop {
	public void stop();
}
