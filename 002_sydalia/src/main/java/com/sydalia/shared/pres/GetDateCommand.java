package com.sydalia.shared.pres;

import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.time.PsDateFormat;

/**
 * Constructor for a function that returns the current time from the database server.
 * 
 */
public class GetDateCommand
{
	String m_firstExp = null;
	public GetDateCommand(String inputFirstExp)
	{
		this.m_firstExp = inputFirstExp;
	}
	public GetDateCommand()
	{		
	}
	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version) throws PresException
	{
		// The I3constant case freezes the current time as a literal instead of asking the database
		// server for it.
		if (m_firstExp!=null&&m_firstExp.equalsIgnoreCase("I3constant"))
		{
			String dateString = PsDateFormat.formatGMT(I3Time.getTime());
			int lastDot = dateString.lastIndexOf(".");

			// Cuts off everything from the last dot, which drops the fractional seconds so the
			// text matches the 'YYYY-MM-DD HH24:MI:SS' mask.
			dateString = dateString.substring(0,lastDot);
			return "{pss to_date('"+dateString+"','YYYY-MM-DD HH24:MI:SS')}";
		}
		else if (m_firstExp!=null&&m_firstExp.equalsIgnoreCase("gmt"))
		{
			// Subtracts the hour offset from the server clock; the parentheses keep a negative
			// offset as a double negation.
			return "{pss dateadd(minute,-(("+HourOfOffSet.getHourOfOffSet()+")*60),{pss getdate()})}";
		}
		else 
			if (DBMS.equalsIgnoreCase("oracle"))
			{
				return "sysdate";
			}
			else if (DBMS.equalsIgnoreCase("mssql")
					||DBMS.equalsIgnoreCase("asa")
					||DBMS.equalsIgnoreCase("hsql"))
			{
				return "getdate()";
			}
			else if (DBMS.equalsIgnoreCase("udb"))
			{
				return "current timestamp";
			} else
			throw new PresException(Configuration.logger.getMSGTranslation("2050142",null,new Object[]{DBMS}));
	}
	
}
