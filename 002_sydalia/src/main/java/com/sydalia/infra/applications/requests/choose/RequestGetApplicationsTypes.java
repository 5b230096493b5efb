/*
 * Lists the application types for the user to choose from, sorted by name, as one details element
 * each inside <applications>. A type is shown when the show-all switch is on, when all federation
 * DBMS types are installed, or when every technology in the type supports the installed backend.
 * The user-defined type "New" is always added last.
 */
package com.sydalia.infra.applications.requests.choose;

import com.sydalia.infra.applications.core.ApplicationDetails;
import com.sydalia.infra.applications.core.FederationDbms;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbApplicationTypes;
import com.sydalia.infra.setup.core.types.technology.AvailableTechnologies;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetApplicationsTypes implements InterfaceRequestXml {
    public static final String REQUEST_CODE = "get-applications-types";

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    public void doWork(Element request, Element response) throws Throwable {
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        UiLanguage language = new UiLanguage(request);
        FederationDbms dbms = new FederationDbms();
        Element applications = new Element("applications");
        for (DbApplicationType dbApplicationType : DbApplicationTypes.loadAllSortedByName()) {
            // "New" is left out here so that it appears exactly once, at the end, whatever the
            // sort order puts first.
            if (dbApplicationType.getName().equals("New")) {
                continue;
            }

            if (isShow(dbApplicationType, dbms)) {
                addApplication(applications, dbApplicationType, userId, language);
            }
        }
        // Added without the isShow check, so it is always listed.
        DbApplicationType userDefined = DbApplicationType.loadByName("New", true);
        addApplication(applications, userDefined, userId, language);

        response.addContent(applications);

    }

    /**
     * With no global override, a type is rejected by the first app tier whose technology does not
     * support the active backend. For example, if only the SQL Server-based DBMS exists, a type
     * with one tier lacking SQL Server support is hidden. A type with no tiers, or with only
     * code-less tiers, is shown.
     */
    private boolean isShow(DbApplicationType dbApplicationType, FederationDbms dbms) throws PssInternalException {
        if (AvailableTechnologies.isShowAll()) {
            return true;
        }
        if (dbms.isAllTypesInstalled()) {
            return true;
        }

        for (DbApplicationApptier dbApplicationApptier : dbApplicationType.getApplicationApptiers()) {
            TechnologyCode technologyCode = dbApplicationApptier.getTechnologyCode();
            if (technologyCode == null) { //new user defined
                continue;
            }
            // When an Oracle-based DBMS exists, only Oracle support is checked, even if a
            // SQL-based one exists too.
            if (dbms.isOracleBasedExist()) {
                if (!technologyCode.isSupportForPwOracle()) {
                    return false;
                }
            } else {
                if (!technologyCode.isSupportForPwSqlServer()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void addApplication(Element applications, DbApplicationType dbApplicationType, int userId, UiLanguage language)
        throws PssInternalException {
        // The vendor is null because no vendor has been chosen at this step.
        ApplicationDetails details = new ApplicationDetails(dbApplicationType, null, userId, language);
        applications.addContent(details.toXml());
    }
}
