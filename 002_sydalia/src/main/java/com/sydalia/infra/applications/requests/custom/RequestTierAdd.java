/*
 * Adds a tier with the mandatory technology-code to the session drawing and returns the created
 * tier's details as XML. The request's UI language is passed on to addApptier.
 */
package com.sydalia.infra.applications.requests.custom;

import com.sydalia.infra.applications.core.custom.ApplicationDraw;
import com.sydalia.infra.applications.core.custom.TierDetails;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestTierAdd implements InterfaceRequestXml {
   public static final String REQUEST_CODE = "custom-add-apptier";

   @Override
   public InputStream getReturnedStream() throws Throwable {
      return null;
   }

   @Override
   public void doWork(Element request, Element response) throws Throwable {
	   UiLanguage language = new UiLanguage(request);
      ApplicationDraw draw = ApplicationDraw.loadFromSession(request);
      String technologyCode = XmlUtility.getChildTextMandatory(request, "technology-code");
      // Only the XML of the tier the drawing created goes into the response; the drawing itself
      // stays in the session.
      TierDetails apptier = draw.addApptier(technologyCode, language);
      response.addContent(apptier.toXml());
   }
}
