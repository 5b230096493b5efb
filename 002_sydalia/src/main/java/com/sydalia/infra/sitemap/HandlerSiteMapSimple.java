/*
 * Builds the request table for the in-installer-online service, mapping each of its four request
 * codes to a request class; it extends plain Handler rather than ProgressHandler.
 */
package com.sydalia.infra.sitemap;

import com.sydalia.infra.sitemap.requests.RequestGetApplicationsContext;
import com.sydalia.infra.sitemap.requests.environments.RequestGetUpgradeApplications;
import com.sydalia.infra.sitemap.requests.sla.RequestGetTechnologyInstances;
import com.sydalia.infra.sitemap.requests.sla.RequestGetTechnologyTiers;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerSiteMapSimple extends Handler
	{
	public static final String SERVICE_ID = "in-installer-online";

	public HandlerSiteMapSimple() throws PssInternalException
		{
		}
	
	@Override
	protected void fillRequestsTable() throws PssInternalException
		{
		this.addRequestType("get-upgrade-applications", RequestGetUpgradeApplications.class);
		// Uses the sla-package class, unlike HandlerSiteMapProgress, which maps this same code to
		// its instancesettings class.
		this.addRequestType("get-technology-instances", RequestGetTechnologyInstances.class);
		this.addRequestType("get-technology-apptiers", RequestGetTechnologyTiers.class);
		this.addRequestType("get-applications-context", RequestGetApplicationsContext.class);
		}
	}
