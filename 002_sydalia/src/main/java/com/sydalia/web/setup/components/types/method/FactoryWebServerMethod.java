/*
 * Keeps one shared table that maps code strings to web server authentication method handler
 * classes, and returns a handler by code or every handler sorted. The first constructor call
 * builds the static table with the Basic, Digest and NTLM classes, and later instances reuse it.
 * So getByName and getAllTypes rely on a factory having been constructed first. getAllTypes copies
 * the table's handlers into a new list and orders them by each method's order value, not by code.
 */
package com.sydalia.web.setup.components.types.method;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.Collections;
import java.util.LinkedList;

public class FactoryWebServerMethod {
	private static ClassesTable<WebServerMethod> m_types = null;
	private static Class classWebServerMethodDigest;
	private static Class classWebServerMethodNTLM;
	private static Class classWebServerMethodBasic;
				
	public FactoryWebServerMethod() throws PssInternalException {

		if (m_types == null) {
			ClassesTable<WebServerMethod> table = new ClassesTable<WebServerMethod>();
			
			// Handler classes are resolved once and cached in the static fields
			table.addClassHandler(new WebServerMethodBasic().getCode(), classWebServerMethodBasic != null ? classWebServerMethodBasic : (classWebServerMethodBasic = new WebServerMethodBasic[0].getClass().getComponentType()));
			table.addClassHandler(new WebServerMethodDigest().getCode(), classWebServerMethodDigest != null ? classWebServerMethodDigest : (classWebServerMethodDigest = new WebServerMethodDigest[0].getClass().getComponentType()));
			table.addClassHandler(new WebServerMethodNTLM().getCode(), classWebServerMethodNTLM != null ? classWebServerMethodNTLM : (classWebServerMethodNTLM = new WebServerMethodNTLM[0].getClass().getComponentType()));

			m_types = table;
		}
	}

	public WebServerMethod getByName (String code) throws PssInternalException {

		return m_types.getClassInstance(code, true);
	}

	public LinkedList<WebServerMethod> getAllTypes() throws PssInternalException  {
		LinkedList<WebServerMethod> list = new LinkedList<WebServerMethod>();

		for (Object obj : m_types.getAllHandlers()) {
			WebServerMethod bits = (WebServerMethod) obj;
			
			list.add(bits);
		}
		
		Collections.sort(list);
		
		return list;
	}
}
