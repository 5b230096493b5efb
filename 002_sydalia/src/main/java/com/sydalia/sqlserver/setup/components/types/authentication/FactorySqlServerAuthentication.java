/*
 * Maps SQL Server authentication codes to their classes through a ClassesTable that all instances
 * share. The first constructor call registers the NT and SQL classes under the codes of the NT and
 * SQL constants. Later constructor calls find the table already set and leave it alone. Lookups by
 * name and listings then read that shared table.
 */
package com.sydalia.sqlserver.setup.components.types.authentication;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.LinkedList;

public class FactorySqlServerAuthentication 
{

	public static final SqlServerAuthenticationNt NT = new SqlServerAuthenticationNt();
	public static final SqlServerAuthenticationSql SQL = new SqlServerAuthenticationSql();

	/**
	 * Stays null until the first constructor call, so getByName and getAllTypes fail with a
	 * NullPointerException if no instance has been built.
	 */
	private static ClassesTable<SqlServerAuthentication> m_authentications = null;
	private static Class classSqlServerAuthenticationSql;
	private static Class classSqlServerAuthenticationNt;
	
	public FactorySqlServerAuthentication()
	{
		if(m_authentications == null)
		{			
			final ClassesTable<SqlServerAuthentication> authentications = new ClassesTable<SqlServerAuthentication>();
			
			String code = NT.getCode();
            Class clazz = classSqlServerAuthenticationNt;
            if (clazz == null)
            {
                // An empty array of the type is created only to read its component type, which is
                // the class itself, and the result is cached in the static field.
                clazz = new SqlServerAuthenticationNt[0].getClass().getComponentType();
                classSqlServerAuthenticationNt = clazz;
            }
			authentications.addClassHandler(code,clazz);
			
			code = SQL.getCode();
            clazz = classSqlServerAuthenticationSql;
            if (clazz == null)
            {
                clazz = new SqlServerAuthenticationSql[0].getClass().getComponentType();
                classSqlServerAuthenticationSql = clazz;
            }
			authentications.addClassHandler(code,clazz);
			
			// The finished table is published only after both entries are added, so the table
			// reference is never set to a half-filled table.
			m_authentications = authentications;
		}
	}
	
	/**
	 * Return a specific authentication according to a given name.
	 * 
	 * @param name A given name.
	 * 
	 * @return a specific authentication according to a given name.
	 */
	public SqlServerAuthentication getByName(final String name) throws PssInternalException
	{
		// The name is matched against the codes registered in the constructor, which come from
		// NT.getCode() and SQL.getCode().
		return m_authentications.getClassInstance(name, true);
	}

	public LinkedList<SqlServerAuthentication> getAllTypes() throws PssInternalException
	{
		final LinkedList<SqlServerAuthentication> osTypes = new LinkedList<SqlServerAuthentication>();
		
		// Handlers are copied into a new list on each call, so changing the returned list leaves
		// the shared table as it was.
		for(final SqlServerAuthentication osType : m_authentications.getAllHandlers())
			osTypes.add(osType);
		
		return osTypes;
	}
}
