package com.sydalia.infra.sitemap.requests.instancesettings;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * What the instance settings requests read alike from a request.
 */
public class RequestsHelper {
   public static final String INSTANCE_ID = "instance-id";

   /**
    * Read as an int from the mandatory instance-id child of the request.
    */
   public static int getInstanceId(Element request) throws PssInternalException {
      return XmlUtility.getChildTextMandatoryAsInt(request, INSTANCE_ID);
   }
}
