/*
 * Loads one application environment by its mandatory application-id and returns its details. The
 * main server is checked first. Then the user id, language and tree root are read from the
 * request, an audit entry naming the environment is written, and the XML of an ApplicationDetails
 * built from all of these is added to the response.
 */
package com.sydalia.infra.applications.requests.choose;

import com.sydalia.infra.applications.core.ApplicationDetails;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.security.core.Auditing;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestLoadApplication implements InterfaceRequestXml {
   public static final String REQUEST_CODE = "load-application";

   @Override
   public InputStream getReturnedStream() throws Throwable {
      return null;
   }

   @Override
   public void doWork(Element request, Element response) throws Throwable {
      // This check runs before any request field is read, so if it throws, nothing is loaded or
      // audited.
      MainInformation.verifyMainServer();
      int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
      UiLanguage language = new UiLanguage(request);
      int applicationId = XmlUtility.getChildTextMandatoryAsInt(request, "application-id");
      DbEnvironment application = DbEnvironment.loadById(applicationId, true);
      TreeNodeRoot treeNodeRoot = RequestHelper.getTreeNodeRoot(request);
      // The audit entry is written before the details are built, so it is logged even if building
      // or serialising the details fails afterwards.
      Auditing.log(userId, "edit application " + application.getName());
      ApplicationDetails applicationDetails = new ApplicationDetails(application, true, treeNodeRoot, userId, language);
      response.addContent(applicationDetails.toXml());
   }
}
