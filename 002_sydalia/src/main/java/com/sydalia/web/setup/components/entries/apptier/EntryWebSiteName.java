/*
 * Supplies a detected default for "web-site-name" and lets the user edit it, since
 * isAllowEditChange returns true.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebSiteName extends CollectionEntryDetectOneField
{

	/*******************************************************************************/

	public EntryWebSiteName(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	/*******************************************************************************/

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "web-site-name";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	@Override
	protected String getValue() throws PssInternalException
	{
		// Example: the application type "SAP Portal" yields "/irj", and any other type yields "/".
		String result = "/";
		if (new ApplicationType(getParameters()).isType("SAP Portal"))
		{
			result = "/irj";
		}
		return result;
	}
}
