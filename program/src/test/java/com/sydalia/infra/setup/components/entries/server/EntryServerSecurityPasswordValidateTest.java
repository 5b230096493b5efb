/*
 * Builds a server setup process from parameters that describe a machine, new-host, on proxy 1 with
 * an encrypted password and a secured-protocol flag, then runs the password validation entry on
 * it. The flag is the only input that differs between the two calls, so it alone decides between a
 * normal return and PssInternalException. The InstalledRoot extension puts the focal point's
 * installed root in place for the process.
 */
package com.sydalia.infra.setup.components.entries.server;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** A security password for a server that is not installed yet is accepted only with the secured protocol on. */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class EntryServerSecurityPasswordValidateTest {

	/**
	 * Each per-machine key ends in the machine name, new-host, the same value as
	 * handle-server-machine-name.
	 */
	private static EntryServerSecurityPasswordValidate entry(String secured) throws Exception {
		Parameters parameters = new Parameters();
		parameters.setParameter("handle-server-machine-name", "new-host");
		parameters.setParameter("detected-proxy-id", 1);
		parameters.setParameter("server-machine-security-encrypted-password-new-host", new I3Encrypt().encrypt("secret"));
		parameters.setParameter("server-machine-secured-protocol-new-host", secured);
		SetupProcessServer process = new SetupProcessServer();
		process.init(parameters, null);
		return new EntryServerSecurityPasswordValidate(process, "handle", null);
	}

	@Test
	void thePasswordNeedsTheSecuredProtocolSetToTrue() throws Exception {
		entry("true").invoke();
		assertThrows(PssInternalException.class, () -> entry("false").invoke());
	}
}
