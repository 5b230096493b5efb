/*
 * Records, per translated instance id, the time it was last added, and writes each one into a
 * response as an instance element with id and time but no servers. initOnlyOnce must run before
 * getInstance, which otherwise returns null; a second call replaces the map.
 */
package com.sydalia.infra.thin.core.server.available;

import com.sydalia.shared.util.time.I3Time;

import java.util.HashMap;

import org.jdom.Element;

public class ThinAvailableInstancesServer 
{
	private static volatile ThinAvailableInstancesServer m_instance;
	
	private HashMap<Integer, Long> m_instances;

	private ThinAvailableInstancesServer()
	{
		m_instances = new HashMap<Integer, Long>();		
	}

	public static void initOnlyOnce()
	{
		m_instance = new ThinAvailableInstancesServer();
	}
	
	public static ThinAvailableInstancesServer getInstance()
	{
		return m_instance;
	}

	/**
	 * A repeated id overwrites the earlier time.
	 */
	public synchronized void add(int translatedId)
	{
		m_instances.put(translatedId, I3Time.getTime());
	}

	public synchronized void dump(Element response)
	{
		for (Integer id: m_instances.keySet())
		{
			Long value = m_instances.get(id);
			response.addContent(ThinAvailableInstance.toXml(id, value, null));
		}
	}

}
