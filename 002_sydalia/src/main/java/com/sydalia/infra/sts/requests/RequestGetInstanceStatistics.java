/*
 * Runs a check on one instance loaded by id and returns the resulting text in a report element.
 */
package com.sydalia.infra.sts.requests;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.sts.core.StsCheckInstance;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetInstanceStatistics implements InterfaceRequestXml
{
	public static final String	REQUEST_TYPE = "get-instance-statistics";

	public static final String	REPORT = "report";


	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}


	@Override
	public void doWork(Element xmlIn, Element xmlOut) throws Throwable
	{
		// Marks the handling thread as main before the instance is loaded and checked.
		MainThread.setMainThread(true);
		
		// The id is read from a mandatory "instance" child.
		int id = XmlUtility.getChildTextMandatoryAsInt(xmlIn, "instance");
		DbInstance instance = DbInstance.loadById(id, true);

		StsCheckInstance check = new StsCheckInstance(instance);

		String result = check.check();
        
        xmlOut.addContent(new Element(REPORT).setText(result));
	}
}
