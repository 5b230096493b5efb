/*
 * Lists dashboard-ignore entries, either all of them or those the LoadNotExpired query returns for
 * the current time. Each result row becomes a DbDashboardIgnore built straight from the row's
 * values.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class DbDashboardIgnores extends LinkedList<DbDashboardIgnore>
{
	private static final String QUERIES_FILE="in_db_dashboard_ignores.xml";
	
	private static DbDashboardIgnores loadByQuery(String queryName, Parameters parameters) throws PssInternalException
	{
		I3DbQuery query=new I3DbQuery(queryName, QUERIES_FILE, parameters);
		DbDashboardIgnores ignores=new DbDashboardIgnores();
		while (query.skipToNextRow())
		{
			DbDashboardIgnore ignore=new DbDashboardIgnore(query.getCurrentRowValues(), "");
			ignores.add(ignore);
		}
		
		return ignores;
	}
	
	public static DbDashboardIgnores loadAll() throws PssInternalException
	{
		// No parameters object is created; null is passed to the query.
		return loadByQuery("LoadAll", null);
	}

	public static DbDashboardIgnores loadNotExpired() throws PssInternalException
	{
		Parameters parameters=new Parameters();
		// The current time in milliseconds is converted with DbField.toTime and passed under the
		// same EXPIRE key that a single entry writes.
		parameters.setParameter(DbDashboardIgnore.EXPIRE, DbField.toTime(Long.valueOf(System.currentTimeMillis())));
		
		return loadByQuery("LoadNotExpired", parameters);		
	}
}
