package com.sydalia.shared.util.ui;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;

/*
 * Serves the resGui.xml -- resources for the labels in the gui.
 *
 * Loads the GUI resources file from the folder of the given language.
 */

public class GuiOnlyAdminResources
{
	private Hashtable<String, String> m_resources;
	
	private UiLanguage m_language;
	
	public GuiOnlyAdminResources(UiLanguage language) throws PssInternalException 
	{
		m_language = language;
		m_resources = new Hashtable<String, String>();
		// The path is relative to the working directory. Language "ja" reads
		// ./products/gui/website/webapps/i3/Admin/language/ja/resGui.xml.
		String fileName = new StringBuffer().
		append("./products/gui/website/webapps/i3/Admin/language/").
		append(m_language.getCode()).
		append("/resGui.xml").
		toString();
		// The file is read only here, so later edits to it need a new instance.
		UiMessageConstants.loadFile(fileName, m_resources, null, true);
	}
	
	/*
	 * Returns the resource text, or the code prefixed with "_" when not found.
	 */
	public String getResource(String code)
	{
		// The lookup is exact-case. A missing code "save" yields "_save" rather than null.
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
