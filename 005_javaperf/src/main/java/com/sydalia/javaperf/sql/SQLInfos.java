/*
 * Pairs a SQL text with the database it ran against and decides once whether the text is usable.
 */
package com.sydalia.javaperf.sql;

/**
 * Represents a SQL infos.
 * 
 */
public class SQLInfos
{
	protected String sql;
	protected SQLDatabase database;
	protected boolean isValidSql;

	
	public SQLInfos(String sql, SQLDatabase database)
	{
		this.sql = sql;
		this.database = database;
		
		this.isValidSql = false;
		// Null is invalid, and so is any text under two characters after trimming, e.g. " x "
		// trims to "x".
		if (sql != null)
		{
			String trimmedSql = sql.trim();
			if ((!" ".equals(trimmedSql)) &&
				(!"".equals(trimmedSql)) &&
				(trimmedSql.length() > 1))
			{
				this.isValidSql = true;
			}
		}
	}
	
	public String getSql()
	{
		return sql;
	}

	public SQLDatabase getDatabase()
	{
		return database;
	}

	public boolean isValid()
	{
		return isValidSql;
	}
	
    
    /**  {@inheritDoc} */
    public String toString()
    {
        // A null database prints as "<no-db>".
        return new StringBuffer().append((database != null ? database.toString() : "<no-db>")).
        	append(": ").append(sql).toString();
    }
	
}
