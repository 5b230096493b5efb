package com.sydalia.fs.shared;

import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

/**
 * The contexts that reports run for, read from the warehouse: environments (PS_INEN_ENVIRONMENT,
 * current and deleted) and application tiers (PS_INAP_APP_TIER) with the environment each belongs
 * to. A context id is either an environment id or an application tier id. init() reads them again.
 */
public class Environments
{
	private static Environments s_environments = null;

	private HashMap<Integer, String> m_envNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> m_delEnvNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> m_apptierNames = new HashMap<Integer, String>();
	private HashMap<Integer, Integer> m_apptierEnvs = new HashMap<Integer, Integer>();

	/** The environments, read on first use; none while the warehouse cannot be read. */
	public static synchronized Environments getEnvironments()
	{
		// Only a successful read is kept. After a failure, every call tries the warehouse again.
		if (s_environments == null)
		{
			Environments envs = new Environments();
			try
			{
				envs.init();
				s_environments = envs;
			}
			catch (Exception e)
			{
				ForesightLogger.log(e, ForesightLogger.SEVERE, "2510300", "Cannot read the environments from the Performance Warehouse.");
				// The returned instance is not kept. Its maps are empty, so every lookup gives
				// null, false or 0.
				return envs;
			}
		}
		return s_environments;
	}

	/** Reads the environments and application tiers again. */
	public synchronized void init() throws Exception
	{
		// Both queries fill new maps, and the maps are swapped in only after both succeed. A
		// failed read leaves the former contents in place.
		HashMap<Integer, String> envNames = new HashMap<Integer, String>();
		HashMap<Integer, String> delEnvNames = new HashMap<Integer, String>();
		HashMap<Integer, String> apptierNames = new HashMap<Integer, String>();
		HashMap<Integer, Integer> apptierEnvs = new HashMap<Integer, Integer>();
		Connection con = PWUtil.getPWConnection();
		try
		{
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("select INEN_ID, INEN_NAME, INEN_DELETED from PS_INEN_ENVIRONMENT");
			while (rs.next())
			{
				// Only "T" marks a deleted environment. Any other value, null included, counts as
				// current.
				if ("T".equals(rs.getString(3)))
					delEnvNames.put(rs.getInt(1), rs.getString(2));
				else
					envNames.put(rs.getInt(1), rs.getString(2));
			}
			rs.close();
			rs = stmt.executeQuery("select INAP_ID, INAP_INEN_ID, INAP_NAME from PS_INAP_APP_TIER");
			while (rs.next())
			{
				apptierEnvs.put(rs.getInt(1), rs.getInt(2));
				apptierNames.put(rs.getInt(1), rs.getString(3));
			}
			rs.close();
			stmt.close();
		}
		finally
		{
			PWUtil.freePWConnection(con);
		}
		m_envNames = envNames;
		m_delEnvNames = delEnvNames;
		m_apptierNames = apptierNames;
		m_apptierEnvs = apptierEnvs;
	}

	/** The name of a current environment, or null. */
	public String getEnvironmentName(int envId)
	{
		return m_envNames.get(envId);
	}

	/** The name of a deleted environment, or null. */
	public String getDelEnvironmentName(int envId)
	{
		return m_delEnvNames.get(envId);
	}

	public boolean isApptierId(int ctxId)
	{
		return m_apptierEnvs.containsKey(ctxId);
	}

	/** The environment of an application tier, or 0 when the id is no application tier. */
	public int getApptierEnvironment(int apptierId)
	{
		Integer envId = m_apptierEnvs.get(apptierId);
		return envId == null ? 0 : envId.intValue();
	}

	/** The name of a context: an environment's name, or an application tier's name. */
	public String getNameByID(int ctxId)
	{
		// Application tiers are checked first, so an id found in both tables names the application
		// tier.
		if (isApptierId(ctxId))
			return m_apptierNames.get(ctxId);
		String name = getEnvironmentName(ctxId);
		return name != null ? name : getDelEnvironmentName(ctxId);
	}

	/**
	 * The context id with its environment: "envId_apptierId" for an application tier, the id
	 * itself for an environment.
	 */
	public String getFullContexID(int ctxId)
	{
		if (isApptierId(ctxId))
			return getApptierEnvironment(ctxId) + "_" + ctxId;
		return String.valueOf(ctxId);
	}
}
