package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * scan servers and validate the communication encryption on each one.
 */
public class DriverCommunicationEncryptionValidate extends DriverCommunicationEncryptionScanServers {

	/**
	 * Checks only connectivity and crypt; nothing is changed.
	 */
	protected void handleServerWorker(DbServer dbServer) throws PssInternalException {
		validateServer(dbServer);
	}
	

}
