/*
 * Halts setup with an error when the selected database type is SQL Server and the server chosen by
 * "pw-server-machine-name" has a Unix OS flavor. The entry is not mandatory, and it does nothing
 * when "install-pw" reads as false.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * <BR>SQL server on Unix confirm screen</BR>
 *
 */
public class EntryPwSqlOnWindows extends CollectionEntryNoResponse {
	public EntryPwSqlOnWindows(SetupProcess process) throws PssInternalException {
		super(process);
		
        // Registers the parameters this entry depends on. execute reads the first two of them.
        addScope("install-pw");
        addScope("pw-server-machine-name");
        addScope("detected-proxy-id");
	}
	
	public boolean isMandatory() throws PssInternalException {
		return false;
	}

	protected void execute() throws PssInternalException {
		// When the component is not being installed, the server check is skipped entirely.
		if(!getParameters().getParameterValueAsBoolean("install-pw", true)) {
			return;
		}
		
		// The cast throws ClassCastException if the process is not a SetupProcessFramework. The
		// cast is needed to reach getDbType().
		SetupProcessFramework process = (SetupProcessFramework) getSetupProcess();
		// The server is resolved before the database-type test, so a lookup failure surfaces even
		// when SQL Server is not selected.
		DbServer server = getSetupProcess().getServers().getServerByParameter("pw-server-machine-name", true).getDbServer();
		
		// Compares against a fresh OsFlavorUnix via equals, so the outcome depends on that class's
		// equality rule.
		if(	process.getDbType() instanceof DbTypeSqlServer &&
			server.getOsFlavor().equals(new OsFlavorUnix())) {
			
			// The two sentences are joined with a "~" separator.
			String defaultText = "To install Performance Warehouse FocalPoint on a SQL Server database, both Performance Warehouse FocalPoint and its database should be installed on a Windows server." + "~" + 
								 "To continue, select another server for Performance Warehouse FocalPoint using the Advanced button, or select Oracle as the Performance Warehouse database.";
			
			// Message id 11360 is paired with the default text. Throwing InfraException ends
			// execute and carries the message to the caller.
			UiMessage message = new UiMessage(11360, defaultText);
			throw new InfraException(message);
		}
	}
}
