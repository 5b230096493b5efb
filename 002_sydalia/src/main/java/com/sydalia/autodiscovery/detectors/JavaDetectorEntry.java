package com.sydalia.autodiscovery.detectors;

import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Configuration entry for a detector implemented in Java. It also holds the detector instance that
 * DetectorsFactory caches.
 */
public class JavaDetectorEntry extends AbstractDetectorEntry 
{
    // XML tags and attribute names
    private static final String RESPONSE_TYPE = "responseType";
    private static final String PARAMS = "params";
    private static final String PARAM = "param";
    private static final String CLASS_NAME = "class";

    private String m_responseType; //The responseType
    private List<String> m_params = new ArrayList<String>(); //The params
    /**
     * Filled lazily by DetectorsFactory under a lock on this entry; a shallow clone shares it.
     */
    private Detector m_detector; //The saved detector
    
    /**
     * Create an JavaDetectorEntry object according to the given xml element
     * @param xmlElement  XML data can describe a detector entry in the configuration file
     */
    public JavaDetectorEntry(Element xmlElement)
    {
       super(xmlElement);
    }
    
    /**
     * Sets the saved detector
     * @param detector the saved detector to be set
     */
    public void setDetector(Detector detector)
    {
        m_detector = detector;
    }

    /**
     * Retrieves the response type got
     * @return the response type got
     */
    public String getResponseType()
    {
        return m_responseType;
    }
    
    /**
     * Retrieves the saved detector
     * @return the detector got
     */
    public Detector getDetector()
    {
        return m_detector;
    }
    
    /**
     * Retrieves the params got
     * @return the params got
     */
    public List<String> getParams()
    {
        return m_params;
    }

    /**
     * Initialization of the entry. Reads the responseType, and the params list,
     * and sets them for evaluation later.
     * @param detectorElement The element receieved by the generating XML API.
     */
    public void init(Element detectorElement)
    {
       super.init(detectorElement);
       
       // read the responseType, inner elements, etc
       m_responseType = detectorElement.getAttribute(RESPONSE_TYPE).getValue();
       
       // read params element and insert its param to the params List. If it not exists - the
       // list stays empty
       Element params = detectorElement.getChild(PARAMS);
       // A missing params element leaves the list empty rather than null.
       if(params != null)
       {
            List<Element> paramList = XmlUtility.getChildren(params, PARAM);
            for(int i = 0;i < paramList.size();i++)
            {         
             	Element param = paramList.get(i); 
             	// Values are kept as raw element text, in document order, with no trimming.
             	m_params.add(param.getText()); 
            }
       }
    }

    /**
     * Clones the entry object.
     * @return the cloned entry
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Shallow copy, so m_params and m_detector are shared with the original.
        return super.clone();
    }

    /**
     * @return the <code>JavaDetectorEntry</code> content as a string.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer(super.toString()); 
        buffer.append("\nResponse type:" + m_responseType);
        buffer.append("\nParameters:" + m_params);
        buffer.append("\nDetector:" + m_detector);
        return buffer.toString();
    }

    /**
     * The configuration attribute that holds this entry's implementation class is "class".
     */
    public String getClassAttributeName()
    {
        return CLASS_NAME;
    }
}
