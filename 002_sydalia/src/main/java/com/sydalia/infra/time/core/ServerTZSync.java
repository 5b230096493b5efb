/*
 * Refreshes each server's time-zone, daylight and license details in the database. run does
 * nothing unless MainThread.handleMainScheduledTask approves. It then takes every loaded server
 * for which RegisteredProductInfrastructure.containsListener holds and the CommonTime controller
 * check passes, and asks its "in-get-os" service for OS details as XML. The time-zone offset and
 * daylight flag go to the UpdateServerTZ query, and the same element fills an LCServerData record
 * that is written back.
 */
package com.sydalia.infra.time.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.time.CommonTimeLogger;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.license.LCServerData;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

public class ServerTZSync implements Runnable
{
	public void run()
	{
		try
		{
			if (!MainThread.handleMainScheduledTask())
			{
				return;
			}
			getServers();
		}
		catch (PssInternalException error)
		{
			CommonTimeLogger.logWarning(1001001,error.getMessage(),error,null);
		}
	}
	
	private void getServers() throws PssInternalException
	{
		// There is no per-server catch here, so an exception from one server ends the pass and
		// skips the servers after it; run logs the exception.
		for (DbServer dbServer : DbServers.loadAll(true,false))
		{
			if (!RegisteredProductInfrastructure.containsListener(dbServer,false))
			{
				continue;
			}
			
			if (!ServersSynchronizerTask.isServerOk(dbServer.getId()))
			{
				continue;
			}
			handleServer(dbServer);
		}
	}
	
	private void handleServer(DbServer dbServer) throws PssInternalException
	{
		String input = "<root><getos/></root>";
		ClientData data = new ClientData(new EnhancedString(input).getInputStream());
		
		ClientRequestor requestor = new ClientRequestor(
			"in-get-os","/server_id/"+ dbServer.getId());
		data = requestor.sendAndReceive(data);
		InputStream in = data.getReturnedInputStream();

		Document result;
		try
		{
			result = new XmlBuilder(in).getDocument();
		}
		catch (InfraException error)
		{
			// Rewraps a parse failure with the server name so the log shows which reply was bad.
			throw new InfraException(error,"xml error in result from server (" +
				dbServer.getName() + ")");
		}

		Element main = result.getRootElement();
		
		String tz = main.getChildText("time-zone-diff-sec");
		String daylight = main.getChildText("day-light");

		updateServerInDB(dbServer.getName(),tz,daylight);
		
		LCServerData serverData = new LCServerData(dbServer.getName());
		serverData.getDetailsFromElement(main,false);
		serverData.updateDbAllFields();
	}
	
	private static void updateServerInDB(String name, String tz, String daylight)
	{
		// Failures are logged with the server name and swallowed, so the license data in
		// handleServer is still updated.
		try
		{					
			Parameters hash = new Parameters();
			hash.setParameter("name",name);
			hash.setParameter("tz",tz);
			hash.setParameter("daylight",daylight);
			I3DbQuery.runAndCheck("UpdateServerTZ",
				"in_common_time.xml",hash);
		} catch (PssInternalException error)
		{
			String errmsg = "cannot update server tz";
			CommonTimeLogger.logWarning(1001002,errmsg,error,new Object[] {name});
		}
	}
}
