/*
 * Wraps DBMS name strings in fixed instances whose toString yields the name; ConvertDDML compares
 * these names with the dbType strings it receives.
 */
package com.sydalia.shared.dbms.utils;

public class DBTypes
{
	public static final String ORACLE_NAME		   = "oracle";
	public static final String DB2_NAME			   = "udb";
	public static final String MS_SQL_NAME		   = "mssql";
	public static final String MYSQL_NAME          = "mysql";
	public static final String HSQL_NAME           = "hsql";
	public static final String ASA_NAME            = "asa";
	public static final String POSTGRES_NAME 		   = "postgres";

   private String m_DBType	             = "";

   /**
    * The private constructor limits instances to the constants below and to getDBType.
    */
   private DBTypes (String DBType)
   {
	  m_DBType = DBType;
   }

   public String toString ()
   {
	  return m_DBType;
   }

   public static final DBTypes ORACLE	       = new DBTypes (ORACLE_NAME);
   public static final DBTypes DB2		   = new DBTypes (DB2_NAME);
   public static final DBTypes MSSQLSERVER    = new DBTypes (MS_SQL_NAME);
   public static final DBTypes MYSQL          = new DBTypes (MYSQL_NAME);
   public static final DBTypes HSQL           = new DBTypes (HSQL_NAME);
   public static final DBTypes ASA            = new DBTypes (ASA_NAME);

/**
 * Matches case-insensitively and returns a new instance rather than the constant, so == against
 * ORACLE is false even for "oracle". "postgres" and any unknown name return null.
 */
public static DBTypes getDBType(String dbName)
{
	if (dbName.equalsIgnoreCase(ORACLE_NAME))
		return new DBTypes (ORACLE_NAME);
	if (dbName.equalsIgnoreCase(MS_SQL_NAME))
		return new DBTypes (MS_SQL_NAME);
	if (dbName.equalsIgnoreCase(DB2_NAME))
		return new DBTypes (DB2_NAME);
	if (dbName.equalsIgnoreCase(HSQL_NAME))
		return new DBTypes (HSQL_NAME);
	if (dbName.equalsIgnoreCase(ASA_NAME))
		return new DBTypes (ASA_NAME);
	if (dbName.equalsIgnoreCase(MYSQL_NAME))
		return new DBTypes (MYSQL_NAME);
	return null;
}
}
