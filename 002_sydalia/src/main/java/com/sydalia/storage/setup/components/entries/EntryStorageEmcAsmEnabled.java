/*
 * Defines the editable emc-asm-enabled entry, whose detected value is the fixed string "false".
 * The entry is scoped to the detected proxy id. It is offered only when the base class enables it
 * and the proxy's configuration reports an Oracle environment. The other ASM entries read this
 * value to decide whether they are active.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Asm enabled (collection entry).
 * depends on detected proxy.
 * for now support only Oracle PMDB.
 */
public class EntryStorageEmcAsmEnabled extends CollectionEntryDetectOneField
{
	public EntryStorageEmcAsmEnabled(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
	}

    @Override
	protected String getRequiredField() throws PssInternalException
	{
		return "emc-asm-enabled";
	}

	@Override
	protected String getValue() throws PssInternalException
	{
		return "false";
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		// The base-class check runs first, so the proxy is consulted only when the base class
		// would show the entry.
		if (!super.isEnabled())
		{
			return false;
		}
		
		// only if oracle PMDB.
		DbProxy proxy = getSetupProcess().getProxy();
		ProxyConfiguration proxyConfig = new ProxyConfiguration(proxy);
		if (!proxyConfig.isOracleEnvironment())
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}	
}
