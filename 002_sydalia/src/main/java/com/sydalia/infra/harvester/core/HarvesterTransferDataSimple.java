/*
 * describes one transfer by four complete file names used exactly as given, with no extension
 * added, and writes them as a "simple-transfer" element for the commit file.
 */
package com.sydalia.infra.harvester.core;

import org.jdom.Element;

public class HarvesterTransferDataSimple implements HarvesterTransferDataInterface
{
    private String m_fromDataFile;
    private String m_fromStampFile;
    private String m_toDataFile;
    private String m_toStampFile;

    public HarvesterTransferDataSimple(String fromData, String fromStamp, String toData, String toStamp)
    {
        m_fromDataFile = fromData;
        m_fromStampFile=fromStamp;
        m_toDataFile = toData;
        // HarvesterManager passes empty stamp names; they are only read when stamp handling is on.
        m_toStampFile = toStamp;
    }

    @Override
    public String getSourceDataFileName()
    {
        return m_fromDataFile;
    }

    @Override
    public String getTargetDataFileName()
    {
        return m_toDataFile;
    }

    @Override
    public String getSourceStampFileName()
    {
        return m_fromStampFile;
    }

    @Override
    public String getTargetStampFileName()
    {
        return m_toStampFile;
    }

    @Override
    public Element toXml()
    {
        Element main = new Element("simple-transfer");

        // the xml order is from-data, to-data, from-stamp, to-stamp, unlike the constructor order.
        main.addContent(new Element("from-data").setText(m_fromDataFile));
        main.addContent(new Element("to-data").setText(m_toDataFile));
        main.addContent(new Element("from-stamp").setText(m_fromStampFile));
        main.addContent(new Element("to-stamp").setText(m_toStampFile));

        return main;
    }
}
