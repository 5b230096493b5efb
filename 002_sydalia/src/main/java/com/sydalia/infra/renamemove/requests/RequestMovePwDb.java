/*
 * Handles the move-pw-db XML request. It reads the mandatory user-id, turns the whole request
 * element into Parameters and passes both to a new MovePwDb, whose invoke is called with null.
 * Nothing is written to the output element.
 */
package com.sydalia.infra.renamemove.requests;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.renamemove.core.pmdb.MovePwDb;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestMovePwDb implements InterfaceRequestXml
{
	// request type
	public static final String REQUEST_TYPE = "move-pw-db";

	public static final String USER_ID = "user-id";


	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
	 */
	public void doWork(Element inRequest, Element outMessage) throws Throwable
	{
		int userId = XmlUtility.getChildTextMandatoryAsInt(inRequest, USER_ID);
		// Apart from user-id, the request's content reaches MovePwDb only through these
		// parameters.
		Parameters params = ParametersXml.produce(inRequest);
		MovePwDb moveDb = new MovePwDb(params, userId);
		moveDb.invoke(null);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		// No stream is returned for this request type.
		return null;
	}
}
