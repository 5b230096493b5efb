/*
 * Picks a loader for tables that are not held in memory, based on the table name and
 * pipe-delimited name lists read from registry settings. produce checks the smartlink list first,
 * then the "alerts" name prefix, and returns null when neither matches. isSmartLink and
 * isCorrelation run the same lookup against two different settings.
 */
package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.pulse.pushMetrics.loader.StsLoaderAlerts;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsEntryProperties;

public class StsLoaderTypeNoMemory extends StsLoaderType
{
	@Override
	public StsLoaderInternal produce(StsEntryProperties properties, String[] columnNames) throws PssInternalException
	{
	    // The smartlink check runs before the prefix test, so a table on the smartlink list gets
	    // the smartlink loader even if its name starts with "alerts".
	    if (isSmartLink(properties.getTableName()))
	        return StsLoaderSmartlink.getLoader(properties);

	    if (properties.getTableName().startsWith("alerts"))
	        return new StsLoaderAlerts(properties, columnNames);

		return null;
	}

    public static final String SMARTLINK_TABLES = "smartlink-tables";
    public static final String CORRELATION_TABLES = "correlation-tables";

    /**
     * Matches whole names by wrapping the name in pipes, so the setting has to start and end with
     * "|". For example, "|x|y|" matches "y" because it contains "|y|", but it does not match
     * "x|y".
     */
    public static boolean isSmartLink(String tableName) throws PssInternalException
    {
        String tables = StsRegistrySettings.getInstance().getSetting(SMARTLINK_TABLES);

        if (tables.indexOf("|"+tableName+"|") == -1)
            return false;

        return true;
    }

    public static boolean isCorrelation(String tableName) throws PssInternalException
    {
        String tables = StsRegistrySettings.getInstance().getSetting(CORRELATION_TABLES);

        if (tables.indexOf("|"+tableName+"|") == -1)
            return false;

        return true;
    }
}
