/*
 * Accepts TCP connections and starts a new RemoteClientRequest thread for each one. The
 * constructor chooses the port and binds at once, so a port that is in use fails at construction
 * as an InfraException. run never returns, and a failed accept is logged without ending the loop.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.net.ServerSocket;
import java.net.Socket;

public class RemoteRelay extends Thread
	{

	private ServerSocket server;
	private int m_port;

	public RemoteRelay() throws PssInternalException
		{
		// On an I3FP machine outside the main JVM the port comes from the relay registry setting;
		// otherwise the site config's I3FP server port is used.
		if (isProxyServer())
			m_port = QuickRegistry.getValueInt("/registry/products/infrastructure/relay/settings/port");
		else
			m_port = new SiteConfigParms().getI3FPServerPort();

		try
			{
			server= new ServerSocket(m_port);
			}
		catch (Exception e)
			{
			throw new InfraException(e,new StringBuffer().append("cannot listen on port(").append(m_port).append(")").toString());
			}
		}

	private boolean isProxyServer() throws PssInternalException
		{
		SiteConfigParms siteConfigParms = new SiteConfigParms();
		if (siteConfigParms.isI3fpMachine() && (MainThread.isMainJvm()==false))
			return true;
		else
			return false;
		}

	public void run()
		{

		// Logs the port number at startup.
		RelayLogger.info(1000058, new Object[]{new Integer(m_port)});
		while(true)
			{
			try
				{
				Socket client = server.accept();
				new RemoteClientRequest(client).start();
				}
			catch (Throwable e)
				{
				// Throwable is caught so that errors and exceptions alike keep the loop running.
				RelayLogger.warning(1000056, null, e);
				} //keep accepting after a failure

			}
		}

	}
