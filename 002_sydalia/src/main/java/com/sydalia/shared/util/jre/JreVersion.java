/*
 * Reports whether the running JRE is at least a given version, judged from the java.version
 * prefix.
 */
package com.sydalia.shared.util.jre;

public class JreVersion
{
	private String m_version = System.getProperty ("java.version");
	
	public boolean is142OrHigher()
	{	
		// Only versions starting with "1.1", "1.2" or "1.3" fail; "1.4.2_19" and "17.0.1" both
		// return true.
		if ( m_version.startsWith ("1.1") ||						
			 m_version.startsWith ("1.2") ||
			 m_version.startsWith ("1.3")
		     )	
			{
			return false;				
			}		
		
		return true;	
	}

	public boolean is15OrHigher()
	{	
		if ( m_version.startsWith ("1.1") ||						
			 m_version.startsWith ("1.2") ||
			 m_version.startsWith ("1.3") ||
			 m_version.startsWith ("1.4")
		     )	
			{
			return false;				
			}		
		
		return true;	
	}

	public String toString()
	{	
		return m_version;
	}	
}
