/*
 * Tells the client whether the database vendor can be chosen for an application type, and which
 * vendors to offer. The response is <db-vendors> holding <enabled> and zero or more <db-vendor>
 * elements. Choice is enabled when any app tier of the type has no technology code. In that case
 * every vendor technology supported by an installed federation DBMS is listed. Otherwise only the
 * vendor technologies already used by the type's own app tiers are listed.
 */
package com.sydalia.infra.applications.requests.choose;

import com.sydalia.infra.applications.core.FederationDbms;
import com.sydalia.infra.applications.types.DatabaseVendorFactory;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetDatabaseVendor implements InterfaceRequestXml {
    public static final String REQUEST_CODE = "get-database-vendor";

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    public void doWork(Element request, Element response) throws Throwable {
        String applicationType = XmlUtility.getChildTextMandatory(request, "application-type");
        DbApplicationType dbApplicationType = DbApplicationType.loadByName(applicationType, true);
        Element result = getVendorsAndEnable(dbApplicationType);
        response.addContent(result);
    }

    private Element getVendorsAndEnable(DbApplicationType dbApplicationType) throws PssInternalException {
        Element result = new Element("db-vendors");
        boolean enableVendor = isEnabled(dbApplicationType);
        result.addContent(new Element("enabled").setText(String.valueOf(enableVendor)));
        if (enableVendor) {
            getVendors(result);
        } else {
            // This branch runs only when isEnabled returned false, so every app tier here has a
            // non-null technology code.
            getSpecificVendorIfExists(result, dbApplicationType);
        }
        return result;
    }

    private void getSpecificVendorIfExists(Element result, DbApplicationType dbApplicationType) throws
        PssInternalException {
        for (DbApplicationApptier dbApplicationApptier : dbApplicationType.getApplicationApptiers()) {
            // A technology that supports both backends does not name a single vendor, so it is
            // skipped.
            if (dbApplicationApptier.getTechnologyCode().isSupportForPwOracle() &&
                dbApplicationApptier.getTechnologyCode().isSupportForPwSqlServer()) {
                continue;
            }
            // Only technologies in the factory's vendor list count; a new factory is built for
            // each app tier.
            if (!new DatabaseVendorFactory().getDatabaseVendors().
                contains(dbApplicationApptier.getTechnologyCode())) {
                continue;
            }
            String vendor = dbApplicationApptier.getTechnologyCode().getResourceText();
            // Entries are not de-duplicated, so two tiers with the same vendor technology give two
            // db-vendor elements.
            addDbVendor(result, vendor);
        }
    }

    private void addDbVendor(Element result, String vendor) throws PssInternalException {
        result.addContent(new Element("db-vendor").setText(vendor));
    }

    private void getVendors(Element result) throws PssInternalException {
        FederationDbms dbms = new FederationDbms();
        for (TechnologyCode technology : new DatabaseVendorFactory().getDatabaseVendors()) {
            // The else-if adds a technology at most once even when both DBMS kinds exist. A
            // technology that supports only SQL Server is left out when only an Oracle-based DBMS
            // exists.
            if (dbms.isSqlBasedExist() && technology.isSupportForPwSqlServer()) {
                result.addContent(new Element("db-vendor").setText(technology.getResourceText()));
            } else if (dbms.isOracleBasedExist() && technology.isSupportForPwOracle()) {
                result.addContent(new Element("db-vendor").setText(technology.getResourceText()));
            }
        }
    }

    private boolean isEnabled(DbApplicationType dbApplicationType) throws PssInternalException {
        for (DbApplicationApptier dbApplicationApptier : dbApplicationType.getApplicationApptiers()) {
            // One tier with no technology code is enough to enable vendor choice.
            if (dbApplicationApptier.getTechnologyCode() == null) { //new user defined
                return true;
            }
        }
        return false;
    }


}
