/*
 * Detects "dbms-type" once the proxy is known. The default comes from the proxy's configuration:
 * Oracle if that is the configured environment, SQL Server otherwise when configured.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierDbmsType extends CollectionEntryDetectOneField {

	public EntryTierDbmsType(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
	}
	
	protected String getRequiredField() throws PssInternalException {
		return "dbms-type";
	}
	
	protected void handleDefaults() throws PssInternalException {
		ProxyConfiguration configuration = new ProxyConfiguration(getSetupProcess().getProxy());
		// Oracle is checked first; when neither environment matches, no default is set and
		// detection is left to the parent.
		if (configuration.isOracleEnvironment()) {
			getDefaults().setDefaultValue(getRequiredField(), new DbTypeOracle());
		}
		else if (configuration.isSqlServerEnvironment()) {
			getDefaults().setDefaultValue(getRequiredField(), new DbTypeSqlServer());					
		}
	}
}
