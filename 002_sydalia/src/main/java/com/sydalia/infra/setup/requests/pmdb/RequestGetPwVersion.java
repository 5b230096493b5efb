/*
 * Reads the version of a database in the local JVM. The request carries the connection data: user,
 * password, URL, driver key, and booleans for mandatory, Oracle and Windows authentication. These
 * go to DbmsParameters.getDbVersionOnLocalJvm, and the string it returns is appended to the reply
 * as a version element.
 */
package com.sydalia.infra.setup.requests.pmdb;

import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetPwVersion implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "get-pw-version";
	public static final String ELEMENT_MANADATORY = "mandatory";
	public static final String ELEMENT_USER = "user";
	public static final String ELEMENT_PASSWORD = "password";
	public static final String ELEMENT_URL = "url";
	public static final String ELEMENT_IS_ORACLE = "is-oracle";
	public static final String ELEMENT_IS_WIN_AUTHENTICATION = "is-win-authentication";
	public static final String ELEMENT_DRIVER_KEY = "driver-key";
	public static final String ELEMENT_VERSION = "version";

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	public void doWork(Element in, Element out) throws Throwable
	{
		boolean 		mandatory 	= XmlUtility.getChildTextMandatoryAsBoolean(in, ELEMENT_MANADATORY);
		String 		user 		= XmlUtility.getChildTextMandatory(in, ELEMENT_USER);
		String 		password		= XmlUtility.getChildTextMandatory(in, ELEMENT_PASSWORD);
		String 		url 			= XmlUtility.getChildTextMandatory(in, ELEMENT_URL);
		boolean 	isOracle		= XmlUtility.getChildTextMandatoryAsBoolean(in, ELEMENT_IS_ORACLE);
		boolean 	isWinAuth		= XmlUtility.getChildTextMandatoryAsBoolean(in, ELEMENT_IS_WIN_AUTHENTICATION);
		String 		driverKey 	= XmlUtility.getChildTextMandatory(in, ELEMENT_DRIVER_KEY);
		// The version is computed from the request data alone and is the only value this request
		// returns.
		String version = DbmsParameters.getDbVersionOnLocalJvm(mandatory, user, password, url, isOracle, isWinAuth, driverKey);
		// JDOM's setText returns the element itself, so the element can be built in one
		// expression. The client finds the result under the version child name.
		Element versionElement = new Element(ELEMENT_VERSION).setText(version);
		out.addContent(versionElement);
	}
}
