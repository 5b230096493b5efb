/*
 * Clears one collector queue instance, chosen by the queue type in the request. Nothing is written
 * to the response.
 */
package com.sydalia.infra.sts.requests;

import com.sydalia.infra.sts.core.collector.StsQueue;
import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestClearQueue implements InterfaceRequestXml
{
	public static final String	REQUEST_TYPE = "clear-queue";



	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}


	@Override
	public void doWork(Element xmlIn, Element response) throws Throwable
	{
        StsQueueType queueType = StsQueueType.getType(xmlIn);

        // Any queue type other than SMARTLINK or CORRELATION falls through to clearing the general
        // instance.
        if (queueType.equals(StsQueueType.SMARTLINK))
            StsQueue.clearSmartlinkInstance();
        else if (queueType.equals(StsQueueType.CORRELATION))
            StsQueue.clearCorrelationInstance();
        else
		StsQueue.clearGeneralInstance();
	}
}
