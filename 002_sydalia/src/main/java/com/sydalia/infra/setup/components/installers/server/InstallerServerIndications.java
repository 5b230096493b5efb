package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.agents.core.analyzer.workers.AnalyzerSslRunning;
import com.sydalia.infra.communication.ba.BasicAgent;
import com.sydalia.infra.communication.proxy.ProxyRestart;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * An installer managing indications for servers. It updates the indications in the DB for one server.
 */
public class InstallerServerIndications extends InstallerComponent
{
	private static final int TIME = 30;
	
	
	/**
	 * Constructor.
	 * @param setupProcess setup process
	 * @param componentInstallation component installation
	 */
	public InstallerServerIndications(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}
	
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME;
	}

	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 0;
	}

	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return TIME;
	}

	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.INSTALL_ABOVE_NORMAL;
	}

	/**
	 * Handles install process.
	 * @throws PssInternalException
	 */
	protected void doInstall() throws PssInternalException
	{
		handleInstallation();
	}
	
	/**
	 * Handles edit process.
	 * @throws PssInternalException
	 */
	protected void doEdit() throws PssInternalException
	{
		handleInstallation();
	}

	protected void doUninstall() throws PssInternalException
	{
		// nothing here.
	}


	/**
	 * Handles installation
	 * @throws PssInternalException
	 */
	protected void handleInstallation() throws PssInternalException
	{

		// Guards against running in uninstall mode even when called from install or edit.
		if (getSetupProcess().getMode().equals(FactorySetupMode.UNINSTALL))
		{
			return;
		}
		
		DbServer server = getComponentInstallation().getServer();
		
		// The server is synced, restarted, informed and checked for SSL only when the stored
		// indications actually changed.
		boolean restart = updateDb(server);

		if (!restart)
		{
			return;
		}
		// Sync runs before the restart, and the REINSTALL notice is sent only after the restart.
		ServerInformer serverInformer = new ServerInformer(server);
		serverInformer.sync();
		restart(server);
		serverInformer.inform("REINSTALL");
		checkSsl(server);
		getSetupProcess().progressReportCompleted(TIME, "BA indications update");
	}
	
	
	/**
	 * Checks SSL running. If SSL is on we must make sure it runs properly.
	 * @param server server to to run the test
	 * @throws PssInternalException
	 */
	private void checkSsl(DbServer server) throws PssInternalException
	{

		if (!server.getSsl())
		{
			return;
		}
		
		// The SSL status is polled every 5 seconds until the configured timeout. An error is
		// thrown if SSL never reports as running, and the first check happens only after a 5
		// second wait.
		long timeout = System.currentTimeMillis() + ThinRegistrySettings.getInstance().getSettingLong("wait-for-ssl-timeout");
		while (System.currentTimeMillis() < timeout)
		{
			EnhancedTime.sleep(5000);
			if (isSslRunning(server))
			{
				return;
			}
		}
		throw new InfraException(AnalyzerSslRunning.getError(server.getSslPort()));
	}
	
	private boolean isSslRunning(DbServer server) throws PssInternalException
	{
		Requestor requestor = new Requestor("in-thin-simple", server);
		requestor.addRequest("get-ssl-status");
		requestor.sendRequests();
		boolean isSslRunning = XmlUtility.getChildTextMandatoryAsBoolean(requestor.getFirstResponse(), "is-ssl-running");
		return isSslRunning;
	}

	/**
	 * Updates DB and return true if found change.
	 * @param server server to update
	 * @return return true if found change.
	 * @throws PssInternalException
	 */
	private boolean updateDb(DbServer server) throws PssInternalException
	{
		ServerParameters parameters = getSetupProcess().getServers().getServerByName(server.getName(), true).getParameters();
		boolean ssl = parameters.getSsl();
		int sslPort = parameters.getSslPort();
		boolean consumer = parameters.getConsumerMode();
		String consumeTarget = parameters.getConsumeTarget();
		boolean bind = parameters.getBindListenerAddress();
		
		// bind parameter is treated differently. in edit mode it also requires an update in the machine itself

		boolean criticalChange = false;
		
		if (server.getSsl() != ssl)
		{
			criticalChange = true;
		}
		
		// The SSL port only counts as a change when SSL is enabled.
		if (ssl && (server.getSslPort() != sslPort))
		{
			criticalChange = true;
		}
		
		if (server.getConsumer() != consumer)
		{
			criticalChange = true;
		}
		
		// The consume target comparison is null-aware, so a null and a set value count as
		// different.
		if (!new EnhancedString(consumeTarget).equalsIgnoreNull(server.getConsumeTarget()))
		{
			criticalChange = true;
		}
		
		boolean bindCriticalChange = false;// the bind critical change is treated differently, since is updates to the machine directly.
		// A bind change triggers an update only in edit mode. During install the new value is
		// still stored whenever some other change triggers the update.
		if ((server.getBind() != bind) )
		{
			if (FactorySetupMode.EDIT.equals(getSetupProcess().getMode()))
			{
				bindCriticalChange = true;
			}
		}

		if (!criticalChange && !bindCriticalChange)
		{
			return false;
		}

		// need to update the remote machine.
		if (bindCriticalChange)
		{
			// The bind setting is pushed to the machine before the database is written. If the
			// send fails, the database keeps its old values.
			sendUpdateBind(bind, server);
		}
		
		server.setBind(bind);
		server.setSsl(ssl);
		server.setSslPort(sslPort);
		server.setConsumer(consumer);
		server.setConsumeTarget(consumeTarget);
		
		server.update();
		return true;
	}
	
	private void sendUpdateBind(boolean bind, DbServer server) throws PssInternalException
	{
		// An empty bind text is sent when binding is turned off; otherwise the server's full name
		// is sent as the listener address.
		String bindText = "";
		if (bind)
		{
			bindText = server.getFullName();
		}
		
		Element data = new Element("dummy");
		data.addContent(new Element("bind").setText(bindText));
		Requestor requestor = new Requestor("in-setup-simple", server);
		requestor.addRequest("bind-update", data);
		requestor.sendRequests();
	}
	
	/**
	 * Restarts the proxy or BA according to the state of the proxy
	 * @param server server to restart
	 * @throws CommunicationException
	 * @throws PssInternalException
	 */
	public static void restart(DbServer server) throws CommunicationException, PssInternalException
	{

		// A server with TYPE_FOCAL installed restarts through its proxy, and any other server
		// restarts its basic agent.
		if (RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(server, false))
		{
			new ProxyRestart(server).restart();
		}
		else
		{
			new BasicAgent(server).restart();
		}
	}
	

}
