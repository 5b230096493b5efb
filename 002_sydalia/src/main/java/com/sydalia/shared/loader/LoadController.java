/*
 * Keeps a process-wide record of running loads, each stored under a caller-chosen key with its
 * table name and a start time taken from I3Time when the entry is added. A caller adds an entry
 * when a load starts and removes it when the load ends. getMinStartTimeForTable scans the current
 * entries for the earliest start on a table. All map access goes through synchronized methods on
 * the one instance that getInstance returns.
 */
package com.sydalia.shared.loader;

import com.sydalia.shared.util.time.I3Time;

import java.sql.Timestamp;
import java.util.HashMap;

public class LoadController
{
	protected static boolean isSet  = false;
	private static LoadController instance = null;   // singleton

	/**
	 * put replaces any entry already held under the same key, so a repeated key keeps only the
	 * latest start time.
	 */
	private HashMap<String,LoaderTimer> hb = new HashMap<String,LoaderTimer>();

	private LoadController()
	{ 		
	}
	
	private static Class controllerClass;

	/**
	 * singleton class that keeps the start time and table name of each running load
	 */
	public static LoadController getInstance() {
		Class c = controllerClass;
		if (c==null)
		{
			// The component type of an empty LoadController array is LoadController.class; it is
			// cached and used as the creation lock.
			c = new LoadController[0].getClass().getComponentType();
			controllerClass = c;
		}
		synchronized(c)
		{
			if (!isSet)
			{
				try
				{
					instance = new LoadController();
				}
				catch (Exception e)
				{
				}
				if (null != instance)
				{
					isSet = true;
				}
			}
		}
		return instance;
	}

	
	public synchronized void addEntry(String key, String tableName)
	{
		
		Timestamp startTime = new Timestamp(I3Time.getTime());
		hb.put(key, new LoaderTimer(tableName, startTime));		
	}
	
	
	public synchronized void removeEntry(String key)
	{
		hb.remove(key);
	}
	
	
	public synchronized Timestamp getMinStartTimeForTable(String tableName)
	{
		
		Timestamp minTime = null;
		
		for (LoaderTimer lt : hb.values())
		{
				// Names match ignoring case, so "orders" matches "ORDERS"; with no match the
				// method returns null.
				if (lt.m_tableName.equalsIgnoreCase(tableName))
				{
					if (minTime == null)
					{
						minTime = lt.m_startTime;
					}
					else
					{
						// Keeps the earlier time, e.g. starts of 500 ms and 300 ms leave 300 ms.
						if (minTime.after(lt.m_startTime))
						{
							minTime = lt.m_startTime;
						}
					}
				}
		}
	
		return minTime;
	}
	
	
	
	
	private class LoaderTimer
	{
		
		public String m_tableName = null;
		public Timestamp m_startTime = null;
				
		public LoaderTimer(String tableName, Timestamp startTime)
		{
			m_tableName = tableName;
			m_startTime = startTime;
		}
	}
}
