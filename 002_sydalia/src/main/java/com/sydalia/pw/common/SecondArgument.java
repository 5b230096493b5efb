package com.sydalia.pw.common;

import java.util.List;

import org.jdom.Element;

public class SecondArgument extends FirstArgument
{
	// Used to set argument type to be a list of values
	public static final String LIST = "LIST";
	
	public static final String BETWEEN = "BETWEEN";
	
	private String m_hiVal = null;
	private String m_lowVal = null;
	private List<String> m_data = null;
	
	public void setDataList(List<String> p_data)
	{
		// Only the first value setter takes effect; once m_setValue is true, later calls to
		// setDataList or setBetween are silently ignored.
		if(!m_setValue)
		{
			type = LIST;
			m_data = p_data;
			m_setValue = true;
		}
	}
	
	public void setBetween(String p_hiVal, String p_lowVal)
	{
		if(!m_setValue)
		{
			type = BETWEEN;
			m_hiVal = p_hiVal;
			m_lowVal = p_lowVal;
			m_setValue = true;
		}
	}

	public Element toElement()
	{
		// add attribute "arg-type" with value as type
	Element argument = new Element("second-arg").setAttribute("arg-type", type);
		
		// The type is matched with equals on type, so this throws if no type has been assigned
		// yet.
		if(type.equals(BETWEEN))
		{
			// <second-arg arg-type="BETWEEN">
			// <high-val>17/01/2017</high-val>
			// <low-val>22/01/2017</low-val>
			// </second-arg>
			argument.addContent(new Element("high-val").setText(m_hiVal));
			argument.addContent(new Element("low-val").setText(m_lowVal));
		}
		
		else if(type.equals(LIST))
		{
			// <second-arg arg-type="LIST">
			// <data>PWMTF_AUTO_CALC_STATS</data>
			// <data>PWMTF_AUTO_ATBD</data>
			// </second-arg>
			for(int counter = 0; counter < m_data.size(); counter++)
			{
				argument.addContent(new Element("data").setText(m_data.get(counter)));
			}
		}		
		else argument.addContent(dataElement);
		
		return argument;
	}
}
