package com.sydalia.api.dataloader.infra.transaction;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.GlobalInstanceInterface;

import java.io.Serializable;

/**
 * Transaction Manager that saves nothing; load always returns null.
 *
 */
public class DummyTransactionManager implements TransactionManagerIntrface, Configurable, GlobalInstanceInterface
{
    public DummyTransactionManager()
    {
    }

    public void init(Conf conf) throws Exception
    {
    }

	public void subscribe(Object transactionUser)
	{
	}
	
	/**
	 * Prepare a save.
	 * @param saver who is saveing this object?
	 * @param info saved info
	 * @exception TransSaveException save via this object is not available.
	 */
	public void prepare(Object saver, Serializable info)
		throws TransSaveException
	{
	}

	/**
	 * Commits a save.
	 * Can not call commit unless called prepare-method previous.
	 * @param saver who is commiting
	 * @exception TransSaveException commit via this object is not available.
	 */
	public void commit(Object saver)
		throws TransSaveException
	{
	}

	/**
	 * roll backs a save.
	 * @param saver who is roll backing
	 */
	public void rollback(Object saver)
	{
	}

	/**
	 * load a save data.
	 * @param loader who is loading
	 * @return always null.
	 * @exception TransLoadException saved info is not available now.
	 */
	public Object load(Object loader)
		throws TransLoadException
	{
	    // Callers must treat null as "no saved state", the same result FileTranMgr gives when no
	    // committed file exists.
	    return null;
	}
	
}
