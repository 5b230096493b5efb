package com.sydalia.autodiscovery.topology;

import java.util.HashMap;
import java.util.Map;

/**
 * How each entity property is stored: the list properties (server names, IPs, ports, services,
 * listener pids) are sets of values separated by a space; any other property holds one value.
 */
public class EntityPropertiesMetaData
{
	private static final String LIST_DELIMITER = " ";

	private static final EntityPropertyMetaData SINGLE_VALUE =
		new EntityPropertyMetaData(EntityPropertyMetaData.PropertyType.SINGLE_VALUE, LIST_DELIMITER);

	private static final Map<String,EntityPropertyMetaData> m_metaData = new HashMap<String,EntityPropertyMetaData>();

	static {
		String[] sets = {Server.SERVER_NAMES, Server.IPS, Instance.PORTS, Instance.SERVICES, Instance.LISTENER_PIDS};
		for (int i = 0; i < sets.length; i++) {
			m_metaData.put(sets[i], new EntityPropertyMetaData(EntityPropertyMetaData.PropertyType.SET, LIST_DELIMITER));
		}
	}

	public static EntityPropertyMetaData getPropertyMetaData(String propertyName)
	{
		EntityPropertyMetaData rc = m_metaData.get(propertyName);
		return rc != null ? rc : SINGLE_VALUE;
	}
}
