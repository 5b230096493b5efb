package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * A named sequence of the database of a connection pool ("pw" by default): a DBMS sequence,
 * created with the start value, increment and cache size given, the first time it is needed.
 * One generator object per name is kept in the JVM; the values come from the database, so
 * several JVMs share one sequence.
 */
public class SequenceGenerator
{
	public static final String DEFAULT_POOL = "pw";

	/**
	 * Keyed by name only. A later request with the same name but another pool or other settings
	 * gets the first generator. Access is guarded by the class lock.
	 */
	private static final HashMap<String, SequenceGenerator> s_generators = new HashMap<String, SequenceGenerator>();

	private final String m_name;
	private final String m_poolName;
	private final long m_start;
	private final int m_increment;
	private final int m_cache;
	private boolean m_created = false;

	private SequenceGenerator(String name, String poolName, long start, int increment, int cache)
	{
		m_name = name;
		m_poolName = poolName;
		m_start = start;
		m_increment = increment;
		m_cache = cache;
	}

	/**
	 * The generator of the name in the "pw" database; a sequence created here starts at 1.
	 */
	public static SequenceGenerator getGenerator(String name)
	{
		// An increment of 1 and a cache of 1; a cache of 1 gives a sequence created with no cache.
		return getGenerator(name, DEFAULT_POOL, 1, 1, 1);
	}

	/**
	 * The generator of the name. The start, increment and cache size are used only if the
	 * sequence has to be created.
	 */
	public static synchronized SequenceGenerator getGenerator(String name, String poolName, long start, int increment, int cache)
	{
		// Synchronized so that two threads never make two generators for one name.
		SequenceGenerator generator = s_generators.get(name);
		if (generator == null)
		{
			generator = new SequenceGenerator(name, poolName, start, increment, cache);
			s_generators.put(name, generator);
		}
		return generator;
	}

	/**
	 * Creates the sequence in the "pw" database unless it exists, and keeps its generator.
	 */
	public static void create(String name, long start, int increment, int cache) throws SQLException, ConnectionPoolException
	{
		SequenceGenerator generator;
		synchronized (SequenceGenerator.class)
		{
			// Replaces any generator kept for the name, so later lookups use these settings.
			generator = new SequenceGenerator(name, DEFAULT_POOL, start, increment, cache);
			s_generators.put(name, generator);
		}
		// Runs outside the lock, so database work does not block other lookups.
		generator.createSequence();
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * The next value of the sequence; the sequence is created first if it does not exist.
	 */
	public long next() throws SQLException, ConnectionPoolException
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		// The pool type picks the SQL dialect of every statement sent below.
		String poolType = cm.getPoolType(m_poolName);
		Connection con = cm.getConnection(m_poolName);
		try
		{
			try
			{
				return selectNext(con, poolType);
			}
			catch (SQLException e)
			{
				// Creation is tried only when the sequence is reported missing and this object has
				// not created it yet. Any other error, or a miss after creation, is thrown.
				if (m_created || !isNotExists(poolType, e))
					throw e;
			}
			// Created on the same connection, then read again. An error from the second read is
			// thrown.
			create(con, poolType);
			return selectNext(con, poolType);
		}
		finally
		{
			// The connection is always given back, also when creation or the read fails.
			cm.freeConnection(con);
		}
	}

	private void createSequence() throws SQLException, ConnectionPoolException
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection(m_poolName);
		try
		{
			create(con, cm.getPoolType(m_poolName));
		}
		finally
		{
			cm.freeConnection(con);
		}
	}

	/**
	 * Creates the sequence; a sequence that exists already is kept as it is.
	 */
	private void create(Connection con, String poolType) throws SQLException
	{
		try
		{
			execute(con, getCreateText(poolType));
		}
		catch (SQLException e)
		{
			// An "already exists" error counts as success, for example when another JVM created
			// the sequence first.
			if (!isExists(poolType, e))
				throw e;
		}
		// Committed when the connection is not in auto-commit, so the new sequence is visible to
		// other connections.
		if (!con.getAutoCommit())
			con.commit();
		// From here on, a "not exists" error in next() is thrown instead of creating again.
		m_created = true;
	}

	String getCreateText(String poolType)
	{
		// For example, name S with start 1, increment 1 and cache 20 gives "CREATE SEQUENCE S
		// START WITH 1 INCREMENT BY 1 CACHE 20" on oracle. With cache 1 on udb it gives "CREATE
		// SEQUENCE S AS BIGINT START WITH 1 INCREMENT BY 1 NO CACHE".
		StringBuffer sql = new StringBuffer("CREATE SEQUENCE ").append(m_name);
		if (!"oracle".equalsIgnoreCase(poolType))
			sql.append(" AS BIGINT");
		sql.append(" START WITH ").append(m_start).append(" INCREMENT BY ").append(m_increment);
		// HSQLDB gets no cache clause, whatever the cache size.
		if ("hsql".equalsIgnoreCase(poolType))
			return sql.toString();
		if (m_cache > 1)
			sql.append(" CACHE ").append(m_cache);
		else
			sql.append("oracle".equalsIgnoreCase(poolType) ? " NOCACHE" : " NO CACHE");
		return sql.toString();
	}

	String getNextText(String poolType)
	{
		if ("oracle".equalsIgnoreCase(poolType))
			return "SELECT " + m_name + ".NEXTVAL FROM DUAL";
		if ("udb".equalsIgnoreCase(poolType))
			return "VALUES NEXT VALUE FOR " + m_name;
		if ("hsql".equalsIgnoreCase(poolType))
			return "CALL NEXT VALUE FOR " + m_name;
		// Any other pool type, mssql among them, uses the standard SELECT form.
		return "SELECT NEXT VALUE FOR " + m_name;
	}

	private long selectNext(Connection con, String poolType) throws SQLException
	{
		Statement stmt = con.createStatement();
		try
		{
			ResultSet rs = stmt.executeQuery(getNextText(poolType));
			if (!rs.next())
				throw new SQLException("Sequence " + m_name + " returned no value");
			long value = rs.getLong(1);
			rs.close();
			return value;
		}
		finally
		{
			stmt.close();
		}
	}

	private static void execute(Connection con, String sql) throws SQLException
	{
		Statement stmt = con.createStatement();
		try
		{
			stmt.execute(sql);
		}
		finally
		{
			stmt.close();
		}
	}

	private boolean isExists(String poolType, SQLException e)
	{
		try
		{
			return ErrorCodesHolder.getInstance().isObjectExistsSqlCode(poolType, m_poolName, e.getErrorCode());
		}
		catch (PssInternalException pe)
		{
			// When the error codes cannot be read, the error is not taken as "exists", so it is
			// thrown.
			return false;
		}
	}

	private boolean isNotExists(String poolType, SQLException e)
	{
		try
		{
			return ErrorCodesHolder.getInstance().isObjectNotExistsSqlCode(poolType, m_poolName, e.getErrorCode());
		}
		catch (PssInternalRuntimeException pe)
		{
			// When the error codes cannot be read, the error is not taken as "not exists", so it
			// is thrown.
			return false;
		}
	}
}
