/*
 * Wraps one license limit as a dashboard item keyed by its technology and not taken from any
 * proxy. An exceeded limit has HIGH criticality and any other limit LOW. The problem code also
 * splits on whether the limit's description reads CPUs, and getParameters publishes the translated
 * technology with the current and limit amounts.
 */
package com.sydalia.infra.dashboard.core.limits;

import com.sydalia.infra.dashboard.core.DashboardDetailType;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.DashboardProblem;
import com.sydalia.infra.license.core.LicenseLimit;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class DashboardItemLicenseLimit extends DashboardItemBase
{

	public static final String LIMIT_AMOUNT = "limitAmount";
	public static final String CURRENT_AMOUNT = "currentAmount";
	public static final String TECHNOLOGY = "technology";

	private LicenseLimit mLicenseLimit;

	public DashboardItemLicenseLimit(UiLanguage _language, LicenseLimit _licenseLimit) throws PssInternalException
	{
		// Limits are given an empty proxy alias and proxy id -1 instead of values from a proxy.
		super(_language, "", -1, DashboardDetailType.LICENSE_LIMIT, getKey(_licenseLimit));
		mLicenseLimit = _licenseLimit;
	}

	/**
	 * The technology alone is the key, so two limits for the same technology would share one key.
	 */
	private static String getKey(LicenseLimit licenseLimit) throws PssInternalException
	{
		return licenseLimit.getTechnology();
	}

	@Override
	public Parameters getParameters(Object _configuration) throws PssInternalException
	{
		Parameters parameters = super.getParameters(_configuration);
		parameters.setParameter(TECHNOLOGY, mLicenseLimit.getTechnologyDescription(getLanguage()));
		parameters.setParameter(CURRENT_AMOUNT, mLicenseLimit.getCurrent());
		parameters.setParameter(LIMIT_AMOUNT, mLicenseLimit.getLimit());
		return parameters;
	}
	
	@Override
	protected Criticality loadCriticality() throws PssInternalException
	{
		if (mLicenseLimit.isExceeded())
		{
			return Criticality.HIGH;
		}
		return Criticality.LOW;
	}
	
	@Override
	protected DashboardProblem loadProblem() throws PssInternalException
	{
		if (mLicenseLimit.isExceeded())
		{
			// The CPU variants are chosen by comparing the description in the item's language with
			// the literal CPUs. An exceeded limit described as CPUs gives
			// LICENSE_LIMIT_CPU_EXCEEDED, and any other description gives LICENSE_LIMIT_EXCEEDED.
			if(mLicenseLimit.getTechnologyDescription(getLanguage()).equals("CPUs"))
			{
				return DashboardProblem.LICENSE_LIMIT_CPU_EXCEEDED;
			}
			return DashboardProblem.LICENSE_LIMIT_EXCEEDED;
		}
		
		// Limits that are not exceeded get the same split between the CPU and the general OK code.
		if(mLicenseLimit.getTechnologyDescription(getLanguage()).equals("CPUs"))
		{
			return DashboardProblem.LICENSE_LIMIT_CPU_OK;
		}
		
		
		return DashboardProblem.LICENSE_LIMIT_OK;
	}
	
	@Override
	protected String loadCategory() throws PssInternalException
	{
		return new UiMessage(17989, "License Limits").getText(getLanguage(), false);
	}

	@Override
	protected String getItemDescription() throws PssInternalException
	{
		String result = mLicenseLimit.getTechnologyDescription(getLanguage());
		return result;
	}

}
