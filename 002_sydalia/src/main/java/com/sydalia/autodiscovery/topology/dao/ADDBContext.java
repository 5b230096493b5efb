package com.sydalia.autodiscovery.topology.dao;

/**
 * A unit of work against the topology store: a session with a transaction, closed when done.
 */
public interface ADDBContext
{
	public Object getSession();

	/**
	 * A unit of work runs beginTransaction, then commit or rollback, then close.
	 */
	public void beginTransaction();

	public void commitTransaction();

	public void rollbackTransaction();

	public void close();
}
