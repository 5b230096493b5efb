/*
 * A syntax-priority, no-response entry whose only job is to check that install-psoft-extension is
 * a valid boolean. EntrySqlServerPsoftValidate repeats this check before acting on the flag.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySqlServerSyntaxOptionalAddonPsoft extends CollectionEntryNoResponse
{
	public EntrySqlServerSyntaxOptionalAddonPsoft(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("install-psoft-extension");
	}
	
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}

	protected void execute() throws PssInternalException
	{
		getParameters().validateBoolean("install-psoft-extension", true);
	}
}
