package com.sydalia.fs.shared;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;

/**
 * The hour groups of the warehouse, from PW_PWHG_HOUR_GROUPS (id, name, enabled flag). Group 0,
 * "Disabled", is no group to choose.
 */
public class HourGroups
{
	private static HourGroups m_instance = null;

	private ArrayList<Integer> m_ids = new ArrayList<Integer>();
	private HashMap<Integer, String> m_names = new HashMap<Integer, String>();

	public static synchronized HourGroups getInstance()
	{
		// The groups are read only once. A failed read is logged and not tried again, which leaves
		// no groups and no names.
		if (m_instance == null)
			m_instance = new HourGroups();
		return m_instance;
	}

	private HourGroups()
	{
		Connection con = null;
		try
		{
			con = PWUtil.getPWConnection();
			Statement stmt = con.createStatement();
			try
			{
				// Columns are read by place: 1 is the id, 2 the name and 3 the enabled flag. ORDER
				// BY 1 keeps the ids ascending.
				ResultSet rs = stmt.executeQuery("SELECT * FROM PW_PWHG_HOUR_GROUPS ORDER BY 1");
				while (rs.next())
				{
					int id = rs.getInt(1);
					m_names.put(Integer.valueOf(id), rs.getString(2));
					// Every group gets a name, group 0 and disabled groups included. Only enabled
					// groups other than 0 are offered.
					if (id != 0 && "T".equals(rs.getString(3)))
						m_ids.add(Integer.valueOf(id));
				}
			}
			finally
			{
				stmt.close();
			}
		}
		catch (Exception e)
		{
			ForesightLogger.log(e, ForesightLogger.SEVERE, "-1", "Unable to read the hour groups.");
		}
		finally
		{
			if (con != null)
				PWUtil.freePWConnection(con);
		}
	}

	/**
	 * @return the ids of the enabled hour groups
	 */
	public int[] getIds()
	{
		// Returns a new array on each call, in ascending id order.
		int[] ids = new int[m_ids.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = m_ids.get(i).intValue();
		return ids;
	}

	/**
	 * @return the name of the group, or null for an unknown id
	 */
	public String getNameById(int id)
	{
		return m_names.get(Integer.valueOf(id));
	}
}
