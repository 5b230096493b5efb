/*
 * Returns the technologies for the requesting user. A Technologies object is built from the user
 * id and UI language in the request, and its listing in that language is appended to the response.
 */
package com.sydalia.infra.sitemap.requests.instancesettings;

import com.sydalia.infra.sitemap.core.Technologies;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * Gets list of Technologies
 */
public class RequestGetTechnologies extends GuiApi {

   /**
    * The request type string constant
    */
   public static final String REQUEST_TYPE = "get-technologies";

   /**
    * {@inheritDoc}
    */
   @Override
   public void performRequest(Element request, Element response) throws Throwable {
      UiLanguage language = new UiLanguage(request);
      int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
      response.addContent(new Technologies(userId, language).getTechnologies(language));
   }
}
