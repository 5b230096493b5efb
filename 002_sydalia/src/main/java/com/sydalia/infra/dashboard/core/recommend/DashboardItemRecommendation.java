/*
 * Presents one InstallRecommend as a dashboard item. The item is keyed by the proxy alias and id,
 * the RECOMMEND detail type and the recommend key with its spaces turned into underscores. Its
 * problem text, category, description and extra parameters are all read from the recommend in the
 * item's language, and its criticality is always low. The constructor stores the recommend, and
 * each load method reads from it on demand.
 */
package com.sydalia.infra.dashboard.core.recommend;

import com.sydalia.infra.applications.core.install.InstallRecommend;
import com.sydalia.infra.dashboard.core.DashboardDetailType;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.DashboardProblem;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * An Infra Dashboard "sub entity" that represents a recommendation for installation of a new technology.
 */
public class DashboardItemRecommendation extends DashboardItemBase
{
	private InstallRecommend m_recommend;
	
	public DashboardItemRecommendation(UiLanguage language, InstallRecommend recommend) throws PssInternalException
	{
		super(language, recommend.getProxy().getAlias(), recommend.getProxy().getId(),
				DashboardDetailType.RECOMMEND, getKey(recommend));
		
		m_recommend = recommend;
	}
	
	private static String getKey(InstallRecommend recommend) throws PssInternalException
	{
		// Example: a key "a b c" becomes "a_b_c".
		return new EnhancedString(recommend.getKey()).replaceAll(" ", "_");
	}
	
	public Parameters getParameters(Object configuration) throws PssInternalException
	{
		// The base item's parameters are built first, and the recommend's parameters are then
		// applied on top of them.
		Parameters result = super.getParameters(configuration);
		result.setParameters(m_recommend.getParameters(getLanguage()));
		return result;
	}
	
	protected Criticality loadCriticality() throws PssInternalException
	{
		//show all recommendations on the dashboard with a 'low' criticality
		return Criticality.LOW;
	}
	
	protected DashboardProblem loadProblem() throws PssInternalException
	{
		// The problem text is the recommend's SOURCE_DESCRIPTION parameter in the item's language.
		String source = m_recommend.getParameters(getLanguage()).getParameterValue("SOURCE_DESCRIPTION", true);
		return new DashboardProblem(source);
	}
	
	protected String loadCategory() throws PssInternalException
	{
		// Message 17990 gets its technology placeholder filled with TECHNOLOGY_NAME, so the
		// category text depends on the technology.
		UiMessage message = new UiMessage(17990, "recommendations");
		String technologyName = m_recommend.getParameters(getLanguage()).getParameterValue("TECHNOLOGY_NAME", true);
		message.setParameter("technology", technologyName);
		return message.getText(getLanguage(), false);
		
	}
	
	protected String getItemDescription() throws PssInternalException
	{
		return m_recommend.getDescription(getLanguage());
	}
}
