/*
 * Returns application details for the selection step. When use-existing-environment is true, the
 * details come from the environment with the given application-id and the current tree root.
 * Otherwise they come from the named application type and the optional db vendor. In that case an
 * environment that already has the requested name is first passed to
 * isInstancesExistForEnvironment with true.
 */
package com.sydalia.infra.applications.requests.choose;

import com.sydalia.infra.applications.core.ApplicationCreator;
import com.sydalia.infra.applications.core.ApplicationDetails;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetApplicationType implements InterfaceRequestXml {
    public static final String REQUEST_CODE = "get-application-type";


    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    public void doWork(Element request, Element response) throws Throwable {
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        // Optional; null when db-vendor is absent, and used only on the new-environment path.
        String dbVendor = request.getChildText("db-vendor");
        String applicationType = XmlUtility.getChildTextMandatory(request, "application-type");
        String applicationName = XmlUtility.getChildTextMandatory(request, "application-name");
        boolean useExistingEnvironment = XmlUtility.
            getChildTextMandatoryAsBoolean(request, "use-existing-environment");

        UiLanguage language = new UiLanguage(request);
        DbEnvironment dbEnvironment;
        if (useExistingEnvironment) {
            int applicationId = XmlUtility.getChildTextMandatoryAsInt(request, "application-id");
            dbEnvironment = DbEnvironment.loadById(applicationId, true);
        } else {
            // useExistingEnvironment is always false in this branch, so the name lookup passes
            // false.
            dbEnvironment = DbEnvironment.loadByName(applicationName, useExistingEnvironment);
        }
        // The instance check runs only for a new setup whose name matches an existing environment.
        if (dbEnvironment != null) {
            if (!useExistingEnvironment) {
                ApplicationCreator.isInstancesExistForEnvironment(dbEnvironment, true);
            }
        }
        ApplicationDetails details;
        if (useExistingEnvironment) {
            details = new ApplicationDetails(dbEnvironment, true, RequestHelper.getTreeNodeRoot(request), userId,
                language);
        } else {
            // The application type must exist by name; the details are then built from the type,
            // not from any environment.
            DbApplicationType dbApplicationType = DbApplicationType.loadByName(applicationType, true);
            details = new ApplicationDetails(dbApplicationType, dbVendor, userId, language);
        }

        response.addContent(details.toXml());
    }
}
