package com.sydalia.api.dataloader.infra.transaction;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

/**
 * Holds the data loader's transaction manager, built from the "transaction-manager"
 * configuration, and subscribes its users to it.
 */
public class TransactionManager
{
	private static TransactionManagerIntrface m_manager = null;

	public static synchronized void init(Conf conf)
	{
		// This replaces any earlier manager; callers that already hold the old one keep it.
		m_manager = (TransactionManagerIntrface) InstanceFactory.newInstance(conf);
	}

	public static synchronized TransactionManagerIntrface getManager(Object transactionUser)
	{
		// init must run first; otherwise m_manager is null and this throws. Every call subscribes
		// the user again.
		m_manager.subscribe(transactionUser);
		return m_manager;
	}
}
