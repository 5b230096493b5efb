/*
 * Answers a request for the tiers registered to one instance by adding XML to the response. The
 * user id and instance id are read from the request. The instance must then pass its existence
 * check and the copy/move check. The user's applications are then loaded at the
 * view-administration permission level, and their tier listing for that instance is added to the
 * response.
 */
package com.sydalia.infra.sitemap.requests.instancesettings;

import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.sitemap.core.Applications;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * Gets the tier Ids and names registered for an instance.
 */
public class RequestGetInstanceTiers extends GuiApi {

   /**
    * The request type string constant
    */
   public static final String REQUEST_TYPE = "get-instance-apptiers";
   @Override
   public void performRequest(Element request, Element response) throws Throwable {
      UiLanguage language = new UiLanguage(request);
      int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
      int instanceId = RequestsHelper.getInstanceId(request);
      EntityInstance.verifyInstanceExists(instanceId, true, false);
      Applications.verifyInstanceCopyMoveAllowed(instanceId);
      Applications applications =  Applications.getStandard(userId, language, UserPermissionsManager.ADMINISTRATE_VIEW);
      // With no environments in the permission-filtered applications, InfraException 17859 ends
      // the request before any content is added.
      if(applications.getEnvironmentsList().isEmpty())
         throw new InfraException(17859, "no permissions");
      response.addContent(applications.getInstanceApplicationsTiers(instanceId, language));
   }
}
