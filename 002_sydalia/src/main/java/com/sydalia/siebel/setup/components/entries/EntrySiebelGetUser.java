/*
 * Fills the Siebel user parameter through the shared one-field detection entry, overriding only
 * which field it fills and whether editing is allowed.
 */
package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

/**
 * Collects the Siebel user; the user may edit it.
 */
public class EntrySiebelGetUser extends CollectionEntryDetectOneField
{
	public EntrySiebelGetUser(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	/**
	 * The key comes from SetupProcessTierSiebel, so the tier process reads the value under the
	 * same name.
	 */
	protected String getRequiredField() throws PssInternalException
	{
		return SetupProcessTierSiebel.PARAMETER_SIEBEL_USER;
	}

	/**
	 * Returns true for every setup process, with no condition.
	 */
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
}
