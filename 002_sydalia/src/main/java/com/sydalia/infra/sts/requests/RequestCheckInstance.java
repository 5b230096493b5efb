/*
 * Returns a text report for one instance, asking either the collector-side or the queue-side
 * statistics for the given instance id and writing the result into a report element.
 */
package com.sydalia.infra.sts.requests;

import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsCollector;
import com.sydalia.infra.sts.core.collector.statistics.StsStatisticsQueue;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestCheckInstance implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "check-instance";
    
    public static final String INSTANCE_ID = "instance-id";
    public static final String IS_COLLECTOR= "is-collector";
    public static final String REPORT = "report";
	
    
    @Override
    public InputStream getReturnedStream() throws Throwable { return null; }

    
    @Override
    public void doWork(Element xmlIn, Element xmlOut) throws Throwable
    {
        // Both fields are mandatory, and the is-collector flag decides which statistics source
        // answers.
        int instanceId      = XmlUtility.getChildTextMandatoryAsInt(xmlIn, INSTANCE_ID);
        boolean isCollector = XmlUtility.getChildTextMandatoryAsBoolean(xmlIn, IS_COLLECTOR);
        
        // Whatever checkInstance returns is placed directly as the text of the report element.
        String result = null;
        if (isCollector)
            result = StsStatisticsCollector.checkInstance(instanceId);
        else
            result = StsStatisticsQueue.checkInstance(instanceId);
        
        xmlOut.addContent(new Element(REPORT).setText(result));
    }
}
