package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.ConfigFilesUpdater;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.Requestor;

import java.util.Iterator;

/**
 * send the passwords file to all servers other than the main server
 * and update the services authentication encryption on them.
 */
public class DriverEncryptDistribute extends ScriptDriver {
	
	
	/**
	 * Pushes the passwords file to every registered server except the main one.
	 */
	@Override
	public void doWork() throws PssInternalException {
		// verify we are on main server
		MainInformation.verifyMainServer();
		
		DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		DbServers dbServers = DbServers.loadAll(true, false);
		Iterator iterator = dbServers.iterator();
		while (iterator.hasNext()) {
			DbServer dbServer = (DbServer) iterator.next();
			if (main.equals(dbServer))
				continue;
			
			handleServer(dbServer);
		}
		
		CliLogger.infoToScreen("Servers update done");
	}

	/**
	 * check that there is a running agent on the remote server. if not, warn and skip the server.
	 * if there is an agent, send the passwords file and update the services authentication
	 * @param dbServer
	 * @throws PssInternalException
	 */
	private void handleServer(DbServer dbServer) throws PssInternalException {
		//print to process log
		CliLogger.infoToScreen(new StringBuffer().append("Updating server ").append(dbServer.getName()).toString());
		
		// A server with no running agent gets a warning and is skipped; it is not treated as an
		// error.
		if (!new CommunicationVerifier().isAgentUp(new StringBuffer().append("/server_id/").append(dbServer.getId()).toString())) {
			//print to registered log
			CliLogger.getLogger().warning("1001901", "failed updating server encryption",new Object[] {dbServer.getName()});
			
			CliLogger.warnToScreenAndContiue(new StringBuffer().append("Server ").
					append(dbServer.getName()).
					append(" is down. Start the listener on the server and retry the operation").toString());
			
			return;
		}
		sendUpdateToServer(dbServer, false);
	}

	/**
	 * When exception is false, failures are only logged and printed so the caller can go on.
	 */
	public static void sendUpdateToServer(DbServer dbServer, boolean exception) throws PssInternalException {
		try {
			ConfigFilesUpdater updater = new ConfigFilesUpdater("./infra/passwords");
			updater.setTarget(dbServer);
			updater.handleServer("passwords");
			updateServicesAuthenticationOnServer(dbServer);
		} catch (Exception e) {
			
			if (exception)
				throw new InfraException(e, new StringBuffer().append("failed updating ").append(dbServer.getName()).toString());
			
			//print to registered log
			CliLogger.getLogger().warning("1001901", "failed updating server encryption",new Object[] {dbServer.getName()}, e);
			
			CliLogger.warnToScreenAndContiue(new StringBuffer().append("Failed updating server ").
					append(dbServer.getName()).
					append(", cause: ").
					append(e.getMessage()).toString());
			
			//continue
		}
	}

	/**
	 * check if server has jre. if it does, distribute the new authentication and services encryption
	 * @param dbServer
	 * @throws PssInternalException
	 */
	public static void updateServicesAuthenticationOnServer(DbServer dbServer) throws PssInternalException {
		// Servers without a JRE are skipped.
		if (!dbServer.getJre())
			return;
		Requestor requestor = new Requestor("in-services", dbServer.getFullName(), dbServer.getPort());
		requestor.addRequest("change-password-encryption");
		requestor.sendRequests();
	}
}
