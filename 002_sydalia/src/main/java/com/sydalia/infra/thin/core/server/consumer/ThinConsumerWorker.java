/*
 * Runs one fetched package on a pool thread. It marks the thread as not main, picks the handler
 * for the package's type by old or new format from ThinConsumerWorkerThreadData, and calls it.
 * Whatever the outcome, the package's key is recorded in ThinActiveInstances, so the next consume
 * request reports it as handled.
 */
package com.sydalia.infra.thin.core.server.consumer;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.server.InterfaceThinServerData;
import com.sydalia.infra.thin.core.server.ThinPackageNew;
import com.sydalia.infra.thin.core.server.ThinPackageOld;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.thin.InterfaceConsumerWorkerNew;
import com.sydalia.shared.util.thin.InterfaceConsumerWorkerOld;

public class ThinConsumerWorker implements Runnable
{
	private InterfaceThinServerData m_data;

	public ThinConsumerWorker(InterfaceThinServerData data)throws PssInternalException
	{
		m_data = data;
	}

	/**
	 * Failures are logged and not rethrown, so the pool thread keeps running.
	 */
	public void run()
	{
		try
		{
			MainThread.setMainThread(false);

			handle();
		}
		catch(Throwable e)
		{
			ThinServerLogger.getLogger().warning("1000035", "consume init failed", null, e);		
		}
	}
	
	private void handle() throws PssInternalException
	{
		try
		{
			// The casts rely on isNewConsumer matching the concrete package class. A mismatch
			// throws ClassCastException, which is wrapped below.
			if (m_data.isNewConsumer())
			{
				ThinPackageNew myPackage = (ThinPackageNew) m_data;
				runNewConsumer(myPackage);
			}
			else
			{
				ThinPackageOld myPackage = (ThinPackageOld) m_data;
				runOldConsumer(myPackage);
			}
		}
		catch(Throwable e)
		{
			throw new InfraException(e, "error consuming data");
		}
		finally
		{
			// In finally, so a package whose handler failed is still reported as handled.
			ThinActiveInstances.getInstance().handled(m_data.getKey());
		}
	}
	
	private void runNewConsumer(ThinPackageNew data) throws Exception
	{
		String type = data.getType();
		
		ThinServerLogger.getLogger().fine("starting consumer " + type);
		
		InterfaceConsumerWorkerNew worker = ThinConsumerWorkerThreadData.getWorkerNew(type);
		worker.handle(data);
		
		ThinServerLogger.getLogger().fine("finish consumer " + type);
	
	}

	private void runOldConsumer(ThinPackageOld data) throws Exception
	{
		String type = data.getType();
		
		ThinServerLogger.getLogger().fine("starting consumer " + type);
		
		InterfaceConsumerWorkerOld worker = ThinConsumerWorkerThreadData.getWorkerOld(type);
		worker.handle(data);
		
		ThinServerLogger.getLogger().fine("finish consumer " + type);
	}
}
