package com.sydalia.db2.setup.components.entries.apptier;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.db2.setup.components.processes.SetupProcessTierDb2;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.encryption.I3Encrypt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The DB2 instance scripts' input, for a collector on this machine, known to the running
 * listener's database as this-machine; built in a JVM of its own working in the listener's root.
 */
class EntryVerifyDb2InstanceTest {

	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass("this-machine", "");

	private static String scriptInput(String mode) throws Exception {
		SetupProcessTierDb2 process = new SetupProcessTierDb2();
		Parameters parameters = new Parameters();
		parameters.setParameter("setup-mode", mode);
		parameters.setParameter("detected-proxy-id", 1);
		parameters.setParameter("collector-server-machine-name", "this-machine");
		parameters.setParameter("db2-instance", "db2inst1");
		parameters.setParameter("db2-database", "SALES");
		parameters.setParameter("db2-user", "db2inst1");
		parameters.setParameter("db2-encrypted-password", new I3Encrypt().encryptI3Internal("secret"));
		parameters.setParameter("db2-port", 50000);
		parameters.setParameter("db2-partition", 0);
		process.init(parameters, null);
		return EntryVerifyDb2Instance.getScriptInput(process).getInputForScript();
	}

	/** Prints the scripts' input for the setup mode given. */
	public static void main(String[] arguments) throws Exception {
		System.out.println(scriptInput(arguments[0]));
	}

	/** An edit asks the scripts to reinstall; an install does not. */
	@Test
	void onlyAnEditAsksToReinstall() throws Exception {
		String edit = InstalledRoot.run(listener.root, getClass(), "edit") + "\n";
		assertTrue(edit.contains("\nreinstall true\n"), edit);
		String install = InstalledRoot.run(listener.root, getClass(), "install") + "\n";
		assertTrue(install.contains("\nreinstall false\n"), install);
	}
}
