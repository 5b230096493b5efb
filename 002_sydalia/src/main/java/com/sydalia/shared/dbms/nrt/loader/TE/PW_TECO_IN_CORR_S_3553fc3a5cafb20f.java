/*
 * Describes the load of PW_TECO_IN_CORR_S as a statistics table with a fixed four-placeholder
 * insert, no temporary table, no extra DML, no snapshot tables and no summary.
 */
package com.sydalia.shared.dbms.nrt.loader.TE;

import com.sydalia.shared.dbms.nrt.loader.LoadClassInterface;
import com.sydalia.shared.dbms.nrt.loader.StsLoaderPW;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.PreparedStatement;
import java.util.HashMap;

public class PW_TECO_IN_CORR_S_3553fc3a5cafb20f implements LoadClassInterface 
{
	/**
	 * This map is always empty here, and the anonymous subclass only adds a serialVersionUID.
	 */
	private final HashMap<String, String> m_snapshotMap = new HashMap<String, String>(5){
		private static final long serialVersionUID = 1L;};                                

	private static final String m_SqlInsertTextBody = " (TECO_RECIEVED_TIMESTAMP, TECO_PWHG_ID, TECO_TIMESTAMP, TECO_PWII_INSTANCE_ID ) VALUES(?,?,?,?)";
	protected static String getTempTableName(){
		if(StsLoaderPW.getPwDbmsType().equals("oracle"))
			return "TMP_TECO_IN_CORR_S";
		else
			return "#TMP_TECO_IN_CORR_S";
	}
	protected static String getOptionFunction(){
		if(StsLoaderPW.getPwDbmsType().equals("oracle"))
			return "";
		else
			return " OPTION (KEEPFIXED PLAN) ";
	}
	private static String getNoLogging()
	{
		if(StsLoaderPW.getPwDbmsType().equals("oracle"))
			return "NOLOGGING ";
		else
			return "";
	}
	private static final String[] m_AdditionalTexts = new String[] {};

	/**
	 * The text is built once at class initialization, so the DBMS type must already be known then.
	 * On Oracle it reads INSERT INTO PW_TECO_IN_CORR_S NOLOGGING followed by the column list.
	 */
	private static final String m_SqlInsertText = "INSERT INTO PW_TECO_IN_CORR_S "+getNoLogging()+m_SqlInsertTextBody;

	public String[] getAdditionalDMLsTexts(long sliceStartTime) {
		return m_AdditionalTexts;
	}

	public String getSqlInsertStatementText(long sliceStartTime) {

		return m_SqlInsertText;
	}


	public String getTableType() {
		return "STATISTICS"; 
	}

	public String getCreateTemporaryTableText(){
		return null;
	}

	public HashMap<String, String> getSnapshotTables(){
		return m_snapshotMap;     
	}

	public boolean hasSummary() {
		return false;
	} 

	public void setParameters(PreparedStatement ps, String[] values) throws Exception{

		// values[0] is parsed as a timestamp into TECO_TIMESTAMP and values[1] as the instance id.
		// Parameters 1 and 2 are left to the caller, and a non-numeric id throws
		// NumberFormatException.
		ps.setTimestamp(3,PsDateFormat.parse(values[0]));
		ps.setInt(4,Integer.parseInt(values[1]));
	} 


}
