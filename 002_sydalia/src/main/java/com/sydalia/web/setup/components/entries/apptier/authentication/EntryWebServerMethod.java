/*
 * Presents web-server-method as a table choice. Each row pairs a method code with its text in the
 * user's language, and the default's display column is filled the same way.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.web.setup.components.types.method.FactoryWebServerMethod;
import com.sydalia.web.setup.components.types.method.WebServerMethod;

public class EntryWebServerMethod extends CollectionEntryDetectTable
{
	public EntryWebServerMethod(SetupProcess process) throws PssInternalException 
	{
		super(process);
	}

	@Override
	protected String getRequiredField() throws PssInternalException 
	{
		return "web-server-method";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException 
	{
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		UiLanguage language = new UiLanguage(getParameters());
		
		String method = getDefaults().getParameterValue("web-server-method");
		
		// A missing or empty default leaves the display default untouched. Otherwise the stored
		// name is looked up and its localized text becomes the default for
		// web-server-method-display.
		if (method != null && method.length() != 0)
		{
			getDefaults().setDefaultValue(getRequiredField() + "-display", new FactoryWebServerMethod().getByName(method).getResourceText(language));
		}
	}
	
	@Override
	protected void buildTable() throws PssInternalException 
	{
		UiLanguage language = new UiLanguage(getParameters());
		
		// The first column holds the stored code and the second the shown text, matching the
		// -display name used in handleDefaults.
		setNames(getRequiredField(), getRequiredField() + "-display");
		
		// One row per method that the factory returns, in the factory's order.
		for (WebServerMethod method : new FactoryWebServerMethod().getAllTypes())
		{
			addRow(method.getCode(), method.getResourceText(language));
		}
	}
	
}
