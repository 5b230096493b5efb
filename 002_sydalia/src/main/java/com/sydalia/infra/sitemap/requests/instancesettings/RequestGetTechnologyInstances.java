/*
 * Returns the instances of one technology. The technology is picked by the code that
 * Technology.getTechnologyCode reads from the request, out of the technologies built for the
 * requesting user and language.
 */
package com.sydalia.infra.sitemap.requests.instancesettings;

import com.sydalia.infra.sitemap.core.Technologies;
import com.sydalia.infra.sitemap.core.Technology;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * Gets the instances for a particular technology
 */
public class RequestGetTechnologyInstances extends GuiApi {

   /**
    * The request type string constant
    */
   public static final String REQUEST_TYPE = "get-technology-instances";

   @Override
   public void performRequest(Element request, Element response) throws Throwable {
      UiLanguage language = new UiLanguage(request);
      int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
      String technologyCode = Technology.getTechnologyCode(request);
      Technology technology = new Technologies(userId, language).getTechnology(technologyCode);
      // When getTechnology returns null, the request completes with nothing added to the response
      // rather than raising an error.
      if(technology != null) {
         response.addContent(technology.getInstances(language));
      }
   }
}
