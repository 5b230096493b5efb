/*
 * Represents a web server authentication method code with an explicit sort position, whose display
 * text is keyed under the WEB_SERVER_METHOD_ prefix.
 */
package com.sydalia.web.setup.components.types.method;

import com.sydalia.shared.util.collection.Code;

public class WebServerMethod extends Code implements Comparable<WebServerMethod> {

	private Integer m_order;
	
	public WebServerMethod(String code, int order) {
		super(code);
		
		m_order = Integer.valueOf(order);
	}

	@Override
	protected String getResourceTextPrefix() {
		return "WEB_SERVER_METHOD_";
	}

	/**
	 * The code plays no part in ordering: a method with order 1 sorts before one with order 2,
	 * whatever their codes.
	 */
	public int compareTo(WebServerMethod oth) {

		return m_order.compareTo(oth.m_order);
	}
}
