package com.sydalia.shared.partition;

import java.util.HashMap;

/**
 * One lock object per key (table and partition, or partition scheme), shared by every user in
 * this JVM, so that work on the same partition is serialized while other partitions go on.
 */
public class PartitionSyncObjects
{
	private final HashMap<String, Object> m_objects = new HashMap<String, Object>();

	/**
	 * @param create when false and there is no object for the key yet, a new private object is
	 *        returned (so nothing is serialized) and nothing is kept.
	 */
	public synchronized Object syncObject(String key, boolean create)
	{
		// Lookup and insert run under this object's lock, so every caller that asks for one key
		// with create gets the same object. Entries are never removed.
		Object o = m_objects.get(key);
		if (o == null)
		{
			o = new Object();
			if (create)
				m_objects.put(key, o);
		}
		return o;
	}
}
