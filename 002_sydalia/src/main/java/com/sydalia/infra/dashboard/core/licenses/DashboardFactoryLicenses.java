/*
 * Turns the agent licenses into license dashboard items. All licenses are loaded, narrowed first
 * by proxy and then by environment when the calculation sets them, and the list taken for the
 * calculation's user yields one item per license, in list order.
 */
package com.sydalia.infra.dashboard.core.licenses;

import com.sydalia.infra.dashboard.core.DashboardCalculation;
import com.sydalia.infra.dashboard.core.DashboardFactoryBase;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.license.core.AgentLicense;
import com.sydalia.infra.license.core.Licenses;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class DashboardFactoryLicenses implements DashboardFactoryBase
{

	@Override
	public LinkedList<DashboardItemBase> produce(DashboardCalculation _data) throws PssInternalException
	{
		Licenses licenses = new Licenses(_data.getLanguage());
		licenses.loadAll();
		// A null proxy or environment means no filtering on that axis, so the set is passed on
		// unchanged.
		if (_data.getProxy() != null)
		{
			licenses = licenses.filterByProxy(_data.getProxy().getId());
		}
		if (_data.getEnvironment() != null)
		{
			licenses = licenses.filterByEnvironment(_data.getEnvironment());
		}
		LinkedList<DashboardItemBase> result = new LinkedList<DashboardItemBase>();
		for (AgentLicense license : licenses.getList(_data.getUser()))
		{
			result.add(new DashboardItemLicense(_data.getLanguage(), license));
		}
		return result;
	}

}
