package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsEntryProperties;

/**
 * Makes the loader for a unit, or null when the unit's rows are loaded later by a worker.
 */
public abstract class StsLoaderType
{
	/**
	 * Callers must handle null: that unit's rows are loaded later by a worker.
	 */
	public abstract StsLoaderInternal produce(StsEntryProperties properties, String[] columnNames) throws PssInternalException;
}
