/*
 * Verifies an SAP system connection. It reads the system, routing, logon and credential parameters
 * from the setup process and passes them as input to the sp-verify-system script, which runs on
 * the target server. The constructor adds to the entry's scope the same eight parameter names that
 * executeOnServer later reads, so the two lists must be changed together. setDone passes through
 * to the parent except on a simulated run.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapVerifySystem extends EntrySapRunOnSapServer {

	public EntrySapVerifySystem ( SetupProcess setupProcess ) throws PssInternalException {
		super ( setupProcess );

		addScope ( "sap-system" );
		addScope ( "detected-application-server-host-name" );
		addScope ( "app-rout-string" );
		addScope ( "db-system-number" );
		addScope ( "sap-user" );
		addScope ( "sap-encrypted-password" );
		addScope ( "sap-logon-group" );
		addScope ( "client-id" );
	} // EntrySapVerifySystem ( SetupProcess )

	protected void executeOnServer ( DbServer dbServer ) throws PssInternalException {
		ScriptInput scriptInput = new ScriptInput ();

		scriptInput.setAutoInput ( false );
		// Script input keys differ from the parameter names they carry: sap-system goes in as
		// sap-system-name, the detected host name as default-app-server and app-rout-string as
		// routing-string.
		scriptInput.addLine ( "sap-system-name", getParameters ().getParameterValue ( "sap-system", true ) );
		
		scriptInput.addLine ( "default-app-server", getParameters ().getParameterValue ( "detected-application-server-host-name", true ) );
		scriptInput.addLine ( "routing-string", getParameters ().getParameterValue ( "app-rout-string", true ) );
		scriptInput.addLine ( "system-number", getParameters ().getParameterValue ( "db-system-number", true ) );
		scriptInput.addLine ( "username", getParameters ().getParameterValue ( "sap-user", true ) );
		// Only the password uses addPasswordLine instead of addLine, and its value is the stored
		// sap-encrypted-password parameter.
		scriptInput.addPasswordLine ( "password", getParameters ().getParameterValue ( "sap-encrypted-password", true ) );
		scriptInput.addLine ( "logon-group", getParameters ().getParameterValue ( "sap-logon-group", true ) );
		scriptInput.addLine ( "client-id", getParameters ().getParameterValue ( "client-id", true ) );

		ScriptCollection script = new ScriptCollection ( getSetupProcess (), "sp-verify-system", scriptInput, dbServer );
		script.setOldStdoutFormat ( true , false );
		script.invoke ();
	} // executeOnServer ( DbServer )

	
	
	/**
	 * This method skips setting done on a simulated run.
	 */
	public void setDone ( boolean isInstall, boolean isSimulator ) {
		if ( isSimulator ) return;
		
		super.setDone ( isInstall, isSimulator );
	} // setDone ( boolean, boolean )

} // class EntrySapVerifySystem
