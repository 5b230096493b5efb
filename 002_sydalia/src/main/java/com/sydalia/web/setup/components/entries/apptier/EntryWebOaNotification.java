/*
 * Fills web-oa-clarification with a localized notice for one application type and with an empty
 * string for all others, forcing that value as the default.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryWebOaNotification extends CollectionEntryDetectOneField
{
	public EntryWebOaNotification(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "web-oa-clarification";
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// The empty string is the result for every application type except the one tested below.
		String value = "";

		//check if it's OA application
		ApplicationType appType = new ApplicationType(getParameters());

		if (appType.isType("Oracle Application Servlet V12"))
		{
			// The message text is rendered in the UI language held in the parameters.
			UiMessage message = new UiMessage(11255,"you only need to install only one web instance");
			UiLanguage language = new UiLanguage(getParameters());
			value = message.getText(language, false);
		}

		// Runs on every path, so the field is set even when the value stays empty.
		setParameterAndForceDefaults(getRequiredField(), value);
	}
}
