/*
 * Answers a request for the tiers of one application that suit a given instance. The user's
 * applications are loaded at the view-administration permission level. The application whose id
 * Application.getId reads from the request is then taken from them, and its suitable tiers for the
 * instance are added to the response. No instance-existence or copy/move check runs first, unlike
 * the instance-tiers request.
 */
package com.sydalia.infra.sitemap.requests.instancesettings;

import com.sydalia.infra.sitemap.core.Application;
import com.sydalia.infra.sitemap.core.Applications;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * Gets the tiers within an application that are suitable for an instance.
 */
public class RequestGetInstanceTiersWithinApplication extends GuiApi {

   /**
    * The request type string constant
    */
   public static final String REQUEST_TYPE = "get-instance-apptiers-within-environment";

   @Override
   public void performRequest(Element request, Element response) throws Throwable {
      UiLanguage language = new UiLanguage(request);
      int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
      int instanceId = RequestsHelper.getInstanceId(request);
      Applications applications =  Applications.getStandard(userId, language, UserPermissionsManager.ADMINISTRATE_VIEW);
      Application application = applications.getEnvironment(Application.getId(request), true);
      response.addContent(application.getSuitableTiers(instanceId, language));
   }
}
