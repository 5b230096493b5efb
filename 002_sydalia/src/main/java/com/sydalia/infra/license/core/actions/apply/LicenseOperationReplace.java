/*
 * Before the base operation handles the new license, runs the DeleteAllLicenses query from
 * in_license.xml and then DbLimitViolations.deleteAll, so handling starts only after both finish
 * without throwing.
 */
package com.sydalia.infra.license.core.actions.apply;

import com.sydalia.infra.db.DbLimitViolations;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class LicenseOperationReplace extends LicenseOperation
{
    public void handle(Element license) throws PssInternalException
    {
        // Delete all the stored licenses
        I3DbQuery.runAndCheck("DeleteAllLicenses", "in_license.xml");
        // Delete all the recorded limit violations
        DbLimitViolations.deleteAll();
        super.handle(license);
    }
}
