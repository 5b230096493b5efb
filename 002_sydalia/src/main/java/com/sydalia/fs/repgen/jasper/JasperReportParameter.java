/*
 * Holds a single report parameter value and returns it as text through toString, so a null value
 * makes getValue throw NullPointerException.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.repgen.RepGenReportParameter;

public class JasperReportParameter implements RepGenReportParameter 
{
	Object m_value;
	
	public JasperReportParameter(Object value)
	{
		m_value = value;
	}
	
	public String getValue() throws RepGenException 
	{
		return m_value.toString();
	}

	public void setValue(String value) throws RepGenException 
	{
		m_value = value;
	}
}
