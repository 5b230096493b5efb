/*
 * Keeps one shared table that maps code strings to web server bit-width handler classes, and
 * returns a handler by code or all handlers sorted. The first constructor call fills the static
 * table, and later instances reuse it. A FactoryWebServerBits must therefore be built before
 * getByName or getAllTypes can find the table.
 */
package com.sydalia.web.setup.components.types.bits;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.Collections;
import java.util.LinkedList;

public class FactoryWebServerBits {
	private static ClassesTable<WebServerBits> m_types = null;
	private static Class classWebServerBits32;
	private static Class classWebServerBits64;
				
	public FactoryWebServerBits() throws PssInternalException {

		if (m_types == null) {
			ClassesTable<WebServerBits> table = new ClassesTable<WebServerBits>();
			
			// Handler classes are resolved once and cached in the static fields
			table.addClassHandler(new WebServerBits32().getCode(), classWebServerBits32 != null ? classWebServerBits32 : (classWebServerBits32 = new WebServerBits32[0].getClass().getComponentType()));
			table.addClassHandler(new WebServerBits64().getCode(), classWebServerBits64 != null ? classWebServerBits64 : (classWebServerBits64 = new WebServerBits64[0].getClass().getComponentType()));

			m_types = table;
		}
	}

	public WebServerBits getByName (String code) throws PssInternalException {
		
		return m_types.getClassInstance(code, true);
	}

	public LinkedList<WebServerBits> getAllTypes() throws PssInternalException  {
		LinkedList<WebServerBits> list = new LinkedList<WebServerBits>();

		for (Object obj : m_types.getAllHandlers()) {
			WebServerBits bits = (WebServerBits) obj;
			
			list.add(bits);
		}
		
		Collections.sort(list);
		
		return list;
	}
}
