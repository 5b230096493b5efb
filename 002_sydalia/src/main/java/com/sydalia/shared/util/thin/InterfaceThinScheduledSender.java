package com.sydalia.shared.util.thin;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Collects table rows and sends them on a schedule.
 */
public interface InterfaceThinScheduledSender {
	public void addTable(String tableName, String... columns) throws PssInternalException;

	public void addRow(String tableName, String... values) throws PssInternalException;

	public InterfaceThinLogger getLogger();
}
