/*
 * Accepts a name only when it ends with the ender and, unless the starter is empty, also begins
 * with the starter.
 */
package com.sydalia.api.pwdataload;

import java.io.File;
import java.io.FilenameFilter;

class TokFilenameFilter implements FilenameFilter
{
	private String m_starter, m_ender;
	
	public TokFilenameFilter(String starter, String ender)
	{
		super();
		m_starter = starter;
		m_ender = ender;
	}
	
	public boolean accept(File dir, String name)
	{
		if ((!m_starter.equals("") && !name.startsWith(m_starter)) || !name.endsWith(m_ender))
			return false;
		return true;
	}	
}
