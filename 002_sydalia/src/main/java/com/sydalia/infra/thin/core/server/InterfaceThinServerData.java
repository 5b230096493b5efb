package com.sydalia.infra.thin.core.server;

import com.sydalia.shared.util.exception.PssInternalException;

import java.io.OutputStream;

/**
 * A package of data that a thin collector sent, queued on the server until a consumer takes it.
 */
public interface InterfaceThinServerData {

	/**
	 * The id of the instance the package belongs to; implementations may throw when it cannot be
	 * read.
	 */
	public int getInstanceId() throws PssInternalException;

	/** Packages with one key are consumed one at a time, in order. */
	public String getKey() throws PssInternalException;

	/** When the package was queued, in milliseconds. */
	public long getQueueTime() throws PssInternalException;

	/** Writes the package for a consumer in another JVM. */
	public void write(OutputStream output) throws PssInternalException;

	/** True for a package of the new (decoupled) format. */
	public boolean isNewConsumer();
}
