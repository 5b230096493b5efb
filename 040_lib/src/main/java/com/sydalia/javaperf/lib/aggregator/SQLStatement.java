/*
 * Holds one SQL text as an invocation identifier, cutting it to MAX_SQL_LENGTH characters and
 * tagging it with a base64 hash from CollapsedSQLHashingProvider. SQLStatements stores these
 * objects under that hash and uses the reference counter to decide when to drop them, while equals
 * and hashCode compare only the stored text.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.Serializable;

public class SQLStatement extends InvocationIdentifier implements Serializable
{

    static final long serialVersionUID = 3737468761662717191L;

    public static final int MAX_SQL_LENGTH = 65536;

    private static final Trace trace = Trace.getInstance(SQLStatement.class);
    public static final String EMPTY_HASH = "";
    public static final String DOTNET_SQL_TEXT = "DotnetSql";

    private String statement;

    private int references = 0;

    public SQLStatement(String statement)
    {

	setStatement(statement);
    }

    public SQLStatement(String statement, String hashCode)
    {
	setStatement(statement);
	// Cache entries start with one reference; the one-argument constructor leaves the count at
	// zero.
	references = 1;

    }

    public void setStatement(String statement)
    {
	super.initialize();
	if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
	{
	    trace.log(TraceLevel.VERBOSE, "a new statement was initialized : statement = " + statement);
	}
	// A 70000-character statement keeps its first 65536 characters; one of exactly 65536
	// characters is kept whole.
	if (statement.length() > MAX_SQL_LENGTH)
	{
	    this.statement = statement.substring(0, MAX_SQL_LENGTH);
	}
	else
	{
	    this.statement = statement;
	}
	// The hash is taken from the full text passed in, not from the truncated copy.
	setBase64Hash(getHashCode(statement));

    }

    public String getStatement()
    {
	return statement;
    }

    public void setHashCode(String sHashCode)
    {
	setBase64Hash(sHashCode);
    }

    /**
     * Any Throwable from the hashing provider is logged and swallowed, so callers get EMPTY_HASH
     * rather than an exception.
     */
    public static String getHashCode(String stmt)
    {
	String resultHashCode = EMPTY_HASH;
	try
	{
	    resultHashCode = CollapsedSQLHashingProvider.getInstance().getBase64Hash(stmt);
	    if (EMPTY_HASH.equals(resultHashCode))
	    {
		trace.log(TraceLevel.DEBUG, "Statement hash calculation returned empty string. Statement = " + stmt);
	    }
	}
	catch (Throwable t)
	{
	    trace.log(TraceLevel.ERROR, "Statement hash failed. Empty hash will be returned. Statement = " + stmt, t);
	}

	return resultHashCode;
    }

    public void addReference()
    {
	references++;
    }

    public void removeReference()
    {
	references--;
    }

    public int getReferences()
    {
	return references;
    }

    public boolean isDotnetSqlStatement()
    {
	return DOTNET_SQL_TEXT.equals(statement);
    }

    public Object clone()
    {
	// The copy gets a freshly computed hash and a reference count of zero.
	return new SQLStatement(getStatement());
    }

    public boolean equals(Object o)
    {
	if (o == null)
	{
	    return (false);
	}

	// the next comparison uses exact class comparison instead of instanceof
	if (o.getClass() != this.getClass())
	{
	    return (false);
	}

	// Two statements are equal when their stored texts match, even if their base64 hashes differ.
	return ((SQLStatement) o).getStatement().equals(this.getStatement());
    }

    public String getFullName()
    {
	return getStatement();
    }

    public String getShortName()
    {
	return getStatement();
    }

    public int hashCode()
    {
	return getStatement().hashCode();
    }
}
