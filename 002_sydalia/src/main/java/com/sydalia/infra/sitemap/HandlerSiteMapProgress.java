/*
 * Builds the request table for the in-sitemap-simple service, pairing each request code string
 * with the request class that serves it. As a ProgressHandler subclass, it does all its work in
 * fillRequestsTable; the constructor adds nothing.
 */
package com.sydalia.infra.sitemap;

import com.sydalia.infra.sitemap.requests.RequestGetSummaryLevel;
import com.sydalia.infra.sitemap.requests.RequestGetUserSitemapEntitiesIds;
import com.sydalia.infra.sitemap.requests.environments.RequestGetOriginalApplications;
import com.sydalia.infra.sitemap.requests.freetext.RequestGetApplicationsFreeText;
import com.sydalia.infra.sitemap.requests.freetext.RequestGetInstancesFreeTextValues;
import com.sydalia.infra.sitemap.requests.freetext.RequestSetApplicationsFreeText;
import com.sydalia.infra.sitemap.requests.freetext.RequestSetInstanceFreeText;
import com.sydalia.infra.sitemap.requests.instancesettings.RequestGetInstanceTiers;
import com.sydalia.infra.sitemap.requests.instancesettings.RequestGetInstanceTiersWithinApplication;
import com.sydalia.infra.sitemap.requests.instancesettings.RequestGetTechnologies;
import com.sydalia.infra.sitemap.requests.instancesettings.RequestGetTechnologyInstances;
import com.sydalia.infra.sitemap.requests.instancesettings.RequestSetInstanceTiers;
import com.sydalia.infra.sitemap.requests.proxies.RequestGetEditProxies;
import com.sydalia.infra.sitemap.requests.proxies.RequestGetFilterProxies;
import com.sydalia.infra.sitemap.requests.proxies.RequestGetProxies;
import com.sydalia.infra.sitemap.requests.proxies.RequestSetProxy;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class HandlerSiteMapProgress extends ProgressHandler
	{
	public static final String SERVICE_ID = "in-sitemap-simple" ;
	
	public HandlerSiteMapProgress() throws PssInternalException
		{
		}
	
	@Override
	protected void fillRequestsTable() throws PssInternalException
		{
		// Instance tier codes come as a get and set pair, both served by classes from the
		// instancesettings package.
		this.addRequestType("get-instance-apptiers", RequestGetInstanceTiers.class);
		this.addRequestType("set-instance-apptiers", RequestSetInstanceTiers.class);
		this.addRequestType("get-technologies", RequestGetTechnologies.class);
		// This class comes from the instancesettings package, while HandlerSiteMapSimple registers
		// the same code string with a different class from the sla package, so the class served
		// depends on which handler's table receives the code.
		this.addRequestType("get-technology-instances", RequestGetTechnologyInstances.class);
		this.addRequestType("get-instance-apptiers-within-environment", RequestGetInstanceTiersWithinApplication.class);
		this.addRequestType("get-user-entities", RequestGetUserSitemapEntitiesIds.class);
		// The free-text codes say environments while the classes say Applications; the table keys
		// on the code string, not on the class name.
		this.addRequestType("get-environments-free-text-values", RequestGetApplicationsFreeText.class);
		this.addRequestType("get-instances-free-text-values", RequestGetInstancesFreeTextValues.class);
		this.addRequestType("set-instance-free-text", RequestSetInstanceFreeText.class);
		this.addRequestType("set-environment-free-text", RequestSetApplicationsFreeText.class);
		this.addRequestType("get-summary-level", RequestGetSummaryLevel.class);
		// Four proxy codes: a plain list, an edit list, a filter list and a set.
		this.addRequestType("get-proxies", RequestGetProxies.class);
		this.addRequestType("get-edit-proxies", RequestGetEditProxies.class);
		this.addRequestType("get-proxies-filter-list", RequestGetFilterProxies.class);
		this.addRequestType("set-proxy", RequestSetProxy.class);
		// The admin environments filter list is served by RequestGetOriginalApplications.
		this.addRequestType("get-admin-environments-filter-list", RequestGetOriginalApplications.class);
		}
	}
