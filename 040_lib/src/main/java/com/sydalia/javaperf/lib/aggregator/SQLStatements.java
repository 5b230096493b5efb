/*
 * Caches SQLStatement objects per SQLDatabase, keyed by the base64 hash of their text, and writes
 * them out as XML. The outer databases map is locked only to fetch or create a database's cache,
 * and each cache is then locked on its own monitor. Adding the same text again bumps a reference
 * counter instead of storing a second copy, and removeStatement undoes one add at a time until the
 * entry goes.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.lib.xml.XMLEncoder;
import com.sydalia.javaperf.sql.SQLDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SQLStatements
{

    /**
     * The limit applies to each database's cache separately, not to the total.
     */
    final int MAX_ENTRIES = 5000;
    // <SQLDatabase, Map<sHashCode,SQLStatement>>
    public Map databases = new HashMap();

    /**
     * Get the per database cache or create a new one.
     */
    private Map getSQLCache(SQLDatabase database)
    {
	Map sqlCache;

	synchronized (databases)
	{
	    sqlCache = (Map) databases.get(database);

	    if (sqlCache == null)
	    {
		// The true flag makes the map access-ordered, so every get moves an entry to the newest
		// end; when the 5001st entry is put, the least recently used one is evicted whatever its
		// reference count.
		sqlCache = new LinkedHashMap(MAX_ENTRIES + 1, .75F, true)
		{
		    public boolean removeEldestEntry(Map.Entry eldest)
		    {
			return size() > MAX_ENTRIES;
		    }
		};

		databases.put(database, sqlCache);
	    }

	    return sqlCache;
	}

    }

    public SQLStatement AddStatemnt(SQLDatabase database, String statement)
    {
	// Hashing runs outside any lock; when it fails the key is EMPTY_HASH, so all such statements
	// share one entry.
	String sHashCode = SQLStatement.getHashCode(statement);

	Map sqlCache = getSQLCache(database);

	synchronized (sqlCache)
	{
	    SQLStatement stmt = (SQLStatement) sqlCache.get(sHashCode);

	    if (stmt == null)
	    {
		stmt = new SQLStatement(statement, sHashCode);
		sqlCache.put(sHashCode, stmt);
	    }
	    else
	    {
		// Adding the same text three times yields one object with three references.
		stmt.addReference();
	    }

	    return stmt;
	}
	
    }

    /**
     * Drops a reference to a sql statement; removes it from the cache when the last reference goes.
     */
    public void removeStatement(SQLDatabase database, String sHashCode)
    {
	Map sqlCache = getSQLCache(database);

	synchronized (sqlCache)
	{
	    SQLStatement stmt = (SQLStatement) sqlCache.get(sHashCode);
	    if (stmt != null)
	    {
		// A count of 2 drops to 1 and the entry stays; a count of 1 removes the entry without
		// decrementing.
		if (stmt.getReferences() <= 1)
		{
		    sqlCache.remove(sHashCode);
		}
		else
		{
		    stmt.removeReference();
		}
	    }
	}
	
    }

    public void updateText(SQLDatabase database, String sHashCode, String statement)
    {
	Map sqlCache = getSQLCache(database);

	synchronized (sqlCache)
	{
	    SQLStatement sql = (SQLStatement) sqlCache.get(sHashCode);
	    if (sql != null)
	    {
		// setStatement recomputes the object's own hash from the new text, but the map key remains
		// sHashCode.
		sql.setStatement(statement);
	    }
	}
	
    }

    public boolean ContainsKey(SQLDatabase database, String sHashCode)
    {

	// Asking about an unknown database creates and registers an empty cache for it.
	Map sqlCache = getSQLCache(database);

	synchronized (sqlCache)
	{
	    return sqlCache.containsKey(sHashCode);
	}
	
    }

    /**
     * Builds an XML document of all cached sql statements and their hash codes, grouped by database.
     */
    public String GetStringSqls()
    {
	// Checked without the lock; an empty map gives null without building anything.
	if (databases.size() == 0)
	    return null;
	StringBuffer sb = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?>\n<sqls>\n");
	boolean found = false;

	synchronized (databases)
	{
	    Iterator databaseIterator = databases.keySet().iterator();
	    while (databaseIterator.hasNext())
	    {
		SQLDatabase database = (SQLDatabase) databaseIterator.next();
		if (database != null)
		{
		    sb.append("  <database>\n");
		    sb.append("    <jdbc-url>").append(XMLEncoder.encode(database.getJdbcUrl())).append("</jdbc-url>\n");
		    if (database.getProductName() != null)
			sb.append("    <product-name>").append(XMLEncoder.encode(database.getProductName())).append("</product-name>\n");
		    if (database.getDatabaseServer() != null)
			sb.append("    <database-server>").append(XMLEncoder.encode(database.getDatabaseServer())).append("</database-server>\n");
		    if (database.getDatabaseName() != null)
			sb.append("    <database-name>").append(XMLEncoder.encode(database.getDatabaseName())).append("</database-name>\n");
		}

		// Each statement map is iterated while holding its own lock as well as the databases lock.
		// Statements under a null database are still written, just without a database element.
		Map sqlCache = getSQLCache(database);

		synchronized (sqlCache)
		{
		    Iterator statementIterator = sqlCache.values().iterator();
		    while (statementIterator.hasNext())
		    {
			SQLStatement sql = (SQLStatement) statementIterator.next();
			if (sql.getStatement() != null)
			{
			    found = true;
			    sb.append("    <sql>\n      <hashCode>").append(sql.getBase64Hash()).append("</hashCode>\n");
			    sb.append("      <text><![CDATA[");
			    sb.append(sql.getStatement());
			    sb.append(" ");
			    sb.append("]]></text>\n    </sql>\n");
			}
		    }
		}

		if (database != null)
		    sb.append("  </database>\n");

	    }
	}

	sb.append("</sqls>");

	// Null also comes back when caches exist but none holds a statement with text.
	if (found)
	    return sb.toString();

	return null;
    }

}
