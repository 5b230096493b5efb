/*
 * Validates the chosen shared-configuration instance when shared configuration is turned on. The
 * id must be an integer, the instance is loaded by that id through the proxy, and the
 * EntryJ2eeSharedConfigurationInstance in the same collection decides whether it is acceptable. A
 * failing instance raises error 17725 carrying the selected J2EE type as its type parameter. The
 * force-advanced entry also calls isValidInstance, and this entry reports itself as not mandatory.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeSharedConfigurationInstanceValidate extends CollectionEntryNoResponse
{
	/**
	 * Cached Class of the table entry, used to find it in the collection.
	 */
	private static Class sharedConfigurationInstanceClass;
	/**
	 * construcor
	 */
	public EntryJ2eeSharedConfigurationInstanceValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("j2ee-type");
		addScope("j2ee-use-shared-configuration");
		addScope("j2ee-shared-configuration-instance-id");
	}
	/**
	 * do the real work.
	 */
	protected void execute() throws PssInternalException
	{
		// With shared configuration off nothing is checked, so an unused id value never fails.
		if (!getParameters().getParameterValueAsBoolean("j2ee-use-shared-configuration", true))
			return;
		// The integer check runs before the id is read as an integer.
		getParameters().validateInteger("j2ee-shared-configuration-instance-id");
		int idProxy = getParameters().getParameterValueAsInteger(
				"j2ee-shared-configuration-instance-id", true);
		DbInstance dbInstance = EntryJ2eeSharedConfigurationInstance.getSharedConfigurationInstance(idProxy,
				getSetupProcess().getProxy());
		if (isValidInstance(dbInstance))
			return;
		InfraException infraException = new InfraException(17725,
				"Unabled to set instance shared configuration");
		infraException.setParameter("type", getParameters().getParameterValue(
				"j2ee-type", true));
		throw infraException;
	}
	/**
	 * validate if valid instance, call from the fetching of the entry.
	 */
	public boolean isValidInstance(DbInstance dbInstance) throws PssInternalException
	{
		CollectionEntries entries = getEntries();
		// The first entry of that class in the same collection does the check, and its isValid
		// reloads its own state before deciding.
		if (sharedConfigurationInstanceClass == null)
			sharedConfigurationInstanceClass = new EntryJ2eeSharedConfigurationInstance[] {}.getClass()
					.getComponentType();
		EntryJ2eeSharedConfigurationInstance entryJ2eeSharedConfigurationInstance = (EntryJ2eeSharedConfigurationInstance) entries
				.getFirstEntryByClass(sharedConfigurationInstanceClass);
		return entryJ2eeSharedConfigurationInstance.isValid(dbInstance);
	}
	/**
	 * @return true if this is a mandatory entry
	 */
	protected boolean isMandatory() throws PssInternalException
	{
		return false;
	}
}
