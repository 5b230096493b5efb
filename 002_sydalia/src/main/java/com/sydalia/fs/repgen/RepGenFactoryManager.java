package com.sydalia.fs.repgen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import com.sydalia.fs.repgen.jasper.JasperFactory;
import com.sydalia.fs.repgen.udr.UDRGenFactory;
import com.sydalia.fs.util.PWUtil;

/**
 * Holds the report generators by name. A report's generator is named in its FSRP_GENERATOR_NAME
 * column of PS_FSRP_REPORTS.
 */
public class RepGenFactoryManager
{
	/** the generator of the user-defined reports */
	public static final String USER_DEFINED_GENERATOR = "excel";

	private static RepGenFactoryManager m_instance = null;

	/**
	 * Guarded by this object's lock in register and getFactoryByName.
	 */
	private HashMap<String, RepGenFactory> m_factories = new HashMap<String, RepGenFactory>();

	public static synchronized RepGenFactoryManager getInstance()
	{
		if (m_instance == null)
			m_instance = new RepGenFactoryManager();
		return m_instance;
	}

	public synchronized void register(String name, RepGenFactory factory)
	{
		m_factories.put(name, factory);
	}

	public String getUserDefinedReportGenerator()
	{
		return USER_DEFINED_GENERATOR;
	}

	/**
	 * @return the generator registered under the name
	 */
	public synchronized RepGenFactory getFactoryByName(String name) throws RepGenException
	{
		// Only while nothing is registered. Once one generator has registered, the other is not
		// forced to load here. Registrations made while loading run on this thread, and the lock
		// is reentrant, so they do not block.
		if (m_factories.isEmpty())
		{
			// the generators register themselves when their classes are loaded
			JasperFactory.getInstance();
			UDRGenFactory.getInstance();
		}
		RepGenFactory factory = m_factories.get(name);
		if (factory == null)
			throw new RepGenException("no report generator named " + name);
		return factory;
	}

	/**
	 * @return the generator of the report
	 */
	public RepGenFactory getFactory(String reportId) throws RepGenException
	{
		Connection con = null;
		try
		{
			con = PWUtil.getPWConnection();
			PreparedStatement pstmt = con.prepareStatement("SELECT FSRP_GENERATOR_NAME FROM PS_FSRP_REPORTS WHERE FSRP_ID = ?");
			try
			{
				// A reportId that is not a decimal int throws NumberFormatException, which the
				// catch below wraps as RepGenException.
				pstmt.setInt(1, Integer.parseInt(reportId));
				ResultSet rs = pstmt.executeQuery();
				if (!rs.next())
					throw new RepGenException("no report with id " + reportId);
				// A null generator name finds no factory and throws "no report generator named
				// null".
				return getFactoryByName(rs.getString(1));
			}
			finally
			{
				// Closing the statement also closes its result set.
				pstmt.close();
			}
		}
		catch (RepGenException e)
		{
			// Rethrown as it is, so it is not wrapped a second time.
			throw e;
		}
		catch (Exception e)
		{
			// getMessage may be null, giving a RepGenException with no message.
			throw new RepGenException(e.getMessage());
		}
		finally
		{
			// The connection is freed even when the query fails. It is null only when
			// getPWConnection itself failed.
			if (con != null)
				PWUtil.freePWConnection(con);
		}
	}
}
