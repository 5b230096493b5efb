/*
 * Produces one dashboard item per license limit. It does so only for users who hold
 * administrate-view on the IN technology resource, and only when the calculation is not narrowed
 * to one proxy among several.
 */
package com.sydalia.infra.dashboard.core.limits;

import com.sydalia.infra.dashboard.core.DashboardCalculation;
import com.sydalia.infra.dashboard.core.DashboardFactoryBase;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.license.core.LicenseLimit;
import com.sydalia.infra.license.core.LicenseLimits;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import java.util.LinkedList;

public class DashboardFactoryLicenseLimits implements DashboardFactoryBase
{

	@Override
	public LinkedList<DashboardItemBase> produce(DashboardCalculation _data) throws PssInternalException
	{
		LinkedList<DashboardItemBase> result = new LinkedList<DashboardItemBase>();
		// With a proxy selected and more than one proxy defined, the list stays empty; with no
		// proxy selected, or only one proxy loaded, the limits are listed.
		if (_data.getProxy() != null && DbProxies.loadAll(true).size() > 1)
		{
			return result;
		}
		// A missing permission also yields an empty list rather than an exception.
		if (!_data.getUser().hasPermission(ResourceTypeTechnology.getInstance(), "IN", new Permission[] { UserPermissionsManager.ADMINISTRATE_VIEW }))
		{
			return result;
		}
		LicenseLimits limits = new LicenseLimits();
		LicenseLimit limit;
		for(LicenseLimit l:limits.getList())
		{
			limit = l;
			result.add(new DashboardItemLicenseLimit(_data.getLanguage(), limit));
		}
		return result;
	}

}
