/*
 * Wraps one agent license as a dashboard item of the license detail type, owned by the license's
 * proxy. Criticality and problem are both derived from the license's expired, not-licensed and
 * about-to-expire flags. getParameters adds the server, translated feature, expiration, status and
 * a readable agent name on top of the base parameters, with all texts resolved in the item's
 * language.
 */
package com.sydalia.infra.dashboard.core.licenses;

import com.sydalia.infra.dashboard.core.DashboardDetailType;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.DashboardProblem;
import com.sydalia.infra.license.core.AgentLicense;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class DashboardItemLicense extends DashboardItemBase
{

	/**
	 * Parameter names under which getParameters publishes the license values.
	 */
	public static final String AGENT_LONG = "agentLong";
	public static final String STATUS = "status";
	public static final String EXPIRATION = "expiration";
	public static final String FEATURE = "feature";
	public static final String SERVER_NAME = "serverName";

	private AgentLicense mLicense;

	public DashboardItemLicense(UiLanguage _language, AgentLicense _license) throws PssInternalException
	{
		// The key comes from a static helper because the super call must come before any instance
		// state can be used.
		super(_language, _license.getProxyAlias(), _license.getProxyId(), DashboardDetailType.LICENSE, getKey(_license));
		mLicense = _license;
	}

	private static String getKey(AgentLicense license) throws PssInternalException
	{
		return new StringBuffer().append(license.getServerName()).append("_").append(license.getProductCode()).append("_").append(license.getInstallationCode()).append("_").append(license.getFeatureCode()).toString();
	}

	@Override
	public Parameters getParameters(Object _configuration) throws PssInternalException
	{
		Parameters parameters = super.getParameters(_configuration);
		parameters.setParameter(SERVER_NAME, mLicense.getServerName());
		parameters.setParameter(FEATURE, mLicense.getFeatureCode().getResourceText(getLanguage()));
		parameters.setParameter(EXPIRATION, mLicense.getExpirationDate());
		parameters.setParameter(STATUS, mLicense.getStatusDescription());
		// Product and installation codes together give the agent name, translated into the item's
		// language.
		String agentName = ComponentInstallationType.getNiceTranslation(mLicense.getProductCode(), mLicense.getInstallationCode(), getLanguage());
		parameters.setParameter(AGENT_LONG, agentName);
		return parameters;
	}
	
	@Override
	protected Criticality loadCriticality() throws PssInternalException
	{
		// Expired or unlicensed gives HIGH, about to expire gives MEDIUM, and anything else gives
		// LOW.
		if (mLicense.isExpired()||mLicense.isNotLicensed())
		{
			return Criticality.HIGH;
		}
		if (mLicense.isAboutToExpire())
		{
			return Criticality.MEDIUM;
		}
		// license ok
		return Criticality.LOW;
	}
	
	@Override
	protected DashboardProblem loadProblem() throws PssInternalException
	{
		// Expired is tested before not-licensed, so a license with both flags reports
		// LICENSE_EXPIRED; about-to-expire only counts when neither of those holds.
		if (mLicense.isExpired())
		{
			return DashboardProblem.LICENSE_EXPIRED;
		}
		if (mLicense.isNotLicensed())
		{
			return DashboardProblem.LICENSE_NOT_LICENSED;
		}
		if (mLicense.isAboutToExpire())
		{
			return DashboardProblem.LICENSE_ABOUT_TO_EXPIRE;
		}
		return DashboardProblem.LICENSE_OK;
	}
	
	@Override
	protected String loadCategory() throws PssInternalException
	{
		return new UiMessage(17986, "licenses").getText(getLanguage(), false);
	}

	@Override
	protected String getItemDescription() throws PssInternalException
	{
		// The server name and the translated product, installation and feature texts fill the
		// placeholders of the description message.
		UiMessage message = new UiMessage(17995, "item description");
		message.setParameter("server",mLicense.getServerName());
		message.setParameter("product",mLicense.getProductCode().getResourceText(getLanguage()));
		message.setParameter("installation",mLicense.getInstallationCode().getResourceText(getLanguage()));
		message.setParameter("feature",mLicense.getFeatureCode().getResourceText(getLanguage()));
		return message.getText(getLanguage(), false);
	}
	
}
