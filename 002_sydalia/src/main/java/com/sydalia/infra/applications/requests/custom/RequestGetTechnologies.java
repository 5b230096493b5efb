/*
 * Returns the technology codes that the session drawing reports as available. They are sent as a
 * technologies element rendered in the request's UI language.
 */
package com.sydalia.infra.applications.requests.custom;

import com.sydalia.infra.applications.core.custom.ApplicationDraw;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetTechnologies implements InterfaceRequestXml {
   public static final String REQUEST_CODE = "get-technologies";

   @Override
   public InputStream getReturnedStream() throws Throwable {
      return null;
   }

   @Override
   public void doWork(Element request, Element response) throws Throwable {
	   UiLanguage language = new UiLanguage(request);
	   ApplicationDraw draw = ApplicationDraw.loadFromSession(request);
	   // The set is asked of the current session drawing, not of a global list, so it reflects
	   // that drawing.
	   TechnologiesCodes technologiesCodes = draw.getAvailableTechnologies();
	   response.addContent(technologiesCodes.toXml("technologies", language));
   }
}
