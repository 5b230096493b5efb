/*
 * Decides whether setup must switch to advanced mode because of the shared-configuration choice.
 * This happens only when shared configuration is on and the chosen instance fails the check of
 * EntryJ2eeSharedConfigurationInstanceValidate. The entry finds that validating entry in the
 * collection, loads the instance by the stored id through the setup proxy and asks it. The text
 * method returns nothing and instead throws an error numbered 17726.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryForceAdvanced;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeForceAdvanceForSharedConfiguration extends CollectionEntryForceAdvanced
{
	private static Class sharedConfigurationInstanceValidateClass;
	/**
	 * constructor
	 */
	public EntryJ2eeForceAdvanceForSharedConfiguration(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("j2ee-type");
	}
	/**
	 * @return text to display when forcing advanced
	 */
	protected String getForceAdvancedText() throws PssInternalException
	{
		InfraException infraException = new InfraException(null, "set shared configuration");
		infraException.setErrorNumber(17726);
		throw infraException;
	}
	/**
	 * @return true if to be forced to advanced mode, else false
	 */
	protected boolean isForceAdvancedRequired() throws PssInternalException
	{
		boolean sharedConfiguration = getFromDefaultsOrParametersAsBooleanWithDefault(
				"j2ee-use-shared-configuration", false);
		// With shared configuration off, which is also the result when the value is absent, no
		// instance is loaded or checked.
		if (!sharedConfiguration)
			return false;
		CollectionEntries collectionEntries = getEntries();
		// The Class object is obtained once through an empty array's component type and cached in
		// a static field for later calls.
		if (sharedConfigurationInstanceValidateClass == null)
			sharedConfigurationInstanceValidateClass = new EntryJ2eeSharedConfigurationInstanceValidate[] {}
					.getClass().getComponentType();
		EntryJ2eeSharedConfigurationInstanceValidate entryJ2eeSharedConfigurationInstanceValidate = (EntryJ2eeSharedConfigurationInstanceValidate) collectionEntries
				.getFirstEntryByClass(sharedConfigurationInstanceValidateClass);
		// The id is parsed from the defaults or parameters value; non-numeric text makes
		// Integer.valueOf throw NumberFormatException.
		int idInPorxy = Integer.valueOf(getFromDefaultsOrParameters(
				"j2ee-shared-configuration-instance-id", true)).intValue();
		DbInstance dbInstance = EntryJ2eeSharedConfigurationInstance.getSharedConfigurationInstance(idInPorxy,
				getSetupProcess().getProxy());
		if (entryJ2eeSharedConfigurationInstanceValidate.isValidInstance(dbInstance))
			return false;
		return true;
	}
}
