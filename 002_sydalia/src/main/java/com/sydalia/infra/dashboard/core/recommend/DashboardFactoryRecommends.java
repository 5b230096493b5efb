/*
 * Builds one dashboard item per install recommendation. The set of recommendations comes from the
 * environment when there is one, otherwise from the proxy, otherwise from all of them. It is then
 * narrowed to the current user, and each remaining recommendation is wrapped in the calculation's
 * language.
 */
package com.sydalia.infra.dashboard.core.recommend;

import com.sydalia.infra.applications.core.install.InstallRecommend;
import com.sydalia.infra.applications.core.install.InstallRecommends;
import com.sydalia.infra.dashboard.core.DashboardCalculation;
import com.sydalia.infra.dashboard.core.DashboardFactoryBase;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * A dashboard factory that produces DashboardItemRecommendation's.
 */
public class DashboardFactoryRecommends implements DashboardFactoryBase
{
	public LinkedList<DashboardItemBase> produce(DashboardCalculation data) throws PssInternalException
	{
		LinkedList<DashboardItemBase> result = new LinkedList<DashboardItemBase>();
		
		InstallRecommends recommends;
		// The environment takes precedence, and the proxy is looked at only when no environment is
		// set.
		if(data.getEnvironment() != null)
			recommends = InstallRecommends.loadByApplication(data.getEnvironment());
		else
		{
			if(data.getProxy() == null)
				recommends = InstallRecommends.loadAll();
			else
				recommends = InstallRecommends.loadByProxy(data.getProxy());
		}
		
		//all recommended that are relevant to the current user
		recommends = recommends.filterByUser(data.getUser());
		
		// An empty filtered set gives an empty list.
		for(InstallRecommend recommend : recommends)
			result.add(new DashboardItemRecommendation(data.getLanguage(), recommend));
		
		return result;
	}
}
