/*
 * describes one transfer as a source and a target base path plus a data and a stamp extension,
 * from which all four file names are built, with a flag that HarvesterCore uses to skip copying
 * and local stamps for non upgraded servers.
 */
package com.sydalia.infra.harvester.core;

import org.jdom.Element;

public class HarvesterTransferData implements HarvesterTransferDataInterfaceHandleUpgrade
{
    private String m_from;
    private String m_to;
    private String m_dataExtension;
    private String m_stampExtension;
    private boolean m_nonUpgradedServerDeleteOnly;

    public HarvesterTransferData(String sourceFileWithoutPrefix, String targetFileWithoutPrefix, String dataExtension, String stampExtension)
    {
        // the flag defaults to false, so the transfer is copied normally.
        this(sourceFileWithoutPrefix, targetFileWithoutPrefix, dataExtension,stampExtension, false);
    }
    
    public HarvesterTransferData(String sourceFileWithoutPrefix, String targetFileWithoutPrefix, String dataExtension, String stampExtension, boolean nonUpgradedServerDeleteOnly)
    {
        m_from = sourceFileWithoutPrefix;
        m_to = targetFileWithoutPrefix;
        m_dataExtension=dataExtension;
        m_stampExtension=stampExtension;
        m_nonUpgradedServerDeleteOnly=nonUpgradedServerDeleteOnly;
    }

    public String getSourceDataFileName()
    {
         // e.g. from "in/a" with data extension "dat" gives "in/a.dat"; the stamp getter with
         // "stp" gives "in/a.stp". The target getters do the same with the target base.
         return m_from+"."+m_dataExtension;
    }

     public String getTargetDataFileName()
    {
        return m_to+"."+m_dataExtension;
    }

     public String getSourceStampFileName()
    {
        return m_from+"."+m_stampExtension;
    }

     public String getTargetStampFileName()
    {
        return m_to+"."+m_stampExtension;
    }
     
    @Override
    public boolean getNonUpgradedServerDeleteOnly()
    {
        return m_nonUpgradedServerDeleteOnly;
    }

    @Override
    public Element toXml()
    {
        // the xml keeps base paths and extensions but not the delete-only flag.
        Element main = new Element("transfer");

        main.addContent(new Element("from").setText(m_from));
        main.addContent(new Element("to").setText(m_to));
        main.addContent(new Element("data-extension").setText(m_dataExtension));
        main.addContent(new Element("stamp-extension").setText(m_stampExtension));

        return main;
    }
}
