/*
 * Fetches one package of thin data for a consumer, either from the local queue or by requesting it
 * from an SSL server. The remote request carries the timeout followed by the keys of packages
 * handled since the last request. The first byte of the reply selects no data, an old package or a
 * new package.
 */
package com.sydalia.infra.thin.core.server.consumer;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.thin.core.server.InterfaceThinServerData;
import com.sydalia.infra.thin.core.server.ThinPackageNew;
import com.sydalia.infra.thin.core.server.ThinPackageOld;
import com.sydalia.infra.thin.core.server.ThinServerQueue;
import com.sydalia.infra.thin.core.server.security.AuditLog;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.InputStream;
import java.util.LinkedList;

public class ThinConsumer 
{
	/**
	 * handledKeys go only to the first queue.get and are then set to null, so they are not
	 * submitted twice. Latency from queueing to consumption is reported to the audit log.
	 */
	public InterfaceThinServerData getDataInSslJvm(int timeoutMilliseconds, LinkedList<String> handledKeys)
		 throws PssInternalException
	{
		long endTime = System.currentTimeMillis() + timeoutMilliseconds;
		
		ThinServerQueue queue = ThinServerQueue.getInstance();
		if (queue == null)
		{
			//so we won't create busy loop
			EnhancedTime.sleep(5000);			
			return null;
		}
		
		while (true)
		{
			InterfaceThinServerData data = queue.get(handledKeys);
			handledKeys = null;
			
			if (data != null)
			{
				long queueTime = data.getQueueTime();
				long total = System.currentTimeMillis() - queueTime;
				AuditLog.getInstance().reportConsume(total);
				
				return data;
			}
	
			if (System.currentTimeMillis() >= endTime)
			{
				return null;
			}
			
			// The remaining time is recomputed on each pass, so repeated wake-ups without data
			// cannot push past endTime.
			long currentTimeout = endTime - System.currentTimeMillis();
			queue.waitForAdd(currentTimeout);
		}
	}

	/**
	 * A connect error sleeps 5 seconds before the rethrow, which slows the caller's retry loop.
	 * Every failure is wrapped as "consume failed".
	 */
	public InterfaceThinServerData sendRequestForData(int timeoutMilliseconds, DbServer dbServer) 
		 throws PssInternalException
	{
		try
		{
			return sendRequestForDataWorker(timeoutMilliseconds, dbServer);
		}
		catch(Exception e)
		{
			if (CommunicationConnectException.isConnectError(e))
			{
				//so we won't create busy loop
				EnhancedTime.sleep(5000);
			}
			
			throw new InfraException(e, "consume failed");			
		}
	}
	
	private InterfaceThinServerData sendRequestForDataWorker(int timeoutMilliseconds, DbServer dbServer) 
			 throws Exception
	{
		String alias = "/server_id/" + dbServer.getId();
		ClientRequestor requestor = new ClientRequestor("in-thin-consume", alias);
		
		String handled = ThinActiveInstances.getInstance().sendHandled();
		// Example: timeout 10000 with keys k1 and k2 sends "10000\nk1\nk2".
		String data = timeoutMilliseconds + handled;
		
		ClientData clientData = new ClientData(new EnhancedString(data).getInputStream());
		try
		{
			clientData = requestor.sendAndReceive(clientData);
		}
		catch (Exception e)
		{
			// The keys were not reported, so they are kept for the next request.
			for (String key : handled.split("\n"))
			{
				if (key.length() > 0) ThinActiveInstances.getInstance().handled(key);
			}
			throw e;
		}
		
		// A read of -1 at end of stream falls to the default branch and is reported as an invalid
		// code.
		InputStream input = clientData.getReturnedInputStream();
		int code = input.read();
		switch(code)
		{
			case '0':
				return null;

			case '1':
				ThinPackageOld myPackage = new ThinPackageOld(input, null);
				return myPackage;
			case '2':
				ThinPackageNew myPackageNew = new ThinPackageNew(input, false, null);
				return myPackageNew;
			default:
				throw new InfraException(null, "invalid code " + code);
		}		
	}
}
