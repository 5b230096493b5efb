/*
 * Switches a ready PmdbManager to a proxy through a server-class call rather than an XML request.
 * Input and output are stream-based script handlers, with output set to setup mode. The proxy id
 * is found by loading the installation named in the input and taking that installation's proxy.
 */
package com.sydalia.infra.setup.requests.pmdb;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.setup.ScriptInputHandler;
import com.sydalia.shared.util.setup.ScriptOutputHandler;

public class RequestSwitchToPmdbOnManualSchema implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-switch-to-pmdb-manual-schema";
	
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		ScriptInputHandler in = new ScriptInputHandler(myData.getInputStream());
		ScriptOutputHandler out = new ScriptOutputHandler();
		out.setOutput(myData.getOutputStream());
		out.setSetupMode(true);
		try 
		{
			doWork(in);
			// This line runs only when doWork returns normally. A PssInternalException is logged
			// and reported to the client with its UI message. Other exceptions propagate out of
			// serverClassFunction.
			out.done();
		} 
		catch (PssInternalException e)
		{
			SetupLogger.trace(e, "pmdb switch failed");
			out.reportError(e.getUiMessage());		
		}
	}

	private void doWork(ScriptInputHandler in) throws PssInternalException
	{
		MainThread.setMainThread(true);
		PmdbManager pmdbManager = PmdbManager.getInstance();
		// This is the reverse of RequestSwitchPmdbManager: work goes on only when the manager is
		// already ready. Otherwise the method returns and done is still sent.
		if (!pmdbManager.isReady())
			return;
		int installationId = in.getParameterValueAsInteger("real-installation-id", true);
		DbInstallation dbInst = DbInstallation.loadById(installationId, true);
		// The proxy id comes from the installation row in the database, not from the input.
		int proxyId = dbInst.getProxy().getId();
		pmdbManager.sendSwitchToProxyAndCreateSync(proxyId);
	}
}
