/*
 * Starts the restart of an update. It first deletes any previous result file. It then restarts the
 * update named by the update-id-from-cli element, or the one already held in the static m_update
 * when that element is absent. RequestRestartComplete later reads the result file at RESTART_FILE.
 */
package com.sydalia.infra.update.requests.apply;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.File;
import java.io.InputStream;

import org.jdom.Element;

public class RequestRestartStart implements InterfaceRequestXml
{
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
	 */
	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequest#doWork(org.jdom.Element, org.jdom.Element)
	 */
	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		// Deleting first means a result file left by an earlier restart is not read as this
		// restart's result.
		new File(RESTART_FILE).delete();
		
		String id;
		id = request.getChildText(ELEMENT_UPDATE);
		if (id != null)
		{
			UpdateId updateId = new UpdateId(id);
			m_update = UpdateLoader.loadUpdate(updateId);
		}
		m_update.restart();
	}
	
	public final static String REQUEST_CODE = "restart-start";
	public static final String ELEMENT_UPDATE = "update-id-from-cli";
	public final static String RESTART_FILE = "./products/i3fp/update/restart/result.xml";

	// even from multiple threads
	public volatile static Update m_update;
}
