/*
 * Returns the technologies offered to the logged-in user in setup: after calling verifyMainJvm, it
 * reads the mandatory is-cluster flag and the UI language from the request, then writes the XML
 * that AvailableTechnologies produces for that user and flag into the response.
 */
package com.sydalia.infra.setup.requests.tea;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.core.types.technology.AvailableTechnologies;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestGuiSetupGetTechnologies extends GuiApi
	{
	public static final String REQUEST_CODE = "setup-get-technolgies" ;
	public static final String IS_CLUSTER = "is-cluster" ;
	
	@Override
	public void performRequest(Element request, Element response) throws Throwable
		{
		MainThread.verifyMainJvm();
		User user = RequestsCommonData.getUserLoggedIn(request);  
		boolean isCluster = XmlUtility.getChildTextMandatoryAsBoolean(request, IS_CLUSTER);
		UiLanguage language = new UiLanguage(request);
		AvailableTechnologies technologies = new AvailableTechnologies(user, isCluster);
		response.addContent(technologies.toXml(language, request));    
		}
	}
