/*
 * Builds process dashboard items from the rows of the GetProcessesFromCache query defined in
 * in_dashboard.xml. Each row becomes a DashboardItemProcess. An item is kept only when the user
 * may view it and it matches the calculation's proxy and environment filters, and kept items are
 * appended in query order.
 */
package com.sydalia.infra.dashboard.core.processes;

import com.sydalia.infra.dashboard.core.DashboardCalculation;
import com.sydalia.infra.dashboard.core.DashboardFactoryBase;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class DashboardFactoryProcess implements DashboardFactoryBase
{
	@Override
	public LinkedList<DashboardItemBase> produce(DashboardCalculation _data) throws PssInternalException
	{
		LinkedList<DashboardItemBase> result = new LinkedList<DashboardItemBase>();
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetProcessesFromCache", "in_dashboard.xml");
		try
		{
			HashMap<String, String> row;
			while ((row = query.getNext()) != null)
			{
				processRow(_data, row, result);
			}
		}
		finally
		{
			// Freeing the query in finally releases it even when building an item throws.
			query.free();
		}
		return result;
	}

	private void processRow(DashboardCalculation _data, HashMap<String, String> row, List<DashboardItemBase> _result) throws PssInternalException {
		// The item is built before any filter runs, because the permission, proxy and environment
		// checks all read values that the constructor parses from the row.
		DashboardItemProcess item = new DashboardItemProcess(_data, row);
		if (!item.hasPermission(_data.getUser()))
		{
			return;
		}
		if (_data.getProxy() != null)
		{
			// Items whose proxy id differs from the selected proxy's id are dropped.
			if (item.getProxyId()!=_data.getProxy().getId())
			{
				return;
			}
		}
		if (_data.getEnvironment() != null)
		{
			if (!item.isEnvironmentRelated(_data))
			{
				return;
			}
		}
		_result.add(item);
	}
	
}
