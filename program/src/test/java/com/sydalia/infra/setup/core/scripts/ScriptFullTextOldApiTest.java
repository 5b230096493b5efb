/*
 * Builds the or-get-schema script on a server setup process with empty parameters and the main
 * infrastructure's installed database server, then feeds it canned output through
 * handleDummyResult instead of running anything. Each output line starts with '+', and only the
 * lines before ACTION-TEXT-END, without their '+', make up the text.
 */
package com.sydalia.infra.setup.core.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.shared.util.dbms.InstalledRoot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class ScriptFullTextOldApiTest {

	/** The script's single row of output is handed back as its text. */
	@Test
	void theRowThatTheScriptPrintedIsItsText() throws Exception {
		SetupProcessServer process = new SetupProcessServer();
		process.init(new Parameters(), null);
		ScriptFullTextOldApi script = new ScriptFullTextOldApi(process, "or-get-schema", null,
				RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer());
		script.handleDummyResult("+create user pw;\n+ACTION-TEXT-END\n");
		assertEquals("create user pw;\n", script.getText());
	}
}
