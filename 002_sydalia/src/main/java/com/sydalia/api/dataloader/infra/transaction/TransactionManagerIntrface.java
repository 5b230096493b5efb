package com.sydalia.api.dataloader.infra.transaction;

import java.io.Serializable;

/**
 * Saves the state of its users with their transaction: prepare, then commit or rollback; load
 * gives back what a user committed last.
 */
public interface TransactionManagerIntrface
{
	void subscribe(Object transactionUser);

	void prepare(Object saver, Serializable info) throws TransSaveException;

	void commit(Object saver) throws TransSaveException;

	/**
	 * rollback throws no checked exception, so it can run in a catch block after prepare or commit
	 * fails.
	 */
	void rollback(Object saver);

	Object load(Object loader) throws TransLoadException;
}
