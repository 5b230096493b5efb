/*
 * Returns the deleted-instance list as XML, passing the requested time-to-live in milliseconds to
 * the shared deleted-instances registry.
 */
package com.sydalia.infra.sts.requests;

import com.sydalia.infra.sts.core.StsDeletedInstances;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestStsDeletedInstances implements InterfaceRequestXml 
{
    public static final String REQUEST_TYPE = "get-deleted-instances";
    public static final String TTL = "ttl";

    @Override
    public InputStream getReturnedStream() throws Throwable{return null;}

    @Override
    public void doWork(Element in, Element out) throws Throwable 
    {
        // The ttl child is mandatory and is parsed as a long number of milliseconds.
        long ttlMilliseconds = XmlUtility.getChildTextMandatoryAsLong(in, TTL);
                
        out.addContent(StsDeletedInstances.getInstance().toXml(ttlMilliseconds));
    }
}
