package com.sydalia.shared.pres;

import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.pw.HourOfOffSet;

/**
 * Constructor for a function that converts a given timestamp to local timestamp.
 * The given timestamp is shifted by the hour offset only if the level of the sum level is below 30,
 * for other sum levels the expression is returned unchanged.
 * @param inputFirstExp - expression which contains timestamp in GMT.
 * @param sumLevel -sum level for which the expression will be used.
 */
public class GMTToLocalCommand 
{	
	String m_expression;	
	String m_sumLevel;
	public GMTToLocalCommand(String inputFirstExp, String inputSumLevel)
	{
		m_expression = inputFirstExp;	
		m_sumLevel = inputSumLevel;
		// Only sum levels whose enum value is below 30 get the shift; any other level keeps the
		// raw GMT expression.
		if (StatisticsTable.getLevelEnum(m_sumLevel)<30)
		{
			// The offset is in hours and may be fractional; multiplying by 60 lets dateadd work in
			// whole minutes, so an offset of 5.5 becomes 330.0 minutes.
			float timeDifference = HourOfOffSet.getHourOfOffSet();
			m_expression = "{pss dateadd(minute,"+(timeDifference*60.0F)+","+m_expression+"  )}";
		}
	}
	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version)
	{
		return m_expression;
	}

}
