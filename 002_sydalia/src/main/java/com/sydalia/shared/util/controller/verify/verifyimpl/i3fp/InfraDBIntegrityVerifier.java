/*
 * Checks a reference between two configured tables by running a predefined query and failing when
 * any returned row has a null KEY. init reads the table and column names from configuration, and
 * doTest hands them to CheckForeignKey as query parameters. CheckForeignKey scans every returned
 * row and records the ID of each row with a null KEY into the status. init must run before doTest,
 * because the fields stay null until then.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl.i3fp;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class InfraDBIntegrityVerifier extends AbstractVerifier {

	/* Properties */
	private String m_table;						
	/**
	 * Together with m_table above, these name the checked table's key, deleted-flag and id
	 * columns, each passed to the query under a matching parameter name.
	 */
	private String m_tableKeyColumn;			
	private String m_tableDeletedColumn;		
	private String m_tableIdColumn;				

	/* Properties */
	private String m_keyTable;					
	/**
	 * With m_keyTable above, these name the referenced table's id and deleted-flag columns.
	 */
	private String m_keyIdColumn;				
	private String m_keyDeletedColumn;			

	/*************************************************************************************************************************************************************************************************************
	 * 																		Framework Functions
	 *************************************************************************************************************************************************************************************************************/

	/**
	 * initialize an instance of this class
	 * 
	 * @param configuration
	 * @throws Exception
	 */
	public void init(Conf configuration) throws Exception
	{
		//Operate base init
		super.init(configuration);

		//Initialize class properties from configuration
		m_table =  					configuration.getString("table-name");
		// Each value is read with getString and no default; the configuration keys here differ
		// from the query parameter names used in CheckForeignKey.
		m_tableKeyColumn = 			configuration.getString("table-key-column");
		m_tableDeletedColumn = 		configuration.getString("table-deleted-column");
		m_tableIdColumn = 			configuration.getString("table-id-column");

		m_keyTable =  				configuration.getString("key-table-name");
		m_keyIdColumn = 			configuration.getString("key-table-id-column");
		m_keyDeletedColumn = 		configuration.getString("key-table-deleted-column");
	}


	/*************************************************************************************************************************************************************************************************************
	 * 																				Main Validations
	 *************************************************************************************************************************************************************************************************************/

	/**
	 * Test database integrity
	 */
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws PssInternalException
	{
		return CheckForeignKey(status);
	}

	/**
	 * Check Database Forign Key
	 * @param status
	 * @return
	 */
	private boolean CheckForeignKey(RuleStatus status) throws PssInternalException
	{
		// Starts true and can only turn false, so one row with a null KEY fails the whole check.
		boolean isOk = true;

		//add parameters to report
		status.put("TABLE",m_table);
		status.put("KEY",m_keyTable);

		Parameters queryParameters = new Parameters();
		
		/* Table properties */
		queryParameters.setParameter("table", m_table);
		queryParameters.setParameter("table_key_column", m_tableKeyColumn);
		queryParameters.setParameter("table_deleted_column", m_tableDeletedColumn);
		queryParameters.setParameter("table_id_column", m_tableIdColumn);

		/* Table Key properties */
		queryParameters.setParameter("key_table", m_keyTable);
		queryParameters.setParameter("key_id_column", m_keyIdColumn);
		queryParameters.setParameter("key_deleted_column", m_keyDeletedColumn);

		// The query is found by the name CheckForeignKey in the predefined query file, with the
		// parameters above filled in; each row it returns must carry KEY and ID entries.
		I3DbResultSetQuery query = new I3DbResultSetQuery("CheckForeignKey","in_cli2_predefined_queries.xml", queryParameters, null);
		try {
			HashMap<String, String> row;
			// getNext returns null once the rows run out.
			while((row = query.getNext()) != null)
			{
				// A null KEY marks a row without a match; the loop keeps scanning after a hit, and
				// every hit writes its id under the same ID name in the status.
				if(new DbField(row.get("KEY")).isDbNull())
				{
					status.put("ID",new DbField(row.get("ID")).getString());
					isOk = false;
				}
			}
		}
		finally{
			// Freeing inside finally releases the query even when getNext or the status calls
			// throw.
			query.free();
		}
		return isOk;
	}

}
