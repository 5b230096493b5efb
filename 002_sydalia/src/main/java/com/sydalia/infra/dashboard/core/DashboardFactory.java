/*
 * Returns the dashboard cached in the caller's session, or builds a new one from the request's
 * fields when none is cached or reload is true. The request chooses whether stopped agents and
 * missing load are reported, and it narrows the scope by proxy alias or application id. A newly
 * built dashboard replaces the cached one.
 */
package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class DashboardFactory {
	public final static String REPORT_STOPPED="report-stopped-agents";
	public final static String REPORT_NO_LOAD="report-no-load";
	public final static String PROXY_ALIAS="proxy-alias";
	public final static String APPLICATION_ID="application-id";
	
	
	public static Dashboard getDashboard(Element request, boolean reload) throws PssInternalException {
		Session session=GuiApi.getSession(request);
		// A cached dashboard is reused unless reload is true.
		Dashboard result=(Dashboard)session.getSessionObject(Dashboard.class, false);
		if (result!=null && !reload){
			return result;
		}
		
		UiLanguage language=new UiLanguage(request); 
		boolean reportOnStoppedAgent=getGuiFieldAsBoolean(request, REPORT_STOPPED);
		boolean reportOnNoLoad=getGuiFieldAsBoolean(request, REPORT_NO_LOAD);
		
		DbProxy dbProxy=null;
		DbEnvironment dbEnvironment=null;
		
		// The alias is used only when it is non-empty and differs from the localized "all" text.
		// Otherwise dbProxy stays null.
		String proxyAlias=request.getChildText(PROXY_ALIAS);
		if (!new EnhancedString(proxyAlias).isEmptyOrNull() && 
				!proxyAlias.equals((Code.ALL).getResourceText(language))){
			dbProxy=DbProxy.loadByAlias(proxyAlias, true);
		}
		int applicationId=XmlUtility.getChildTextMandatoryAsInt(request, APPLICATION_ID);
		// -1 means no application. Any other id loads the environment, and the environment's proxy
		// replaces any proxy chosen by alias.
		if (applicationId!=-1){
			dbEnvironment=DbEnvironment.loadById(applicationId, true);
			dbProxy=dbEnvironment.getProxy();
		}
		
		result=new Dashboard(language, new UserPermissionsManager(request), 
				reportOnStoppedAgent, reportOnNoLoad, dbProxy, dbEnvironment);
		
		// Stored by class, so the next call without reload returns this instance.
		session.setSessionObjectByClass(result);
		return result;
	}
	
	/**
	 * Only "Y", in either case, gives true. "N", "yes" or any other text gives false.
	 */
	private static boolean getGuiFieldAsBoolean(Element request, String parameterName) throws PssInternalException {
		String value=XmlUtility.getChildTextMandatory(request, parameterName);
		if (value.equalsIgnoreCase("Y"))
			return true;
		else
			return false;
	}
}
