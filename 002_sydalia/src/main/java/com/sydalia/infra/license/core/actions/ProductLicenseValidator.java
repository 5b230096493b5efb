/*
 * Validates one product license named by an XML request. Construction reads the product,
 * installation and feature codes. validate then asks an LCClient whether that combination is
 * licensed and keeps the answer, and listValidationResult turns a negative answer into an
 * exception. validateByRequest runs construction and validation in that order, so the flag is set
 * before it is read.
 */
package com.sydalia.infra.license.core.actions;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.license.LCClient;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.PrintStream;

import org.jdom.Element;

public class ProductLicenseValidator
{
    private String m_productCode;
    private String m_installationCode;
    private String m_featureCode;
    /**
     * Stays false until validate succeeds, so an instance that was never validated reports the
     * license as invalid.
     */
    private boolean m_isValid;

    private final String FEATURE_TYPE="feature-type";
    private final String PRODUCT_TYPE="product-type";
    private final String INSTALLATION_TYPE="installation-type";

    private static int RES_11269 = 11269;
    private static int RES_11270 = 11270;
    private static int RES_11271 = 11271;
    private static int RES_11272 = 11272;

    public ProductLicenseValidator(Element request) throws PssInternalException
    {
        setData(request);
    }

    private void setData(Element request) throws PssInternalException
    {
        if (request==null)
        {
            UiMessage message = new UiMessage(RES_11269);
            throw new InfraException(message);
        }
        m_productCode=getChildText(request,PRODUCT_TYPE);
        m_installationCode=getChildText(request,INSTALLATION_TYPE);
        m_featureCode=getChildText(request,FEATURE_TYPE);
    }

    /**
     * Fails when the child is missing or its text is empty, and puts the child name in the field
     * parameter; whitespace-only text passes and is returned untrimmed.
     */
    private String getChildText(Element request, String childName) throws PssInternalException
    {
        String childText=request.getChildText(childName);
        if (childText == null || childText.equals(""))
        {
            UiMessage message = new UiMessage(RES_11270);
            message.setParameter("field",childName);
            throw new InfraException(message);
        }
        return childText;
    }

    /**
     * Description :    Reads the product, installation and feature codes from the request and validates the license
     */
    public static ProductLicenseValidator validateByRequest(Element request) throws PssInternalException
    {
        ProductLicenseValidator productLicenseValidator=new ProductLicenseValidator(request);
        productLicenseValidator.validate();
        return productLicenseValidator;
    }

    private void validate() throws PssInternalException
    {
        try
        {
            LCClient lcClient;
            lcClient = new LCClient(m_productCode,m_installationCode,m_featureCode);
            // Only InfraException is caught and rewrapped below; any other exception from LCClient
            // propagates as thrown.
            m_isValid = lcClient.isValid();
        }
        catch (InfraException e)
        {
            // The original exception is kept as the cause, and the readable license name is
            // attached as the license parameter.
            String productLicense=getProductLicense();
            InfraException licensesException=new InfraException(e,"failed validating product license '"+productLicense+"'");
            licensesException.setErrorNumber(RES_11271);
            licensesException.setParameter("license",productLicense);
            throw licensesException;
        }
    }

    /**
     * Writes nothing to out: a valid license returns normally and an invalid one is reported only
     * by throwing.
     */
    public void listValidationResult(PrintStream out) throws PssInternalException
    {
        if (!m_isValid)
        {
            String productLicense=getProductLicense();
            UiMessage message = new UiMessage(RES_11272);
            message.setParameter("license",productLicense);
            throw new InfraException(message);
        }
    }

    private String getProductLicense() throws PssInternalException
    {
        UiMessageConstants constants=new UiMessageConstants();
        // Joins three constant lookups with spaces. Only the feature code gets a prefix, so
        // feature code F is looked up as IN_LICENSE_FEATURE_CODE_F, while the product and
        // installation codes are looked up as given.
        String productLicense=
                constants.getConstant(m_productCode)+" "+
                constants.getConstant(m_installationCode)+" "+
                constants.getConstant("IN_LICENSE_FEATURE_CODE_"+m_featureCode);
        return productLicense;
    }
}
