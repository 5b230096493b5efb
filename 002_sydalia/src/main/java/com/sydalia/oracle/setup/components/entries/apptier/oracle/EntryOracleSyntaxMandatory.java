/*
 * Syntax-priority validation of the core Oracle connection parameters: home, version, port, I3
 * user and its encrypted password, and the connect-as choice. The DBA credentials are checked only
 * in one case: OracleDbaUser reports the DBA user as enabled and InstallerOracleCollector reports
 * that the schema is not manual. Whether the scope exists is decided by OracleDbaUser.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.oracle.setup.components.types.version.FactoryOracleVersion;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleSyntaxMandatory extends CollectionEntryNoResponse {

	public EntryOracleSyntaxMandatory(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
        addScope("detected-proxy-id");
		addScope("oracle-home");
		addScope("oracle-version");
		addScope("oracle-port");
		addScope("oracle-i3-user");
		addScope("oracle-i3-encrypted-password");
	}

	@Override
    protected boolean isScopeExist(boolean mandatoryScope) throws PssInternalException {
	    return OracleDbaUser.isScopeExist(mandatoryScope, this, true);
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected void execute() throws PssInternalException {

		SetupProcess process = getSetupProcess();

		getParameters().validateNotEmpty("oracle-home");
		String versionName = getParameters().getParameterValue("oracle-version", true);
		FactoryOracleVersion factory = new FactoryOracleVersion();
		// The version name is resolved through FactoryOracleVersion for this process, and the
		// returned object is not kept.
		factory.getByName(versionName, process);

		// The port must parse as an integer, so a value such as "15a1" is rejected.
		getParameters().validateInteger("oracle-port");
		getParameters().validateNotEmpty("oracle-i3-user");
		getParameters().validateNotEmpty("oracle-i3-encrypted-password");

		// Example: with the DBA user enabled and an automatic schema, an empty "oracle-dba-user"
		// fails validation. With a manual schema, neither DBA field is checked.
		if ((OracleDbaUser.isEnabled(process)) && (! InstallerOracleCollector.isManualSchema(process))) {
			getParameters().validateNotEmpty("oracle-dba-user");
			getParameters().validateNotEmpty("oracle-dba-encrypted-password");
		}

		// "oracle-connect-as" must be one of the values returned by
		// EntryOracleConnectAs.getAvailableList().
		getParameters().validateCollection("oracle-connect-as",
		        true, EntryOracleConnectAs.getAvailableList(), true);
	}
}
