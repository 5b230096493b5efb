/*
 * Handles one server at a time for DriverCommunicationEncryptionScanServers, which calls
 * handleServerWorker for each selected server. Each run verifies the listener, then in secured
 * mode prepares crypt parameters either automatically or manually. It then pings the server,
 * restarts it or updates its crypt, and checks the result with validateServer. The manual path
 * always ends by throwing an exception whose message holds the operator steps, so sending and
 * validation are not reached. The base class catches that exception and prints its message as the
 * server's failure text.
 */
package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.communication.core.streams.crypt.install.NewServer;
import com.sydalia.infra.communication.core.streams.crypt.install.PingResult;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.security.core.I3fpSecurityPath;
import com.sydalia.infra.security.core.ServerCryptExtract;
import com.sydalia.infra.security.core.ServerCryptFileEncryption;
import com.sydalia.infra.security.core.ServerSecurity;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

/**
 * change the encryption for a server by:
 * producing the crypt parameters for that server
 * updating the server setup file with the new crypt
 * sending the update to the server
 * validating the server afterwards
 */
public class DriverCommunicationEncryptionDistribute extends DriverCommunicationEncryptionScanServers {

	protected void handleServerWorker(DbServer dbServer) throws PssInternalException {
		// Both flags default to false, so without arguments the server only gets updateServerCrypt
		// and validation.
		boolean secured = getArguments().getArgumentAsBooleanWithDefault("secured", false);
		boolean manual = getArguments().getArgumentAsBooleanWithDefault("manual", false);

		// The listener is checked before any crypt parameters or setup files are produced.
		new CommunicationVerifier().verifyListener(dbServer.getFullName(), dbServer.getPort(), true, false);
		
		if (secured) {
			if (manual) {
				handleManualDistribution(dbServer);
			}
			else {
				handleAutomaticDistribution(dbServer);	
			}
		}
		
		// This step also runs on the automatic secured path, after the setup file has been pushed
		// and extracted.
		sendToServer(dbServer, secured);
		
		validateServer(dbServer);
	}

	/**
	 * Unlike validateServer, a connect failure is raised as a CommunicationException with error
	 * 18003 and a ping error as a UiMessage with 18004. Secured mode restarts the server and then
	 * deletes the local per-server folder recursively. Unsecured mode asks the server to update
	 * its crypt.
	 */
	private void sendToServer(DbServer dbServer, boolean secured) throws PssInternalException {
		NewServer newServer = new NewServer(dbServer.getName(), dbServer.getFullName(), dbServer.getPort(), false, null);
		PingResult result = newServer.checkPingToServer();
		if (result.isConnectFailure()) {
			CommunicationException e = new CommunicationException("connect failure", null);
			e.setErrorNumber(18003);
			e.setParameter("server", dbServer.getName());
			throw e;
		}
		if (!result.isPingOk()) {
			UiMessage uiMessage = new UiMessage(18004);
			uiMessage.setParameter("server", dbServer.getName());
			throw new InfraException(uiMessage);
		}
		if (secured) {
			newServer.restartServer();
			I3fpSecurityPath serverFiles = new I3fpSecurityPath(dbServer.getName());
			new LocalFilesUtility().deleteFileRecursive(serverFiles.getServersFolder(), false);
		}
		else {
			newServer.updateServerCrypt();
		}
	}

	private void handleAutomaticDistribution(DbServer dbServer) throws PssInternalException {
		String user = getArguments().getArgument("user-name", true);
		String password = getArguments().getArgument("password", true);
		
		//update server file with new setup
		ServerCryptFileEncryption serverCryptFileEncryption = new ServerCryptFileEncryption(dbServer.getName(), null);
		// The crypt parameters are produced with a null password, unlike the manual path, which
		// passes the operator's password.
		Element crypt = serverCryptFileEncryption.produceCryptParametersToSetupFile();
		ServerSecurity serverSecurity = new ServerSecurity(dbServer.getId(), dbServer.getName(), dbServer.getFullName(), dbServer.getPort(), false);
		serverSecurity.updateServerSetupFile(crypt, false);
		ServerCryptExtract serverRsaKeysExtricator = new ServerCryptExtract(dbServer.getId(), dbServer.getName(), dbServer.getFullName(), dbServer.getPort(), false);
		// Extraction uses the user-name and password arguments together with the server's
		// installation folder and OS flavor.
		serverRsaKeysExtricator.extricateCryptFromSetup(user, password, dbServer.getInstallationFolder(), true, dbServer.getOsFlavor());	
	}

	private void handleManualDistribution(DbServer dbServer) throws PssInternalException {
		String password = getArguments().getArgument("password", true);
		// Passwords longer than 8 characters are rejected, so a 9-character password fails before
		// any file is written.
		if (password.length() > 8)
			throw new InfraException(null, "max password length is 8 characters");
		
		//update server local file with new setup
		ServerCryptFileEncryption serverCryptFileEncryption = new ServerCryptFileEncryption(dbServer.getName(), password);
		Element crypt = serverCryptFileEncryption.produceCryptParametersToSetupFile();
		ServerSecurity serverSecurity = new ServerSecurity(dbServer.getId(), dbServer.getName(), dbServer.getFullName(), dbServer.getPort(), false);
		// The setup file is written only to a local folder; copying it to the server is left to
		// the operator, as the message below explains.
		serverSecurity.updateServerSetupFileLocalFolder(crypt, false);

		OsFlavor os = dbServer.getOsFlavor();
		// Builds the command path with the server's separator and extension, for example
		// "./infra/bin/psin_infra" for '/' and an empty extension.
		String processName = new StringBuffer().append(".").append(os.getPathSeparator()).append("infra").append(os.getPathSeparator()).append("bin").append(os.getPathSeparator()).append("psin_infra").append(os.getBinaryExtension()).toString();
		String message = new StringBuffer().
				append("You must perform the following steps to complete the communication encryption update of the ").
				append(dbServer.getName()).
				append(" server\n").
				append("1) Copy the ").
				append(serverSecurity.getServerLocalSetupFilePath()).
				append("\n file from the Precise FocalPoint server to the ./infra/ folder located on the ").
				append(dbServer.getName()).
				append(" server.\n").
				append("2) Log on to the ").
				append(dbServer.getName()).
				append(" server.\n").
				append("3) Run the following command from the installation root folder on the ").
				append(dbServer.getName()).
				append(" server:\n").
				append(processName).
				append(" -manual-extricate-crypt").
				append(" <password>").
				append(" \n").
				append("Note: <password> should be replaced with the password supplied earlier to encrypt the configuration files.").
				toString();
		// Throwing is how the instructions reach the operator: handleServer in the base class
		// prints the message as the server's failure text.
		InfraException e = new InfraException(null, message);
		throw e;
	}
	
	/**
	 * Adds the four arguments read above to those registered by the scan base class.
	 */
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("manual");
		getArguments().addValidArgument("secured");
		getArguments().addValidArgument("user-name");
		getArguments().addValidArgument("password");
	}
	
}
