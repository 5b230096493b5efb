/*
 * Reads a technology's settings from its XML element once, in the constructor, and exposes them
 * through getters. getMandatory is shared with Installation, so a missing or blank required child
 * anywhere fails the whole read with an Exception naming the child and its parent element.
 */
package com.sydalia.infra.generator;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * The settings of one technology that the generator can make instances of, read from a child of
 * the parameters file's "consts" element:
 * <pre>
 * &lt;technology&gt;
 *   &lt;technology-code&gt;OR&lt;/technology-code&gt; &lt;product-code&gt;OR&lt;/product-code&gt;
 *   &lt;apptier-id&gt;1&lt;/apptier-id&gt; &lt;apptier-name&gt;Oracle&lt;/apptier-name&gt; &lt;apptier-type&gt;...&lt;/apptier-type&gt;
 *   &lt;installations&gt;&lt;installation&gt;&lt;product-code/&gt;&lt;installation-code/&gt;&lt;/installation&gt;&lt;/installations&gt;
 * &lt;/technology&gt;
 * </pre>
 * The app tier type is optional.
 */
public class Technology
{
    private String m_technologyCode;
    private String m_productCode;
    private int m_appTierId;
    private String m_appTierName;
    private String m_appTierType;
    private LinkedList<Installation> m_installations = new LinkedList<Installation>();

    public Technology(final Element technology) throws Exception
    {
        m_technologyCode = getMandatory(technology, "technology-code");
        m_productCode = getMandatory(technology, "product-code");
        // A non-numeric apptier-id, such as "x", throws NumberFormatException here rather than the
        // missing-field Exception, after both codes have been read.
        m_appTierId = Integer.parseInt(getMandatory(technology, "apptier-id"));
        m_appTierName = getMandatory(technology, "apptier-name");
        // Optional, so getChildTextTrim gives null when apptier-type is absent, and getAppTierType
        // then returns null.
        m_appTierType = technology.getChildTextTrim("apptier-type");

        // Without an installations element the list stays empty. Installations are parsed in
        // document order, and one incomplete installation fails the whole technology.
        Element installations = technology.getChild("installations");
        if (installations != null)
        {
            Iterator<?> iter = installations.getChildren("installation").iterator();
            while (iter.hasNext())
            {
                m_installations.add(new Installation((Element) iter.next()));
            }
        }
    }

    /**
     * Package-private so Installation can use it. The text is trimmed, so a value of only spaces
     * counts as missing, just as an absent child does.
     */
    static String getMandatory(final Element element, final String name) throws Exception
    {
        String value = element.getChildTextTrim(name);
        if (value == null || value.length() == 0)
        {
            throw new Exception("missing " + name + " in " + element.getName());
        }
        return value;
    }

    public String getTechnologyCode()
    {
        return m_technologyCode;
    }

    public String getProductCode()
    {
        return m_productCode;
    }

    public int getAppTierId()
    {
        return m_appTierId;
    }

    public String getAppTierName()
    {
        return m_appTierName;
    }

    public String getAppTierType()
    {
        return m_appTierType;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes show in this technology.
     */
    public LinkedList<Installation> getInstallations()
    {
        return m_installations;
    }
}
