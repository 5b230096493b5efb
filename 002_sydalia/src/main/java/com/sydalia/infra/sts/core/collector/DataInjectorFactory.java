package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderTypeNoMemory;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Gives the injector of a table by its kind: smartlink and correlation tables are those the STS
 * settings list, the rest are general tables.
 */
public class DataInjectorFactory
{
	public static StsDataInjector produceInjector(String table, String[] columns) throws PssInternalException
	{
		// Smartlink is checked first, so a table listed as both gets the smartlink injector.
		if (StsLoaderTypeNoMemory.isSmartLink(table))
			return new StsSmartlinkDataInjector(table, columns);
		if (StsLoaderTypeNoMemory.isCorrelation(table))
			return new StsCorrelationDataInjector(table, columns);
		return new StsDataInjector(table, columns);
	}
}
