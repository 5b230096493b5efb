/*
 * Decides whether a thin-client response must carry instance settings and, if so, adds them. The
 * settings are whether smartlink is used and the environment slice size. A set of translated
 * instance ids records which instances are already up to date. Install requests, restart requests
 * and unmarked instances get the settings. inform and informAll remove ids and clear the
 * slice-size cache, so the affected instances receive fresh values on their next request.
 * initOnlyOnce must run before getInstance, or getInstance returns null.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sitemap.core.ApplicationsSliceSizeCache;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.insight.smartlink.correlation.Correlation;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;

public class ThinConnectedInstances
{
/**
 * Shared object set by initOnlyOnce; each call replaces it, discarding all marked ids.
 */
private static volatile ThinConnectedInstances m_instance;
/**
 * Translated instance ids whose current settings are already known to be sent; it is guarded by
 * this object's monitor in the synchronized methods.
 */
private HashSet<Integer> m_instancesOk;
//---------------------------------------------------------------------------------------------------------------
public ThinConnectedInstances()
	{
	super();
	m_instancesOk = new HashSet<Integer>();
	}
//---------------------------------------------------------------------------------------------------------------
public static void initOnlyOnce()
	{
	// Calling it again resets the marked set, so every instance will be answered again.
	m_instance = new ThinConnectedInstances();
	}
//---------------------------------------------------------------------------------------------------------------
public static ThinConnectedInstances getInstance()
	{
	return m_instance;
	}
//---------------------------------------------------------------------------------------------------------------
public boolean addResponseIfRequired(Parameters response, ThinInstance thinInstance, ThinPackageOld request) throws PssInternalException 
	{
	// Returns true only when the settings were added, so the caller can tell whether the response
	// changed.
	if (isRequired(request, thinInstance) == false)
		{
		return false;
		}
	// Adding the settings does not mark the instance; that is left to setInstanceOk, so the
	// settings keep being sent until it is called.
	addResponse(thinInstance, response);
	return true;
	}
//---------------------------------------------------------------------------------------------------------------
private void addResponse(ThinInstance thinInstance, Parameters response) throws PssInternalException
	{
	// The argument true is passed when looking up the database record; both settings are derived
	// from this record.
	DbInstance dbInstance = thinInstance.getExistingInstance(true);
	response.setParameter("use-smartlink", isSmartlink(dbInstance));
	response.setParameter("slice-size", getSliceSize(dbInstance));
	ThinServerLogger.getLogger().fine("inform for " + dbInstance.getNiceDescription() + " is " + response);
	}
//---------------------------------------------------------------------------------------------------------------
private int getSliceSize(DbInstance dbInstance) throws PssInternalException 
	{
	// Slice size comes from the environment of the first application tier only, through the shared
	// ApplicationsSliceSizeCache.
	DbEnvironment dbEnvironment = dbInstance.getAppTiers().getFirstAppTier().getEnvironment();
	return ApplicationsSliceSizeCache.getInstance().getEnvironmentSliceSize(dbEnvironment);	
	}
//---------------------------------------------------------------------------------------------------------------
private boolean isRequired(ThinPackageOld request, ThinInstance thinInstance) throws PssInternalException
	{
	// Any request type beginning with "install" always gets the settings, whatever the marked
	// state.
	if (request.getType().startsWith("install"))
		{
		return true;
		}
	
	// always answer on restart
	if (request.getHeader().getParameterValueAsBooleanWithDefault("restart", false) == true)
		{
		return true;
		}
	
	// An instance not in the marked set, for example after inform removed it, is answered.
	if (isOk(thinInstance) == false)
		{
		return true;
		}
	return false;
	}
//---------------------------------------------------------------------------------------------------------------
private boolean isSmartlink(DbInstance dbInstance) throws PssInternalException 
	{
	// Checks every environment of the instance's application tiers; one environment whose
	// correlation code equals Correlation.SMT's code is enough for true.
	for(DbEnvironment dbEnvironment : dbInstance.getAppTiers().getApptiers().getEnvironments())
		{
		if (Correlation.SMT.getCode().equals(dbEnvironment.getCorrelationCode()))
			{
			return true;
			}
		}
	return false;
	}
//---------------------------------------------------------------------------------------------------------------
public synchronized void inform(int proxyInstanceId) throws PssInternalException
	{
	// The slice-size cache is cleared first so that the next answer for this instance reads
	// current sizes, not cached ones.
	ApplicationsSliceSizeCache.clearCache();
	m_instancesOk.remove(Integer.valueOf(proxyInstanceId));
	}
//---------------------------------------------------------------------------------------------------------------
public synchronized void informAll() throws PssInternalException
	{
	ApplicationsSliceSizeCache.clearCache();
	m_instancesOk.clear();
	}
//---------------------------------------------------------------------------------------------------------------
public synchronized void setInstanceOk(ThinInstance thinInstance) throws PssInternalException
	{
	// Marks by translated id, the same key isOk checks, so inform must be given that translated id
	// to unmark it.
	int id = thinInstance.getExistingInstanceTranslatedId();
	m_instancesOk.add(Integer.valueOf(id));
	}
//---------------------------------------------------------------------------------------------------------------
private synchronized boolean isOk(ThinInstance thinInstance) throws PssInternalException
	{
	// Uses the same translated id as setInstanceOk; if the id lookup throws, the exception
	// propagates to isRequired.
	if (m_instancesOk.contains(Integer.valueOf(thinInstance.getExistingInstanceTranslatedId())))
		{
		return true;
		}
	return false;
	}
//---------------------------------------------------------------------------------------------------------------

}
//-------------------------------------------------------------------------------------------------------------------
