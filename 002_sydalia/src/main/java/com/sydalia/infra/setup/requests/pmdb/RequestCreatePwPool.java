/*
 * Creates a database pool in the local JVM from connection data sent in the request. Eleven
 * children are read through the mandatory XmlUtility getters: the port is read as an int, manual
 * mode and OS authentication as booleans, and the rest as text. They are passed in one call to
 * DbmsParameters.createPoolOnLocalJvm. No reply content is produced.
 */
package com.sydalia.infra.setup.requests.pmdb;

import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestCreatePwPool implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "create-pw-pool";
	public static final String ELEMENT_DBMS_TYPE = "dbms-type";
	public static final String ELEMENT_VERSION = "version";
	public static final String ELEMENT_USER = "user";
	public static final String ELEMENT_ENCRYPTED_PASSWORD = "encrypted-password";
	public static final String ELEMENT_DBMS_SERVER = "dbms-server";
	public static final String ELEMENT_DBMS_PORT = "dbms-port";
	public static final String ELEMENT_DATABASE = "database";
	public static final String ELEMENT_INSTANCE = "instance";
	public static final String ELEMENT_SERVICE_NAME = "service-name";
	public static final String ELEMENT_MANUAL_MODE = "manual-mode";
	public static final String ELEMENT_IS_OS_AUTHENTICATION = "is-os-authentication";

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	public void doWork(Element in, Element out) throws Throwable
	{
		String 		dbmsTypeString = XmlUtility.getChildTextMandatory(in, ELEMENT_DBMS_TYPE);
		String 		version 		= XmlUtility.getChildTextMandatory(in, ELEMENT_VERSION);
		String 		user 			= XmlUtility.getChildTextMandatory(in, ELEMENT_USER);
		// The password is taken from the encrypted-password element and passed on unchanged.
		String 		password		= XmlUtility.getChildTextMandatory(in, ELEMENT_ENCRYPTED_PASSWORD);
		String 		server			= XmlUtility.getChildTextMandatory(in, ELEMENT_DBMS_SERVER);
		int 		    port			= XmlUtility.getChildTextMandatoryAsInt(in, ELEMENT_DBMS_PORT);
		String 		database 		= XmlUtility.getChildTextMandatory(in, ELEMENT_DATABASE);
		String 		instance 		= XmlUtility.getChildTextMandatory(in, ELEMENT_INSTANCE);
		String 		serviceName 		= XmlUtility.getChildTextMandatory(in, ELEMENT_SERVICE_NAME);
		boolean 	manualMode 		= XmlUtility.getChildTextMandatoryAsBoolean(in, ELEMENT_MANUAL_MODE);
		boolean 	osAuthentication = XmlUtility.getChildTextMandatoryAsBoolean(in, ELEMENT_IS_OS_AUTHENTICATION);
		// Java passes references by value and String is immutable. So the callee cannot hand a
		// value back through this empty string, and this method never reads it again.
		String password_out = "";
		// The argument order must match createPoolOnLocalJvm. Port is the only int, and the two
		// booleans come last after password_out.
		DbmsParameters.createPoolOnLocalJvm(dbmsTypeString, version, user, password, server, port, database, instance, serviceName, password_out, manualMode, osAuthentication);
	}
}
