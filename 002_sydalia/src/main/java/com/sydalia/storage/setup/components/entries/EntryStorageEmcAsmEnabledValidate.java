/*
 * Checks the ASM-enabled answer once the proxy and that answer are in scope. The value must be a
 * boolean. If it is true, the detected proxy must be an Oracle environment, or an InfraException
 * with code 11128 is thrown. A false value passes without the proxy being looked at.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Asm enabled validate.
 */
public class EntryStorageEmcAsmEnabledValidate extends CollectionEntryNoResponse
{
	public EntryStorageEmcAsmEnabledValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("emc-asm-enabled");
	}

	@Override
	protected void execute() throws PssInternalException
	{
        // The boolean check runs before the value is read as a boolean below.
        getParameters().validateBoolean("emc-asm-enabled", true);
        if (!getParameters().getParameterValueAsBoolean("emc-asm-enabled", true))
        {
        	return;
        }
        DbProxy proxy = getSetupProcess().getProxy();
        ProxyConfiguration proxyConfig = new ProxyConfiguration(proxy);
        if (proxyConfig.isOracleEnvironment())
        {
        	return;
        }
        
        // else error.
        throw new InfraException(11128, "ASM only in oracle PMDB");
    }
}
