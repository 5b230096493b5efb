package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

/**
 * Fails unless the chosen Siebel database is an instance that the repository holds; the subclass
 * of each technology loads it, mandatory.
 */
public abstract class EntrySiebelVerifyDbInstanceInstalled extends CollectionEntryNoResponse
{
	public EntrySiebelVerifyDbInstanceInstalled(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		// Scoped on the database instance name, the one parameter execute reads.
		addScope(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME);
	}

	/**
	 * @param siebelDatabaseName the chosen database, as the databases entry shows it
	 * @return the database instance; an error when the repository has none of that name
	 */
	public abstract DbInstance getDatabaseInstance(String siebelDatabaseName) throws PssInternalException;

	protected void execute() throws PssInternalException
	{
		// The result is unused: the check passes when the load returns and fails when it throws.
		getDatabaseInstance(getParameters().getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, true));
	}
}
