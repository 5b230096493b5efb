/*
 * Runs a per-server action on selected servers and shares a ping-and-verify check with its
 * subclasses. doWorkOnMainJvm gets the servers from the arguments and skips the one equal to the
 * local server. It passes each other server to handleServer, which calls the subclass's
 * handleServerWorker. Any exception is logged and shown as that server's failure, and the loop
 * goes on. validateServer is the shared final check that subclasses call at the end of their work.
 */
package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.communication.core.streams.crypt.install.NewServer;
import com.sydalia.infra.communication.core.streams.crypt.install.PingResult;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Iterator;

/**
 * runs a per-server action on every selected server except the local main server.
 */
abstract public class DriverCommunicationEncryptionScanServers extends DriverRunThroughMainLocally {



	/**
	 * Throwing any exception here marks only this server as failed; the scan continues with the
	 * next one.
	 */
	abstract protected void handleServerWorker(DbServer dbServer) throws PssInternalException;

	protected void doWorkOnMainJvm() throws PssInternalException {
		scanServers(getArguments().getDbServers(false));
	}
	
	private void scanServers(DbServers dbServers) throws PssInternalException {
		// The local server is excluded by equals, so it never gets the per-server action.
		DbServer mainServer = new SiteConfigParms().getLocalDbServer();
		Iterator<DbServer> iterator = dbServers.iterator();
		while (iterator.hasNext()) {
			DbServer dbServer = iterator.next();
			if (!mainServer.equals(dbServer))
				handleServer(dbServer);
		}
	}

	private void handleServer(DbServer dbServer)
			throws PssInternalException {
		try {
			handleServerWorker(dbServer);
			CliLogger.infoToScreen(new StringBuffer().append("Server ").append(dbServer.getName()).append(" ok").toString());
		} catch (Exception e) {
			CliLogger.getLogger().warning("1000010", "error in server crypt",new Object[] {dbServer.getName()}, e);
			CliLogger.warnToScreen(new StringBuffer().append("Server ").append(dbServer.getName()).append(" failure: ").append(e.getMessage()).toString());
		}
	}
	
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("servers");
		getArguments().addValidArgument("all-servers");
	}
	
	/**
	 * Fails with 18003 when the server cannot be reached and with 18004 when the ping is not OK,
	 * both naming the server. Only after both checks pass does it ask the server to verify its
	 * crypt.
	 */
	protected void validateServer(DbServer dbServer) throws PssInternalException {
		NewServer newServer = new NewServer(dbServer.getName(), dbServer.getFullName(), dbServer.getPort(), false, null);
		PingResult result = newServer.checkPingToServer();
		if (result.isConnectFailure()) {
			InfraException e = new InfraException(null, "connect failure");
			e.setErrorNumber(18003);
			e.setParameter("server", dbServer.getName());
			throw e;		}
		if (!result.isPingOk()) {
			InfraException e = new InfraException(null, "ping error");
			e.setErrorNumber(18004);
			e.setParameter("server", dbServer.getName());
			throw e;
		}

		newServer.verifyServerCrypt();
	}

}
