/*
 * Stores the tier assignment for an instance. Only the user id and instance id are read here. The
 * user's applications are loaded at the view-administration permission level, and the whole
 * request element is handed to setInstanceTiers together with this request object. Nothing is
 * added to the response.
 */
package com.sydalia.infra.sitemap.requests.instancesettings;

import com.sydalia.infra.sitemap.core.Applications;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * Sets the Tier Ids for an instance.
 */
public class RequestSetInstanceTiers extends GuiApi {

   /**
    * The request type string constant
    */
   public static final String REQUEST_TYPE = "set-instance-apptiers";


   @Override
   public void performRequest(Element request, Element response) throws Throwable {
      UiLanguage language = new UiLanguage(request);
      int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
      int instanceId = RequestsHelper.getInstanceId(request);
      Applications.getStandard(userId, language, UserPermissionsManager.ADMINISTRATE_VIEW).setInstanceTiers(instanceId, request, this);
   }
}
