/*
 * Supplies the memory-variant loader, returning a new StsLoaderMemory for every table, whatever
 * properties or column names are passed.
 */
package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.shared.util.sts.StsEntryProperties;

public class StsLoaderTypeMemory extends StsLoaderType
{
	@Override
	public StsLoaderInternal produce(StsEntryProperties properties, String[] columnNames)
	{
		return new StsLoaderMemory();
	}
}
