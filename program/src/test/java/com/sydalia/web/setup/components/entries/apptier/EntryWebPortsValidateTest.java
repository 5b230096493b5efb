/*
 * Checks the validation of a web tier's port list. Each test builds a SetupProcessTierWeb from a
 * fresh Parameters holding the cluster flag and a web-ports list, then invokes
 * EntryWebPortsValidate on it.
 */
package com.sydalia.web.setup.components.entries.apptier;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;

import org.junit.jupiter.api.Test;

class EntryWebPortsValidateTest {

	/**
	 * Every row gets port 80, ssl false and an empty host header, so only the ip column varies.
	 * The process is initialised before the entry is built from it.
	 */
	private static EntryWebPortsValidate entry(boolean cluster, String... ips) throws Exception {
		SetupProcessTierWeb process = new SetupProcessTierWeb();
		Parameters parameters = new Parameters();
		parameters.setParameter("is-cluster", cluster);
		ComplexParameter ports = new ComplexParameter("web-ports", "");
		for (String ip : ips)
			ports.addSubParameter(new String[] { "ip", "port", "ssl", "host-header" }, ip, "80", "false", "");
		parameters.setParameter(ports);
		process.init(parameters, null);
		return new EntryWebPortsValidate(process);
	}

	@Test
	void everyPortAddressMustBeAnIpOrAll() throws Exception {
		entry(false, "127.0.0.1", "ALL", "10.1.2.3").invoke();
		// One bad row, a three-part address such as 10.1.2, fails the whole list even though the
		// row before it is valid.
		assertThrows(PssInternalException.class, () -> entry(false, "127.0.0.1", "10.1.2").invoke());
		// With no ips the web-ports list is empty, and that is refused too.
		assertThrows(PssInternalException.class, () -> entry(false).invoke());
	}

	@Test
	void clusterPortsAreNotChecked() throws Exception {
		// With is-cluster true a value that is not an address passes, and the absence of an
		// exception is the whole assertion.
		entry(true, "not-an-ip").invoke();
	}
}
