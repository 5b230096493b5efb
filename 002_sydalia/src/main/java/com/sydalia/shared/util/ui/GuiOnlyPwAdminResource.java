package com.sydalia.shared.util.ui;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;

/*
 * Serves the resServer_PW.xml resources.
 * 
 * Same as GuiOnlyAdminResources, but for the PW resources file.
 * 
 * Always loads the file of the default language.
 */

public class GuiOnlyPwAdminResource
{	
	private static volatile GuiOnlyPwAdminResource m_instance = null;
	
	private Hashtable<String, String> m_resources;
	
	private GuiOnlyPwAdminResource() throws PssInternalException 
	{
		m_resources = new Hashtable<String, String>();
		String fileName = new StringBuffer().
				append("./products/gui/website/webapps/i3/Admin/language/").
				append(new UiLanguage().getCode()).
				append("/resServer_PW.xml").
				toString();
		UiMessageConstants.loadFile(fileName, m_resources, null, true);
	}

	public static GuiOnlyPwAdminResource getInstance() throws PssInternalException 
	{
		// The instance is built on the first call and then reused. After clearCache, the next call
		// reloads the file.
		if (m_instance == null)
		{
			m_instance = new GuiOnlyPwAdminResource();
		}
		return m_instance;
	}
	
	/*
	 * Returns the resource text, or the code prefixed with "_" when not found.
	 */
	public String getResource(String code)
	{		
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
	
	public static void clearCache()
	{
		m_instance = null;
	}

}
