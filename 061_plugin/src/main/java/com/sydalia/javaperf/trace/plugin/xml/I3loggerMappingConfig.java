/*
 * Keeps the level maps in the order they were added: addLevelMap appends, the enumeration and
 * array views read that same order, and removeAllLevelMap empties the list.
 */
package com.sydalia.javaperf.trace.plugin.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Class I3loggerMappingConfig: the "i3logger-mapping-config" element, an ordered list of level
 * maps (see descriptors.I3loggerMappingConfigDescriptor).
 */
public class I3loggerMappingConfig implements java.io.Serializable
{
	/**
	 * Field _levelMapList.
	 */
	private final List _levelMapList = new ArrayList();

	public void addLevelMap(final LevelMap vLevelMap)
	{
		_levelMapList.add(vLevelMap);
	}

	public Enumeration enumerateLevelMap()
	{
		return Collections.enumeration(_levelMapList);
	}

	public LevelMap[] getLevelMap()
	{
		// Returns a new array on each call, so changing the array does not change the list.
		return (LevelMap[]) _levelMapList.toArray(new LevelMap[0]);
	}

	public void removeAllLevelMap()
	{
		_levelMapList.clear();
	}
}
