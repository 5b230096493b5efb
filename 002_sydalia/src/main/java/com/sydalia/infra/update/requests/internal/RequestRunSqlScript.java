/*
 * Runs one SQL script, named by path in the request, against a connection pool also named in the
 * request; both elements are mandatory. The response stays empty on success.
 */
package com.sydalia.infra.update.requests.internal;

import com.sydalia.shared.dbms.utils.SQLScriptHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestRunSqlScript implements InterfaceRequestXml
{
	public static final String REQUEST_CODE = "run-sql-script";

	public static final String ELEMENT_SCRIPT = "sql-script";
	public static final String ELEMENT_POOL = "pool";

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	@Override
	public void doWork(Element requestXml, Element responseXml) throws Throwable
	{
		String connectionPoolName = XmlUtility.getChildTextMandatory(requestXml, ELEMENT_POOL);
		String sqlScriptPath = XmlUtility.getChildTextMandatory(requestXml, ELEMENT_SCRIPT);

		SQLScriptHandler sqlScriptHandler = new SQLScriptHandler();
		try {
			sqlScriptHandler.run(connectionPoolName, sqlScriptPath, "Dummy", false, false);
		} catch (Exception exception) {
			// Any Exception from the run is rethrown as an InfraException that keeps the original
			// as cause and adds the failing script path to the message.
			throw new InfraException(exception, "sql script " + sqlScriptPath + " failed");
		}
	}
}
