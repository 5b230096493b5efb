package com.sydalia.j2ee.setup.components.processes;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.PssInternalException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The batch collection of a J2EE instance's installation, as SetupProcess.produce runs it on the
 * focal point: the vendors and their versions come from the setup settings of the registry, and
 * the collection goes on to the check that the TPM focal is up, where the focal point's server
 * that the seed data names does not answer (and the TPM focal agent is not among these programs).
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class SetupProcessTierJ2eeBatchTest {

	/**
	 * Runs produce expecting it to fail and returns the message of each exception in the cause
	 * chain, one per line. The entry that stopped the run may be named only in a cause.
	 */
	private static String batch(String vendor, String version) throws Exception {
		Parameters parameters = new Parameters();
		parameters.setParameter("setup-process", "apptier-JE");
		parameters.setParameter("setup-mode", "install");
		parameters.setParameter("environment-name", "Default");
		parameters.setParameter("j2ee-type", vendor);
		parameters.setParameter("j2ee-version", version);
		Throwable stop = assertThrows(PssInternalException.class, () -> SetupProcess.produce(parameters, null, 1, false));
		StringBuilder causes = new StringBuilder();
		for (; stop != null; stop = stop.getCause()) {
			causes.append(stop.getMessage()).append('\n');
		}
		return causes.toString();
	}

	@Test
	void theCollectionRunsUpToTheTpmFocalCheck() throws Exception {
		// A listed vendor and version go as far as the TPM focal check, which fails because the
		// focal point's server does not answer.
		String stop = batch("WebLogic", "10.3");
		assertTrue(stop.contains("EntryVerifyFocalUp"), stop);
		assertTrue(stop.contains(") is down"), stop);
	}

	@Test
	void aVendorOrVersionThatTheSettingsDoNotListIsRefused() throws Exception {
		// A vendor missing from the settings is refused by the value check. An unlisted version of
		// a listed vendor is refused by EntryJ2eeTypeAndVersionValidate.
		String wrong = batch("JBoss", "5.0");
		assertTrue(wrong.contains("JBoss is invalid. allowed values are"), wrong);
		String stop = batch("WebLogic", "11");
		assertTrue(stop.contains("EntryJ2eeTypeAndVersionValidate"), stop);
		assertTrue(stop.contains("Version 11 is invalid"), stop);
	}
}
