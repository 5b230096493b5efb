/*
 * Holds one recommendation for a proxy instance: a name, a server, a technology code, a numeric
 * reason, a Parameters set and a key string. It can be built from plain values, in which case the
 * key is taken from toString. It can also be built from an XML element, in which case the key is
 * read back from the id attribute. toXml writes the same element names and attribute that the XML
 * constructor reads, so an element it produces can be parsed back into the same fields.
 */
package com.sydalia.infra.setup.core.recommend.api;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class Recommendation
{
    private String m_recommendName;
    private String m_recommendServerName;
    private String m_recommendTechnologyCode;
    private int m_recommendReason;
    private int m_proxyInstanceId;
    private Parameters m_parameters;
    /**
     * Fixed at construction; getUniqueKey returns this stored string, not a fresh toString result.
     */
    private String m_uniqueKey;
    
    public Recommendation(int proxyInstanceId, String recommendName, String recommendServerName, String recommendTechnologyCode,
            int recommendReason, Parameters parameters) throws PssInternalException
    {
        m_proxyInstanceId = proxyInstanceId;
        m_recommendName = recommendName;
        m_recommendServerName = recommendServerName;
        m_recommendTechnologyCode = recommendTechnologyCode;
        m_recommendReason = recommendReason;
        m_parameters = parameters;
        // Key format is instance-name-server-tech, e.g. 7-idx-srv1-ORA. Reason and parameters are
        // not part of it.
        m_uniqueKey = toString();
    }

    public Recommendation(Element root) throws PssInternalException
    {
        // These child element names must match the ones toXml writes.
        m_proxyInstanceId = XmlUtility.getChildTextMandatoryAsInt(root, "proxy-instance-id");
        m_recommendName = XmlUtility.getChildTextMandatory(root, "recommend-name");
        m_recommendServerName = XmlUtility.getChildTextMandatory(root, "recommend-server");
        m_recommendTechnologyCode = XmlUtility.getChildTextMandatory(root, "recommend-tech");
        // Integer.valueOf throws an unchecked NumberFormatException, not a PssInternalException,
        // when the reason text is not a whole number.
        m_recommendReason = Integer.valueOf(XmlUtility.getChildTextMandatory(root, "recommend-reason"));
        m_uniqueKey = XmlUtility.getAttributeMandatory(root, "id");
        
        // getChild returns null when the element has no parameters child, and that null is passed
        // straight to ParametersXml.produce.
        Element parameters = root.getChild("parameters");
        m_parameters = ParametersXml.produce(parameters);
    }
    
    public Element toXml() throws PssInternalException
    {
        Element recommend = new Element("recommend");
        recommend.addContent(new Element("proxy-instance-id").setText(String.valueOf(m_proxyInstanceId)));
        recommend.addContent(new Element("recommend-name").setText(m_recommendName));
        recommend.addContent(new Element("recommend-server").setText(m_recommendServerName));
        recommend.addContent(new Element("recommend-tech").setText(m_recommendTechnologyCode));
        recommend.addContent(new Element("recommend-reason").setText(String.valueOf(m_recommendReason)));
        // The XML constructor looks this child up by the name parameters.
        recommend.addContent(ParametersXml.toXml(m_parameters));
        recommend.setAttribute("id", m_uniqueKey);
        return recommend;
    }
    
    public String toString()
    {
        return m_proxyInstanceId + "-" + m_recommendName + "-" + m_recommendServerName + "-" + m_recommendTechnologyCode;
    }

    public int getProxyInstanceId()
    {
        return m_proxyInstanceId;
    }

    public String getRecommendName()
    {
        return m_recommendName;
    }

    public String getRecommendServerName()
    {
        return m_recommendServerName;
    }

    public String getRecommendTechnologyCode()
    {
        return m_recommendTechnologyCode;
    }

    public Parameters getParameters()
    {
        return m_parameters;
    }

    public String getUniqueKey()
    {
        return m_uniqueKey;
    }
}
