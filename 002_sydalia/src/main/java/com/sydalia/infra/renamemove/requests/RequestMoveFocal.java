/*
 * Handles the move-focal XML request. It reads user id, proxy id, product and the old and new
 * server names as mandatory child texts, plus an optional cd-path. It builds a parameter cookie
 * from the whole request element and has FactoryMoveFocal produce a MoveFocal, whose move is then
 * run. Nothing is written to the output element.
 */
package com.sydalia.infra.renamemove.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.renamemove.core.focal.FactoryMoveFocal;
import com.sydalia.infra.renamemove.core.focal.MoveFocal;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestMoveFocal implements InterfaceRequestXml
{
	// request type
	public static final String REQUEST_TYPE = "move-focal";

	// elements
	public static final String USER_ID = "user-id";
	public static final String PROXY = "proxy";
	public static final String PRODUCT = "product";
	public static final String OLD_SERVER = "old-server";
	public static final String NEW_SERVER = "new-server";
	public static final String CD_PATH = "cd-path";

/* (non-Javadoc)
 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
 */
public void doWork(Element inRequest, Element outMessage) throws Throwable
	{
		int userId = XmlUtility.getChildTextMandatoryAsInt(inRequest, USER_ID);
		// The proxy element holds a numeric id that is loaded with DbProxy.loadById, while the
		// other requests here pass a proxy alias.
		int id = XmlUtility.getChildTextMandatoryAsInt(inRequest, PROXY);
		String product = XmlUtility.getChildTextMandatory(inRequest, PRODUCT);
		String oldServer = XmlUtility.getChildTextMandatory(inRequest, OLD_SERVER);
		String newServer = XmlUtility.getChildTextMandatory(inRequest, NEW_SERVER);
		// Optional: JDOM's getChildText gives null when the element is absent, and that null goes
		// to the factory unchanged.
		String cdPath = inRequest.getChildText(CD_PATH);
		
		Parameters cookie = ParametersXml.produce(inRequest);

		MoveFocal moveFocal = new FactoryMoveFocal().produce(
			userId, DbProxy.loadById(id, true), product, oldServer, newServer, cookie, cdPath);
		moveFocal.move();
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
