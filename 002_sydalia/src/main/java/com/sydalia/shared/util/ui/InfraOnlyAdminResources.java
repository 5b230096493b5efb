package com.sydalia.shared.util.ui;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Hashtable;

/*
 * Serves the resServer_IN.xml -- resources for the data messages in the gui.
 *
 * Loads the resources file from the folder of the given language.
 */

public class InfraOnlyAdminResources
{
	private Hashtable<String, String> m_resources;
	
	private UiLanguage m_language; 
	
	public InfraOnlyAdminResources(UiLanguage language) throws PssInternalException 
	{
		m_language = language;
		m_resources = new Hashtable<String, String>();
		// Same folder layout as resGui.xml, keyed by language code.
		String fileName = new StringBuffer().
		append("./products/gui/website/webapps/i3/Admin/language/").
		append(m_language.getCode()).
		append("/resServer_IN.xml").
		toString();
		UiMessageConstants.loadFile(fileName, m_resources, null, false);
	}

	/*
	 * Looks up the lower-cased code; returns the code prefixed with "_" when not found.
	 */
	public String getResource(String code)
	{
		// The code is lower-cased before lookup, so only keys stored in lower case can match. The
		// fallback also uses the lower-cased form: "ERR_X" gives "_err_x".
		code = EnhancedString.lower(code);
		String text = m_resources.get(code);
		if (text == null)
		{
			text = new StringBuffer().
			append("_").
			append(code).
			toString();
		}
		return text;
	}
	
	public UiLanguage getLanguage() 
	{
		return m_language;
	}
}
