package com.sydalia.infra.license.core.actions.apply;

import com.sydalia.infra.license.core.LicenseInformation;
import com.sydalia.infra.license.core.Server;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * Stores the licenses of an applied license file: each row is verified and added to the
 * licenses already applied. The file's "operation" attribute "replace" drops those first.
 */
public class LicenseOperation
{
    public static final String OPERATION = "operation";
    public static final String REPLACE = "replace";

    /**
     * Any operation value other than "replace", or none, adds to the applied licenses.
     */
    public static LicenseOperation getOperation(Element license)
    {
        if (REPLACE.equals(license.getAttributeValue(OPERATION)))
        {
            return new LicenseOperationReplace();
        }
        return new LicenseOperation();
    }

    /**
     * @throws PssInternalException for a row that is not a valid license; the rows before it stay
     */
    public void handle(Element license) throws PssInternalException
    {
        for (Element row : XmlUtility.getChildren(license))
        {
            // Only the server name is known from the row; the other server fields stay null and
            // the proxy id 0.
            Server server = new Server(row.getChildText(LicenseInformation.XML_SERVER_NAME), null, null, null, null, null, 0);
            LicenseInformation information = new LicenseInformation(server, row);
            // Verified before the insert, so a row that fails is never stored.
            information.verifyLicense();

            // The binds must follow the order of the InsertLicense placeholders.
            QuickBind bind = new QuickBind();
            bind.add(information.getServerName());
            bind.add(row.getChildText(LicenseInformation.XML_PRODUCT_CODE));
            bind.add(row.getChildText(LicenseInformation.XML_INSTALLATION_CODE));
            bind.add(row.getChildText(LicenseInformation.XML_FEATURE_CODE));
            bind.add(information.getFromDate());
            bind.add(information.getExpirationDate());
            bind.add(information.getEncryptedLicenseFeature());
            bind.add(information.getEncryptedAgentDetails());
            I3DbQuery.runAndCheck("InsertLicense", "in_license.xml", bind.getVariables());
        }
    }
}
