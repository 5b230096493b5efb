/*
 * Supplies the web-ports-description text. It uses localized message 11194 by default, or 11195
 * when the application type matches the one tested in getValue, rendered in the language taken
 * from the parameters.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryWebPortsDescription extends CollectionEntryDetectOneField
{
	public EntryWebPortsDescription(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);		
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "web-ports-description";
	}
	
	@Override
	protected String getValue() throws PssInternalException
	{
		UiMessage message;
		// Default code; only the single application type check below changes it.
		int code = 11194; 
		ApplicationType appType = new ApplicationType(getParameters());
		
		if (appType.isType( "SAP Portal" ) )
		{
			code = 11195;
		}

		// Example: any application type other than the tested one yields the text of message
		// 11194.
		message = new UiMessage(code);
		UiLanguage language = new UiLanguage(getParameters());
		return message.getText(language, false);		
	}
}
