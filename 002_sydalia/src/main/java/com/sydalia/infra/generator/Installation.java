package com.sydalia.infra.generator;

import org.jdom.Element;

/**
 * An installation that each generated instance of a technology is connected to, read from an
 * "installation" element with "product-code" and "installation-code" children.
 */
public class Installation
{
    private String m_productCode;
    private String m_installationCode;

    public Installation(final Element installation) throws Exception
    {
        // Both children must be present and not blank after trimming; otherwise the constructor
        // throws and names the missing child.
        m_productCode = Technology.getMandatory(installation, "product-code");
        m_installationCode = Technology.getMandatory(installation, "installation-code");
    }

    public String getProductCode()
    {
        return m_productCode;
    }

    public String getInstallationCode()
    {
        return m_installationCode;
    }
}
