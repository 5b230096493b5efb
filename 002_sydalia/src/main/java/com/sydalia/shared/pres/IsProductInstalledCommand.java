package com.sydalia.shared.pres;

import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

/**
 * Constructor for a function that checks if a Product is installed,
 * according to whether a tables definition file specific to it and to the DBMS exists.
 * 
 */
public class IsProductInstalledCommand
{	
	private final String m_expression;
	private final String m_product;
	public IsProductInstalledCommand(String product,String expression)
	{
		m_expression = expression;
		m_product = product;
	}
	/**
	 * Get the expression only if the file exists :
	 * products"+File.separator+"dbms"+File.separator+"files"+File.separator+"tables_definition"
	 * +File.separator+product+"_"+DBMS+"_ddmls.xml" (product and DBMS in lower case),
	 * otherwise an empty string.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version)
	{
		// The relative path is resolved against the process working directory, so the result
		// depends on where the program was started.
		String fileName = 
			"products"
			+File.separator
			+"dbms"
			+File.separator
			+"files"
			+File.separator
			+"tables_definition"
			+File.separator
			+EnhancedString.lower(m_product)
			+"_"
			+EnhancedString.lower(DBMS)
			+"_ddmls.xml";
		
		File f= new File(fileName);
		if (f.exists())
		{
			return m_expression;
		}
		else
		{
			// An empty string, not null, means the product is absent, so callers can concatenate
			// the result directly.
			return "";
		}
	}

}
